/*
 * Hands out namespace-aware DOM builders from one shared factory, either to parse an XML stream or
 * to create an empty document. The factory is configured once in the singleton's constructor. Each
 * call gets a fresh builder, so parses never share builder state.
 */
package fr.belmerix.gind.commons.utils.xml;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class DOMUtil {

    private static final DOMUtil INSTANCE = new DOMUtil();
    private final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

    private DOMUtil() {
        // Without namespace awareness, getNamespaceURI and getLocalName return null, and the
        // namespace-based lookups in SOAPHandler and SOAPBindingHelper would match nothing.
        factory.setNamespaceAware(true);
    }

    public static DOMUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Synchronized because the single factory is shared by every caller, and JAXP factories are
     * not guaranteed thread-safe.
     */
    private synchronized DocumentBuilder newBuilder() {
        try {
            return factory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }

    public Document parse(InputStream is) throws SAXException, IOException {
        return newBuilder().parse(is);
    }

    public Document newDocument() {
        return newBuilder().newDocument();
    }
}
