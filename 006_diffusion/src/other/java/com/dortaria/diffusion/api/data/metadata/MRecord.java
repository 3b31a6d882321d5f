package com.dortaria.diffusion.api.data.metadata;

import com.dortaria.diffusion.api.APIException;

import java.util.List;

/**
 * Representation of a schema element comprising a collection of named
 * sub-records or fields.
 *
 * <pre>

      <b>"schema": </b>{
            "namespace": "com.acme.records",
            "name": "TradeRecord",
            "type": "record",
            "fields": [
                {"name": "tradeId",     "type": "string",    "scale":0},
                {"name": "symbol",      "type": "string",    "scale":0},
                {"name": "tradePrice",  "type": "string",    "scale":6},
                {"name": "tradeAmount", "type": "string",    "scale":0}
            ]
        },
 *
</pre>
 *
 */
public interface MRecord extends MNode {

    /**
     * Returns the list of child nodes of this record, in declaration order.
     *
     * @return list of child nodes
     */
    public List<MNode> childNodes();

    /**
     * Returns the number of child nodes in this record.
     *
     * @return number of child nodes
     */
    public int childCount();

    /**
     * Creates a new record with a single multiplicity and appends it to this record.
     *
     * @param name the name of the new record
     * @return the new record
     * @throws APIException If a node with the same name already exists
     */
    public MRecord addRecord(String name)
        throws APIException;

    /**
     * Creates a new record with the given multiplicity and appends it to this record.
     *
     * @param name the name of the new record
     * @param multiplicity the multiplicity of the record
     * @return the new record
     * @throws APIException If a node with the same name already exists
     */
    public MRecord addRecord(String name, Multiplicity multiplicity)
        throws APIException;

    /**
     * Creates a new string field with a single multiplicity and appends it to this record.
     *
     * @param name the name of the new field
     * @return the new field
     * @throws APIException If a node with the same name already exists
     */
    public MField addField(String name)
        throws APIException;

    /**
     * Creates a new string field, with a specified multiplicity, and appends it to
     * this record.
     *
     * @param name the name of the new field
     * @param multiplicity the multiplicity
     * @return the new field
     * @throws APIException If a node with the same name already exists
     */
    public MField addField(String name, Multiplicity multiplicity)
        throws APIException;

    /**
     * Creates a new field, with a specified name, with the
     * specified data type and appends it to this record.
     *
     * @param name the name of the new field
     * @param dataType the data type
     * @return The new field
     * @throws APIException If a node with the same name already exists or an unsupported data type is specified
     */
    public MField addField(String name, MDataType dataType)
        throws APIException;

    /**
     * Creates a new field, with a specified multiplicity and name, with the
     * specified data type and appends it to this record.
     *
     * @param name the name of the new field
     * @param dataType the data type
     * @param multiplicity the multiplicity
     * @return The new field
     * @throws APIException If a node with the same name already exists or an unsupported data type is specified
     */
    public MField addField(String name, MDataType dataType, Multiplicity multiplicity)
        throws APIException;

    /**
     * Creates a new custom field, with a specified multiplicity and name, and appends it
     * to this record.
     *
     * @param name the name of the new field
     * @param multiplicity the multiplicity
     * @param handler the custom handler
     * @return the new field
     * @throws APIException If a node with the same name already exists
     * @deprecated use {@link MRecord#addCustomField(String, Multiplicity, CustomFieldHandler)} instead
     */
    @Deprecated
    public MField addField(
        String name,
        Multiplicity multiplicity,
        CustomFieldHandler handler)
            throws APIException;

    /**
     * Creates a new custom field, with a specified multiplicity and name, and appends it
     * to this record.
     *
     * @param name the name of the new field
     * @param multiplicity the multiplicity
     * @param handler the custom handler
     * @return the new field
     * @throws APIException If a node with the same name already exists
     */
    public MField addCustomField(
        String name,
        Multiplicity multiplicity,
        CustomFieldHandler handler)
            throws APIException;

    /**
     * Creates a new custom field, with a specified multiplicity and name, and appends it
     * to this record.
     *
     * @param name the name of the new field
     * @param multiplicity the multiplicity
     * @param handlerClassName the name of the custom handler class
     * @return the new field
     * @throws APIException If a node with the same name already exists
     */
    public MField addCustomField(
        String name,
        Multiplicity multiplicity,
        String handlerClassName)
            throws APIException;

    /**
     * Returns a reference to a sub-record by its name. Note that the method
     * looks only for direct descendants by name and is not recursive.
     *
     * @param name the name of the sub-record
     * @return the record or <code>null</code> if no record exists with that
     *         name
     */
    public MRecord getRecord(String name);

    /**
     * Returns a reference to a sub-field by its name. Note that the method
     * looks only for direct descendants by name and is not recursive.
     *
     * @param name the name of the sub-field
     * @return the field or <code>null</code> if no field exists with that
     *         name
     */
    public MField getField(String name);

    /**
     * Returns the child at the specified index, where zero is the first child.
     *
     * @param index the index
     * @return the child node at that index
     * @throws APIException if the index is out of bounds
     */
    public MNode getChild(int index)
            throws APIException;
}
