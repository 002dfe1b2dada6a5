package gind.org.xmlsoap.schemas.wsdl;

import jakarta.xml.bind.annotation.XmlTransient;

/**
 * Base class of the generated WSDL 1.1 classes: it links each object to the one that encloses it in the document.
 */
@XmlTransient
public abstract class AbstractJaxbObject {

    private transient AbstractJaxbObject naturalParent;

    public AbstractJaxbObject getNaturalParent() {
        return naturalParent;
    }

    public void setNaturalParent(AbstractJaxbObject naturalParent) {
        this.naturalParent = naturalParent;
    }

    /**
     * @return the targetNamespace of the enclosing definitions
     */
    public String findTargetNamespace() {
        if (this instanceof GJaxbTDefinitions) {
            return ((GJaxbTDefinitions) this).getTargetNamespace();
        }
        return naturalParent == null ? null : naturalParent.findTargetNamespace();
    }
}
