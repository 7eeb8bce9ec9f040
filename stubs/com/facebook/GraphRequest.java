// Stand-in for the Facebook SDK's GraphRequest (com.facebook:facebook-core). Requests are answered
// by LocalGraph, the in-process replacement of the Graph API, and the callback runs on the main
// thread as with the real SDK.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface OnProgressCallback extends Callback {
        void onProgress(long current, long max);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private AccessToken accessToken;
    private String graphPath;
    private Bundle parameters = new Bundle();
    private HttpMethod httpMethod = HttpMethod.GET;
    private Callback callback;

    public GraphRequest() {
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
        GraphRequest request = new GraphRequest();
        request.setAccessToken(accessToken);
        request.setGraphPath("me");
        request.setCallback(new Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                callback.onCompleted(response.getJSONObject(), response);
            }
        });
        return request;
    }

    public void setAccessToken(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public void setGraphPath(String graphPath) {
        this.graphPath = graphPath;
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void setHttpMethod(HttpMethod httpMethod) {
        this.httpMethod = httpMethod;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void executeAsync() {
        // The lookup runs on the main thread inside this task; the SDK makes the network call on a
        // background thread and returns a GraphRequestAsyncTask.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Sent once as 0 of 1; the SDK reports progress as the body is written.
                if (callback instanceof OnProgressCallback) {
                    ((OnProgressCallback) callback).onProgress(0, 1);
                }
                GraphResponse response;
                try {
                    response = new GraphResponse(LocalGraph.request(accessToken, graphPath, httpMethod, parameters), null);
                } catch (LocalGraph.GraphError e) {
                    response = new GraphResponse(null, new FacebookRequestError(e.code, e.getMessage()));
                }
                if (callback != null) {
                    callback.onCompleted(response);
                }
            }
        });
    }
}
