package com.dortaria.diffusion.api.data.metadata;

import com.dortaria.diffusion.api.APIException;

/**
 * Representation of a schema element which specifies the format of a value that
 * ultimately maps onto a 'leaf' in a record hierarchy.
 * <p>
 * A schema field is defined by a field name, its type, scale (where relevant) and
 * default value.
 *
 <pre>

      <b>"schema": </b>{
            "namespace": "com.acme.records",
            "name": "TradeRecord",
            "type": "record",
            "fields": [
                <b>
                {"name": "tradeId",     "type": "string",    "scale":0},
                {"name": "symbol",      "type": "string",    "scale":0},
                {"name": "tradePrice",  "type": "string",    "scale":6},
                {"name": "tradeAmount", "type": "string",    "scale":0}
                </b>
            ]
        },
 *
 </pre>
 *
 */
public interface MField extends MNode {

    /**
     * Returns the data type of this field.
     *
     * @return the data type
     */
    public MDataType getDataType();

    /**
     * Sets the default value of this field. Note that the type of the object must match
     * {@link #getDataType()}.
     *
     * @param defaultValue the default value
     * @throws APIException if the type of the object does not match
     */
    public void setDefaultValue(Object defaultValue)
        throws APIException;

    /**
     * Returns the default value of this field or <code>null</code> if no default value has been set.
     *
     * @return default value
     */
    public Object getDefaultValue();

    /**
     * Sets the number of decimal places for decimal number fields.
     * Note, currently there is no declaration of decimal precision.
     *
     * @param scale the number of decimal places
     */
    public void setScale(int scale);

    /**
     * Returns the number of decimal places set on a decimal number field.
     * Note, currently there is no declaration of decimal precision.
     * @return the scale of the field
     */
    public int getScale();

    /**
     * Can this field hold a &quot;null&quot; i.e. empty, value?
     *
     * @return true if nulls are permitted
     */
    public boolean allowsEmpty();

    /**
     * Allow or disallow a &quot;null&quot; i.e. empty, value for this field.
     *
     * @param allows if nulls are permitted
     */
    public void setAllowsEmpty(boolean allows);

    /**
     * Returns the fully qualified class name of the handler for a custom field, or
     * <code>null</code> if this field is not a custom field.
     *
     * @return handler class name or <code>null</code>
     */
    public String getCustomFieldHandlerClassName();

    /**
     * Returns an instance of the CustomFieldHandler which serializes values
     * of this field.
     *
     * @return the handler or <code>null</code> if this field is not a custom field
     */
    public CustomFieldHandler getCustomFieldHandler();
}
