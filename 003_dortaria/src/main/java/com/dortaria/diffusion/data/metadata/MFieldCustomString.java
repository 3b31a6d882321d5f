package com.dortaria.diffusion.data.metadata;

import com.dortaria.diffusion.DiffusionRuntimeException;
import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.data.metadata.CustomFieldHandler;
import com.dortaria.diffusion.api.data.metadata.MDataType;
import com.dortaria.diffusion.api.data.metadata.Multiplicity;
import com.dortaria.diffusion.data.metadata.xml.JAXBDataType;
import com.dortaria.diffusion.data.metadata.xml.JAXBField;

/**
 * This class represents an Field of the custom String type. Basically any
 * object that is serialized as a string is represented as this data type.
 * Especially the CustomType needs to implement a specific interface.
 */
public class MFieldCustomString extends MFieldImpl {

    /**
     * Serialization ID.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The instance of the CustomFieldHandler instance that should be used
     * to validate this field.
     */
    private transient CustomFieldHandler theHandler;

    /**
     * Class name of the handler.
     */
    private String theHandlerClassName;

    /** Constructs a field for custom String.
     * @param name Name of the field.
     * @param parent Parent record (null if this is the root record).
     * @param multiplicity Multiplicity of the field.
     * @param handler the CustomFieldHandler that contains the validation logic
     *        of this field.
     */
    public MFieldCustomString(String name,
            MRecordImpl parent,
            Multiplicity multiplicity,
            CustomFieldHandler handler) {
        // Only the handler's class name is serialized, because the handler itself is transient;
        // the name lets getCustomFieldHandler rebuild it later.
        super(name, MDataType.CUSTOM_STRING, parent, multiplicity);
        theHandler = handler;
        // The handler must not be null here, since its class name is read from it.
        theHandlerClassName = theHandler.getClass().getName();
        // The handler supplies the starting default, so the field's default comes entirely from
        // custom code.
        setInitialDefaultValue(handler.getInitialDefaultValue());
    }

    /** Constructs a field for custom String.
     * @param name Name of the field.
     * @param parent Parent record (null if this is the root record).
     * @param multiplicity Multiplicity of the field.
     * @param handlerClassName the CustomFieldHandler class name that contains the
     *        validation logic of this field
     * @throws APIException if custom field handler can not be instantiated.
     */
    public MFieldCustomString(String name,
            MRecordImpl parent,
            Multiplicity multiplicity,
            String handlerClassName)
    throws APIException {
        super(name, MDataType.CUSTOM_STRING, parent, multiplicity);
        theHandlerClassName = handlerClassName;
        try {
            // The class must be loadable by name and have an accessible no-argument constructor.
            Class<?> handlerClass = Class.forName(theHandlerClassName);
            // Any failure is reported as APIException, including a class that does not implement
            // CustomFieldHandler (ClassCastException).
            theHandler = (CustomFieldHandler)handlerClass.newInstance();
        } catch (Exception ex) {
            throw new APIException(
                "Unable to instantiate CustomFieldHandler of class "
                + handlerClassName, ex);
        }
        setInitialDefaultValue(theHandler.getInitialDefaultValue());
    }

    /** Recreates this MField from the jaxbField of the XML representation.
     * @param field field to recreate
     * @param parent parent record of this field
     * @throws APIException when something goes wrong
     */
    public MFieldCustomString(
            com.dortaria.diffusion.data.metadata.xml.JAXBField field,
            MRecordImpl parent)
    throws APIException {
        super(field, MDataType.CUSTOM_STRING, parent);
        // The handler is not created here; it is created from this name on the first call to
        // getCustomFieldHandler.
        theHandlerClassName = field.getCustomFieldHandlerClassName();
    }

    /** {@inheritDoc} */
    public boolean areEqual(Object source, Object target) {
        return getCustomFieldHandler().areEqual(source, target);
    }

    /** {@inheritDoc} */
    public Object getInitialDefaultValue() {
        // The handler is asked on each call, so the result is whatever it returns now, not a
        // stored value.
        return getCustomFieldHandler().getInitialDefaultValue();
    }

    /** {@inheritDoc} */
    public Object parse(Object object) throws APIException {
        return getCustomFieldHandler().parse(object);
    }

    /** {@inheritDoc} */
    @Override
    public String getCustomFieldHandlerClassName() {
        return theHandlerClassName;
    }

    /** {@inheritDoc} */
    public CustomFieldHandler getCustomFieldHandler() {
        // The handler is null after deserialization and for fields loaded from XML, so it is
        // recreated by class name on first use.
        if (theHandler == null) {
            try {
                Class<?> handlerClass = Class.forName(theHandlerClassName);
                theHandler = (CustomFieldHandler)handlerClass.newInstance();
            } catch (Throwable ex) {
                // This method declares no checked exception, so load failures are unchecked here.
                // The full field name is included for diagnosis.
                throw new DiffusionRuntimeException(
                    "Unable to instantiate custom field handler of class "
                    + theHandlerClassName + " for Custom String Field "
                    + getFullName(), ex);
            }
        }
        return theHandler;
    }

    @Override
    protected JAXBDataType getJaxbFieldType() {
        return JAXBDataType.CUSTOM_STRING;
    }

}
