/*
 * Builds one directed GeoTools graph from several transport networks: line-feature networks,
 * interconnection networks, and timetable networks read from GTFS or from an HSQLDB plus stop
 * points. Every add method pushes nodes and edges through one shared builder, registers the
 * network in the MultiNetwork, builds its spatial index and clears the cached graph. Coordinates
 * pass through a precision reducer, so line ends that round to the same point share a node.
 * getGraph takes the builder's graph and, when an InterNetwork was given at construction, links
 * each PT network's stops to the nearest nodes of MAP networks. loadNetworks adds interconnection
 * networks last because they attach to nodes of networks already present.
 */
package org.beldelin.network;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.geotools.api.data.DataStore;
import org.geotools.api.geometry.MismatchedDimensionException;
import org.geotools.api.referencing.FactoryException;
import org.geotools.api.referencing.crs.CoordinateReferenceSystem;
import org.geotools.api.referencing.operation.MathTransform;
import org.geotools.api.referencing.operation.TransformException;
import org.geotools.geometry.Position2D;
import org.geotools.graph.build.basic.BasicDirectedGraphBuilder;
import org.geotools.graph.structure.DirectedNode;
import org.geotools.graph.structure.Edge;
import org.geotools.graph.structure.Graph;
import org.geotools.graph.structure.Node;
import org.geotools.graph.structure.basic.BasicGraph;
import org.geotools.referencing.CRS;
import org.geotools.referencing.crs.DefaultGeographicCRS;
import org.geotools.referencing.operation.DefaultCoordinateOperationFactory;
import org.geotools.referencing.operation.transform.IdentityTransform;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.PrecisionModel;
import org.locationtech.jts.index.strtree.STRtree;
import org.locationtech.jts.precision.GeometryPrecisionReducer;
import org.onebusaway.gtfs.impl.GtfsDaoImpl;
import org.onebusaway.gtfs.model.Route;
import org.onebusaway.gtfs.model.ServiceCalendar;
import org.onebusaway.gtfs.model.ServiceCalendarDate;
import org.onebusaway.gtfs.model.StopTime;
import org.onebusaway.gtfs.model.Transfer;
import org.onebusaway.gtfs.model.Trip;
import org.onebusaway.gtfs.serialization.GtfsReader;
import org.beldelin.data.IOFeature;
import org.beldelin.data.feature.DefaultFeature;
import org.beldelin.data.feature.Feature;
import org.beldelin.graph.Util;
import org.beldelin.network.data.EdgeProperties;
import org.beldelin.network.data.Line;
import org.beldelin.network.data.NodeProperties;
import org.beldelin.network.data.Stop;
import org.beldelin.network.data.Train;

/**
 * Permet de construire un réseau à partir de différent réseaux et horaires.
 *
 */
public class GraphNetworkFactory {

    /**
     * Networks added so far. addInterNetwork and interconnect search these networks' nodes; it
     * holds interNet from construction when one is given.
     */
    private MultiNetwork networks;
    /**
     * Target of the automatic PT-to-MAP links; non-null switches that linking on in getGraph.
     */
    private InterNetwork interNet;
    /**
     * Single builder for every network, so all nodes and edges live in one graph and an edge may
     * join nodes of different networks.
     */
    private BasicDirectedGraphBuilder builder;
    private GeometryPrecisionReducer reducer;
    /**
     * Cached result of getGraph; each add method sets it to null so the next call rebuilds it and
     * reruns auto interconnection.
     */
    private Graph graph;
    /**
     * Base directory used to resolve relative GTFS and HSQLDB paths.
     */
    private File defaultDir = new File(".");

    public GraphNetworkFactory() {
        // A fixed model with scale 10 keeps one decimal place, e.g. x = 12.34 becomes 12.3 before
        // end points are matched.
        this(new PrecisionModel(10));
    }

    public GraphNetworkFactory(PrecisionModel precModel) {
        this(precModel, null);
    }
    /**
     * Création d'un générateur de réseaux
     *
     * @param precModel précision pour la réduction de la positions des sommets
     *
     * @param interNet réseau d'interconnexion à ajouter, qui reçoit aussi les
     * connexions automatiques entre réseaux de PT et réseaux MAP, ou null pour
     * ne pas interconnecter automatiquement
     */
    public GraphNetworkFactory(PrecisionModel precModel, InterNetwork interNet) {
        this.interNet = interNet;
        this.builder = new BasicDirectedGraphBuilder();
        this.networks = new MultiNetwork();
        // Registered first, so its nodes and edges appear in the MultiNetwork like any other
        // network.
        if (interNet != null)
            this.networks.addNetwork(interNet);
        // reducer that rounds coordinates to a resolution based on the model scale
        this.reducer = new GeometryPrecisionReducer(precModel);
    }

