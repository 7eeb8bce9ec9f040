// Replacement for the Facebook Graph API live-video endpoints, in process: it keeps the users' live
// videos and granted permissions in memory. A video waits (UNPUBLISHED) until its stream arrives at
// its stream URL (startStream, which the camera's RTMP push stands for), is LIVE for at most
// 14400 s, and becomes VOD when ended. Error 100 means the object does not exist.
package com.facebook;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class LocalGraph {
    public static final int MAX_SECONDS = 14400;
    /** Host of the stream URLs handed out. */
    public static String ingestHost = "localhost";

    private static final Map<String, JSONObject> videos = new LinkedHashMap<>();
    private static final Map<String, Set<String>> permissions = new HashMap<>();
    private static final Map<String, String> names = new HashMap<>();
    private static long nextId = 1;

    static class GraphError extends Exception {
        final int code;

        GraphError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private LocalGraph() {
    }

    public static synchronized void grant(String userId, String name, ArrayList<String> granted) {
        names.put(userId, name);
        if (!permissions.containsKey(userId)) {
            permissions.put(userId, new HashSet<String>());
        }
        if (granted != null) {
            permissions.get(userId).addAll(granted);
        }
    }

    /** The live videos kept, by id; each holds its fields as the Graph API names them. */
    public static synchronized Map<String, JSONObject> getVideos() {
        return new LinkedHashMap<>(videos);
    }

    /** The stream with this key starts arriving: its video goes live. */
    public static synchronized void startStream(String streamKey) throws JSONException {
        for (JSONObject video : videos.values()) {
            if (video.getString("stream_url").endsWith("/" + streamKey) && video.getString("status").equals("UNPUBLISHED")) {
                video.put("status", "LIVE");
                video.put("live_since", System.currentTimeMillis());
            }
        }
    }

    public static synchronized void reset() {
        videos.clear();
        permissions.clear();
        names.clear();
    }

    static synchronized JSONObject request(AccessToken token, String path, HttpMethod method, Bundle params) throws GraphError {
        if (token == null) {
            throw new GraphError(190, "An active access token must be used to query information about the current user.");
        }
        String user = token.getUserId();
        try {
            String[] parts = path.replaceAll("^/+", "").split("/");
            String node = parts[0].equals("me") ? user : parts[0];
            if (parts.length == 1 && node.equals(user)) {
                return new JSONObject().put("id", user).put("name", names.get(user));
            }
            if (parts.length == 3 && node.equals(user) && parts[1].equals("permissions") && method == HttpMethod.DELETE) {
                Set<String> granted = permissions.get(user);
                return new JSONObject().put("success", granted != null && granted.remove(parts[2]));
            }
            if (parts.length == 2 && node.equals(user) && parts[1].equals("live_videos") && method == HttpMethod.POST) {
                return createVideo(user, params);
            }
            JSONObject video = videos.get(node);
            if (parts.length != 1 || video == null || !video.getString("owner").equals(user)) {
                throw new GraphError(100, "Unsupported " + method.name().toLowerCase() + " request. Object with ID '" + node + "' does not exist.");
            }
            if (method == HttpMethod.DELETE) {
                videos.remove(node);
                return new JSONObject().put("success", true);
            }
            if (method == HttpMethod.POST) {
                if ("true".equals(value(params, "end_live_video"))) {
                    video.put("status", "VOD");
                }
                copyFields(params, video);
                return new JSONObject().put("id", node);
            }
            JSONObject result = new JSONObject().put("id", node);
            // Without a fields parameter only the id comes back, where the Graph API answers with
            // the node's default fields; a name that is no field of the node is skipped here,
            // where the Graph API rejects it with error 100.
            for (String field : value(params, "fields").split(",")) {
                if (field.equals("seconds_left")) {
                    result.put(field, secondsLeft(video));
                } else if (video.has(field)) {
                    result.put(field, video.get(field));
                }
            }
            return result;
        } catch (JSONException e) {
            throw new GraphError(1, e.getMessage());
        }
    }

    private static JSONObject createVideo(String user, Bundle params) throws JSONException, GraphError {
        if (permissions.get(user) == null || !permissions.get(user).contains("publish_video")) {
            throw new GraphError(200, "(#200) Requires publish_video permission");
        }
        String id = String.valueOf(nextId++);
        JSONObject video = new JSONObject()
                .put("owner", user)
                .put("status", "UNPUBLISHED")
                .put("title", "")
                .put("description", "")
                .put("is_spherical", false)
                .put("privacy", value(params, "privacy"))
                .put("stream_url", "rtmp://" + ingestHost + "/rtmp/" + UUID.randomUUID())
                .put("permalink_url", "/" + user + "/videos/" + id + "/");
        copyFields(params, video);
        videos.put(id, video);
        return new JSONObject().put("id", id).put("stream_url", video.getString("stream_url"));
    }

    private static void copyFields(Bundle params, JSONObject video) throws JSONException {
        for (String field : new String[]{"title", "description"}) {
            if (params.containsKey(field)) {
                video.put(field, value(params, field));
            }
        }
        if (params.containsKey("is_spherical")) {
            video.put("is_spherical", Boolean.parseBoolean(value(params, "is_spherical")));
        }
    }

    private static int secondsLeft(JSONObject video) throws JSONException {
        switch (video.getString("status")) {
            case "UNPUBLISHED":
                return MAX_SECONDS;
            case "LIVE":
                long elapsed = (System.currentTimeMillis() - video.getLong("live_since")) / 1000;
                return (int) Math.max(1, MAX_SECONDS - 1 - elapsed);
            default:
                return 0;
        }
    }

    private static String value(Bundle params, String key) {
        Object value = params == null ? null : params.get(key);
        return value == null ? "" : String.valueOf(value);
    }
}
