/*
 * Walks the direct children of a SOAP envelope's root element to find Body and Header, matching
 * them in the root's own namespace. Because of this, envelopes of either SOAP version work without
 * naming a version. getPayload returns the Body's first element child, and getHeaderMap indexes
 * the header blocks by QName.
 */
package fr.belmerix.gind.transport.protocols.soap.handler;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads the parts of a SOAP 1.1 or SOAP 1.2 envelope.
 */
public class SOAPHandler {

    private static Element getChild(Element parent, String namespace, String localName) {
        // A null parent yields null, so an envelope without a Body gives a null payload rather
        // than an exception.
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            // A null localName accepts the first element child of any name; namespace is then
            // never read, so it may be null too.
            if (n instanceof Element && (localName == null
                    || (localName.equals(n.getLocalName()) && namespace.equals(n.getNamespaceURI())))) {
                return (Element) n;
            }
        }
        return null;
    }

    private static Element getEnvelopeChild(Document envelope, String localName) {
        Element root = envelope.getDocumentElement();
        return getChild(root, root.getNamespaceURI(), localName);
    }

    /**
     * @return the first child element of the envelope's Body
     */
    public static Element getPayload(Document envelope) {
        return getChild(getEnvelopeChild(envelope, "Body"), null, null);
    }

    /**
     * @return the Header's child elements by QName, empty where there is no Header
     */
    public static Map<QName, Element> getHeaderMap(Document envelope) {
        Map<QName, Element> res = new HashMap<QName, Element>();
        Element header = getEnvelopeChild(envelope, "Header");
        for (Node n = header == null ? null : header.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                // Text and comment nodes are skipped. Two header blocks with the same QName keep
                // only the later one.
                res.put(new QName(n.getNamespaceURI(), n.getLocalName()), (Element) n);
            }
        }
        return res;
    }
}