    /**
     * Builds and adds a network.
     *
     * @param net network to add
     * @param features features of the network, or null for a GTFS time table network
     * @param params TimeTableNetwork without features:
     *                  (File|String gtfsDir, String epsgCode)
     *               TimeTableNetwork with features:
     *                  (String nodeIdAttr, File|String hsqlFile, [String interNodeAttr])
     *               InterNetwork:
     *                  (String edgeIdAttr, <String attrs>*)
     *               other networks:
     *                  (String dirAttr, String edgeIdAttr, <String attrs>*)
     * @throws Exception
     */
    public void addNetwork(Network net, Collection<? extends Feature> features, Object[] params) throws Exception {
        // TimeTableNetwork is tested before InterNetwork; null features select the GTFS loader.
        // NetworkParam.loadFeatures returns null when it has no source, which sends a time table
        // to GTFS.
        if (net instanceof TimeTableNetwork) {
            if(features == null)
                addTimeTableNetwork((TimeTableNetwork) net, params[0] instanceof File ? (File) params[0] : new File((String)params[0]), (String)params[1]);
            else
                addTimeTableNetwork((TimeTableNetwork) net, features, (String)params[0],
                    params[1] instanceof File ? (File) params[1] : new File((String)params[1]), params.length > 2 ? (String)params[2] : null);
        } else if (net instanceof InterNetwork) {
            // Every parameter after the edge id attribute is taken as an attribute name to copy
            // onto the edges.
            addInterNetwork((InterNetwork)net, features, (String)params[0], Arrays.asList(params).subList(1, params.length));
        } else {
            // Any other network must be an AbstractNetwork; params[1] may be null, which makes
            // every edge two-way.
            addWeightNetwork((AbstractNetwork)net, features, (String)params[0], (String)params[1], Arrays.asList(params).subList(2, params.length));
        }
    }

    /**
     * Ajout d'un réseau quelconque.
     *
     * @param net réseau à ajouter
     * @param edges arcs du réseau
     * @param dirAttr attribut direction du réseau : valeurs possibles : N (arc
     * ignoré), TF (sens inverse de digitalisation), B ou D (les deux sens),
     * autre valeur : sens de digitalisation ; si null, les deux sens
     * @param edgeIdAttr attribut identifiant d'un arc (sans risque de
     * doublon)
     * @param attrs liste des attributs des arcs que l'on veut ajouter au
     * graphe
     */
    public void addWeightNetwork(AbstractNetwork net, Collection<? extends Feature> edges, String dirAttr, String edgeIdAttr, List attrs) {

        int nbNode = 0;
        int nbEdge = 0;

        // Node lookup by reduced coordinate, local to this call. Ends are shared only inside this
        // network, so two networks meeting at one point still get separate nodes.
        HashMap<Coordinate, Node> nodes = new HashMap<>();

        for (Feature f : edges) {
            // With no direction attribute, dir stays null and the edge is built both ways below.
            String dir = dirAttr != null ? f.getAttribute(dirAttr).toString() : null;

            // Reduction snaps coordinates to the precision model. An empty result gives a null
            // line, which is logged here and skipped by the test below.
            LineString line = Util.geomToLineString(reducer.reduce(f.getGeometry()));
            if (line == null)
                Logger.getLogger(GraphNetworkFactory.class.getName()).log(Level.WARNING, "Line " + f.getAttribute(edgeIdAttr) + " is empty after reduction");

            if (line != null && !"N".equals(dir)) {
                Coordinate[] coords = line.getCoordinates();
                // For "TF" the start node comes from the last coordinate, so edge n1→n2 runs
                // against digitizing order. The stored geometry keeps its original order.
                Coordinate c1 = "TF".equals(dir) ? coords[coords.length - 1] : coords[0];

                Node n1 = nodes.get(c1);
                if (n1 == null) {
                    n1 = builder.buildNode();
                    // The point is made with the line's factory. The node parameter is an array
                    // holding one null.
                    net.createAddNode(n1.getID(), n1, GeometryFactory.createPointFromInternalCoord(c1, line), new Object[]{null});
                    nodes.put(c1, n1);
                    // buildNode only creates the node; addNode puts it in the builder's graph.
                    builder.addNode(n1);
                    nbNode++;
                }

                Coordinate c2 = "TF".equals(dir) ? coords[0] : coords[coords.length - 1];
                Node n2 = nodes.get(c2);
                if(n2 == null) {
                    n2 = builder.buildNode();
                    net.createAddNode(n2.getID(), n2, GeometryFactory.createPointFromInternalCoord(c2, line), new Object[]{null});
                    nodes.put(c2, n2);
                    builder.addNode(n2);
                    nbNode++;
                }

                // Attribute values follow the order of attrs. The inverse edge gets the same
                // values.
                List params = new ArrayList(attrs.size());
                for (Object a : attrs)
                    params.add(f.getAttribute(a.toString()));

                Edge e = builder.buildEdge(n1, n2);
                // The returned properties carry the id and geometry that createAddInverseEdge
                // reuses for the reverse edge.
                EdgeProperties ep = net.createAddEdge(f.getAttribute(edgeIdAttr).toString(), e, line, params.toArray());
                builder.addEdge(e);
                nbEdge++;

                // null, "B" and "D" add a second edge n2→n1. "TF" and any other value keep a
                // single edge.
                if (dir == null || dir.equals("B") || dir.equals("D")) {
                    e = builder.buildEdge(n2, n1);
                    net.createAddInverseEdge(ep, e, params.toArray());
                    builder.addEdge(e);
                    nbEdge++;
                }
            }
        }

        // The index is built after all nodes exist. getNearestNodes in addInterNetwork and
        // interconnect searches this network through it.
        net.buildIndex();
        networks.addNetwork(net);
        graph = null;

        Logger.getLogger(GraphNetworkFactory.class.getName()).log(Level.INFO,
                "Number of edges added : " + nbEdge + "\nNumber of nodes added : " + nbNode);

    }

