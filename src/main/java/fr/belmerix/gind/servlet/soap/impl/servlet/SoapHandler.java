/*
 * Serves one SOAP endpoint inside Jetty. handle claims requests whose path contains the endpoint
 * URL path. A POST body is parsed, matched to a WSDL operation and passed to the receiver; a GET
 * returns the WSDL, a document beside it, or an HTML info page. The WSDL model, service QName and
 * endpoint name come from the constructor, but the endpoint URL comes only from setURL, which must
 * run before the first request. handle and handleRequestFromExternalClient are both synchronized
 * on the handler, so one instance processes one request at a time.
 */
package fr.belmerix.gind.servlet.soap.impl.servlet;

import fr.belmerix.gind.commons.utils.xml.DOMUtil;
import fr.belmerix.gind.commons.utils.xml.XMLCompactPrinter;
import fr.belmerix.gind.commons.utils.xml.XMLPrettyPrinter;
import fr.belmerix.gind.marshaller.XMLJAXBContext;
import fr.belmerix.gind.transport.protocol.soap.binding.SOAPBindingHelper;
import fr.belmerix.gind.transport.protocols.soap.handler.SOAPHandler;
import fr.belmerix.gind.wsdl11.WSDLDefinitionsManager;

import gind.org.xmlsoap.schemas.wsdl.GJaxbTBinding;
import gind.org.xmlsoap.schemas.wsdl.GJaxbTBindingOperation;
import gind.org.xmlsoap.schemas.wsdl.GJaxbTDefinitions;
import gind.org.xmlsoap.schemas.wsdl.GJaxbTMessage;
import gind.org.xmlsoap.schemas.wsdl.GJaxbTOperation;
import gind.org.xmlsoap.schemas.wsdl.GJaxbTParam;
import gind.org.xmlsoap.schemas.wsdl.GJaxbTPart;
import gind.org.xmlsoap.schemas.wsdl.GJaxbTPort;
import gind.org.xmlsoap.schemas.wsdl.GJaxbTPortType;
import gind.org.xmlsoap.schemas.wsdl.GJaxbTService;

