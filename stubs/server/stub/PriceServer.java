// Stand-in for the fuel-price REST server and the directions server, on 127.0.0.1. Every answer
// is computed from stubs/data.json (places to geocode by name, stations with per-fuel prices in
// thousandths of a euro, terminals, users); price updates stay in memory until the next start().
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PriceServer {
  private static final double EARTH_KM = 6371;
  private static HttpServer server;
  private static JSONObject data;

  private PriceServer() {
  }

  /**
   * Starts the server once and points the app at it (system properties lapompe.url and
   * lapompe.directions.url); each call reloads the data file.
   */
  public static synchronized void start() throws IOException {
    try {
      data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data.json")),
          StandardCharsets.UTF_8));
    } catch (JSONException e) {
      throw new IOException(e);
    }
    if (server == null) {
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.createContext("/rest/", PriceServer::handle);
      server.createContext("/directions/json", PriceServer::handle);
      server.start();
      final String base = "http://127.0.0.1:" + server.getAddress().getPort();
      System.setProperty("lapompe.url", base + "/rest/");
      System.setProperty("lapompe.directions.url", base + "/directions/json");
    }
  }

  private static void handle(final HttpExchange exchange) throws IOException {
    int status = 200;
    String body;
    try {
      synchronized (PriceServer.class) {
        final String path = exchange.getRequestURI().getPath();
        final Map<String, String> q = parse(exchange.getRequestURI().getRawQuery());
        if ("POST".equals(exchange.getRequestMethod())) {
          q.putAll(parse(new String(exchange.getRequestBody().readAllBytes(),
              StandardCharsets.UTF_8)));
        }
        final Object answer = answer(path.substring(path.lastIndexOf('/') + 1), q);
        if (answer instanceof Integer) {
          status = (Integer) answer;
          body = "{}";
        } else {
          body = answer.toString();
        }
      }
    } catch (JSONException | RuntimeException e) {
      status = 400;
      body = "{}";
    }
    final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  /** The JSON answer of a request, or an HTTP error status. */
  private static Object answer(final String name, final Map<String, String> q)
      throws JSONException {
    switch (name) {
      case "gis":
        return gis(q);
      case "json":
        return directions(q);
      case "station": {
        final JSONObject s = find("stations", q.get("id"));
        if (s == null) {
          return 404;
        }
        final JSONArray services = new JSONArray();
        final JSONArray names = s.getJSONArray("services");
        for (int i = 0; i < names.length(); i++) {
          services.put(new JSONObject().put("src", names.getString(i) + ".png"));
        }
        return new JSONObject().put("address", s.getString("address")).put("services", services)
            .put("highway", s.getBoolean("highway") ? "highway.png" : "");
      }
      case "terminal": {
        final JSONObject t = find("terminals", q.get("id"));
        if (t == null) {
          return 404;
        }
        final JSONObject out = new JSONObject();
        for (final String key : new String[] {"name", "address", "connectorType", "chargeType",
            "leader"}) {
          out.put(key, t.getString(key));
        }
        return out;
      }
      case "prices": {
        final JSONObject s = find("stations", q.get("id"));
        if (s == null) {
          return 404;
        }
        final JSONArray prices = new JSONArray();
        final JSONObject p = s.getJSONObject("prices");
        for (final Iterator<String> it = p.keys(); it.hasNext();) {
          final String fuel = it.next();
          prices.put(new JSONObject().put(fuel, String.valueOf(p.getInt(fuel))));
        }
        return new JSONObject().put("prices", prices);
      }
      case "update":
        return update(q);
      default:
        return 404;
    }
  }

  private static Object update(final Map<String, String> q) throws JSONException {
    final JSONArray users = data.getJSONArray("users");
    boolean allowed = false;
    for (int i = 0; i < users.length(); i++) {
      final JSONObject u = users.getJSONObject(i);
      allowed |= u.getString("username").equals(q.get("username"))
          && u.getString("password").equals(q.get("password"));
    }
    if (!allowed) {
      return 401;
    }
    final JSONObject s = find("stations", q.get("id"));
    if (s == null) {
      return 404;
    }
    final JSONObject prices = s.getJSONObject("prices");
    for (final Map.Entry<String, String> e : q.entrySet()) {
      if (!e.getKey().equals("id") && !e.getKey().equals("username")
          && !e.getKey().equals("password")) {
        prices.put(e.getKey(), (int) Math.round(Double.parseDouble(e.getValue()) * 1000));
      }
    }
    s.put("update", LocalDate.now().toString());
    return new JSONObject().put("status", "ok");
  }

  /**
   * Around a place or a position: what lies within the radius, nearest first. With a destination:
   * what lies within the radius of the way and within reach, the cheapest in route order, and the
   * savings.
   */
  private static JSONObject gis(final Map<String, String> q) throws JSONException {
    final String gas = q.get("gas");
    final boolean elec = "ELEC".equals(gas);
    final int max = Integer.parseInt(q.get("max"));
    final double radius = Double.parseDouble(q.get("radius"));
    final double[] from = q.containsKey("address") ? geocode(q.get("address"))
        : new double[] {Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lng"))};
    final JSONObject out = new JSONObject().put("stations", new JSONArray())
        .put("terminals", new JSONArray());
    final double[] to = q.containsKey("destination") ? geocode(q.get("destination")) : null;
    if (from == null || q.containsKey("destination") && to == null) {
      return out.put("savings", "0.00");
    }
    final List<JSONObject> found = new ArrayList<>();
    final JSONArray pool = data.getJSONArray(elec ? "terminals" : "stations");
    for (int i = 0; i < pool.length(); i++) {
      final JSONObject p = pool.getJSONObject(i);
      final double[] at = latLng(p);
      final boolean near = to == null ? distance(from, at) <= radius
          : distanceToWay(at, from, to) <= radius && distance(from, at)
              <= Double.parseDouble(q.get("range")) * Double.parseDouble(q.get("level")) / 100;
      if (near && (elec || p.getJSONObject("prices").has(gas))) {
        found.add(p);
      }
    }
    final List<JSONObject> chosen = new ArrayList<>(found);
    if (to == null) {
      chosen.sort(Comparator.comparingDouble(p -> distance(from, latLng(p))));
    } else if (!elec) {
      chosen.sort(Comparator.comparingInt(p -> price(p, gas)));
    }
    chosen.subList(Math.min(max, chosen.size()), chosen.size()).clear();
    if (to != null) {
      chosen.sort(Comparator.comparingDouble(p -> alongWay(latLng(p), from, to)));
      double mean = 0;
      int paid = Integer.MAX_VALUE;
      for (final JSONObject p : found) {
        mean += elec ? 0 : price(p, gas) / (double) found.size();
      }
      for (final JSONObject p : chosen) {
        paid = elec ? 0 : Math.min(paid, price(p, gas));
      }
      final double litres = Double.parseDouble(q.get("capacity"))
          * (100 - Double.parseDouble(q.get("level"))) / 100;
      out.put("savings", String.format(Locale.US, "%.2f",
          chosen.isEmpty() ? 0 : (mean - paid) / 1000 * litres));
    }
    int low = Integer.MAX_VALUE;
    int high = Integer.MIN_VALUE;
    for (final JSONObject p : chosen) {
      low = Math.min(low, elec ? 0 : price(p, gas));
      high = Math.max(high, elec ? 0 : price(p, gas));
    }
    for (final JSONObject p : chosen) {
      final JSONObject o = new JSONObject().put("id", p.getString("id"))
          .put("lat", p.getDouble("lat")).put("lng", p.getDouble("lng"));
      if (elec) {
        out.getJSONArray("terminals").put(o.put("address", p.getString("address"))
            .put("name", p.getString("name")));
      } else {
        final int price = price(p, gas);
        final String band = 3 * (price - low) <= high - low ? "low"
            : 3 * (price - low) <= 2 * (high - low) ? "mid" : "high";
        out.getJSONArray("stations").put(o.put("stationImage", "station-pointer-" + band + ".png")
            .put("price", String.format(Locale.US, "%.3f", price / 1000.0))
            .put("fuelname", gas).put("update", p.getString("update")));
      }
    }
    return out;
  }

  /** One leg a stretch, from the origin through the waypoints to the destination. */
  private static JSONObject directions(final Map<String, String> q) throws JSONException {
    final List<double[]> points = new ArrayList<>();
    for (final String stop : (q.get("origin") + "|" + q.get("waypoints")).split("\\|")) {
      if (!stop.isEmpty()) {
        // Stops must be lat,lng pairs here. A place name fails to parse and the request gets
        // status 400, whereas the Directions API also geocodes names.
        final String[] ll = stop.split(",");
        points.add(new double[] {Double.parseDouble(ll[0]), Double.parseDouble(ll[1])});
      }
    }
    // The destination resolves only to a place named in the data file, ignoring case and outer
    // spaces. The Directions API geocodes any address.
    final double[] to = geocode(q.get("destination"));
    final JSONArray routes = new JSONArray();
    if (to != null) {
      points.add(to);
      final JSONArray legs = new JSONArray();
      double n = -90, e = -180, s = 90, w = 180;
      for (int i = 0; i < points.size(); i++) {
        n = Math.max(n, points.get(i)[0]);
        s = Math.min(s, points.get(i)[0]);
        e = Math.max(e, points.get(i)[1]);
        w = Math.min(w, points.get(i)[1]);
        if (i > 0) {
          final String line = encode(points.get(i - 1), points.get(i));
          // Each leg has one step whose polyline is the straight segment between two stops. The
          // Directions API follows roads and splits a leg into many steps.
          legs.put(new JSONObject().put("steps", new JSONArray()
              .put(new JSONObject().put("polyline", new JSONObject().put("points", line)))));
        }
      }
      // The route carries only legs and bounds, whereas the Directions API also sends
      // overview_polyline, a summary, and distances and durations.
      routes.put(new JSONObject().put("legs", legs).put("bounds", new JSONObject()
          .put("northeast", new JSONObject().put("lat", n).put("lng", e))
          .put("southwest", new JSONObject().put("lat", s).put("lng", w))));
    }
    // An unknown destination gives an empty routes array and no status field, whereas the
    // Directions API always adds a status such as NOT_FOUND.
    return new JSONObject().put("routes", routes);
  }

  /** The encoded polyline format: deltas of 1e-5 degrees, 5 bits a char from '?'. */
  private static String encode(final double[]... points) {
    final StringBuilder out = new StringBuilder();
    long lastLat = 0, lastLng = 0;
    for (final double[] p : points) {
      final long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
      for (long v : new long[] {lat - lastLat, lng - lastLng}) {
        v = v < 0 ? ~(v << 1) : v << 1;
        for (; v >= 0x20; v >>= 5) {
          out.append((char) ((0x20 | (v & 0x1f)) + 63));
        }
        out.append((char) (v + 63));
      }
      lastLat = lat;
      lastLng = lng;
    }
    return out.toString();
  }

  private static double[] geocode(final String name) throws JSONException {
    final JSONArray places = data.getJSONArray("places");
    for (int i = 0; i < places.length(); i++) {
      if (places.getJSONObject(i).getString("name").equalsIgnoreCase(name.trim())) {
        return latLng(places.getJSONObject(i));
      }
    }
    return null;
  }

  private static JSONObject find(final String kind, final String id) throws JSONException {
    final JSONArray all = data.getJSONArray(kind);
    for (int i = 0; i < all.length(); i++) {
      if (all.getJSONObject(i).getString("id").equals(id)) {
        return all.getJSONObject(i);
      }
    }
    return null;
  }

  private static double[] latLng(final JSONObject p) {
    return new double[] {p.optDouble("lat"), p.optDouble("lng")};
  }

  private static int price(final JSONObject station, final String gas) {
    return station.optJSONObject("prices").optInt(gas);
  }

  /** Great-circle distance in km. */
  private static double distance(final double[] a, final double[] b) {
    final double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
    final double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a[0]))
        * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
    return 2 * EARTH_KM * Math.asin(Math.sqrt(h));
  }

  /** Where p projects on the way from a to b, from 0 at a to 1 at b. */
  private static double alongWay(final double[] p, final double[] a, final double[] b) {
    final double[] u = plane(a, b), v = plane(a, p);
    final double t = (u[0] * v[0] + u[1] * v[1]) / (u[0] * u[0] + u[1] * u[1]);
    return Math.max(0, Math.min(1, t));
  }

  /** Distance in km from p to the straight way from a to b. */
  private static double distanceToWay(final double[] p, final double[] a, final double[] b) {
    final double t = alongWay(p, a, b);
    final double[] u = plane(a, b), v = plane(a, p);
    return Math.hypot(v[0] - t * u[0], v[1] - t * u[1]);
  }

  /** b relative to a in km on a local flat map. */
  private static double[] plane(final double[] a, final double[] b) {
    return new double[] {Math.toRadians(b[0] - a[0]) * EARTH_KM,
        Math.toRadians(b[1] - a[1]) * EARTH_KM * Math.cos(Math.toRadians(a[0]))};
  }

  private static Map<String, String> parse(final String query) {
    final Map<String, String> q = new HashMap<>();
    if (query != null && !query.isEmpty()) {
      for (final String pair : query.split("&")) {
        final int eq = pair.indexOf('=');
        q.put(decode(eq < 0 ? pair : pair.substring(0, eq)),
            eq < 0 ? "" : decode(pair.substring(eq + 1)));
      }
    }
    return q;
  }

  private static String decode(final String s) {
    return URLDecoder.decode(s, StandardCharsets.UTF_8);
  }
}
