/*
 * Tests loading a timetable network from stop features plus an HSQLDB file database built from the
 * bundled timetable.sql. Before each test, a fresh database in a temporary folder gets one line,
 * three stops in two zones, two trains and their passing times. The tests check stop names, sorted
 * train times, line and zone edges, and the errors raised for a stop missing from the features or
 * for two stops at one position.
 */
package org.beldelin.network;

import static org.beldelin.network.GtfsTimeTableTest.node;
import static org.beldelin.network.GtfsTimeTableTest.params;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.List;
import java.util.Map;
import org.beldelin.data.feature.DefaultFeature;
import org.beldelin.network.data.NodeProperties;
import org.beldelin.network.data.Stop;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.locationtech.jts.geom.Coordinate;

class HsqlTimeTableTest {

    @TempDir
    Path dir;

    static DefaultFeature stop(String id, double x, String zone) {
        // Each stop lies at (x, 0) and carries attributes id and zone. Stops 1 and 2 share zone
        // Z1, while stop 3 is alone in Z2.
        return new DefaultFeature(id, WeightNetworkTest.GF.createPoint(new Coordinate(x, 0)), Map.of("id", id, "zone", zone));
    }

    static void insert(Connection c, String table, Object[]... rows) throws Exception {
        // The placeholders are built from the first row's length: three columns give "?, ?, ?".
        // Every row must have that many values, and at least one row is needed or rows[0] fails.
        PreparedStatement st = c.prepareStatement("INSERT INTO " + table + " VALUES (" + "?, ".repeat(rows[0].length - 1) + "?)");
        for (Object[] row : rows) {
            for (int i = 0; i < row.length; i++)
                st.setObject(i + 1, row[i]);
            // The one prepared statement is reused, and each row is executed on its own.
            st.executeUpdate();
        }
    }

    /** A database made from the schema that ships with the library. */
    @BeforeEach
    void createDatabase() throws Exception {
        // This opens a file database named tt inside the temp dir, which the tests later reach as
        // tt.script or tt.
        try (Connection c = DriverManager.getConnection("jdbc:hsqldb:file:" + dir.resolve("tt"), "sa", "")) {
            String schema = new String(getClass().getResourceAsStream("/timetable.sql").readAllBytes());
            // The schema is split on semicolons, and blank pieces such as the text after the last
            // semicolon are skipped.
            for (String sql : schema.split(";"))
                if (!sql.isBlank())
                    c.createStatement().execute(sql);
            insert(c, "Ligne", new Object[]{"L1", "Ligne 1"});
            insert(c, "Arret", new Object[]{"1", "Gare", "a"}, new Object[]{"2", "Centre", "b"}, new Object[]{"3", "Marché", "c"});
            insert(c, "Rame", new Object[]{"R1", "lmmjv---", "L1"}, new Object[]{"R2", "lmmjv---", "L1"});
            // R1's times are inserted out of order (3000, 1000, 2000). The test expects them back
            // as 1000, 2000, 3000 because Train keeps its stops in a TreeMap keyed by time.
            insert(c, "Trajet", new Object[]{"3", "R1", 3000}, new Object[]{"1", "R1", 1000}, new Object[]{"2", "R1", 2000},
                    new Object[]{"1", "R2", 5000}, new Object[]{"2", "R2", 6000});
            // SHUTDOWN closes the database and writes it to its files before the factory opens the
            // same files.
            c.createStatement().execute("SHUTDOWN");
        }
    }

    @Test
    void stopFeaturesAndDatabaseGiveTheTimetable() throws Exception {
        GraphNetworkFactory factory = new GraphNetworkFactory();
        factory.setDefaultDir(dir.toFile());
        TimeTableNetwork net = new TimeTableNetwork("tram", 1, 2);
        // The options give the stop id attribute, the database file name and the zone attribute.
        factory.addNetwork(net, List.of(stop("1", 0, "Z1"), stop("2", 10, "Z1"), stop("3", 20, "Z2")), new Object[]{"id", "tt.script", "zone"});

        assertEquals("Marché", ((Stop) ((NodeProperties) node(net, "3").getObject()).getParam()).getName());
        assertEquals(List.of(1000L, 2000L, 3000L), List.copyOf(net.getLigne("L1").getTrains().get(0).getTimes()));
        // one edge per line between consecutive stops, shared by both trains, beside the zone edges
        assertEquals(List.of(net.getLigne("L1")), params(net, "2", "3"));
        // Stops 1 and 2 share zone Z1, so one edge carries 2 min × 60 × 1000 = 120000 ms next to
        // the line edge 1→2. Only the zone edge runs back.
        assertEquals(List.of(120000L, net.getLigne("L1")), params(net, "1", "2"));
        assertEquals(List.of(120000L), params(net, "2", "1"));
        // no stop is linked to itself
        assertEquals(4, factory.getGraph().getEdges().size());
    }

    @Test
    void stopOutsideTheFeaturesAndStopsAtOnePositionAreRefused() {
        TimeTableNetwork net = new TimeTableNetwork("tram", 1, 2);
        Exception ex = assertThrows(Exception.class, () -> new GraphNetworkFactory().addTimeTableNetwork(net,
                List.of(stop("1", 0, "Z1"), stop("2", 10, "Z1")), "id", new File(dir.toFile(), "tt")));
        // Stop 3 is in the database but not among the two features, so loading is expected to fail
        // with a message naming stop 3.
        assertTrue(ex.getMessage().contains("3 n'existe pas"));
        // With the default factory, 0.04 rounds to 0, as in WeightNetworkTest. Both stops then
        // fall on one position, and an IllegalStateException is expected.
        assertThrows(IllegalStateException.class, () -> new GraphNetworkFactory().addTimeTableNetwork(net,
                List.of(stop("1", 0, "Z1"), stop("2", 0.04, "Z1")), "id", new File(dir.toFile(), "tt")));
    }
}
