package com.dortaria.diffusion.data.metadata;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.data.metadata.CustomFieldHandler;
import com.dortaria.diffusion.api.data.metadata.MDataType;
import com.dortaria.diffusion.api.data.metadata.Multiplicity;
import com.dortaria.diffusion.container.ApplicationContainer;
import com.dortaria.diffusion.container.InstantiateInstanceException;
import com.dortaria.diffusion.content.metadata.xml.JAXBDataType;
import com.dortaria.diffusion.content.metadata.xml.JAXBField;

/**
 * The implementation of a type safe custom string field on a record.
 * @see com.dortaria.diffusion.api.data.metadata.MField
 */
public final class MFieldCustomString extends MFieldImpl {

    private static final long serialVersionUID = 1L;

    // The handler can either be set by Java code, or set by the XML parsing.
    // In the former case the handler instance is set. In the latter, the
    // handler class name is provided.
    private String theHandlerClassName;
    /**
     * The handler is transient, so after deserialisation only the class name survives and the
     * handler is re-created lazily. It also has no initialiser on purpose: during JAXB
     * construction, the super constructor sets fields on this class before its own initialisers
     * run, and an initialiser would wipe those values.
     */
    private transient volatile CustomFieldHandler theHandler;

    // The one and only implementation of all custom string field handlers
    // is provided by the application container. If a custom handler is
    // instantiated before this field is set, it will fail.
    private static ApplicationContainer applicationContainer = null;

    /**
     * This should be called once by the application container server
     * implementer, so that the implementation of all custom field handlers
     * is made available.
     * 
     * @param container
     *            the one and only application container.
     */
    public static void setApplicationContainer(ApplicationContainer container) {
        // This must be called before any handler is created lazily. Otherwise
        // getCustomFieldHandler throws UnsupportedOperationException.
        applicationContainer = container;
    }

    /**
     * Constructor. The user needs to remember to set the parent and
     * multiplicity of the field once it has been added to the topic
     * specification.
     * <p>
     * On the client side this would be used with a custom field handler class.
     * 
     * @param name
     *            The name of the field.
     * @param handler
     *            The custom field handler implementation.
     */
    public MFieldCustomString(String name, CustomFieldHandler handler) {
        // The handler must be non-null, because its class name is read from it straight away.
        this(name, null, null, handler);
    }

    /**
     * Constructor for use within this package only.
     * 
     * @param name
     *            The name of the field.
     * @param parent
     *            The parent record of this field.
     * @param multiplicity
     *            the multiplicity of this field within the parent.
     * @param handler
     *            The custom field handler implementation.
     */
    MFieldCustomString(
        String name,
        MRecordImpl parent,
        Multiplicity multiplicity,
        CustomFieldHandler handler) {
        super(name, MDataType.CUSTOM_STRING, parent, multiplicity);
        theHandler = handler;
        // The class name comes from the runtime class of the instance. That name is what equals,
        // hashCode and the XML output use.
        theHandlerClassName = handler.getClass().getName();
        // The handler is used directly here, so this path needs no application container.
        setInitialDefaultValue(handler.getInitialDefaultValue());
    }

    /**
     * Constructor only used on the server side. The user needs to remember to
     * set the parent and multiplicity of the field once it has been added to
     * the topic specification.
     * 
     * @param name
     *            The name of the field.
     * @param handlerClassName
     *            The class name of the custom field handler implementation.
     * @throws APIException
     *             if a problem was encountered instantiating the custom field
     *             handler.
     */
    public MFieldCustomString(
        String name,
        String handlerClassName) throws APIException {
        this(name, null, null, handlerClassName);
    }

    /**
     * Constructor only used on the server side. The handler is instantiated
     * by the application container.
     * 
     * @param name
     *            The name of the field.
     * @param parent
     *            The parent record of this field.
     * @param multiplicity
     *            the multiplicity of this field within the parent.
     * @param handlerClassName
     *            The name of the handler's class to use.
     * @throws APIException
     *             if a problem was encountered instantiating the custom field
     *             handler.
     */
    MFieldCustomString(
        String name,
        MRecordImpl parent,
        Multiplicity multiplicity,
        String handlerClassName) throws APIException {
        // The handler is created eagerly through getCustomFieldHandler. Without a container, or if
        // the class cannot be instantiated, this throws an unchecked exception, not APIException.
        super(name, MDataType.CUSTOM_STRING, parent, multiplicity);
        theHandlerClassName = handlerClassName;
        setInitialDefaultValue(getCustomFieldHandler().getInitialDefaultValue());
    }

    /**
     * Constructor for use when parsing XML.
     * 
     * @param field
     *            The JAXB representation of the field.
     * @param parent
     *            the parent record (possibly <code>null</code>).
     * @throws APIException
     *             if a problem was encountered instantiating the custom field
     *             handler.
     */
    public MFieldCustomString(JAXBField field, MRecordImpl parent) throws APIException {
        // This runs initialiseFromJaxbField below from inside the super constructor, before this
        // class's own construction completes.
        super(field, MDataType.CUSTOM_STRING, parent);
    }

    @Override
    protected void initialiseFromJaxbField(JAXBField field) throws APIException {
        // The class name must be set before super.initialiseFromJaxbField runs, because that
        // method calls parse and getInitialDefaultValue, and both delegate to the handler.
        String handlerClassName = field.getCustomFieldHandlerClassName();
        if (handlerClassName == null) {
            throw new IllegalStateException("JAXB field has no custom class name");
        }
        theHandlerClassName = handlerClassName;
        // This is replaced straight away by the super call, which sets the XML default or the
        // initial default again.
        setInitialDefaultValue(getCustomFieldHandler().getInitialDefaultValue());
        super.initialiseFromJaxbField(field);
    }

    @Override
    public boolean areEqual(Object source, Object target) {
        return getCustomFieldHandler().areEqual(source, target);
    }

    @Override
    public Object getInitialDefaultValue() {
        return getCustomFieldHandler().getInitialDefaultValue();
    }

    @Override
    public Object parse(Object object) throws APIException {
        return getCustomFieldHandler().parse(object);
    }

    @Override
    public String getCustomFieldHandlerClassName() {
        return theHandlerClassName;
    }

    @Override
    public CustomFieldHandler getCustomFieldHandler() {
        // The handler is created lazily. Concurrent first callers may each instantiate one, and
        // the last write wins. The volatile field makes the handler visible across threads.
        if (theHandler == null) {
            if (applicationContainer == null) {
                throw new UnsupportedOperationException(
                        "Custom field handler may only be created on the server.");
            }
            try {
                theHandler = applicationContainer.instantiate(CustomFieldHandler.class, theHandlerClassName);
            } catch (InstantiateInstanceException ex) {
                throw new IllegalStateException(
                        "Unable to instantiate custom field handler of class " + theHandlerClassName
                        + " for Custom String Field "
                        + getFullName(),
                        ex);
            }
        }
        return theHandler;
    }

    @Override
    protected JAXBDataType getJaxbFieldType() {
        return JAXBDataType.CUSTOM_STRING;
    }

    @Override
    public boolean equals(Object other) {
        if (super.equals(other)) {
            // The cast assumes super.equals returned true only for another MFieldCustomString.
            MFieldCustomString otherField = (MFieldCustomString) other;
            return theHandlerClassName.equals(otherField.theHandlerClassName);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        int hash = super.hashCode();
        // The class name is folded in with the same multiplier of 37 as the base class, which
        // keeps this consistent with equals.
        hash = hash * 37 + theHandlerClassName.hashCode();
        return hash;
    }

}