import jakarta.servlet.ServletException;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.xml.soap.SOAPException;
import jakarta.xml.ws.WebServiceException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.QName;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SoapHandler extends AbstractHandler {

    private static final long serialVersionUID = 1L;
    private static final Logger LOG = LoggerFactory.getLogger(SoapHandler.class.getName());
    /**
     * Opening markup shared by the welcome page; welcomeMessage closes the body and html elements
     * itself.
     */
    private static final String HTML_TITLE = "<html><head><title>Welcome SOAP Listener</title></head><body>";
    /**
     * Receives each parsed SOAP request with its context map and fills the response document
     * passed alongside it.
     */
    private SoapReceiver receiver;
    /**
     * WSDL model used for operation lookup, for printing the WSDL and as the folder boundary for
     * served classpath documents; a null model disables all three.
     */
    private WSDLDefinitionsManager definition;
    /**
     * Together with endpointName, selects the port whose address printWSDL rewrites.
     */
    private QName serviceQName;
    private String endpointName;
    /**
     * Set only through setURL; handle, printWSDL and the welcome page all read it.
     */
    private URL endpointURL;

    /**
     * The endpoint URL is not taken here, so setURL has to follow before the handler serves
     * traffic.
     */
    public SoapHandler(SoapReceiver receiver, QName serviceQName, String endpoint, WSDLDefinitionsManager definition) {
        this.receiver = receiver;
        this.definition = definition;
        this.serviceQName = serviceQName;
        this.endpointName = endpoint;
    }

    @Override
    protected void doStart() throws Exception {
        super.doStart();
        // Runs after the parent start completes and writes to standard output, not to the logger.
        System.out.println("SOAP Handler started !!!");
    }

    @Override
    public synchronized void handle(String base, Request jettyRequest, HttpServletRequest httpRequest, HttpServletResponse httpResponse)
            throws IOException, ServletException {
        try {
            String queryString = httpRequest.getQueryString();
            if (LOG.isDebugEnabled()) {
                LOG.debug("base        = " + jettyRequest.getHttpURI().getPath());
                LOG.debug("queryString = " + queryString);
            }
            // The equals test is covered by the contains test, so in effect a path matches when it
            // contains the endpoint path: with endpoint path /services/Foo, both /services/Foo and
            // /services/Foo/a.xsd are claimed.
            if (endpointURL.getPath().equals(jettyRequest.getHttpURI().getPath())
                    || jettyRequest.getHttpURI().getPath().contains(endpointURL.getPath())) {
                // Marks the request as consumed for Jetty; paths that don't match are left
                // unhandled and no response is written here.
                jettyRequest.setHandled(true);
                if (httpRequest.getMethod().equals("POST")) {
                    handleRequestFromExternalClient(httpRequest, httpResponse);
                } else {
                    if (isImportWSDLRequest(queryString)) {
                        LOG.debug("Print imported WSDL description");
                        printImportedDocuments(httpRequest, httpResponse, queryString);
                    } else {
                        LOG.debug("Welcome");
                        welcomeMessage(httpResponse);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Every failure, including IO and servlet errors, reaches the container as a
            // WebServiceException wrapping a SOAPException.
            throw new WebServiceException(new SOAPException(e));
        }
    }

    private void printImportedDocuments(HttpServletRequest request, HttpServletResponse response, String queryString)
            throws IOException, ServletException {
        try {
            // Only the exact lowercase query "wsdl" prints the service WSDL; "WSDL" or
            // "wsdl=x.xsd" pass isImportWSDLRequest but fall to the branch below.
            if ("wsdl".equals(queryString)) {
                ServletOutputStream out = response.getOutputStream();
                printWSDL(out);
                out.flush();
                out.close();
            } else {
                if (request.getRequestURI().contains(".jar!/")) {
                    // Takes everything after the first ".jar!/" as a classpath resource name, e.g.
                    // /x/lib.jar!/wsdl/types.xsd gives wsdl/types.xsd.
                    String pathName = request.getRequestURI().substring(request.getRequestURI().indexOf(".jar!/") + ".jar!/".length());
                    URL url = Thread.currentThread().getContextClassLoader().getResource(pathName);
                    // Only the documents in the folder of the WSDL description are printed
                    if (url == null || definition == null
                            || !url.toString().startsWith(new URL(definition.getWSDLURL(), ".").toString())) {
                        response.sendError(HttpServletResponse.SC_NOT_FOUND);
                        return;
                    }
                    InputStream is = url.openStream();
                    Document importedDoc = DOMUtil.getInstance().parse(is);
                    is.close();
                    ServletOutputStream out = response.getOutputStream();
                    try {
                        XMLPrettyPrinter.print(importedDoc, out, XMLPrettyPrinter.getEncoding(importedDoc));
                        out.flush();
                        out.close();
                    } catch (Exception e) {
                        throw new ServletException("Error on " + request.getRequestURI() + " streaming serialization", e);
                    }
                } else {
                    // The name of the targeted endpoint is taken from the request URI
                    String endpointName = request.getRequestURI().replaceFirst("/services/", "").replace("/", "");
                    Object listener = null;
                    if (listener == null) {
                        throw new ServletException(
                                "Print imported documents ... resolving endpointName by requestURI. Impossible to find listener corresponding to endpoint: "
                                        + endpointName);
                    }
                    // Rebuild the import URL from the request
                    String importsRootURL = "http://" + request.getServerName() + ":"
                            + request.getServerPort()
                            + request.getRequestURI()
                            + "?wsdl=";

                    Map<URI, Document> importedDocsMap = getImportedDocuments(importsRootURL);
                    String docFileName = queryString;
                    // The "wsdl=" prefix is stripped only when it occurs after position 0, so
                    // "a&wsdl=types.xsd" gives types.xsd while "wsdl=types.xsd" is matched whole.
                    if (queryString.lastIndexOf("wsdl=") > 0) {
                        docFileName = queryString.substring(queryString.lastIndexOf("wsdl=") + "wsdl=".length());
                    }
                    boolean find = false;
                    Iterator<URI> iterator = importedDocsMap.keySet().iterator();
                    while (iterator.hasNext()) {
                        URI uri = iterator.next();
                        // A key matches when its text contains the file name anywhere, not just at
                        // the end.
                        if (uri.toString().contains(docFileName)) {
                            find = true;
                            Document importedDoc = importedDocsMap.get(uri);
                            ServletOutputStream out = response.getOutputStream();
                            try {
                                XMLPrettyPrinter.print(importedDoc, out, XMLPrettyPrinter.getEncoding(importedDoc));
                                out.flush();
                                out.close();
                            } catch (Exception e) {
                                throw new ServletException("Error on " + docFileName + " streaming serialization", e);
                            }
                        }
                    }
                    if (!find) {
                        throw new ServletException("Error: Document unknown: " + docFileName
                                + ". Available documents are " + importedDocsMap.keySet().toString());
                    }
                }
            }
        } catch (Exception e) {
            // ServletExceptions raised above are wrapped once more, so callers see the original as
            // the cause.
            throw new ServletException(e);
        }
    }

    /**
     * Returns a fresh, empty map on each call without reading importRootUrl, so the search in
     * printImportedDocuments reports the document as unknown.
     */
    private Map<URI, Document> getImportedDocuments(String importRootUrl) throws Exception {
        Map<URI, Document> res = new HashMap<URI, Document>();
        return res;
    }

    private boolean isImportWSDLRequest(String queryString) {
        // Case-insensitive prefix test: "wsdl", "WSDL" and "wsdl=a.xsd" are all true, while a
        // request without a query is false.
        return (queryString != null) && queryString.toLowerCase().startsWith("wsdl");
    }

    private void printWSDL(OutputStream out) throws Exception {
        try {
            // If any of the three is null, nothing is written and the caller closes an empty
            // stream.
            if ((serviceQName != null) && (endpointName != null) && (definition != null)) {
                GJaxbTPort port = definition.getEndpointOfService(endpointName, serviceQName);
                // A port's parent is its service and the service's parent is the definitions
                // element, so two steps up reach the whole WSDL document.
                GJaxbTDefinitions definitions = (GJaxbTDefinitions) port.getNaturalParent().getNaturalParent();
                // Rewrites the SOAP address on the shared model before marshalling, so the printed
                // WSDL advertises endpointURL; the change stays in the model for later requests.
                SOAPBindingHelper.setSOAPAddress(port, endpointURL.toString());
                // Marshals the full definitions tree under the WSDL 1.1 namespace element name
                // definitions.
                Document doc = XMLJAXBContext.getInstance().marshallAnyType(
                        new QName("http://schemas.xmlsoap.org/wsdl/", "definitions"), definitions,
                        GJaxbTDefinitions.class);
                LOG.debug("Print WSDL: " + XMLCompactPrinter.print(doc));
                if (doc == null) {
                    printWSDLError(out, "WSDL description can not been retrieved from endpoint");
                } else {
                    XMLPrettyPrinter.print(doc, out, XMLPrettyPrinter.getEncoding(doc));
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            throw e;
        }
    }

    private void printWSDLError(OutputStream out, String message) {
        // The message is concatenated into the reason element as given, with no escaping.
        String wsdlNotFound = "<error><description>Unable to get WSDL for this service</description>"
                + "<reason>"
                + message
                + "</reason>"
                + "</error>";
        printMessage(out, wsdlNotFound);
    }

    /**
     * Write failures are swallowed, and the finally block closes the stream whether or not the
     * write succeeded.
     */
    private void printMessage(OutputStream out, String str) {
        try {
            // Encodes with the platform default charset.
            out.write(str.getBytes());
            out.flush();
        } catch (IOException e) {
            // stream is closed below
        } finally {
            try {
                out.close();
            } catch (IOException e) {
            }
        }
    }

    private void welcomeMessage(HttpServletResponse resp) throws IOException {
        // No content type is set, and each fragment is encoded with the platform default charset.
        ServletOutputStream out = resp.getOutputStream();

        out.write(HTML_TITLE.getBytes());
        out.write("<h1>SOAP Handler</h1>".getBytes());
        out.write("<h2>Web Service information</h2>".getBytes());
        out.write("<ul>".getBytes());
        out.write(("<li>Endpoint URL    : " + endpointURL).getBytes());
        out.write(("<li>Endpoint Name   : " + endpointName).getBytes());
        out.write(("<li>Service  QName  : " + serviceQName).getBytes());
        // Shows the manager through its toString, which may be the default object form.
        out.write(("<li>WSDL Definition : " + definition).getBytes());
        out.write("</ul>".getBytes());
        out.write("</body></html>".getBytes());
        out.flush();
        out.close();
    }

    public synchronized void handleRequestFromExternalClient(Object req, Object resp) throws Exception {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) resp;
        // Clears any buffered status, headers and body before processing; an empty or blank POST
        // body leaves the response in this reset state.
        response.reset();
        // These locks are nested inside the handler lock already held through the synchronized
        // method.
        synchronized (request) {
            synchronized (response) {
                String buffer = "";
                String line = "";
                BufferedReader in = new BufferedReader(request.getReader());
                while ((line = in.readLine()) != null) {
                    // Lines are joined with no separator, so "<a>\n<b/>" becomes "<a><b/>" and
                    // line breaks inside text content are lost.
                    buffer += line;
                }
                LOG.trace("BUFFER = " + buffer);
                LOG.trace("BUFFER size = " + buffer.length());
                Document soapRequest = null;
                if (!buffer.trim().isEmpty()) {
                    // Convert request into a DOM, from the bytes that the reader decoded (ISO-8859-1 where no charset is given)
                    String charset = request.getCharacterEncoding() == null ? "ISO-8859-1" : request.getCharacterEncoding();
                    InputStream is = new ByteArrayInputStream(buffer.getBytes(charset));
                    soapRequest = DOMUtil.getInstance().parse(is);
                    is.close();
                    LOG.trace("REQUEST = " + XMLPrettyPrinter.print(soapRequest));
                }

                if (soapRequest != null) {
                    // Only "/services/" is removed here, unlike in printImportedDocuments, so
                    // trailing slashes stay; the value is used only for logging.
                    String endpointName = request.getRequestURI().replaceFirst("/services/", "");
                    String soapAction = null;
                    if (request.getHeader("SOAPAction") != null) {
                        // Retrieve soapAction header
                        soapAction = request.getHeader("SOAPAction").replaceAll("\"", "");
                    }
                    if (LOG.isTraceEnabled()) {
                        if (soapRequest != null) {
                            LOG.debug("soaprequest: \n" + XMLPrettyPrinter.print(soapRequest));
                        }
                        LOG.debug("soapAction = " + soapAction);
                        LOG.debug("endpointName = " + endpointName);
                    }
                    // Compute context
                    Map<String, Object> context = createContextFromSoapRequest(soapRequest, soapAction);
                    Document soapResponse = DOMUtil.getInstance().newDocument();
                    // The receiver runs before the pattern is checked, so it is called even when
                    // the request later fails for lacking a pattern.
                    receiver.accept(soapRequest, context, soapResponse);
                    // The context holds a pattern only when an operation was found; without one,
                    // neither branch writes and the else branch throws.
                    if ("in-out".equals(context.get("pattern"))) {
                        String msg = XMLPrettyPrinter.print(soapResponse);
                        LOG.debug("SOAP Response: " + msg);
                        // Declares UTF-8 while print writes the string through the servlet
                        // stream's own character conversion.
                        response.setContentType("text/xml; charset=utf-8");
                        response.getOutputStream().print(msg);
                        response.getOutputStream().flush();
                    } else {
                        // In-only exchanges send no body; the reset status stands.
                        if (!"in-only".equals(context.get("pattern"))) {
                            throw new Exception("MEP pattern not accepted for the moment");
                        }
                    }
                }
            }
        }
    }

    private Map<String, Object> createContextFromSoapRequest(Document soapRequest, String soapAction)
            throws Exception {
        // Keys filled across this method and the finders: pattern, soapHeader, soapAction, and on
        // a match messageQName, interfaceQName and operation.
        Map<String, Object> context = new HashMap<String, Object>();
        // Retrieve operation corresponding to the request
        GJaxbTBindingOperation operation = null;
        if (definition != null) {
            operation = findOperation(soapAction, SOAPHandler.getPayload(soapRequest), definition, context);
        }
        if (operation != null) {
            // Determine pattern
            if (operation.getInput() != null && operation.getOutput() != null) {
                context.put("pattern", "in-out");
            } else {
                if (operation.getInput() != null && operation.getOutput() == null) {
                    context.put("pattern", "in-only");
                } else {
                    throw new Exception("Unsupported pattern for this operation: " + operation);
                }
            }
        }
        // Header map and action are always set, even when no operation matched.
        context.put("soapHeader", SOAPHandler.getHeaderMap(soapRequest));
        context.put("soapAction", soapAction);
        return context;
    }

    /**
     * Find operation associated to the request, first by SOAP action, then by payload element.
     */
    private GJaxbTBindingOperation findOperation(String soapAction, Element body, WSDLDefinitionsManager desc,
                                                 Map<String, Object> context) {
        // A null or unmatched action falls through to the payload lookup, since
        // action.equals(null) is false.
        GJaxbTBindingOperation res = findOperationUsingSoapAction(soapAction, desc, context);
        if (res == null) {
            res = findOperationUsingElement(body, desc, context);
        }
        return res;
    }

    private GJaxbTBindingOperation findOperationUsingElement(Element body, WSDLDefinitionsManager desc,
                                                             Map<String, Object> context) {
        GJaxbTBindingOperation res = null;
        boolean find = false;
        if (body != null) {
            // Matching is by namespace and local name of the first body child handed in as the
            // payload.
            QName elmtName = new QName(body.getNamespaceURI(), body.getLocalName());
            LOG.debug("find operation corresponding to element: " + elmtName);
            for (GJaxbTBinding b : desc.getBindings()) {
                // Each binding is mapped to its port type, and every abstract operation of that
                // type is checked.
                GJaxbTPortType itf = desc.getInterfaceOfBinding(new QName(b.findTargetNamespace(), b.getName()));
                for (GJaxbTOperation op : itf.getOperation()) {
                    GJaxbTParam input = desc.getInputOfOperation(op);
                    GJaxbTMessage msgInput = desc.getMessage(input.getMessage());
                    // These asserts only run with assertions enabled; otherwise a part with a
                    // type, or an extra part, is not rejected.
                    assert msgInput.getPart().size() != 0 : "Operation with no part is unauthorized";
                    assert msgInput.getPart().size() == 1 : "Only Service exposed in DOCUMENT mode is authorized";
                    GJaxbTPart inputPart = msgInput.getPart().get(0);
                    assert inputPart.getType() == null : "Only element attribute must be defined in a wsdl part";
                    // Compares the body element's QName with the element of the single input part,
                    // i.e. document-style messages.
                    if (elmtName.getNamespaceURI().equals(inputPart.getElement().getNamespaceURI())
                            && elmtName.getLocalPart().equals(inputPart.getElement().getLocalPart())) {
                        // Fulfill context
                        context.put("messageQName", new QName(msgInput.findTargetNamespace(), msgInput.getName()));
                        context.put("interfaceQName", new QName(itf.findTargetNamespace(), itf.getName()));
                        context.put("operation", op.getName());
                        // Returns the binding operation of the same name from the binding being
                        // scanned, not the abstract operation.
                        res = desc.getOperationOfBinding(op.getName(), new QName(b.findTargetNamespace(), b.getName()));
                        find = true;
                        break;
                    }
                }
                // Stops the outer loop as well, so the first binding in model order wins.
                if (find) {
                    break;
                }
            }
        }
        return res;
    }

    private GJaxbTBindingOperation findOperationUsingSoapAction(String soapAction, WSDLDefinitionsManager desc,
                                                                Map<String, Object> context) {
        LOG.debug("SOAPACTION in request = " + soapAction);
        // Guards on the field while iterating the parameter; the only caller passes the field
        // itself.
        if (definition != null) {
            for (GJaxbTService s : desc.getServices()) {
                for (GJaxbTPort ep : s.getPort()) {
                    // Services, ports and binding operations are walked in model order, and the
                    // first operation whose soapAction equals the header is returned.
                    GJaxbTBinding binding = desc.getBinding(ep.getBinding());
                    for (GJaxbTBindingOperation op : binding.getOperation()) {
                        String action = SOAPBindingHelper.getSOAPAction(op);
                        LOG.debug("SOAPACTION in desc = " + action);
                        if (action != null && action.equals(soapAction)) {
                            // The binding's type is the port type QName, which locates the
                            // abstract operation and its input message.
                            GJaxbTOperation operation = definition.getOperationOfInterface(op.getName(), binding.getType());
                            GJaxbTParam input = desc.getInputOfOperation(operation);
                            GJaxbTMessage msgInput = desc.getMessage(input.getMessage());
                            // Fulfill context
                            context.put("messageQName", new QName(msgInput.findTargetNamespace(), msgInput.getName()));
                            context.put("interfaceQName", binding.getType());
                            context.put("operation", operation.getName());
                            return op;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Must be called before the first request, because handle reads this URL's path on every call.
     */
    public void setURL(URL endpointURL) {
        this.endpointURL = endpointURL;
    }

    public URL getURL() {
        return this.endpointURL;
    }
}
