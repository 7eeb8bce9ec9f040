package app.sdk.download;

import java.util.HashMap;

/**
 * An HTTP request and its outcome: code 0 with the reply body, or a negative error code with
 * key/value details for the result map.
 */
public class HttpResult {
    public int code;
    public String url;
    String body;
    private Object[] info = new Object[0];

    public HttpResult(String url) {
        this.url = url;
    }

    public HttpResult(int code, Object... info) {
        setError(code, info);
    }

    public HttpResult(HttpResult copy) {
        code = copy.code;
        url = copy.url;
        body = copy.body;
        info = copy.info;
    }

    public void setError(int code, Object[] info) {
        this.code = code;
        this.info = info;
    }

    /**
     * {"errorCode": code} plus the detail pairs.
     */
    public HashMap<String, Object> toResult() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("errorCode", code);
        for (int i = 0; i + 1 < info.length; i += 2) {
            result.put(info[i].toString(), info[i + 1]);
        }
        return result;
    }

    @Override
    public String toString() {
        return body;
    }
}
