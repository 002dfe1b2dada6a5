/*
 * Starts a Jetty server whose only handler is a SoapHandler for the first port of the first
 * service in a WSDL, and echoes in-out requests back. start returns the running server so that
 * tests can drive and stop it. main runs it with the echo receiver and blocks until the server
 * ends.
 */
package fr.belmerix.gind.servlet.soap.impl.servlet;

import fr.belmerix.gind.wsdl11.WSDLDefinitionsManager;

import gind.org.xmlsoap.schemas.wsdl.GJaxbTService;

import java.io.File;
import java.net.URL;

import javax.xml.namespace.QName;

import org.eclipse.jetty.server.Server;

/**
 * Serves a WSDL's first port with a SoapHandler in Jetty: args [wsdl file or URL] [port].
 */
public class SoapHandlerExample {

    /** Prints the context and, for in-out operations, sends the request envelope back. */
    public static final SoapReceiver ECHO = (soapRequest, context, soapResponse) -> {
        System.out.println("operation = " + context.get("operation") + ", pattern = " + context.get("pattern"));
        if ("in-out".equals(context.get("pattern"))) {
            // importNode deep-copies the envelope, because a node cannot be appended to another
            // document. The copy becomes the response root, so the response is the request
            // envelope itself.
            soapResponse.appendChild(soapResponse.importNode(soapRequest.getDocumentElement(), true));
        }
    };

    public static Server start(URL wsdl, int port, SoapReceiver receiver) throws Exception {
        WSDLDefinitionsManager manager = new WSDLDefinitionsManager(wsdl);
        // The WSDL must declare at least one service with at least one port, otherwise get(0)
        // throws IndexOutOfBoundsException.
        GJaxbTService service = manager.getServices().get(0);
        String portName = service.getPort().get(0).getName();
        // The service QName uses the targetNamespace found through the parent links set when the
        // WSDL was loaded.
        SoapHandler handler = new SoapHandler(receiver, new QName(service.findTargetNamespace(), service.getName()),
                portName, manager);
        handler.setURL(new URL("http://localhost:" + port + "/services/" + portName));
        Server server = new Server(port);
        server.setHandler(handler);
        server.start();
        System.out.println("SOAP endpoint: " + handler.getURL());
        return server;
    }

    public static void main(String[] args) throws Exception {
        // The argument is treated as a file path when such a file exists and as a URL otherwise;
        // with no arguments, echo.wsdl is loaded from the classpath.
        URL wsdl = args.length > 0 ? (new File(args[0]).exists() ? new File(args[0]).toURI().toURL() : new URL(args[0]))
                : SoapHandlerExample.class.getResource("/echo.wsdl");
        // The port defaults to 8080, and join blocks until the server stops.
        start(wsdl, args.length > 1 ? Integer.parseInt(args[1]) : 8080, ECHO).join();
    }
}
