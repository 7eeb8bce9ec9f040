package app.device;

import java.nio.charset.StandardCharsets;

/**
 * Percent-encodes paths, URLs and query values: everything but letters, digits, "-_.~" and the
 * separators "/" and ":" is sent as %XX of its UTF-8 bytes.
 */
public class UrlCodec {

    public static String encode(String s) {
        StringBuilder out = new StringBuilder();
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xff);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-_.~/:".indexOf(c) >= 0) {
                out.append(c);
            } else {
                out.append(String.format("%%%02X", (int) c));
            }
        }
        return out.toString();
    }
}
