/*
 * Tests building two MAP weight networks from line features in one graph. Direction codes decide
 * which edges exist, ends snap to the default precision so nearby ends merge, the chosen
 * attributes become edge parameters, and the graph splits into connected parts.
 */
package org.beldelin.network;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.beldelin.data.feature.DefaultFeature;
import org.beldelin.network.data.EdgeProperties;
import org.beldelin.network.data.NodeProperties;
import org.geotools.graph.structure.Edge;
import org.geotools.graph.structure.Graph;
import org.geotools.graph.structure.Node;
import org.junit.jupiter.api.Test;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;

class WeightNetworkTest {

    static final GeometryFactory GF = new GeometryFactory();

    /** A line feature with the attributes id, dir and speed. */
    static DefaultFeature line(String id, String dir, double... xy) {
        // xy holds x, y pairs, so six values give a three-point line. The integer division drops
        // an odd trailing value.
        Coordinate[] coords = new Coordinate[xy.length / 2];
        for (int i = 0; i < coords.length; i++)
            coords[i] = new Coordinate(xy[2 * i], xy[2 * i + 1]);
        Map<String, Object> attrs = new HashMap<>();
        attrs.put("id", id);
        attrs.put("dir", dir);
        // Every line gets speed 50, which later shows up as an edge parameter.
        attrs.put("speed", 50);
        return new DefaultFeature(id, GF.createLineString(coords), attrs);
    }

    static Coordinate at(Node n) {
        return ((NodeProperties) n.getObject()).getPoint().getCoordinate();
    }

    @Test
    void roadNetworkFollowsDirectionsAndSplitsIntoParts() throws Exception {
        GraphNetworkFactory factory = new GraphNetworkFactory();
        WeightNetwork road = new WeightNetwork("road", Network.Mode.MAP);
        // B gives both directions, TF one edge from the line's end to its start, FT one edge from
        // start to end, and N none.
        factory.addWeightNetwork(road, List.of(
                line("1", "B", 0, 0, 10, 0),
                line("2", "TF", 10.04, 0, 10, 10),
                line("3", "N", 0, 0, 0, 10),
                line("4", "FT", 0, 0, 5, 5)), "dir", "id", List.of("speed", "id"));
        WeightNetwork walk = new WeightNetwork("walk", Network.Mode.MAP);
        factory.addNetwork(walk, List.of(line("5", "TF", 100, 100, 110, 100)), new Object[]{null, "id"});

        // 10.04 rounds to 10.0, so lines 1 and 2 share a node; line 3 is dropped with its end (0, 10)
        assertEquals(4, road.getNodes().size());
        assertTrue(road.getNodes().stream().noneMatch(n -> n.getPoint().getY() == 10 && n.getPoint().getX() == 0));
        Graph graph = factory.getGraph();
        // Road's 4 nodes are (0,0), (10,0), (10,10) and (5,5); walk adds (100,100) and (110,100).
        assertEquals(6, graph.getNodes().size());
        assertEquals(6, graph.getEdges().size());

        for (Edge e : graph.getEdges()) {
            EdgeProperties ep = (EdgeProperties) e.getObject();
            switch (ep.getId().toString()) {
                // The values follow the order of the attribute list: speed, then id.
                case "1" -> assertArrayEquals(new Object[]{50, "1"}, (Object[]) ep.getParam());
                case "2" -> assertEquals(new Coordinate(10, 10), at(e.getNodeA()));
                case "4" -> assertEquals(new Coordinate(5, 5), at(e.getNodeB()));
                case "5" -> assertArrayEquals(new Object[0], (Object[]) ep.getParam());
                default -> fail("edge " + ep.getId());
            }
        }
        // a null direction attribute gives both directions, whatever the value
        assertEquals(2, graph.getEdges().stream().filter(e -> ((EdgeProperties) e.getObject()).getId().equals("5")).count());

        List<Graph> parts = factory.getPartitions();
        assertEquals(2, parts.size());
        // Sorting by node count puts the 2-node walk part before the 4-node road part.
        parts.sort((a, b) -> a.getNodes().size() - b.getNodes().size());
        assertEquals(Arrays.asList(2, 2), List.of(parts.get(0).getNodes().size(), parts.get(0).getEdges().size()));
        assertEquals(Arrays.asList(4, 4), List.of(parts.get(1).getNodes().size(), parts.get(1).getEdges().size()));
    }
}