    /**
     * Ajout du réseau de connexion aux autres réseaux. Le réseau d'arcs doit
     * correspondre à des connexions entre les autres réseaux. Tous les arcs
     * sont bidirectionnels.
     *
     * @param net réseau de connexion aux autres réseaux
     * @param edges arcs du réseau
     * @param edgeIdAttr attribut identifiant d'un arc (sans risque de
     * doublon)
     * @param attrs liste des attributs des arcs que l'on veut ajouter au
     * graphe
     */
    public void addInterNetwork(InterNetwork net, Collection<? extends Feature> edges, String edgeIdAttr, List attrs) {

        int nbNode = 0;
        int nbEdge = 0;

        // Adds no nodes of its own, so nbNode stays 0. Each end of a line must meet a node of a
        // network already added.
        for (Feature f : edges) {
            LineString line = Util.geomToLineString(reducer.reduce(f.getGeometry()));
            if (line == null) {
                Logger.getLogger(GraphNetworkFactory.class.getName()).log(Level.WARNING, "Line " + f.getAttribute(edgeIdAttr) + " is empty after reduction");
                continue;
            }

            // Recherche du sommet de départ
            Coordinate[] coords = line.getCoordinates();
            Coordinate c1 = coords[0];
            Node n1 = null;
            Point p = new GeometryFactory().createPoint(c1);

            // Any node within 0.01 of the end point matches. break leaves only the inner loop, so
            // a match in a later network replaces one found earlier.
            for (AbstractNetwork<Object, Object> network : networks.getNetworks())
                for (Node n : network.getNearestNodes(p))
                    if (((NodeProperties) n.getObject()).getPoint().distance(p) < 0.01) {
                        n1 = n;
                        break;
                    }
            // A missing end is only logged; the feature is dropped at the check below, after both
            // ends are tried.
            if (n1 == null)
                Logger.getLogger(GraphNetworkFactory.class.getName()).log(Level.WARNING, "Line " + f.getAttribute(edgeIdAttr) + " does not connect nodes");

            Coordinate c2 = coords[coords.length - 1];
            Node n2 = null;
            p = new GeometryFactory().createPoint(c2);
            for (AbstractNetwork<Object, Object> network : networks.getNetworks())
                for (Node n : network.getNearestNodes(p))
                    if (((NodeProperties) n.getObject()).getPoint().distance(p) < 0.01) {
                        n2 = n;
                        break;
                    }
            if (n2 == null)
                Logger.getLogger(GraphNetworkFactory.class.getName()).log(Level.WARNING, "Line " + f.getAttribute(edgeIdAttr) + " does not connect nodes");
            if (n1 == null || n2 == null)
                continue;

            List params = new ArrayList(attrs.size());
            for (Object a : attrs)
                params.add(f.getAttribute(a.toString()));

            // Every connection gets an edge each way with the same attribute values.
            Edge e = builder.buildEdge(n1, n2);
            EdgeProperties ep = net.createAddEdge(f.getAttribute(edgeIdAttr).toString(), e, line, params.toArray());
            builder.addEdge(e);
            nbEdge++;

            // On ajoute l'arc inverse (arc bidirectionnel)
            e = builder.buildEdge(n2, n1);
            net.createAddInverseEdge(ep, e, params.toArray());
            builder.addEdge(e);
            nbEdge++;
        }
        net.buildIndex();
        networks.addNetwork(net);
        graph = null;

        Logger.getLogger(GraphNetworkFactory.class.getName()).log(Level.INFO,
                "Number of edges added : " + nbEdge + "\nNumber of nodes added : " + nbNode);
    }

