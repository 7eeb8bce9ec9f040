/*
 * Turns an XML string into a flat list of ResponseEntry items, one per leaf element, named by the
 * dot-joined path of open element names and carrying that element's attributes. One pull-parser
 * loop keeps a stack of open names, the pending text with the last start tag's attributes, and a
 * flag for whether text may still be captured. A parse or read error, or tags left open at the
 * end, gives null.
 */
package app.device;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlTagParser {

    public static ArrayList<ResponseEntry> parseTags(String strXml) {
        try {
            ArrayList<ResponseEntry> entries = new ArrayList<>();

            XmlPullParser xmlPullParser = Xml.newPullParser();

            xmlPullParser.setInput(new StringReader(strXml));

            int eventType = xmlPullParser.getEventType();

            ArrayList<String> fullTags = new ArrayList<>();

            String value = null;
            HashMap<String, String> attributes = null;

            boolean readText = false;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.END_TAG: {
                        // Text after a closing tag, such as whitespace before the parent's end,
                        // must not become the parent's value; without this reset <a><b>x</b> </a>
                        // would also emit an entry for a.
                        readText = false;

                        String name = xmlPullParser.getName();

                        if (fullTags.size() > 0) {
                            if (fullTags.get(fullTags.size() - 1).equals(name)) {
                                if (value != null) {
                                    String tag = "";
                                    // A stack of [root, item, name] yields the key root.item.name.
                                    for (String t : fullTags)
                                        tag += (tag.equals("") ? "" : ".") + t;
                                    entries.add(new ResponseEntry(tag, value, attributes));
                                    value = null;
                                }
                                fullTags.remove(fullTags.size() - 1);
                            }
                        }
                        break;
                    }
                    case XmlPullParser.START_TAG:
                        String tag = xmlPullParser.getName();
                        fullTags.add(tag);
                        attributes = new HashMap<>();
                        for (int i = 0; i < xmlPullParser.getAttributeCount(); i++)
                            attributes.put(xmlPullParser.getAttributeName(i), xmlPullParser.getAttributeValue(i));
                        // Starting at an empty string means an empty element such as <c/> still
                        // emits an entry, with an empty value.
                        value = "";
                        readText = true;
                        break;
                    case XmlPullParser.TEXT:
                        if (readText)
                            value = xmlPullParser.getText();
                        break;
                }
                eventType = xmlPullParser.next();
            }

            if (fullTags.size() != 0)
                throw new XmlPullParserException("Tag count error");

            return entries;
        }
        catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
