/*
 * A Smack packet extension for a "seen" element in the "urn:xmpp:receipts" namespace, carrying a
 * message id in its id attribute. The nested Provider rebuilds it from the parsed id attribute,
 * and getFrom fetches it from a received stanza.
 */
package com.solvora.im.extensions;

import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.EmbeddedExtensionProvider;

public class SeenReceipt implements ExtensionElement {

    public static final String NAMESPACE = "urn:xmpp:receipts";
    public static final String ELEMENT_SEEN = "seen";
    private String element;
    private String id;

    public SeenReceipt(String id) {

        this.id = id;
        element = ELEMENT_SEEN;
    }

    public static SeenReceipt getFrom(Stanza packet) {
        // Returns null when the stanza has no seen element in this namespace.
        return (SeenReceipt) packet.getExtension(ELEMENT_SEEN, NAMESPACE);
    }

    public String getId() {
        return id;
    }

    @Override
    public String getElementName() {
        return element;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public String toXML() {
        // For example, id "42" serialises as <seen xmlns='urn:xmpp:receipts' id='42'/>.
        return "<" + element + " xmlns='" + NAMESPACE + "' id='" + id + "'/>";
    }

    public static class Provider extends EmbeddedExtensionProvider {

        @Override
        protected ExtensionElement createReturnExtension(String currentElement, String currentNamespace, Map attributeMap, List content) {
            // Throws NullPointerException when the parsed element has no id attribute.
            return new SeenReceipt(attributeMap.get("id").toString());
        }
    }
}