    /**
     * Ajout d'un réseau d'horaires à partir de données GTFS.
     *
     * @param net horaire
     * @param gtfsFile données GTFS contenant les arrêts, les lignes, les
     * voyages et les horaires
     * @param epsgCode code EPSG de la projection cible, ou null pour garder
     * les coordonnées d'origine
     * @throws IOException
     * @throws FactoryException
     * @throws MismatchedDimensionException
     * @throws TransformException
     */
    public void addTimeTableNetwork(TimeTableNetwork net, File gtfsFile, String epsgCode) throws IOException, FactoryException, MismatchedDimensionException, TransformException {
        int nbNode = 0;
        int nbEdge = 0;
        // Relative paths are resolved against defaultDir, not the working directory.
        if (!gtfsFile.isAbsolute()) {
            gtfsFile = new File(defaultDir, gtfsFile.getPath());
        }

        GtfsReader reader = new GtfsReader();
        reader.setInputLocation(gtfsFile);
        GtfsDaoImpl store = new GtfsDaoImpl();
        reader.setEntityStore(store);

        // run reads every GTFS table into the in-memory store that the loops below query.
        reader.run();

        HashMap<String, Stop> stops = new HashMap<>();
        HashMap<String, Node> nodes = new HashMap<>();

        MathTransform mathTransform;
        // The EPSG code is decoded to a CRS, and the transform maps WGS84 longitude/latitude into
        // it.
        if (epsgCode != null) {
            CoordinateReferenceSystem crs = CRS.decode(epsgCode);
            mathTransform
                    = new DefaultCoordinateOperationFactory().createOperation(DefaultGeographicCRS.WGS84, crs).getMathTransform();
        } else {
            mathTransform = IdentityTransform.create(2);
        }

        for (org.onebusaway.gtfs.model.Stop stop : store.getAllStops()) {
            // x is longitude and y latitude, the axis order the transform is given; the position
            // is transformed in place.
            Position2D dp = new Position2D(stop.getLon(), stop.getLat());
            mathTransform.transform(dp, dp);
            Point p = new GeometryFactory().createPoint(new Coordinate(dp.x, dp.y));
            Stop a = new Stop(stop.getId().getId());
            a.setName(stop.getName());
            Node n = builder.buildNode();
            // The Stop is kept as the node parameter; its id is the GTFS stop id without agency.
            net.createAddNode(a.getId(), n, p, a);
            builder.addNode(n);
            nbNode++;
            // Both maps are keyed by stop id, for transfers, stop times and buildTimeNetworkEdges.
            nodes.put(a.getId().toString(), n);
            stops.put(a.getId().toString(), a);
        }

        for (Route route : store.getAllRoutes()) {
            // One Line per GTFS route, identified by route id and labelled with the short name.
            Line l = new Line(route.getId().getId(), route.getShortName());
            net.addLigne(l);
        }

        HashMap<String, String> services = new HashMap<>();
        for (ServiceCalendar calendar : store.getAllCalendars()) {
            // Eight characters, one per day Monday to Sunday, plus an eighth taken from the Sunday
            // flag. A Monday-to-Friday service gives "lmmjv---".
            String sdays = (calendar.getMonday() == 1 ? "l" : "-")
                    + (calendar.getTuesday() == 1 ? "m" : "-")
                    + (calendar.getWednesday() == 1 ? "m" : "-")
                    + (calendar.getThursday() == 1 ? "j" : "-")
                    + (calendar.getFriday() == 1 ? "v" : "-")
                    + (calendar.getSaturday() == 1 ? "s" : "-")
                    + (calendar.getSunday() == 1 ? "d" : "-")
                    + (calendar.getSunday() == 1 ? "f" : "-");
            // A calendar with no active day is dropped, so its trips are left out below.
            if(!sdays.equals("--------"))
                services.put(calendar.getServiceId().getId(), sdays);
        }

        // The fallback runs only when no calendar has an active day. It reads calendar dates whose
        // exception type is 1, meaning service added on that date.
        if(services.isEmpty()) {
            HashMap<String, Integer> servDays = new HashMap<>();
            for (ServiceCalendarDate calendar : store.getAllCalendarDates()) {
                if (calendar.getExceptionType() == 1) {
                    String id = calendar.getServiceId().getId();
                    int days = servDays.containsKey(id) ? servDays.get(id) : 0;
                    // Date.getDay gives 0 for Sunday, so (day + 6) % 7 puts Monday at bit 0 and
                    // Sunday at bit 6. A Wednesday date sets bit 2 (value 4); dates of one service
                    // are OR-ed together.
                    int d = 1 << ((calendar.getDate().getAsDate().getDay() + 6) % 7);
                    days |= d;
                    servDays.put(id, days);
                }
            }
            for (String id : servDays.keySet()) {
                int days = servDays.get(id);
                String s = "";
                // Bit i gives 'd' or '-'; days = 5 (Monday and Wednesday) gives "d-d-----".
                for (int i = 0; i < 8; i++) {
                    s = s + (((days >> i) & 1) == 1 ? "d" : "-");
                }
                services.put(id, s);
            }
        }

        Map<String, Train> trains = new HashMap<>();

        for (Trip trip : store.getAllTrips()) {
            // A trip becomes a Train only if its service is known and has a day. Stop times of
            // other trips are skipped below.
            if(services.containsKey(trip.getServiceId().getId()) && !services.get(trip.getServiceId().getId()).equals("--------")) {
                Train train = new Train(trip.getId().getId(), net.getLigne(trip.getRoute().getId().getId()), services.get(trip.getServiceId().getId()));
                trains.put(train.getId().toString(), train);
            }
        }

        // A TreeMap keyed by stop sequence yields stops in travel order whatever the file order. A
        // repeated sequence number overwrites the earlier stop time.
        Map<String, SortedMap<Integer, StopTime>> tripSeq = new HashMap<>();
        for (StopTime time : store.getAllStopTimes()) {
            String id = time.getTrip().getId().getId();
            if(!trains.containsKey(id))
                continue;
            if (!tripSeq.containsKey(id)) {
                tripSeq.put(id, new TreeMap<>());
            }
            tripSeq.get(id).put(time.getStopSequence(), time);
        }

        for (String idTrain : tripSeq.keySet()) {
            Train train = trains.get(idTrain);
            for (StopTime time : tripSeq.get(idTrain).values()) {
                long t;
                if (time.isDepartureTimeSet()) {
                    // GTFS times are seconds after midnight; times 1000 gives milliseconds.
                    // Departure is preferred, and a stop time with neither aborts the whole load.
                    t = time.getDepartureTime() * 1000;
                } else if (time.isArrivalTimeSet()) {
                    t = time.getArrivalTime() * 1000;
                } else {
                    throw new RuntimeException("No time for stop : " + time.getStop().getId());
                }
                boolean added = false;
                // Raises the time by one second until it is unused in this train. Two stops both
                // at 08:00:00 get 28 800 000 and 28 801 000 ms.
                while(!added) {
                    if(!train.getTimes().contains(t)) {
                        train.addStop(t, stops.get(time.getStop().getId().getId()));
                        added = true;
                    } else {
                        t += 1000L;
                    }
                }
            }
        }

        for (Transfer transfer : store.getAllTransfers()) {
            Node n1 = nodes.get(transfer.getFromStop().getId().getId());
            Node n2 = nodes.get(transfer.getToStop().getId().getId());

            // Transfers from a stop to itself are skipped, as are pairs already joined by an edge.
            if (n1 != n2 && n1.getEdge(n2) == null) {
                // The minimum transfer time is in seconds and becomes ms. Otherwise timeCor is
                // read as minutes: timeCor 2 gives 120 000 ms.
                long time = (long) (transfer.isMinTransferTimeSet() ? transfer.getMinTransferTime() * 1000 : net.getTimeCor() * 60 * 1000.0);
                Edge e = builder.buildEdge(n1, n2);
                // The edge id is "from-to", with a straight segment between the two stop points.
                net.createAddEdge(transfer.getFromStop().getId().getId()+"-"+transfer.getToStop().getId().getId(), e, new GeometryFactory().createLineString(new Coordinate[]{
                    ((NodeProperties)n1.getObject()).getGeometry().getCoordinate(),
                    ((NodeProperties)n2.getObject()).getGeometry().getCoordinate()
                }), time);
                builder.addEdge(e);
                nbEdge++;
            }
        }

        // The store is emptied only after every read; the Stop, Line and Train objects built from
        // it stay in the network.
        store.clear();
        store.close();

        // Must follow the stop-time loop, since edges are derived from each train's stop list.
        nbEdge += buildTimeNetworkEdges(net, nodes);

        net.buildIndex();
        networks.addNetwork(net);
        graph = null;

        Logger.getLogger(GraphNetworkFactory.class.getName()).log(Level.INFO,
                "Number of edges added : " + nbEdge + "\nNumber of nodes added : " + nbNode);
    }

