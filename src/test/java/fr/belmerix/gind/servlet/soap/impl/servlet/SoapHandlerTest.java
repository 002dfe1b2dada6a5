/*
 * Starts the example SOAP endpoint for echo.wsdl on a free local port and checks its HTTP
 * behaviour. The tests cover the welcome page, the served WSDL and imported documents, in-out and
 * in-only requests, operation selection, and failures. The receiver records each request context
 * in a shared list before echoing. Each test clears that list first and then reads the context the
 * handler built.
 */
package fr.belmerix.gind.servlet.soap.impl.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs the example's SoapHandler in Jetty and uses it over HTTP.
 */
class SoapHandlerTest {

    private static final String NS = "urn:example:echo";
    private static final String ECHO = "<e:echo xmlns:e=\"urn:example:echo\">h\u00e9llo \u20ac</e:echo>";
    private static final String NOTIFY = "<e:notify xmlns:e=\"urn:example:echo\">hi</e:notify>";
    /**
     * Static and shared by the receiver and every test; cleared before each test so that index 0
     * is that test's own request.
     */
    private static final List<Map<String, Object>> contexts = new ArrayList<>();
    private static final HttpClient client = HttpClient.newHttpClient();
    private static Server server;
    private static String root;
    private static String endpoint;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system choose a free port. The socket is closed before Jetty binds the
        // same number.
        try (ServerSocket socket = new ServerSocket(0)) {
            root = "http://localhost:" + socket.getLocalPort();
        }
        // The port number is read back from root, so the server and the URLs agree.
        server = SoapHandlerExample.start(SoapHandlerTest.class.getResource("/echo.wsdl"),
                URI.create(root).getPort(), (soapRequest, context, soapResponse) -> {
                    contexts.add(context);
                    SoapHandlerExample.ECHO.accept(soapRequest, context, soapResponse);
                });
        // Must match the address start builds from the port name EchoPort.
        endpoint = root + "/services/EchoPort";
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    @BeforeEach
    void clear() {
        contexts.clear();
    }

    private static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        return client.send(request.build(), BodyHandlers.ofString());
    }

    private static HttpResponse<String> get(String url) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(url)));
    }

    /**
     * Builds a SOAP 1.1 envelope; header is inserted verbatim before Body, so an empty string
     * means no Header element.
     */
    private static HttpResponse<String> post(String soapAction, String header, String payload) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(endpoint)).POST(BodyPublishers.ofString(
                "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">" + header
                        + "<s:Body>" + payload + "</s:Body></s:Envelope>"));
        // A null soapAction sends no SOAPAction HTTP header at all, which forces selection by
        // payload.
        return send(soapAction == null ? request : request.header("SOAPAction", soapAction));
    }

    @Test
    void welcomePageNamesTheEndpoint() throws Exception {
        // A plain GET on the endpoint returns a text page describing it.
        String page = get(endpoint).body();
        assertTrue(page.contains("Endpoint URL    : " + endpoint), page);
        assertTrue(page.contains("Endpoint Name   : EchoPort"), page);
        assertTrue(page.contains("Service  QName  : {urn:example:echo}EchoService"), page);
    }

    @Test
    void wsdlIsPrintedWithTheEndpointAddress() throws Exception {
        String wsdl = get(endpoint + "?wsdl").body();
        // The served WSDL carries the address rewritten to this endpoint.
        assertTrue(wsdl.contains(" location=\"" + endpoint + "\"/>"), wsdl);
        // Four-space indentation of a top-level element shows that the WSDL goes through the
        // pretty printer.
        assertTrue(wsdl.contains("\n    <message name=\"notifyRequest\">"), wsdl);
    }

    @Test
    void importedDocumentIsPrintedFromTheClasspath() throws Exception {
        String doc = get(endpoint + "/x.jar!/echo.wsdl?wsdl=echo.wsdl").body();
        // The imported copy keeps its own address and indentation.
        assertTrue(doc.contains("\n            <soap:address location=\"http://localhost/\"/>"), doc);
        // Any path not naming a known document gives 404, even one that points into another jar's
        // Maven files.
        assertEquals(404, get(endpoint + "/x.jar!/missing.xsd?wsdl=missing.xsd").statusCode());
        assertEquals(404, get(endpoint + "/x.jar!/META-INF/maven/org.eclipse.jetty/jetty-server/pom.xml?wsdl=pom.xml")
                .statusCode());
    }

    @Test
    void inOutRequestIsFoundBySoapActionAndAnswered() throws Exception {
        // The SOAPAction value is quoted, as SOAP 1.1 clients send it, and still selects echo.
        HttpResponse<String> response = post("\"urn:example:echo:echo\"",
                "<s:Header><h:trace xmlns:h=\"urn:h\">1</h:trace></s:Header>", ECHO);
        assertEquals(200, response.statusCode());
        // The charset must be utf-8 so that the non-ASCII characters below arrive intact.
        assertEquals("text/xml;charset=utf-8", response.headers().firstValue("Content-Type").orElse(null));
        // é and € must survive the request and response round trip unchanged.
        assertTrue(response.body().contains(">h\u00e9llo \u20ac</e:echo>"), response.body());
        Map<String, Object> context = contexts.get(0);
        assertEquals("echo", context.get("operation"));
        assertEquals("in-out", context.get("pattern"));
        assertEquals(new QName(NS, "echoRequest"), context.get("messageQName"));
        assertEquals(new QName(NS, "EchoPortType"), context.get("interfaceQName"));
        // Only the header block's QName is checked; its text content is not.
        assertEquals(Set.of(new QName("urn:h", "trace")), ((Map<?, ?>) context.get("soapHeader")).keySet());
    }

    @Test
    void inOnlyRequestIsFoundByItsPayloadElement() throws Exception {
        // With no SOAPAction, the operation is chosen from the payload element notify.
        HttpResponse<String> response = post(null, "", NOTIFY);
        assertEquals(200, response.statusCode());
        // An in-only operation answers 200 with an empty body.
        assertEquals("", response.body());
        Map<String, Object> context = contexts.get(0);
        assertEquals("notify", context.get("operation"));
        assertEquals("in-only", context.get("pattern"));
        assertEquals(new QName(NS, "notifyRequest"), context.get("messageQName"));
        assertEquals(new QName(NS, "EchoPortType"), context.get("interfaceQName"));
    }

    @Test
    void soapActionComesBeforeThePayloadElement() throws Exception {
        // The action names echo while the payload is notify; echo wins, so the action is consulted
        // before the payload.
        assertEquals(200, post("urn:example:echo:echo", "", NOTIFY).statusCode());
        assertEquals("echo", contexts.get(0).get("operation"));
    }

    @Test
    void requestsOutsideTheOperationsFail() throws Exception {
        // An empty POST answers 200 without ever calling the receiver.
        assertEquals(200, send(HttpRequest.newBuilder(URI.create(endpoint)).POST(BodyPublishers.noBody())).statusCode());
        assertTrue(contexts.isEmpty());
        // A path outside the endpoint is not served.
        assertEquals(404, get(root + "/other").statusCode());
        HttpResponse<String> unknown = post(null, "", "<e:unknown xmlns:e=\"urn:example:echo\"/>");
        assertEquals(500, unknown.statusCode());
        // An unmatched payload answers 500, and the body carries the error message.
        assertTrue(unknown.body().contains("MEP pattern not accepted"), unknown.body());
    }
}
