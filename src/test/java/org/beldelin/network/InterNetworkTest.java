/*
 * Tests joining the five stops of the GTFS bus network to a road of two bidirectional segments
 * along latitude 46.4. It covers three paths: an explicit interconnect call, automatic joining
 * through an inter-network given to the constructor, and connection lines whose ends fall on
 * existing nodes. Each factory uses precision scale 100, so coordinates snap to 0.01.
 */
package org.beldelin.network;

import static org.beldelin.network.GtfsTimeTableTest.GTFS;
import static org.beldelin.network.GtfsTimeTableTest.node;
import static org.beldelin.network.GtfsTimeTableTest.nodeAt;
import static org.beldelin.network.GtfsTimeTableTest.params;
import static org.beldelin.network.WeightNetworkTest.line;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import org.geotools.graph.structure.DirectedNode;
import org.junit.jupiter.api.Test;
import org.locationtech.jts.geom.PrecisionModel;

class InterNetworkTest {

    final WeightNetwork road = new WeightNetwork("road", Network.Mode.MAP);
    final TimeTableNetwork bus = new TimeTableNetwork("bus", 0.05, 2);

    /** A factory with a road south of the stops of the GTFS feed, and that feed. */
    GraphNetworkFactory factory(InterNetwork interNet) throws Exception {
        GraphNetworkFactory factory = new GraphNetworkFactory(new PrecisionModel(100), interNet);
        // Direction B gives both ways, so the two segments make 3 road nodes and 4 edges. The
        // empty list keeps no attribute values on the edges.
        factory.addWeightNetwork(road, List.of(line("r1", "B", 3.0, 46.4, 3.1, 46.4), line("r2", "B", 3.1, 46.4, 3.2, 46.4)), "dir", "id", List.of());
        factory.addTimeTableNetwork(bus, GTFS, null);
        return factory;
    }

    DirectedNode at(double x, double y) {
        return nodeAt(road, x, y);
    }

    @Test
    void interconnectJoinsEachStopToTheNearestNodeBothWays() throws Exception {
        GraphNetworkFactory factory = factory(null);
        factory.interconnect(bus, road);

        // Ten new edges: each of the 5 stops gets one edge to its nearest road node and one back,
        // on top of the 4 road and 6 bus edges.
        assertEquals(4 + 6 + 10, factory.getGraph().getEdges().size());
        // The created inter-network comes third, after road and bus, and its name joins both
        // network names.
        assertEquals("Inter_bus-road", factory.getTotalNetwork().getNetworks().get(2).getName());
        // S5's nearest road node is the middle one at (3.1, 46.4). 120000 ms is 2 minutes, the bus
        // network's timeCor.
        assertEquals(List.of(120000L), params(node(bus, "S5"), at(3.1, 46.4)));
        assertEquals(List.of(120000L), params(at(3.0, 46.4), node(bus, "S1")));
    }

    @Test
    void automaticInterconnectionJoinsStopsToMapNetworksOnce() throws Exception {
        InterNetwork interNet = new InterNetwork("inter", Network.Mode.MAP, 60);
        GraphNetworkFactory factory = factory(interNet);

        assertEquals(4 + 6 + 10, factory.getGraph().getEdges().size());
        // S3 is joined from the eastern road end at (3.2, 46.4).
        assertEquals(List.of(120000L), params(at(3.2, 46.4), node(bus, "S3")));
        // a MAP inter-network added later is no target, and the graph rebuilt gets no duplicate
        InterNetwork conn = new InterNetwork("conn", Network.Mode.MAP, 60);
        factory.addInterNetwork(conn, List.of(line("c1", null, 3.2, 46.4, 3.1, 46.7)), "id", List.of());
        // Line c1 adds exactly two edges, one each way, so rebuilding has not doubled the ten stop
        // edges.
        assertEquals(4 + 6 + 10 + 2, factory.getGraph().getEdges().size());
        assertSame(interNet, factory.getInterNet());
    }

    @Test
    void connectionLinesJoinTheNodesAtTheirEnds() throws Exception {
        GraphNetworkFactory factory = factory(null);
        factory.addNetwork(new InterNetwork("conn", Network.Mode.MAP, 60), List.of(
                line("nothing", null, 5, 5, 6, 6),
                line("c1", null, 3.004, 46.4, 3.2, 46.5)), new Object[]{"id", "speed"});

        // the line that joins nothing is left out, and the load goes on
        assertEquals(4 + 6 + 2, factory.getGraph().getEdges().size());
        // The start at 3.004 snaps to 3.0 at scale 100, so c1 joins that road node to S3. The
        // speed attribute of 50 becomes the parameter in both directions.
        assertEquals(List.of(50), params(at(3.0, 46.4), node(bus, "S3")));
        assertEquals(List.of(50), params(node(bus, "S3"), at(3.0, 46.4)));
    }
}
