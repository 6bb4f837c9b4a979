/*
 * A marker extension for an empty "qjbroadcast" element in the "urn:xmpp:qjbroadcast" namespace,
 * with no attributes or content of its own. Its Provider ignores any attributes and child content
 * of the parsed element and returns a fresh instance.
 */
package com.solvora.im.extensions;

import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.EmbeddedExtensionProvider;

public class BroadcastExtension extends DefaultExtensionElement {

    public final static String ELEMENT = "qjbroadcast";
    public final static String NAMESPACE = "urn:xmpp:qjbroadcast";

    public BroadcastExtension() {
        super(ELEMENT, NAMESPACE);
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public CharSequence toXML() {
        // Always serialises with an explicit closing tag: <qjbroadcast
        // xmlns='urn:xmpp:qjbroadcast'></qjbroadcast>.
        return "<" + ELEMENT + " xmlns='" + NAMESPACE + "'></" + ELEMENT + ">";
    }

    public static class Provider extends EmbeddedExtensionProvider {
        @Override
        protected ExtensionElement createReturnExtension(String currentElement, String currentNamespace,
                                                         Map attributeMap, List content) {
            return new BroadcastExtension();
        }
    }
}
