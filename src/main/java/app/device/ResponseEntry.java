package app.device;

import java.util.HashMap;

/**
 * One entry of a camera reply: its name (a dotted tag path or a property name), its text and the
 * attributes of its tag.
 */
public class ResponseEntry {
    public String name;
    public String value;
    public HashMap<String, String> attributes;

    public ResponseEntry(String name, String value, HashMap<String, String> attributes) {
        this.name = name;
        this.value = value;
        this.attributes = attributes;
    }
}
