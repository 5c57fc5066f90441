package org.beldelin.network;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.beldelin.network.data.EdgeProperties;
import org.beldelin.network.data.NodeProperties;
import org.beldelin.network.data.Stop;
import org.beldelin.network.data.Train;
import org.geotools.graph.structure.DirectedNode;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Point;

class GtfsTimeTableTest {

    static final File GTFS = new File("src/test/resources/gtfs");

    static DirectedNode node(AbstractNetwork<?, ?> net, String id) {
        return (DirectedNode) net.getNodes().stream().filter(n -> n.getId().equals(id)).findFirst().get().getNode();
    }

    static DirectedNode nodeAt(AbstractNetwork<?, ?> net, double x, double y) {
        return (DirectedNode) net.getNodes().stream().filter(n -> n.getPoint().getCoordinate().equals2D(new Coordinate(x, y))).findFirst().get().getNode();
    }

    /** The params of the edges from stop a to stop b. */
    static List<Object> params(AbstractNetwork<?, ?> net, String a, String b) {
        return params(node(net, a), node(net, b));
    }

    static List<Object> params(DirectedNode a, DirectedNode b) {
        return a.getOutEdges(b).stream().map(e -> ((EdgeProperties) e.getObject()).getParam()).toList();
    }

    @Test
    void feedGivesStopsLinesTransfersAndWalkingEdges() throws Exception {
        GraphNetworkFactory factory = new GraphNetworkFactory();
        factory.setDefaultDir(new File("src/test/resources"));
        TimeTableNetwork net = new TimeTableNetwork("bus", 0.05, 2);
        factory.addNetwork(net, null, new Object[]{"gtfs", null});

        assertEquals(5, factory.getGraph().getNodes().size());
        assertEquals(6, factory.getGraph().getEdges().size());
        assertEquals("Centre", ((Stop) ((NodeProperties) node(net, "S2").getObject()).getParam()).getName());
        // both trains of line A share one edge per pair of stops, which carries the line
        assertEquals(2, net.getLigne("A").getTrains().size());
        assertSame(net.getLigne("A"), params(net, "S1", "S2").get(0));
        assertEquals(List.of(net.getLigne("A")), params(net, "S2", "S3"));
        // walking edges both ways between the near stops of lines A and B, timeCor in ms
        assertEquals(List.of(120000L), params(net, "S2", "S4"));
        assertEquals(List.of(120000L), params(net, "S4", "S2"));
        // min_transfer_time in ms
        assertEquals(List.of(300000L), params(net, "S3", "S5"));
        // trip B2 of the service that runs on no day is left out
        assertEquals(List.of(), params(net, "S5", "S4"));
        Train b1 = net.getLigne("B").getTrains().get(0);
        assertEquals(1, net.getLigne("B").getTrains().size());
        // two stop times at the same second end one second apart
        assertEquals(List.of(29700000L, 29701000L), List.copyOf(b1.getTimes()));
        assertEquals("lmmjv---", b1.getDays());
    }

    @Test
    void calendarWithNoRunningDayFallsBackToCalendarDates(@TempDir Path dir) throws Exception {
        for (File f : GTFS.listFiles())
            Files.copy(f.toPath(), dir.resolve(f.getName()));
        Files.writeString(dir.resolve("calendar.txt"), "service_id,monday,tuesday,wednesday,thursday,friday,saturday,sunday,start_date,end_date\n"
                + "WK,0,0,0,0,0,0,0,20260101,20261231\n");
        // 2026-01-05 is a Monday, 2026-01-07 a Wednesday
        Files.writeString(dir.resolve("calendar_dates.txt"), "service_id,date,exception_type\nWK,20260105,1\nWK,20260107,1\nWK,20260106,2\n");
        TimeTableNetwork net = new TimeTableNetwork("bus", 0.05, 2);
        new GraphNetworkFactory().addTimeTableNetwork(net, dir.toFile(), null);

        assertEquals(2, net.getLigne("A").getTrains().size());
        assertEquals("d-d-----", net.getLigne("A").getTrains().get(0).getDays());
    }

    @Test
    void stopsAreProjectedToTheEpsgCode() throws Exception {
        TimeTableNetwork net = new TimeTableNetwork("bus", 50, 2);
        new GraphNetworkFactory().addTimeTableNetwork(net, GTFS, "EPSG:2154");
        // longitude 3, latitude 46.5 is the origin of Lambert-93
        Point p = ((NodeProperties) node(net, "S1").getObject()).getPoint();
        assertEquals(700000, p.getX(), 1);
        assertEquals(6600000, p.getY(), 1);
    }
}
