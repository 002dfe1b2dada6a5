/*
 * Checks that SOAPBindingHelper recognizes SOAP 1.2 extension elements. It writes a location onto
 * a soap12:address attached to a port and reads the soapAction from a soap12:operation, using bare
 * DOM elements instead of a parsed WSDL.
 */
package fr.belmerix.gind.transport.protocol.soap.binding;

import static org.junit.jupiter.api.Assertions.assertEquals;

import fr.belmerix.gind.commons.utils.xml.DOMUtil;

import gind.org.xmlsoap.schemas.wsdl.GJaxbTBindingOperation;
import gind.org.xmlsoap.schemas.wsdl.GJaxbTPort;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class SOAPBindingHelperTest {

    @Test
    void soap12ExtensionsAreReadAndWritten() {
        Document doc = DOMUtil.getInstance().newDocument();
        // createElementNS is needed so that the namespace URI and local name are set; an element
        // made with createElement has a null local name and would never match.
        Element address = doc.createElementNS("http://schemas.xmlsoap.org/wsdl/soap12/", "soap12:address");
        GJaxbTPort port = new GJaxbTPort();
        port.getAny().add(address);
        SOAPBindingHelper.setSOAPAddress(port, "http://localhost:8080/services/P");
        // The helper changes the same element object in place, so reading the attribute back
        // proves the write.
        assertEquals("http://localhost:8080/services/P", address.getAttribute("location"));

        Element soapOperation = doc.createElementNS("http://schemas.xmlsoap.org/wsdl/soap12/", "soap12:operation");
        soapOperation.setAttribute("soapAction", "urn:a");
        GJaxbTBindingOperation operation = new GJaxbTBindingOperation();
        operation.getAny().add(soapOperation);
        assertEquals("urn:a", SOAPBindingHelper.getSOAPAction(operation));
    }
}
