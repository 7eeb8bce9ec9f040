// Replacement for the YouTube Data API v3 live endpoints (liveStreams, liveBroadcasts with bind and
// transition, videos for the category, videoCategories), served over HTTP on the host it is given,
// for the served YouTube client pointed at it through its root URL. Broadcasts are kept in memory:
// created, then ready when bound to a stream; live when the stream's data arrives (startStream,
// which the camera's RTMP push stands for) and complete when ended.
package replacement.youtube;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.youtube.model.IngestionInfo;
import com.google.api.services.youtube.model.LiveBroadcast;
import com.google.api.services.youtube.model.LiveBroadcastListResponse;
import com.google.api.services.youtube.model.LiveStream;
import com.google.api.services.youtube.model.LiveStreamListResponse;
import com.google.api.services.youtube.model.LiveStreamStatus;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoCategory;
import com.google.api.services.youtube.model.VideoCategoryListResponse;
import com.google.api.services.youtube.model.VideoCategorySnippet;
import com.google.api.services.youtube.model.VideoListResponse;
import com.google.api.services.youtube.model.VideoSnippet;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

public class YouTubeServer {
    private static final JsonFactory JSON = JacksonFactory.getDefaultInstance();
    private static final String[][] CATEGORIES = {{"2", "Autos & Vehicles"}, {"19", "Travel & Events"},
            {"20", "Gaming"}, {"22", "People & Blogs"}};

    private final String host;
    private final HttpServer server;
    private final Map<String, LiveBroadcast> broadcasts = new LinkedHashMap<>();
    private final Map<String, LiveStream> streams = new LinkedHashMap<>();
    private final Map<String, String> videoCategories = new HashMap<>();
    private long nextId = 1;

    private static class ApiError extends Exception {
        final int code;
        final String reason;

        ApiError(int code, String reason, String message) {
            super(message);
            this.code = code;
            this.reason = reason;
        }
    }

    /** Serves on a free port of host. */
    public YouTubeServer(String host) throws IOException {
        this.host = host;
        server = HttpServer.create(new InetSocketAddress(host, 0), 0);
        server.createContext("/youtube/v3/", this::handle);
        server.start();
    }

