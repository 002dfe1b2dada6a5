package fr.belmerix.gind.servlet.soap.impl.servlet;

import java.util.Map;

import org.w3c.dom.Document;

/**
 * Receives the SOAP requests that a {@link SoapHandler} takes. A caller of this library hands it in.
 */
public interface SoapReceiver {

    /**
     * @param soapRequest  the request envelope
     * @param context      operation, pattern, messageQName, interfaceQName, soapHeader and soapAction of the request
     * @param soapResponse the response envelope, to be filled for in-out operations
     */
    void accept(Document soapRequest, Map<String, Object> context, Document soapResponse) throws Exception;
}
