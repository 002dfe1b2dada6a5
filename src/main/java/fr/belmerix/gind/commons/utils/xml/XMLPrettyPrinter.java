/*
 * Serializes DOM documents as XML text through an XSLT identity transform that first drops
 * whitespace-only text nodes, so that indentation starts from a tree without the whitespace kept
 * by parsing. The compiled stylesheet is built once and shared. Every write makes a fresh
 * Transformer from it, sets encoding, indentation and standalone, and then transforms the whole
 * document. Both print overloads and XMLCompactPrinter go through write; they differ only in
 * target, encoding and indent.
 */
package fr.belmerix.gind.commons.utils.xml;

import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;

public class XMLPrettyPrinter {

    /** Identity transform that drops whitespace-only text, which would otherwise be printed beside the indentation. */
    private static final String STRIP_SPACE = "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
            + "<xsl:strip-space elements='*'/><xsl:template match='@*|node()'>"
            + "<xsl:copy><xsl:apply-templates select='@*|node()'/></xsl:copy></xsl:template></xsl:stylesheet>";
    /**
     * Built lazily on first use and then reused; Templates objects may be shared across threads.
     */
    private static Templates stripSpace;

    /**
     * Synchronized so that concurrent first calls compile the stylesheet only once.
     */
    private static synchronized Templates getStripSpace() throws TransformerException {
        if (stripSpace == null) {
            stripSpace = TransformerFactory.newInstance().newTemplates(new StreamSource(new StringReader(STRIP_SPACE)));
        }
        return stripSpace;
    }

    public static String print(Document doc) throws TransformerException {
        StringWriter writer = new StringWriter();
        write(doc, new StreamResult(writer), getEncoding(doc), true);
        return writer.toString();
    }

    /**
     * Bytes go to the stream in the given encoding, which is also the encoding named in the
     * declaration.
     */
    public static void print(Document doc, OutputStream out, String encoding) throws TransformerException {
        write(doc, new StreamResult(out), encoding, true);
    }

    /**
     * getXmlEncoding comes from the XML declaration of a parsed document and is null for documents
     * built in memory.
     */
    public static String getEncoding(Document doc) {
        return doc.getXmlEncoding() == null ? "UTF-8" : doc.getXmlEncoding();
    }

    static void write(Document doc, Result result, String encoding, boolean indent) throws TransformerException {
        // A new Transformer per call, because a Transformer must not be used by two threads at
        // once.
        Transformer transformer = getStripSpace().newTransformer();
        // For a Writer target, only the declaration names this encoding; the characters themselves
        // stay Java strings.
        transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
        transformer.setOutputProperty(OutputKeys.INDENT, indent ? "yes" : "no");
        transformer.setOutputProperty(OutputKeys.STANDALONE, "no");
        transformer.transform(new DOMSource(doc), result);
    }
}