    /** The root URL to give the YouTube client. */
    public String getRootUrl() {
        return "http://" + host + ":" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized Map<String, LiveBroadcast> getBroadcasts() {
        return new LinkedHashMap<>(broadcasts);
    }

    public synchronized Map<String, LiveStream> getStreams() {
        return new LinkedHashMap<>(streams);
    }

    public synchronized String getCategory(String videoId) {
        return videoCategories.get(videoId);
    }

    /** Data arrives on the stream with this name: it turns active, and its ready broadcasts go live. */
    public synchronized void startStream(String streamName) {
        for (LiveStream stream : streams.values()) {
            if (stream.getCdn().getIngestionInfo().getStreamName().equals(streamName)) {
                stream.getStatus().setStreamStatus("active");
                for (LiveBroadcast broadcast : broadcasts.values()) {
                    if (stream.getId().equals(broadcast.getContentDetails().getBoundStreamId())
                            && "ready".equals(broadcast.getStatus().getLifeCycleStatus())
                            && Boolean.TRUE.equals(broadcast.getContentDetails().getEnableAutoStart())) {
                        broadcast.getStatus().setLifeCycleStatus("live");
                    }
                }
            }
        }
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        GenericJson body;
        try {
            // Any Authorization header is accepted as it is, while the real API rejects a token it
            // cannot verify.
            if (exchange.getRequestHeaders().getFirst("Authorization") == null) {
                throw new ApiError(401, "authError", "Login Required.");
            }
            body = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath().substring("/youtube/v3/".length()),
                    query(exchange.getRequestURI().getRawQuery()), exchange);
            if (body == null) {
                code = 204;
            }
        } catch (ApiError e) {
            code = e.code;
            Map<String, Object> error = new LinkedHashMap<>();
            error.put("code", e.code);
            error.put("message", e.getMessage());
            error.put("errors", Arrays.asList(new LinkedHashMap<>(Map.of("reason", e.reason, "message", e.getMessage()))));
            body = new GenericJson();
            body.put("error", error);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        if (body == null) {
            exchange.sendResponseHeaders(code, -1);
        } else {
            byte[] bytes = JSON.toByteArray(body);
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    private GenericJson route(String method, String path, Map<String, List<String>> query, HttpExchange exchange)
            throws IOException, ApiError {
        switch (method + " " + path) {
            case "POST liveStreams": {
                LiveStream stream = JSON.fromInputStream(body(exchange), LiveStream.class);
                stream.setId(newId()).setStatus(new LiveStreamStatus().setStreamStatus("ready"));
                stream.getCdn().setIngestionInfo(new IngestionInfo().setIngestionAddress("rtmp://" + host + "/live2")
                        .setStreamName(UUID.randomUUID().toString()));
                streams.put(stream.getId(), stream);
                return stream;
            }
            case "GET liveStreams": {
                // Only the id filter is read, so mine and other filters give an empty list here,
                // unlike the real API.
                List<LiveStream> items = new ArrayList<>();
                for (String id : ids(query)) {
                    if (streams.containsKey(id)) {
                        items.add(streams.get(id));
                    }
                }
                return new LiveStreamListResponse().setItems(items);
            }
            case "POST liveBroadcasts": {
                LiveBroadcast broadcast = JSON.fromInputStream(body(exchange), LiveBroadcast.class);
                // The title is the only field checked, while the real API also requires a
                // scheduled start time.
                checkTitle(broadcast);
                broadcast.setId(newId());
                broadcast.getStatus().setLifeCycleStatus("created");
                broadcasts.put(broadcast.getId(), broadcast);
                return broadcast;
            }
            case "GET liveBroadcasts": {
                List<LiveBroadcast> items = new ArrayList<>();
                for (String id : ids(query)) {
                    if (broadcasts.containsKey(id)) {
                        items.add(broadcasts.get(id));
                    }
                }
                return new LiveBroadcastListResponse().setItems(items);
            }
            case "PUT liveBroadcasts": {
                LiveBroadcast update = JSON.fromInputStream(body(exchange), LiveBroadcast.class);
                LiveBroadcast broadcast = broadcast(update.getId());
                checkTitle(update);
                // Copies only the title, description and privacy status and ignores the part
                // parameter, while a real update replaces the properties of every part it names.
                broadcast.getSnippet().setTitle(update.getSnippet().getTitle()).setDescription(update.getSnippet().getDescription());
                broadcast.getStatus().setPrivacyStatus(update.getStatus().getPrivacyStatus());
                return broadcast;
            }
            case "DELETE liveBroadcasts":
                broadcast(first(query, "id"));
                broadcasts.remove(first(query, "id"));
                videoCategories.remove(first(query, "id"));
                return null;
            case "POST liveBroadcasts/bind": {
                LiveBroadcast broadcast = broadcast(first(query, "id"));
                // A missing streamId is refused with 404, whereas the real API removes the
                // broadcast's existing binding.
                if (!streams.containsKey(first(query, "streamId"))) {
                    throw new ApiError(404, "liveStreamNotFound", "Live stream not found.");
                }
                broadcast.getContentDetails().setBoundStreamId(first(query, "streamId"));
                broadcast.getStatus().setLifeCycleStatus("ready");
                return broadcast;
            }
            case "POST liveBroadcasts/transition": {
                LiveBroadcast broadcast = broadcast(first(query, "id"));
                String from = broadcast.getStatus().getLifeCycleStatus();
                String to = first(query, "broadcastStatus");
                LiveStream stream = streams.get(broadcast.getContentDetails().getBoundStreamId());
                // Every target but complete needs a ready broadcast on an active stream, so going
                // from testing to live is refused here, though the real API allows it.
                boolean allowed = to.equals("complete") ? from.equals("live") || from.equals("testing")
                        : from.equals("ready") && stream != null && "active".equals(stream.getStatus().getStreamStatus());
                if (!allowed) {
                    throw new ApiError(403, "invalidTransition", "Invalid transition from " + from + " to " + to + ".");
                }
                broadcast.getStatus().setLifeCycleStatus(to);
                return broadcast;
            }
            case "GET videos": {
                List<Video> items = new ArrayList<>();
                for (String id : ids(query)) {
                    // Only broadcasts kept here are found, with just their title and category
                    // filled, while the real API returns any video with all the parts asked for.
                    if (broadcasts.containsKey(id)) {
                        items.add(new Video().setId(id).setSnippet(new VideoSnippet()
                                .setTitle(broadcasts.get(id).getSnippet().getTitle()).setCategoryId(videoCategories.get(id))));
                    }
                }
                return new VideoListResponse().setItems(items);
            }
            case "PUT videos": {
                Video video = JSON.fromInputStream(body(exchange), Video.class);
                if (!broadcasts.containsKey(video.getId())) {
                    throw new ApiError(404, "videoNotFound", "Video not found.");
                }
                // Stores only the category, while the real update also requires a title in the
                // snippet and replaces the other snippet fields.
                videoCategories.put(video.getId(), video.getSnippet().getCategoryId());
                return video;
            }
            case "GET videoCategories": {
                // The same four categories come back for any region, and an id filter without
                // regionCode is refused here, though the real API accepts it.
                if (first(query, "regionCode") == null || first(query, "regionCode").isEmpty()) {
                    throw new ApiError(400, "missingRequiredParameter", "No filter selected. Expected one of: id, regionCode");
                }
                List<VideoCategory> items = new ArrayList<>();
                for (String[] category : CATEGORIES) {
                    items.add(new VideoCategory().setId(category[0]).setSnippet(new VideoCategorySnippet()
                            .setTitle(category[1]).setAssignable(true)));
                }
                return new VideoCategoryListResponse().setItems(items);
            }
            default:
                throw new ApiError(404, "notFound", "Not found: " + method + " " + path);
        }
    }

    /** The client gzips what it sends. */
    private static InputStream body(HttpExchange exchange) throws IOException {
        return "gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))
                ? new GZIPInputStream(exchange.getRequestBody()) : exchange.getRequestBody();
    }

    private LiveBroadcast broadcast(String id) throws ApiError {
        if (id == null || !broadcasts.containsKey(id)) {
            throw new ApiError(404, "liveBroadcastNotFound", "Live broadcast not found.");
        }
        return broadcasts.get(id);
    }

    private static void checkTitle(LiveBroadcast broadcast) throws ApiError {
        if (broadcast.getSnippet() == null || broadcast.getSnippet().getTitle() == null
                || broadcast.getSnippet().getTitle().trim().isEmpty()) {
            throw new ApiError(400, "invalidTitle", "The live broadcast must have a title.");
        }
    }

    private String newId() {
        return "yt" + (nextId++) + UUID.randomUUID().toString().substring(0, 8);
    }

    private static List<String> ids(Map<String, List<String>> query) {
        List<String> ids = new ArrayList<>();
        for (String value : query.getOrDefault("id", new ArrayList<String>())) {
            ids.addAll(Arrays.asList(value.split(",")));
        }
        return ids;
    }

    private static String first(Map<String, List<String>> query, String key) {
        return query.containsKey(key) ? query.get(key).get(0) : null;
    }

    private static Map<String, List<String>> query(String raw) {
        Map<String, List<String>> query = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.computeIfAbsent(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), k -> new ArrayList<>())
                    .add(kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }
}
