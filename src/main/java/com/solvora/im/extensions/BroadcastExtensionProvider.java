package com.solvora.im.extensions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Streaming parser for the same element. Whatever it reads is discarded, and the result is always
 * an empty BroadcastExtension.
 */
public class BroadcastExtensionProvider extends ExtensionElementProvider<BroadcastExtension> {
    @Override
    public BroadcastExtension parse(XmlPullParser parser, int initialDepth)
            throws XmlPullParserException, IOException, SmackException {
        String namespace = parser.getNamespace();
        String elementName = parser.getName();
        String id = null;

        // Skips ahead to the first text event. Its text, which may be only whitespace, is taken as
        // the id.
        while (parser.getEventType() != XmlPullParser.TEXT) {
            parser.next();
        }

        id = parser.getText();

        List<ExtensionElement> packetExtensions = new ArrayList<>();
        // Consumes nested elements until an event whose name equals the outer element's name. A
        // child element with that same name also ends the loop.
        while (true) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                packetExtensions.add(PacketParserUtils.parseExtensionElement(parser.getName(),
                        parser.getNamespace(), parser));
            }
            if (elementName.equals(parser.getName())) {
                break;
            }
        }

        // The id is passed on, but createBroadcastExtension ignores it.
        return createBroadcastExtension(id);
    }

    public BroadcastExtension createBroadcastExtension(String id) {
        return new BroadcastExtension();
    }
}
