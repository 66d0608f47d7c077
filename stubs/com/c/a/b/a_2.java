// Stand-in for the translator-reply parser the app reaches as com.c.a.b (not served by any
// registry here). Own code: reads the text out of the XML reply.
package com.c.a.b;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;

public class a_2 {

    /**
     * The text inside the reply's root element, e.g. "hello" for
     * {@code <string xmlns="...">hello</string>}; "" when the reply is empty or no XML.
     */
    public static String a(String xml) {
        if (xml == null || xml.isEmpty()) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.TEXT && parser.getDepth() > 0) {
                    text.append(parser.getText());
                }
                event = parser.next();
            }
        } catch (XmlPullParserException | IOException e) {
            return "";
        }
        return text.toString();
    }
}
