/*
 * Finds SOAP binding extension elements among a WSDL component's extensibility children by
 * namespace and local name, treating SOAP 1.1 and 1.2 alike. It then reads or writes one attribute
 * on the first match.
 */
package fr.belmerix.gind.transport.protocol.soap.binding;

import gind.org.xmlsoap.schemas.wsdl.GJaxbTBindingOperation;
import gind.org.xmlsoap.schemas.wsdl.GJaxbTExtensibleDocumented;
import gind.org.xmlsoap.schemas.wsdl.GJaxbTPort;

import java.util.List;

import org.w3c.dom.Element;

/**
 * Reads and writes the SOAP 1.1 and SOAP 1.2 binding extensions of a WSDL 1.1 description.
 */
public class SOAPBindingHelper {

    private static final List<String> SOAP_BINDING_NAMESPACES = List.of("http://schemas.xmlsoap.org/wsdl/soap/",
            "http://schemas.xmlsoap.org/wsdl/soap12/");

    private static Element getExtension(GJaxbTExtensibleDocumented component, String localName) {
        // Non-Element entries are skipped; when several match, the first in list order wins.
        for (Object o : component.getAny()) {
            if (o instanceof Element && SOAP_BINDING_NAMESPACES.contains(((Element) o).getNamespaceURI())
                    && localName.equals(((Element) o).getLocalName())) {
                return (Element) o;
            }
        }
        return null;
    }

    public static void setSOAPAddress(GJaxbTPort port, String location) {
        Element address = getExtension(port, "address");
        // A port with no SOAP address extension is left unchanged.
        if (address != null) {
            address.setAttribute("location", location);
        }
    }

    public static String getSOAPAction(GJaxbTBindingOperation operation) {
        Element soapOperation = getExtension(operation, "operation");
        // getAttribute returns an empty string for an absent attribute, so hasAttribute is checked
        // to give null instead.
        return soapOperation == null || !soapOperation.hasAttribute("soapAction") ? null
                : soapOperation.getAttribute("soapAction");
    }
}
