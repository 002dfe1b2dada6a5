/*
 * Serializes a DOM document to a string without indentation. It uses XMLPrettyPrinter's
 * whitespace-stripping transform and the document's declared encoding, or UTF-8 when none is
 * declared.
 */
package fr.belmerix.gind.commons.utils.xml;

import java.io.StringWriter;

import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class XMLCompactPrinter {

    public static String print(Document doc) throws TransformerException {
        StringWriter writer = new StringWriter();
        XMLPrettyPrinter.write(doc, new StreamResult(writer), XMLPrettyPrinter.getEncoding(doc), false);
        return writer.toString();
    }
}
