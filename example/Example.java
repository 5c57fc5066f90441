/*
 * Builds a factory whose coordinates snap to a precision model of scale 10 and which is given a
 * MAP inter-network of speed 60. It loads a MAP road layer from a shapefile and a bus timetable
 * from a GTFS folder in one loadNetworks call. It then prints counts read back from the factory's
 * graph, its partitions and the networks of its total network.
 */
import java.io.File;
import java.util.List;
import org.beldelin.network.AbstractNetwork;
import org.beldelin.network.GraphNetworkFactory;
import org.beldelin.network.GraphNetworkFactory.NetworkParam;
import org.beldelin.network.InterNetwork;
import org.beldelin.network.Network;
import org.beldelin.network.TimeTableNetwork;
import org.beldelin.network.WeightNetwork;
import org.locationtech.jts.geom.PrecisionModel;

/**
 * Loads the road shapefile and the GTFS feed of the tests, joins the stops to the roads
 * automatically, and prints what the graph holds.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // Scale 10 puts coordinates on a grid of 0.1 units.
        GraphNetworkFactory factory = new GraphNetworkFactory(new PrecisionModel(10), new InterNetwork("inter", Network.Mode.MAP, 60));
        // The road entry names its direction and id attributes. The bus entry passes no file, so
        // its GTFS folder path and a null option travel in the Object array.
        factory.loadNetworks(List.of(
                new NetworkParam(new WeightNetwork("road", Network.Mode.MAP), new File("src/test/resources/shp/road.shp"), new Object[]{"DIR", "ID"}),
                new NetworkParam(new TimeTableNetwork("bus", 0.05, 2), null, new Object[]{"src/test/resources/gtfs", null})));

        System.out.println("Nodes: " + factory.getGraph().getNodes().size() + ", edges: " + factory.getGraph().getEdges().size());
        System.out.println("Partitions: " + factory.getPartitions().size());
        for (AbstractNetwork net : factory.getTotalNetwork().getNetworks())
            System.out.println("Network " + net.getName() + ": " + net.getNodes().size() + " nodes");
    }
}