    /**
     * Ajout d'un réseau d'horaires. Une base HSQLDB et le réseau géométrique
     * des arrêts sont fournis indépendamment.
     *
     * @param net horaire
     * @param nodeFeatures réseau de géométrie des arrêts
     * @param nodeIdAttr attribut identifiant d'un arrêt
     * @param hsqlFile base HSQLDB contenant les données des arrêts, des lignes,
     * des voyages et des horaires
     * @throws Exception
     */
    public void addTimeTableNetwork(TimeTableNetwork net, Collection<? extends Feature> nodeFeatures, String nodeIdAttr, File hsqlFile) throws Exception {
        addTimeTableNetwork(net, nodeFeatures, nodeIdAttr, hsqlFile, null);
    }

    public void addTimeTableNetwork(TimeTableNetwork net, Collection<? extends Feature> nodeFeatures, String nodeIdAttr, File hsqlFile, String interNodeAttr) throws Exception {

        int nbNode = 0;
        int nbEdge = 0;
        HashMap<String, Node> arrets = new HashMap<>();
        HashMap<Coordinate, Node> nodes = new HashMap<>();

        for (Feature f : nodeFeatures) {
            // Node features must be points. The reduced coordinate is the key that later lookups
            // in nodes use.
            Point p = (Point) reducer.reduce(f.getGeometry());
            Stop a = new Stop(f.getAttribute(nodeIdAttr).toString());
            // Two stops rounding to one position are rejected, because the lookup by coordinate
            // could not tell them apart.
            if (nodes.containsKey(p.getCoordinate()))
                throw new IllegalStateException("Nodes at the same position is not allowed : " + p.getCoordinate());

            Node n = builder.buildNode();
            net.createAddNode(a.getId(), n, p, a);
            builder.addNode(n);
            nodes.put(p.getCoordinate(), n);
            nbNode++;
            arrets.put(a.getId().toString(), n);
        }

        // Every ordered pair sharing the attribute value is visited. The getEdge check skips the
        // pair when it comes back from the other side, so each pair gets one edge each way,
        // costing timeCor minutes in ms.
        if(interNodeAttr != null) {
            // add a connection edges between all features with the same inter attribute (id zone)
            for (Feature f1 : nodeFeatures) {
                Object interVal = f1.getAttribute(interNodeAttr);
                Point p1 = (Point) reducer.reduce(f1.getGeometry());
                // Reduced again to get the same coordinate key as in the loop above.
                Node n1 = nodes.get(p1.getCoordinate());

                for (Feature f2 : nodeFeatures) {
                    if(f2 != f1 && f2.getAttribute(interNodeAttr).equals(interVal)) {
                        Point p2 = (Point) reducer.reduce(f2.getGeometry());
                        Node n2 = nodes.get(p2.getCoordinate());
                        Edge e = n1.getEdge(n2);
                        if(e != null)
                            continue;

                        // The distance is in CRS units; going over 100 only logs a warning, and
                        // the link is still made.
                        if(p1.distance(p2) > 100)
                            Logger.getLogger(GraphNetworkFactory.class.getName()).log(Level.WARNING, "Interconnect nodes with distance > 100m : " + ((Feature)n1.getObject()).getId() + " - " +((Feature)n2.getObject()).getId());
                        e = builder.buildEdge(n1, n2);
                        net.createAddEdge(((Feature)n1.getObject()).getId() + "-" + ((Feature)n2.getObject()).getId(), e, new GeometryFactory().createLineString(new Coordinate[]{
                            p1.getCoordinate(), p2.getCoordinate()}), (long) (net.getTimeCor() * 60 * 1000.0));
                        builder.addEdge(e);
                        nbEdge++;

                        e = builder.buildEdge(n2, n1);
                        net.createAddEdge(((Feature)n2.getObject()).getId() + "-" + ((Feature)n1.getObject()).getId(), e, new GeometryFactory().createLineString(new Coordinate[]{
                            p2.getCoordinate(), p1.getCoordinate()}), (long) (net.getTimeCor() * 60 * 1000.0));
                        builder.addEdge(e);
                        nbEdge++;
                    }
                }
            }
        }

        HashMap<Object, Train> rames = new HashMap<>();
        // Loading the driver class registers HSQLDB with DriverManager.
        Class.forName("org.hsqldb.jdbcDriver");
        if (!hsqlFile.isAbsolute()) {
            hsqlFile = new File(defaultDir, hsqlFile.getPath());
        }
        // The file URL takes the database path without ".script": /data/tt.script becomes
        // /data/tt. shutdown=true closes the database when its last connection closes.
        String pathdb = hsqlFile.getAbsolutePath().replace(".script", "");
        Connection dbConn = null;
        int nbErr = 0;
        // Up to ten attempts, each followed by a random 1 to 6 s pause. The tenth failure is
        // rethrown.
        while (dbConn == null && nbErr < 10) {
            try {
                dbConn = DriverManager.getConnection("jdbc:hsqldb:file:" + pathdb + ";shutdown=true", "sa", "");
            } catch (SQLException ex) {
                if (nbErr == 9)
                    throw ex;
                Logger.getLogger(GraphNetworkFactory.class.getName()).log(Level.INFO, "DB file " + pathdb + " is locked -> pause and retry(" + (nbErr + 1) + ")", ex);
                Thread.sleep(1000 + (int) (5000 * Math.random()));
                nbErr++;
            }
        }

        try {
            Statement st = dbConn.createStatement();
            // SELECT * reads columns by position: Ligne gives id then name.
            ResultSet set = st.executeQuery("SELECT * FROM Ligne;");
            while (set.next()) {
                Line l = new Line(set.getObject(1), set.getString(2));
                net.addLigne(l);
            }
            set = st.executeQuery("SELECT * FROM Arret;");
            while (set.next()) {
                // Column 1 of Arret must equal a nodeIdAttr value; column 2 is the stop name.
                String idArret = set.getObject(1).toString();

                set.getObject(3).toString();

                if (!arrets.containsKey(idArret)) {
                    throw new Exception("L'arrêt " + set.getString(1) + " n'existe pas dans les données géométriques !");
                }
                // The Stop built from the geometry is found through the node parameter and given
                // its name.
                Stop a = (Stop) ((NodeProperties) arrets.get(idArret).getObject()).getParam();
                a.setName(set.getString(2));
            }

            set = st.executeQuery("SELECT * FROM Rame;");
            while (set.next()) {
                // Rame columns: 1 train id, 2 service days string, 3 line id.
                Train r = new Train(set.getObject(1), net.getLigne(set.getString(3)), set.getString(2));
                rames.put(r.getId(), r);
            }
            set = st.executeQuery("SELECT * FROM Trajet;");
            // Trajet columns: 1 stop id, 2 train id, 3 time passed to addStop.
            while (set.next()) {
                Stop a = (Stop) ((NodeProperties) arrets.get(set.getObject(1).toString()).getObject()).getParam();
                Train rame = rames.get(set.getObject(2));
                long heure = set.getLong(3);
                rame.addStop(heure, a);
            }
        } finally {
            // Closed in finally, even if a row is rejected.
            dbConn.close();
        }

        // Runs after every Trajet row has filled the trains' stop lists.
        nbEdge += buildTimeNetworkEdges(net, arrets);

        net.buildIndex();
        networks.addNetwork(net);
        graph = null;

        Logger.getLogger(GraphNetworkFactory.class.getName()).log(Level.INFO,
                "Number of edges added : " + nbEdge + "\nNumber of nodes added : " + nbNode);
    }

