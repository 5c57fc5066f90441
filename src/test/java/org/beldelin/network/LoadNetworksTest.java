/*
 * Loads three networks in one loadNetworks call: an inter-network from a shapefile given by a
 * connection map and a type name, a road shapefile and the GTFS feed, with the inter-network
 * listed first. It checks node and edge counts, and the pair of connection edges between the road
 * node at (3.0, 46.4) and stop S1.
 */
package org.beldelin.network;

import static org.beldelin.network.GtfsTimeTableTest.GTFS;
import static org.beldelin.network.GtfsTimeTableTest.node;
import static org.beldelin.network.GtfsTimeTableTest.nodeAt;
import static org.beldelin.network.GtfsTimeTableTest.params;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.List;
import java.util.Map;
import org.beldelin.network.GraphNetworkFactory.NetworkParam;
import org.geotools.graph.structure.DirectedNode;
import org.junit.jupiter.api.Test;

class LoadNetworksTest {

    @Test
    void layersAndFeedAreLoadedWithTheInterNetworkLast() throws Exception {
        File shp = new File("src/test/resources/shp");
        WeightNetwork road = new WeightNetwork("road", Network.Mode.MAP);
        TimeTableNetwork bus = new TimeTableNetwork("bus", 0.05, 2);
        GraphNetworkFactory factory = new GraphNetworkFactory();
        factory.loadNetworks(List.of(
                new NetworkParam(new InterNetwork("conn", Network.Mode.MAP, 60), Map.of("url", new File(shp, "conn.shp").toURI().toURL()), "conn", new Object[]{"ID", "SPEED"}),
                new NetworkParam(road, new File(shp, "road.shp"), new Object[]{"DIR", "ID"}),
                new NetworkParam(bus, null, new Object[]{GTFS, null})));

        // Only the road and the stops bring nodes, while the conn layer adds edges between
        // existing nodes.
        assertEquals(4 + 5, factory.getGraph().getNodes().size());
        assertEquals(5 + 6 + 4, factory.getGraph().getEdges().size());
        DirectedNode r1 = nodeAt(road, 3.0, 46.4);
        // The conn edge carries 5 in both directions, taken from the SPEED attribute named in the
        // conn options.
        assertEquals(List.of(5), params(r1, node(bus, "S1")));
        assertEquals(List.of(5), params(node(bus, "S1"), r1));
    }
}
