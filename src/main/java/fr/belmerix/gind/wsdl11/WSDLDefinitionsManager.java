/*
 * Loads a WSDL 1.1 document from a URL once, unmarshalls it into the generated object tree with
 * parent links, and answers lookups against that tree. Every lookup rescans the top-level children
 * of definitions, unwraps JAXBElements and keeps those of the requested class. Named components
 * match a QName built from the targetNamespace, found by walking parent links, and the component's
 * own name. Compound lookups chain these steps: a binding's type leads to its portType, and a
 * service leads to its port by name. A miss at any step gives null rather than an exception.
 */
package fr.belmerix.gind.wsdl11;

import fr.belmerix.gind.commons.utils.xml.DOMUtil;
import fr.belmerix.gind.marshaller.XMLJAXBContext;

import gind.org.xmlsoap.schemas.wsdl.AbstractJaxbObject;
import gind.org.xmlsoap.schemas.wsdl.GJaxbTBinding;
import gind.org.xmlsoap.schemas.wsdl.GJaxbTBindingOperation;
import gind.org.xmlsoap.schemas.wsdl.GJaxbTDefinitions;
import gind.org.xmlsoap.schemas.wsdl.GJaxbTMessage;
import gind.org.xmlsoap.schemas.wsdl.GJaxbTOperation;
import gind.org.xmlsoap.schemas.wsdl.GJaxbTParam;
import gind.org.xmlsoap.schemas.wsdl.GJaxbTPort;
import gind.org.xmlsoap.schemas.wsdl.GJaxbTPortType;
import gind.org.xmlsoap.schemas.wsdl.GJaxbTService;

import jakarta.xml.bind.JAXBElement;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.xml.namespace.QName;

/**
 * Gives access to the components of a WSDL 1.1 description. A component's QName is (definitions targetNamespace, name).
 */
public class WSDLDefinitionsManager {

    private final GJaxbTDefinitions definitions;
    private final URL wsdl;

    public WSDLDefinitionsManager(URL wsdl) throws Exception {
        this.wsdl = wsdl;
        // The stream is closed once parsing ends, even when parsing fails. Parse and unmarshal
        // errors leave the constructor, so no half-built manager exists.
        try (InputStream is = wsdl.openStream()) {
            definitions = XMLJAXBContext.getInstance().unmarshallDocument(DOMUtil.getInstance().parse(is),
                    GJaxbTDefinitions.class);
        }
    }

    public URL getWSDLURL() {
        return wsdl;
    }

    private <T> List<T> getComponents(Class<T> type) {
        List<T> res = new ArrayList<T>();
        for (Object o : definitions.getAnyTopLevelOptionalElement()) {
            // Top-level entries may come wrapped in a JAXBElement or as the bare object;
            // unwrapping lets isInstance see the real class.
            Object value = o instanceof JAXBElement ? ((JAXBElement<?>) o).getValue() : o;
            if (type.isInstance(value)) {
                res.add(type.cast(value));
            }
        }
        return res;
    }

    /**
     * Returns the first element that passes the filter, or null for an empty list or no match.
     */
    private static <T> T first(List<T> list, Predicate<T> filter) {
        return list.stream().filter(filter).findFirst().orElse(null);
    }

    private <T extends AbstractJaxbObject> T getComponent(Class<T> type, Function<T, String> name, QName qname) {
        // Relies on the parent links set during unmarshalling. For example, a binding named
        // EchoBinding under targetNamespace urn:example:echo matches
        // {urn:example:echo}EchoBinding, while the same name in another namespace does not.
        return first(getComponents(type), c -> new QName(c.findTargetNamespace(), name.apply(c)).equals(qname));
    }

    public List<GJaxbTService> getServices() {
        return getComponents(GJaxbTService.class);
    }

    public List<GJaxbTBinding> getBindings() {
        return getComponents(GJaxbTBinding.class);
    }

    public GJaxbTBinding getBinding(QName binding) {
        return getComponent(GJaxbTBinding.class, GJaxbTBinding::getName, binding);
    }

    public GJaxbTMessage getMessage(QName message) {
        return getComponent(GJaxbTMessage.class, GJaxbTMessage::getName, message);
    }

    public GJaxbTPort getEndpointOfService(String portName, QName service) {
        GJaxbTService s = getComponent(GJaxbTService.class, GJaxbTService::getName, service);
        // Ports have no QName of their own, so they are matched by plain name within the service.
        return s == null ? null : first(s.getPort(), p -> p.getName().equals(portName));
    }

    public GJaxbTPortType getInterfaceOfBinding(QName binding) {
        GJaxbTBinding b = getBinding(binding);
        // The binding's type attribute holds the QName of its portType.
        return b == null ? null : getComponent(GJaxbTPortType.class, GJaxbTPortType::getName, b.getType());
    }

    public GJaxbTBindingOperation getOperationOfBinding(String operation, QName binding) {
        GJaxbTBinding b = getBinding(binding);
        // Operations are matched by local name only; with overloaded names, the first in document
        // order is returned.
        return b == null ? null : first(b.getOperation(), op -> op.getName().equals(operation));
    }

    public GJaxbTOperation getOperationOfInterface(String operation, QName portType) {
        GJaxbTPortType itf = getComponent(GJaxbTPortType.class, GJaxbTPortType::getName, portType);
        return itf == null ? null : first(itf.getOperation(), op -> op.getName().equals(operation));
    }

    public GJaxbTParam getInputOfOperation(GJaxbTOperation operation) {
        // The operation's rest list holds its input, output and fault elements. Only the local
        // part "input" is compared, and the value is cast to GJaxbTParam.
        JAXBElement<?> input = first(operation.getRest(), e -> e.getName().getLocalPart().equals("input"));
        return input == null ? null : (GJaxbTParam) input.getValue();
    }
}