    /**
     * Builds edges in two passes: one per line between consecutive stops of its trains, then
     * two-way walking links between nearby stops that have no edge yet. Returns the number of
     * edges added.
     */
    private int buildTimeNetworkEdges(TimeTableNetwork net, Map<String, Node> arrets) {
        int nbEdge = 0;
        GeometryFactory geomFactory = new GeometryFactory();
        for (Line line : net.getLignes()) {
            for (Train r : line.getTrains()) {
                Iterator<Stop> it = r.getRoute().iterator();
                // A train with no stops is logged and skipped before the iterator's first next
                // call.
                if(r.getRoute().isEmpty()) {
                    Logger.getLogger(GraphNetworkFactory.class.getName()).log(Level.WARNING, "Erreur trajet vide !! ligne : " + r.getLine().getId());
                    continue;
                }
                Node n1 = arrets.get(it.next().getId().toString());
                while (it.hasNext()) {
                    Node n2 = arrets.get(it.next().getId().toString());
                    // look for existing edges from n1 to n2
                    List<? extends Edge> edges = ((DirectedNode)n1).getOutEdges((DirectedNode)n2);
                    boolean containLine = false;
                    for(Edge e : edges) {
                        if(((EdgeProperties)e.getObject()).getParam() == r.getLine())
                            containLine = true;
                    }
                    // if no edge for this line
                    if(!containLine) {
                        Edge e = builder.buildEdge(n1, n2);
                        Feature f1 = (Feature) n1.getObject();
                        Feature f2 = (Feature) n2.getObject();
                        net.createAddEdge(f1.getId() + "-" + f2.getId() + "_" + r.getLine().getId(), e, geomFactory.createLineString(new Coordinate[]{
                                    f1.getGeometry().getCoordinate(), f2.getGeometry().getCoordinate()}), r.getLine());
                        builder.addEdge(e);
                        nbEdge++;
                    }
                    // The arrival stop becomes the start of the next hop.
                    n1 = n2;
                }
            }
        }

        // connect nodes closer than distMaxCor that have no edge between them
        STRtree nodeIndex = new STRtree();
        for (Node n : arrets.values()) {
            nodeIndex.insert(((Feature) n.getObject()).getGeometry().getEnvelopeInternal(), n);
        }

        for (Node n1 : arrets.values()) {
            Feature f1 = (Feature) n1.getObject();
            Envelope env = new Envelope(f1.getGeometry().getEnvelopeInternal());
            // Grows the box by distMaxCor on every side, so corners may hold stops farther away
            // than that.
            env.expandBy(net.getDistMaxCor());
            for (Node n2 : (List<Node>) nodeIndex.query(env)) {
                // Pairs with an edge in either direction are skipped, line edges included. Once n1
                // and n2 are linked, the visit from n2 skips them, so each pair gets one edge each
                // way.
                if (n1 != n2 && n1.getEdges(n2).isEmpty() && n2.getEdges(n1).isEmpty()) {
                    Feature f2 = (Feature) n2.getObject();
                    if (f1.getGeometry().distance(f2.getGeometry()) > net.getDistMaxCor()) {
                        continue;
                    }
                    // Both walking edges cost timeCor minutes in ms, like the transfer default.
                    Edge e = builder.buildEdge(n1, n2);
                    net.createAddEdge(f1.getId() + "-" + f2.getId(), e, new GeometryFactory().createLineString(new Coordinate[]{
                                f1.getGeometry().getCoordinate(), f2.getGeometry().getCoordinate()}), (long) (net.getTimeCor() * 60 * 1000.0));
                    builder.addEdge(e);
                    nbEdge++;

                    e = builder.buildEdge(n2, n1);
                    net.createAddEdge(f2.getId() + "-" + f1.getId(), e, new GeometryFactory().createLineString(new Coordinate[]{
                                f2.getGeometry().getCoordinate(), f1.getGeometry().getCoordinate()}), (long) (net.getTimeCor() * 60 * 1000.0));
                    builder.addEdge(e);
                    nbEdge++;
                }
            }
        }
        return nbEdge;
    }

