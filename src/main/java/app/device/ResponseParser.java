package app.device;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Parses a Config.cgi reply. An XML body is flattened by XmlTagParser; otherwise every
 * "name=value" line is one entry, in reply order, and other lines are skipped. An empty body gives
 * an empty list; null means the body could not be parsed.
 */
public class ResponseParser {

    public static ArrayList<ResponseEntry> parse(String body) {
        if (body == null) {
            return null;
        }
        if (body.trim().startsWith("<")) {
            return XmlTagParser.parseTags(body);
        }
        ArrayList<ResponseEntry> entries = new ArrayList<>();
        for (String line : body.split("\r?\n")) {
            int pos = line.indexOf('=');
            if (pos > 0) {
                entries.add(new ResponseEntry(line.substring(0, pos).trim(), line.substring(pos + 1).trim(), new HashMap<String, String>()));
            }
        }
        return entries;
    }
}
