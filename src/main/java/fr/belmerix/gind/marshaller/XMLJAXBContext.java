/*
 * Holds one lazily created JAXB context for the generated WSDL 1.1 classes and converts between
 * those objects and DOM documents. marshallAnyType wraps any object in a JAXBElement under a
 * chosen QName, so types without a root element can still be written into a fresh namespace-aware
 * document. unmarshallDocument keeps a stack of open objects during unmarshalling to link each
 * object to its enclosing one. Those links later let components look up their definitions'
 * targetNamespace.
 */
package fr.belmerix.gind.marshaller;

import fr.belmerix.gind.commons.utils.xml.DOMUtil;

import gind.org.xmlsoap.schemas.wsdl.AbstractJaxbObject;
import gind.org.xmlsoap.schemas.wsdl.ObjectFactory;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Unmarshaller;

import java.util.ArrayDeque;
import java.util.Deque;

import javax.xml.namespace.QName;

import org.w3c.dom.Document;

public class XMLJAXBContext {

    private static XMLJAXBContext instance;
    private final JAXBContext context;

    private XMLJAXBContext() throws JAXBException {
        context = JAXBContext.newInstance(ObjectFactory.class);
    }

    public static synchronized XMLJAXBContext getInstance() throws JAXBException {
        if (instance == null) {
            instance = new XMLJAXBContext();
        }
        return instance;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public Document marshallAnyType(QName name, Object object, Class type) throws JAXBException {
        Document doc = DOMUtil.getInstance().newDocument();
        // A new Marshaller per call, since marshallers are not thread-safe while the shared
        // context is.
        context.createMarshaller().marshal(new JAXBElement(name, type, object), doc);
        return doc;
    }

    /**
     * Unmarshalls a document and sets the natural parent of each object: the nearest enclosing object being unmarshalled.
     */
    public <T> T unmarshallDocument(Document doc, Class<T> type) throws JAXBException {
        Unmarshaller unmarshaller = context.createUnmarshaller();
        // The stack is local to one call, so concurrent unmarshalls never mix their parent chains.
        Deque<AbstractJaxbObject> stack = new ArrayDeque<>();
        unmarshaller.setListener(new Unmarshaller.Listener() {
            @Override
            public void beforeUnmarshal(Object target, Object parent) {
                if (target instanceof AbstractJaxbObject) {
                    ((AbstractJaxbObject) target).setNaturalParent(stack.peek());
                    stack.push((AbstractJaxbObject) target);
                }
            }

            @Override
            public void afterUnmarshal(Object target, Object parent) {
                if (target instanceof AbstractJaxbObject) {
                    // JAXB calls afterUnmarshal once each child is complete, so pops balance
                    // pushes and the top of the stack is always the innermost open object.
                    stack.pop();
                }
            }
        });
        return unmarshaller.unmarshal(doc, type).getValue();
    }
}