    /**
     * Connexion d'un réseau de PT à un réseau urbain. Un réseau
     * d'interconnexion est ajouté
     *
     * @param tcNet réseau de points d'arrêt
     * @param net réseau urbain
     */
    public void interconnect(PTNetwork tcNet, AbstractNetwork net) {

        // Each call makes a new InterNetwork named after both networks. It is registered at the
        // end without being indexed.
        InterNetwork interNetwork = new InterNetwork("Inter_"+tcNet.getName()+"-"+net.getName(), net.getMode(), 60);
        for (NodeProperties node : tcNet.getNodes()) {
            // Takes the first node of the nearest-node list, so net must return at least one node.
            Node n = (Node) net.getNearestNodes(node.getPoint()).get(0);
            // A stop already joined to that node gets no new edges.
            if (!n.getEdges(node.getNode()).isEmpty()) {
                continue;
            }

            Edge e = builder.buildEdge(node.getNode(), n);
            interNetwork.createAddEdge(node.getId() + "-" + ((Feature) n.getObject()).getId(), e, new GeometryFactory().createLineString(new Coordinate[]{
                        node.getPoint().getCoordinate(),
                        ((NodeProperties) n.getObject()).getPoint().getCoordinate()
                    }), tcNet.getWaitingTime(node));
            builder.addEdge(e);

            // On ajoute l'arc inverse (arc bidirectionnel)
            e = builder.buildEdge(n, node.getNode());
            interNetwork.createAddEdge(((Feature) n.getObject()).getId() + "-" + node.getId(), e, new GeometryFactory().createLineString(new Coordinate[]{
                        ((NodeProperties) n.getObject()).getPoint().getCoordinate(),
                        node.getPoint().getCoordinate()
                    }), tcNet.getWaitingTime(node));
            builder.addEdge(e);
        }
        networks.addNetwork(interNetwork);
        graph = null;
    }

    /**
     * Connexion de tous les réseaux urbains aux réseaux de PT. Des arcs sont
     * ajoutés au réseau d'interconnexion
     */
    private void interconnect() {

        // Pairs every PT network with every MAP network that is not an InterNetwork. Edges go into
        // the interNet field, not into a new network.
        for (AbstractNetwork net : networks.getNetworks()) {
            if (!(net instanceof PTNetwork)) {
                continue;
            }
            PTNetwork tcNet = (PTNetwork) net;
            for (AbstractNetwork mapnet : networks.getNetworks()) {
                if (mapnet.getMode() != Network.Mode.MAP || mapnet instanceof InterNetwork) {
                    continue;
                }
                for (NodeProperties node : (Collection<NodeProperties>) net.getNodes()) {
                    Node n = (Node) mapnet.getNearestNodes(node.getPoint()).get(0);
                    // getGraph reruns this after every add; this check stops repeated runs from
                    // doubling the links.
                    if (!n.getEdges(node.getNode()).isEmpty()) {
                        continue;
                    }
                    Edge e = builder.buildEdge(node.getNode(), n);
                    interNet.createAddEdge(net.getName() + "_" + node.getId() + "-" + ((Feature)n.getObject()).getId(), e, new GeometryFactory().createLineString(new Coordinate[]{
                                node.getPoint().getCoordinate(),
                                ((NodeProperties)n.getObject()).getPoint().getCoordinate()
                            }), tcNet.getWaitingTime(node));
                    builder.addEdge(e);

                    // On ajoute l'arc inverse (arc bidirectionnel)
                    e = builder.buildEdge(n, node.getNode());
                    interNet.createAddEdge(((Feature)n.getObject()).getId() + "-" + net.getName() + "_" + node.getId(), e, new GeometryFactory().createLineString(new Coordinate[]{
                                ((NodeProperties)n.getObject()).getPoint().getCoordinate(),
                                node.getPoint().getCoordinate()
                            }), tcNet.getWaitingTime(node));
                    builder.addEdge(e);
                }
            }
        }
    }

