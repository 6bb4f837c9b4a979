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

        // Skips ahead to the first text event, or to the element's own end tag when it is empty.
        // The text, which may be only whitespace, is taken as the id.
        while (parser.getEventType() != XmlPullParser.TEXT && !isEnd(parser, initialDepth)) {
            parser.next();
        }

        id = parser.getText();

        List<ExtensionElement> packetExtensions = new ArrayList<>();
        // Consumes nested elements up to the element's own end tag.
        while (!isEnd(parser, initialDepth)) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                packetExtensions.add(PacketParserUtils.parseExtensionElement(parser.getName(),
                        parser.getNamespace(), parser));
            }
        }

        // The id is passed on, but createBroadcastExtension ignores it.
        return createBroadcastExtension(id);
    }

    private static boolean isEnd(XmlPullParser parser, int initialDepth) throws XmlPullParserException {
        return parser.getEventType() == XmlPullParser.END_TAG && parser.getDepth() == initialDepth;
    }

    public BroadcastExtension createBroadcastExtension(String id) {
        return new BroadcastExtension();
    }
}
