// Native core stand-in: routes over each site's walkable graph (content "graph": nodes with id,
// building, level, lat, lon; edges [a, b]). A route is the shortest walk (Dijkstra) from the
// source, joining the graph on the nearest edge of its level (or outdoors), to the node nearest
// to the nearest destination, with its length in metres and its directions (turns, level
// changes, entering and leaving buildings, arrival). Path sessions follow the user's position: each new position gives
// a new path and live direction, or a state change (Paused, Navigating, Arrived).
package nativecore;

import com.brabevel.core.management.Pointr;
import com.brabevel.core.pathfinding.PathManager;
import com.brabevel.core.pathfinding.model.LiveDirection;
import com.brabevel.core.pathfinding.model.Path;
import com.brabevel.core.pathfinding.model.PathDirection;
import com.brabevel.core.pathfinding.model.PathDirectionType;
import com.brabevel.core.pathfinding.session.PathSession;
import com.brabevel.core.pathfinding.session.PathSessionState;
import com.brabevel.core.positioning.model.CalculatedLocation;
import com.brabevel.core.positioning.model.Location;
import com.brabevel.core.positioning.model.LocationAware;
import com.brabevel.core.util.CppSharedPtr;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import nativecore.Native.Geo;
import nativecore.Native.NBuilding;
import nativecore.Native.NLevel;
import nativecore.Native.NLocation;
import nativecore.Native.NSite;
import nativecore.Native.Obj;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public final class ShadowRoutes {
    /** Closer than this to the destination, on its level, the user has arrived. */
    static final double ARRIVAL_METERS = 3;
    /** A smaller change of heading is no turn. */
    static final double TURN_DEGREES = 30;
    static final List<NSession> sessions = new CopyOnWriteArrayList<>();
    /** The path-finding mode that the SDK set: 0 default, 1 easy, 2 accessible. */
    static volatile int mode;
    private static final Map<NSite, Graph> graphs = Collections.synchronizedMap(new WeakHashMap<>());

    private ShadowRoutes() {
    }

    static final class Graph {
        final Map<Long, NLocation> nodes = new LinkedHashMap<>();
        final Map<Long, Map<Long, Double>> edges = new HashMap<>();
    }

    /** A route: the points walked, from the source to the destination. */
    static final class Route extends Obj {
        final List<NLocation> points = new ArrayList<>();
        double length;
        LocationAware source;
        LocationAware destination;

        void add(NLocation point) {
            NLocation last = points.isEmpty() ? null : points.get(points.size() - 1);
            if (last != null && last.level == point.level && last.distanceTo(point) < 1) return;
            if (last != null) length += last.distanceTo(point);
            points.add(point);
        }
    }

    static final class NSession extends Obj {
        final List<LocationAware> destinations;
        PathSession session;
        PathSessionState state = PathSessionState.Navigating;

        NSession(List<LocationAware> destinations) {
            this.destinations = new ArrayList<>(destinations);
        }
    }

    private static Number num(Object value) {
        return (Number) value;
    }

    static Graph graph(NSite site) {
        return graphs.computeIfAbsent(site, s -> {
            Graph g = new Graph();
            Object nodes = s.graph.get("nodes"), edges = s.graph.get("edges");
            if (nodes instanceof List) for (Object o : (List<?>) nodes) {
                Map<?, ?> n = (Map<?, ?>) o;
                NBuilding b = n.get("building") == null ? null : s.building(num(n.get("building")).intValue());
                NLevel l = b == null || n.get("level") == null ? null : b.level(num(n.get("level")).intValue());
                long id = num(n.get("id")).longValue();
                g.nodes.put(id, new NLocation(num(n.get("lat")).doubleValue(), num(n.get("lon")).doubleValue(), s, b, l));
                g.edges.put(id, new HashMap<>());
            }
            if (edges instanceof List) for (Object o : (List<?>) edges) {
                long a = num(((List<?>) o).get(0)).longValue(), b = num(((List<?>) o).get(1)).longValue();
                if (!g.nodes.containsKey(a) || !g.nodes.containsKey(b)) continue;
                double d = g.nodes.get(a).distanceTo(g.nodes.get(b));
                g.edges.get(a).put(b, d);
                g.edges.get(b).put(a, d);
            }
            return g;
        });
    }

    /** The shortest route from the source to the nearest of the destinations, or null. */
    static Route route(LocationAware source, List<LocationAware> destinations) {
        NLocation from = ShadowLocationAware.nativeLocation(source.getCppSharedPtr());
        Route best = null;
        for (LocationAware destination : destinations) {
            Route route = route(from, ShadowLocationAware.nativeLocation(destination.getCppSharedPtr()));
            if (route == null || (best != null && route.length >= best.length)) continue;
            best = route;
            best.destination = destination;
        }
        if (best != null) best.source = source;
        return best;
    }

    /** Both points must lie on one site whose content is loaded. */
    private static Route route(NLocation from, NLocation to) {
        if (from == null || to == null || to.site == null || from.site != to.site || !to.site.ready
                || !NativeCore.sites().contains(to.site)) return null;
        Graph g = graph(to.site);
        // Distances to the destination's node, and each node's next step towards it.
        Long end = null;
        for (Map.Entry<Long, NLocation> n : g.nodes.entrySet()) {
            if (n.getValue().level == to.level && (end == null || to.distanceTo(n.getValue()) < to.distanceTo(g.nodes.get(end)))) end = n.getKey();
        }
        if (end == null) return null;
        Map<Long, Double> dist = new HashMap<>();
        Map<Long, Long> next = new HashMap<>();
        PriorityQueue<Object[]> queue = new PriorityQueue<>((x, y) -> Double.compare((Double) x[1], (Double) y[1]));
        dist.put(end, 0.0);
        queue.add(new Object[]{end, 0.0});
        while (!queue.isEmpty()) {
            Object[] head = queue.poll();
            long node = (Long) head[0];
            if ((Double) head[1] > dist.get(node)) continue;
            for (Map.Entry<Long, Double> edge : g.edges.get(node).entrySet()) {
                double d = dist.get(node) + edge.getValue();
                if (d < dist.getOrDefault(edge.getKey(), Double.MAX_VALUE)) {
                    dist.put(edge.getKey(), d);
                    next.put(edge.getKey(), node);
                    queue.add(new Object[]{edge.getKey(), d});
                }
            }
        }
        // The source joins the graph on the nearest edge of its level (or outdoors), at the end
        // that makes the walk shorter; a node without such edges counts as an edge of its own.
        Long[] edge = null;
        double nearest = Double.MAX_VALUE;
        for (Long u : g.nodes.keySet()) {
            if (g.nodes.get(u).level != from.level || !dist.containsKey(u)) continue;
            List<Long> ends = new ArrayList<>(List.of(u));
            for (Long v : g.edges.get(u).keySet()) if (g.nodes.get(v).level == from.level) ends.add(v);
            for (Long v : ends) {
                double offset = offset(from, g.nodes.get(u), g.nodes.get(v));
                if (offset < nearest) {
                    nearest = offset;
                    edge = new Long[]{u, v};
                }
            }
        }
        if (edge == null) return null;
        boolean other = from.distanceTo(g.nodes.get(edge[1])) + dist.get(edge[1]) < from.distanceTo(g.nodes.get(edge[0])) + dist.get(edge[0]) - 1e-6;
        Long start = other ? edge[1] : edge[0];
        Route route = new Route();
        route.add(from);
        for (Long node = start; node != null; node = next.get(node)) route.add(g.nodes.get(node));
        route.add(to);
        return route;
    }

    /** How far p lies from the segment ab, on a plane about p (in degrees of latitude). */
    private static double offset(NLocation p, NLocation a, NLocation b) {
        double k = Math.cos(Math.toRadians(p.lat));
        double ax = (a.lon - p.lon) * k, ay = a.lat - p.lat, dx = (b.lon - a.lon) * k, dy = b.lat - a.lat;
        double length = dx * dx + dy * dy;
        double t = length == 0 ? 0 : Math.max(0, Math.min(1, -(ax * dx + ay * dy) / length));
        return Math.hypot(ax + t * dx, ay + t * dy);
    }

    static List<PathDirection> directions(Route route) {
        List<PathDirection> directions = new ArrayList<>();
        List<NLocation> p = route.points;
        double walked = 0;
        for (int i = 1; i < p.size(); i++) {
            walked += p.get(i - 1).distanceTo(p.get(i));
            List<PathDirectionType> types = new ArrayList<>();
            if (i == p.size() - 1) types.add(PathDirectionType.Arrive);
            else {
                if (p.get(i).building != null && p.get(i).building != p.get(i - 1).building) types.add(PathDirectionType.EnterBuilding);
                PathDirectionType type = step(p.get(i - 1), p.get(i), p.get(i + 1));
                if (type != null) types.add(type);
            }
            for (PathDirectionType type : types) {
                directions.add(new PathDirection(walked, type, p.get(i).toLocation()));
                walked = 0;
            }
        }
        return directions;
    }

    /** What the user does at b, besides entering a building, coming from a and going on to c. */
    private static PathDirectionType step(NLocation a, NLocation b, NLocation c) {
        if (b.building != c.building) return b.building == null ? null : PathDirectionType.ExitBuilding;
        if (b.level != c.level) return c.level.index > b.level.index ? PathDirectionType.LevelUp : PathDirectionType.LevelDown;
        if (a.level != b.level || a.distanceTo(b) < 1 || b.distanceTo(c) < 1) return null;
        double turn = Math.toDegrees(Geo.bearing(b.lat, b.lon, c.lat, c.lon) - Geo.bearing(a.lat, a.lon, b.lat, b.lon));
        turn = ((turn % 360) + 540) % 360 - 180;
        if (Math.abs(turn) < TURN_DEGREES) return null;
        return turn > 0 ? PathDirectionType.TurnRight : PathDirectionType.TurnLeft;
    }

    static Path path(Route route) {
        List<Location> nodes = new ArrayList<>();
        for (NLocation point : route.points) nodes.add(point.toLocation());
        return new Path(route.ptr(), route.length, nodes, directions(route), route.source, route.destination);
    }

    private static CalculatedLocation position() {
        Pointr pointr = Pointr.getPointr();
        return pointr == null ? null : pointr.getPositionManager().getCurrentCalculatedLocation();
    }

    /** Moves each session on to the user's new position. */
    static void advance(CalculatedLocation position) {
        for (NSession s : sessions) {
            Route route = route(position, s.destinations);
            if (route == null) {
                setState(s, PathSessionState.Paused);
            } else if (route.length <= ARRIVAL_METERS && route.points.get(0).level == route.points.get(route.points.size() - 1).level) {
                setState(s, PathSessionState.Arrived);
            } else {
                setState(s, PathSessionState.Navigating);
                Path path = path(route);
                ReflectionHelpers.callInstanceMethod(s.session, "onPathCalculated", ClassParameter.from(Path.class, path));
                PathDirection next = path.getDirections().get(0);
                LiveDirection live = new LiveDirection(next.getDistanceInMeters(), next);
                ReflectionHelpers.callInstanceMethod(s.session, "onLiveDirection", ClassParameter.from(LiveDirection.class, live));
            }
        }
    }

    /** The position is lost: each session waits for the next one. */
    static void pause() {
        for (NSession s : sessions) setState(s, PathSessionState.Paused);
    }

    private static void setState(NSession s, PathSessionState state) {
        if (s.state == state) return;
        s.state = state;
        if (state == PathSessionState.Arrived || state == PathSessionState.Aborted) sessions.remove(s);
        ReflectionHelpers.callInstanceMethod(s.session, "onStateChanged", ClassParameter.from(int.class, state.ordinal()));
    }

    /** The site's content is loaded: routes on its graph can be calculated. */
    static void siteReady(NSite site) {
        if (!graph(site).nodes.isEmpty()) NativeCore.tell(PathManager.Listener.class, l -> l.onPathManagerReadyForSite(site.site));
    }

    static void reset() {
        sessions.clear();
        graphs.clear();
        mode = 0;
    }

    @Implements(className = "com.brabevel.core.pathfinding.PathManagerImpl")
    public static class ShadowPathManagerImpl {
        /** A session from the user's position; none without a position or a path from it. */
        @Implementation
        protected PathSession startPathSession0(CppSharedPtr r, List<LocationAware> destinations) {
            CalculatedLocation position = position();
            Route route = position == null ? null : route(position, destinations);
            if (route == null) return null;
            NSession s = new NSession(destinations);
            s.session = new PathSession(s.ptr());
            ReflectionHelpers.callInstanceMethod(s.session, "onPathCalculated", ClassParameter.from(Path.class, path(route)));
            sessions.add(s);
            return s.session;
        }

        @Implementation
        protected Path calculatePath0(CppSharedPtr r, LocationAware source, List<LocationAware> destinations) {
            Route route = route(source, destinations);
            return route == null ? null : path(route);
        }

        @Implementation
        protected Path calculatePathWithoutSource0(CppSharedPtr r, List<LocationAware> destinations) {
            CalculatedLocation position = position();
            return position == null ? null : calculatePath0(r, position, destinations);
        }

        /** As the crow flies. */
        @Implementation
        protected double getApproximateDistance0(CppSharedPtr r, LocationAware first, LocationAware second) {
            return ShadowLocationAware.nativeLocation(first.getCppSharedPtr()).distanceTo(ShadowLocationAware.nativeLocation(second.getCppSharedPtr()));
        }

        @Implementation
        protected boolean isReadyForSite0(CppSharedPtr r, int siteId) {
            NSite site = NativeCore.site(siteId);
            return site != null && site.ready && !graph(site).nodes.isEmpty();
        }

        @Implementation
        protected void setCurrentMode0(CppSharedPtr r, int newMode) {
            mode = newMode;
        }

        @Implementation protected CppSharedPtr a(CppSharedPtr r, PathManager.Listener listener) { return NativeCore.addListener(listener); }
        @Implementation protected void removeListener0(CppSharedPtr r, CppSharedPtr listener) { NativeCore.removeListener(listener); }
    }

    @Implements(PathSession.class)
    public static class ShadowPathSession {
        @Implementation
        protected void abort0(CppSharedPtr ptr) {
            NSession s = NativeCore.object(ptr);
            if (s != null && sessions.contains(s)) setState(s, PathSessionState.Aborted);
        }
    }
}
