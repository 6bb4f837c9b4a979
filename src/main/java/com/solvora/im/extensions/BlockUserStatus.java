/*
 * A Smack packet extension for a "block" element in the "urn:xmpp:receipts" namespace, carrying
 * one value in its status attribute. The nested Provider builds it from the parsed attributes, and
 * getFrom looks it up on a received stanza.
 */
package com.solvora.im.extensions;

import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.EmbeddedExtensionProvider;

public class BlockUserStatus implements ExtensionElement {

    public static final String NAMESPACE = "urn:xmpp:receipts";
    public static final String ELEMENT_BLOCK = "block";
    private String element;
    private String id;

    public BlockUserStatus(String id) {

        this.id = id;
        element = ELEMENT_BLOCK;
    }

    public static BlockUserStatus getFrom(Stanza packet) {
        // Returns null when the stanza carries no such extension. The cast relies on the
        // registered provider having produced this class.
        return (BlockUserStatus) packet.getExtension(ELEMENT_BLOCK, NAMESPACE);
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
        // The id goes into the status attribute; for example, id "1" gives <block
        // xmlns='urn:xmpp:receipts' status='1'/>.
        return "<" + element + " xmlns='" + NAMESPACE + "' status='" + id + "'/>";
    }

    public static class Provider extends EmbeddedExtensionProvider {

        @Override
        protected ExtensionElement createReturnExtension(String currentElement, String currentNamespace, Map attributeMap, List content) {
            // Throws NullPointerException when the parsed element has no status attribute.
            return new BlockUserStatus(attributeMap.get("status").toString());
        }
    }
}