    /**
     * Le graphe contenant tous les entrées (réseaux de PT et de cheminement
     * doux, arcs intraréseau et interréseau)
     *
     * @return le graphe complet
     */
    public synchronized Graph getGraph() {
        // Builds lazily. synchronized keeps two callers from running interconnect at once.
        if (graph == null) {
            graph = builder.getGraph();
            if(isAutoInterNet())
                interconnect();
        }
        return graph;
    }


    public MultiNetwork getTotalNetwork() {
        // Calls getGraph so the automatic links exist before the networks are returned.
        getGraph();
        return networks;
    }

    public boolean isAutoInterNet() {
        return interNet != null;
    }

    /**
     * Un réseau supplémentaires ajoutant automatiquement les connexions entre
     * réseaux de cheminement doux et réseaux de PT.
     *
     * @return le réseau d'interconnexion, ou null
     */
    public InterNetwork getInterNet() {
        // Calls getGraph so the returned network already holds the automatic links.
        getGraph();
        return interNet;
    }

    /**
     *
     * @return les réseaux déconnectés
     */
    public List<Graph> getPartitions() {
        return partition(getGraph());
    }

    public GeometryPrecisionReducer getReducer() {
        return reducer;
    }

    public File getDefaultDir() {
        return defaultDir;
    }

    public void setDefaultDir(File defaultDir) {
        this.defaultDir = defaultDir;
    }

    public static List<Graph> partition(Graph g) {
        // Holds the nodes not yet visited. Each loop takes one and collects its component
        // breadth-first.
        HashSet<Node> nodes = new HashSet<>(g.getNodes());
        List<Graph> comps = new ArrayList<>();

        while(!nodes.isEmpty()) {
            Node n = nodes.iterator().next();
            nodes.remove(n);

            List<Node> part = new ArrayList<>();
            part.add(n);

            LinkedList<Node> queue = new LinkedList<>();
            queue.add(n);
            while(!queue.isEmpty()) {
                n = queue.poll();
                // Neighbours come from getRelated. A node is removed from the set before it is
                // queued, so each node is visited once.
                for(Iterator it = n.getRelated(); it.hasNext(); ) {
                    Node node = (Node) it.next();
                    if(nodes.contains(node)) {
                        nodes.remove(node);
                        part.add(node);
                        queue.add(node);
                    }
                }
            }
            // A HashSet keeps an edge seen from both of its ends once. A graph with A–B and an
            // isolated C gives two graphs.
            HashSet<Edge> edges = new HashSet<>();
            for(Node node : part) {
                edges.addAll(node.getEdges());
            }
            comps.add(new BasicGraph(part, edges));
        }
        return comps;
    }

    public void loadNetworks(List<NetworkParam> networks) throws Exception {
        // Two passes: other networks first, then InterNetworks, whose edges need end nodes that
        // already exist.
        for(NetworkParam param : networks) {
            if(! (param.network instanceof InterNetwork))
                addNetwork(param.network, param.loadFeatures(), param.param);
        }
        for(NetworkParam param : networks) {
            if(param.network instanceof InterNetwork)
                addNetwork(param.network, param.loadFeatures(), param.param);
        }
    }

    /**
     * Pairs a network with the source of its features and the parameters passed to addNetwork.
     */
    public static class NetworkParam {
        public Network network;
        public Map conParams;
        public String layer;
        public Object[] param;

        public NetworkParam(Network network, File layer, Object[] param) throws MalformedURLException{
            this.network = network;
            this.param = param;
            // Only the path is stored; conParams stays null, so loadFeatures reads the file.
            this.layer = layer != null ? layer.getPath() : null;
        }

        public NetworkParam(Network network, Map conParams, String layer, Object[] param) {
            this.network = network;
            this.conParams = conParams;
            this.layer = layer;
            this.param = param;
        }

        /**
         * conParams wins over a layer file. With neither, null is returned, which addNetwork
         * treats as a GTFS time table.
         */
        public List<DefaultFeature> loadFeatures() throws IOException {
            List<DefaultFeature> features = null;
            if(conParams != null) {
                DataStore dataStore = IOFeature.getDataStore(conParams);
                try {
                    features = IOFeature.loadFeatures(dataStore.getFeatureSource(layer), null);
                } finally {
                    // The data store is disposed in finally, once features are loaded or loading
                    // failed.
                    dataStore.dispose();
                }
            } else if(layer != null) {
                features = IOFeature.loadFeatures(new File(layer));
            }
            return features;
        }
    }
}
