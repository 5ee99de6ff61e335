/*
 * Stand-in for the RTB (bidding) server that the SDK's RTB adapters post OpenRTB bid requests to
 * (the real one is an outside ad service). It runs on loopback, on a port taken at start, and is
 * started by the examples and tests that need it. It reads each bid request the SDK builds
 * (RtbParameterProvider / RtbProxy) and answers with a bid per impression, built from it: HTML/MRAID
 * markup for banners and interstitials, VAST (fetched from the bid's nurl) for video, sized to the
 * impression and priced above its floor. It serves the VAST documents, the media file they name
 * and the tracking URLs, and records the bid requests, the LOAD/MISS notifications and the
 * tracking pings it receives.
 */
package standin.rtb;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RtbStandInServer implements Closeable {

    /** A LOAD/MISS notification as received: the reason ("c") and its other query parameters. */
    public static final class Notification {
        public final String reason;
        public final Map<String, String> parameters;

        Notification(String reason, Map<String, String> parameters) {
            this.reason = reason;
            this.parameters = Collections.unmodifiableMap(parameters);
        }

        @Override
        public String toString() {
            return reason + parameters;
        }
    }

    /** CPM prices the bidder starts from, before the floor. */
    private static final double BANNER_PRICE = 0.50;
    private static final double INTERSTITIAL_PRICE = 2.00;
    private static final double VIDEO_PRICE = 4.00;
    /** How far above the impression's floor the bidder goes. */
    private static final double FLOOR_STEP = 0.10;
    private static final int BID_TTL_SECONDS = 300;
    private static final int VIDEO_SECONDS = 2;

    private final HttpServer server;
    private final String base;
    private final AtomicInteger auctions = new AtomicInteger();
    private final Map<String, String> vastDocuments = new ConcurrentHashMap<>();
    private final List<String> bidRequests = new CopyOnWriteArrayList<>();
    private final List<Notification> notifications = new CopyOnWriteArrayList<>();
    private final List<String> trackingEvents = new CopyOnWriteArrayList<>();
    private volatile Double maxPrice;
    private volatile boolean outage;

    private RtbStandInServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "rtb-stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/rtb/bid", this::handleBid);
        server.createContext("/rtb/creative/", this::handleCreative);
        server.createContext("/rtb/media/", exchange -> respond(exchange, 200, "audio/mpeg", media()));
        server.createContext("/rtb/notify", this::handleNotification);
        server.createContext("/rtb/track/", this::handleTracking);
        server.start();
        base = "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    public static RtbStandInServer start() throws IOException {
        return new RtbStandInServer();
    }

    /** The endpoint bid requests are posted to (the adapter config's "serverUrl"). */
    public String bidUrl() {
        return base + "/rtb/bid";
    }

    /** The bid requests received, as posted. */
    public List<String> bidRequests() {
        return bidRequests;
    }

    public List<Notification> notifications() {
        return notifications;
    }

    /** Tracking pings received, by event name (impression, billing, start, ..., complete). */
    public List<String> trackingEvents() {
        return trackingEvents;
    }

    /** The most this bidder pays; above it the bid stays at this price, even under the floor. Null: no limit. */
    public void setMaxPrice(Double maxPrice) {
        this.maxPrice = maxPrice;
    }

    /** While set, bid requests get 503 Service Unavailable. */
    public void setOutage(boolean outage) {
        this.outage = outage;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handleBid(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            respond(exchange, 405, "text/plain", new byte[0]);
            return;
        }
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        bidRequests.add(body);
        if (outage) {
            respond(exchange, 503, "text/plain", "unavailable".getBytes(StandardCharsets.UTF_8));
            return;
        }
        JSONObject response;
        try {
            response = answer(new JSONObject(body));
        } catch (JSONException e) {
            respond(exchange, 400, "text/plain", ("bad bid request: " + e.getMessage()).getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (response == null) {
            respond(exchange, 204, null, null);
        } else {
            respond(exchange, 200, "application/json", response.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** One bid per impression from the first bidder the request names; null (no bid) without bidders or impressions. */
    private JSONObject answer(JSONObject request) throws JSONException {
        JSONObject bidders = request.optJSONObject("ext") == null ? null : request.getJSONObject("ext").optJSONObject("bidders");
        JSONArray imps = request.getJSONArray("imp");
        if (bidders == null || bidders.length() == 0 || imps.length() == 0) {
            return null;
        }
        String seat = bidders.keys().next();
        String auctionId = "auction-" + auctions.incrementAndGet();
        JSONArray bids = new JSONArray();
        // Every impression gets a bid here, whatever its floor or format, so a response is never
        // partial; under OpenRTB a bidder may instead bid on only some impressions of a request,
        // or answer 204 for none of them.
        for (int i = 0; i < imps.length(); i++) {
            bids.put(bid(auctionId, imps.getJSONObject(i), seat));
        }
        JSONObject eventData = new JSONObject().put("auctionId", auctionId).put("revenuePartner", seat);
        return new JSONObject()
                .put("id", request.getString("id"))
                .put("cur", "USD")
                .put("seatbid", new JSONArray().put(new JSONObject().put("seat", seat).put("bid", bids)))
                .put("ext", new JSONObject()
                        .put("cacheId", auctionId)
                        .put("eventTrackingUrls", new JSONArray().put(base + "/rtb/notify"))
                        .put("auctionData", "seat=" + seat)
                        .put("eventData", eventData));
    }

    private JSONObject bid(String auctionId, JSONObject imp, String seat) throws JSONException {
        JSONObject video = imp.optJSONObject("video");
        JSONObject banner = imp.optJSONObject("banner");
        boolean isVideo = video != null && (banner == null || imp.optInt("rwdd") == 1);
        JSONObject format = isVideo ? video : banner;
        if (format == null) {
            throw new JSONException("impression " + imp.optString("id") + " has neither banner nor video");
        }
        int width = format.getInt("w");
        int height = format.getInt("h");
        String bidId = auctionId + "-" + imp.getString("id");
        String tracking = "?auction=" + auctionId;
        double price = price(imp, isVideo);

        JSONObject bid = new JSONObject()
                .put("id", bidId)
                .put("impid", imp.getString("id"))
                .put("price", price)
                .put("crid", "creative-" + bidId)
                .put("w", width)
                .put("h", height)
                .put("exp", BID_TTL_SECONDS)
                .put("burl", base + "/rtb/track/billing" + tracking)
                .put("ext", new JSONObject()
                        .put("prebid", new JSONObject().put("type", isVideo ? "video" : "banner"))
                        .put("adParameters", new JSONObject().put("creativeId", "creative-" + bidId).put("seat", seat)));
        if (isVideo) {
            // The VAST document is fetched from nurl.
            vastDocuments.put(bidId, vast(bidId, width, height, tracking));
            bid.put("nurl", base + "/rtb/creative/" + bidId);
        } else {
            bid.put("adm", html(width, height, imp.optInt("instl") == 1, tracking));
        }
        return bid;
    }

    private double price(JSONObject imp, boolean isVideo) {
        double price = isVideo ? VIDEO_PRICE : imp.optInt("instl") == 1 ? INTERSTITIAL_PRICE : BANNER_PRICE;
        if (imp.has("bidfloor")) {
            price = Math.max(price, imp.optDouble("bidfloor") + FLOOR_STEP);
        }
        Double limit = maxPrice;
        if (limit != null) {
            price = Math.min(price, limit);
        }
        return Math.round(price * 100) / 100.0;
    }

    private String html(int width, int height, boolean fullscreen, String tracking) {
        String size = fullscreen ? "width:100%;height:100%" : "width:" + width + "px;height:" + height + "px";
        return "<div id=\"ad\" style=\"" + size + ";background:#1b5e20;color:#fff\">"
                + "<a href=\"#\" onclick=\"mraid.open('https://example.test/landing');return false;\">Play now</a>"
                + (fullscreen ? "<button onclick=\"mraid.close()\">Close</button>" : "")
                + "<img src=\"" + base + "/rtb/track/impression" + tracking + "\" width=\"1\" height=\"1\"/></div>";
    }

    private String vast(String bidId, int width, int height, String tracking) {
        StringBuilder events = new StringBuilder();
        for (String event : new String[]{"start", "firstQuartile", "midpoint", "thirdQuartile", "complete", "skip", "closeLinear"}) {
            events.append("<Tracking event=\"").append(event).append("\"><![CDATA[").append(base).append("/rtb/track/")
                    .append(event).append(tracking).append("]]></Tracking>");
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><VAST version=\"3.0\"><Ad id=\"" + bidId + "\"><InLine>"
                + "<AdSystem>rtb-stand-in</AdSystem><AdTitle>" + bidId + "</AdTitle>"
                + "<Impression><![CDATA[" + base + "/rtb/track/impression" + tracking + "]]></Impression>"
                + "<Error><![CDATA[" + base + "/rtb/track/error" + tracking + "]]></Error>"
                + "<Creatives><Creative><Linear><Duration>00:00:0" + VIDEO_SECONDS + "</Duration>"
                + "<TrackingEvents>" + events + "</TrackingEvents>"
                + "<VideoClicks><ClickThrough><![CDATA[https://example.test/landing]]></ClickThrough>"
                + "<ClickTracking><![CDATA[" + base + "/rtb/track/click" + tracking + "]]></ClickTracking></VideoClicks>"
                + "<MediaFiles><MediaFile type=\"video/mp4\" delivery=\"progressive\" width=\"" + width + "\" height=\"" + height + "\">"
                + "<![CDATA[" + base + "/rtb/media/" + width + "x" + height + ".mp3]]></MediaFile></MediaFiles>"
                + "</Linear></Creative></Creatives></InLine></Ad></VAST>";
    }

    private void handleCreative(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String document = vastDocuments.get(path.substring(path.lastIndexOf('/') + 1));
        if (document == null) {
            respond(exchange, 404, "text/plain", new byte[0]);
        } else {
            respond(exchange, 200, "application/xml", document.getBytes(StandardCharsets.UTF_8));
        }
    }

    private void handleNotification(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String reason = query.remove("c");
        notifications.add(new Notification(reason, query));
        respond(exchange, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
    }

    private void handleTracking(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        trackingEvents.add(path.substring(path.lastIndexOf('/') + 1));
        respond(exchange, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> parameters = new LinkedHashMap<>();
        if (rawQuery == null) {
            return parameters;
        }
        for (String pair : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            String key = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            parameters.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return parameters;
    }

    /** About two seconds of silent MPEG audio (MPEG-1 layer III frames, 128 kbit/s, 44.1 kHz), which the player decodes. */
    private static byte[] media() {
        byte[] frame = new byte[417];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x90;
        int frames = 38 * VIDEO_SECONDS;
        byte[] media = new byte[frame.length * frames];
        for (int i = 0; i < frames; i++) {
            System.arraycopy(frame, 0, media, i * frame.length, frame.length);
        }
        return media;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private static void respond(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        if (body == null) {
            exchange.sendResponseHeaders(code, -1);
        } else {
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
