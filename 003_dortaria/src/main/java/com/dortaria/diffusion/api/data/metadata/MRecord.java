package com.dortaria.diffusion.api.data.metadata;

import com.dortaria.diffusion.api.APIException;

import java.util.List;

/**
 * <code>MRecord</code> represents a record node in the metadata structure for
 * a message or record.
 *
 * <p>A record can contain any number of records and/or fields, permitting
 * arbitrarily deep structures to be created.
 *
 */
public interface MRecord extends MNode {
//==============================================================================
//==============================================================================
//== METHODS ===================================================================
//==============================================================================

    /**
     * Return the child nodes of the record.
     *
     * @return child nodes of the record
     */
    List<MNode> childNodes();

    /**
     * Return the number of child nodes of the record.
     *
     * @return number of child nodes of the record
     */
    int childCount();

    /**
     * Create and add a record to this message (or record).
     *
     * @param name name of the record
     * @return the Diffusion API representation of the added record
     */
    MRecord addRecord(String name) throws APIException;

    /**
     * Create and add a record to this message (or record) with the specified multiplicity.
     *
     * @param name name of the record
     * @param multiplicity multiplicity of added record (must match at runtime)
     * @return the Diffusion API representation of the added record
     */
    MRecord addRecord(String name, Multiplicity multiplicity) throws APIException;

    /**
     * Create and add a field with the specified name, to this message (or record).
     *
     * @param name name of the field
     * @return the Diffusion API representation of the added field
     */
    MField addField(String name) throws APIException;

    /**
     * Create and add a field with the specified name to this message (or record) with multiplicity.
     *
     * @param name name of the field
     * @param multiplicity multiplicity of added field (must match at runtime)
     * @return the Diffusion API representation of the added field
     */
    MField addField(String name, Multiplicity multiplicity) throws APIException;

    /**
     * Create and add a field with the specified name and data type to this message (or record).
     *
     * @param name name of the field
     * @param dataType data type of the field (must match at runtime)
     * @return the Diffusion API representation of the added field
     */
    MField addField(String name, MDataType dataType) throws APIException;

    /**
     * Create and add a field with the specified name, data type, and multiplicity
     * to this message (or record).
     *
     * @param name name of the field
     * @param dataType data type of the field (must match at runtime)
     * @param multiplicity multiplicity of added field (must match at runtime)
     * @return the Diffusion API representation of the added field
     */
    MField addField(String name, MDataType dataType, Multiplicity multiplicity) throws APIException;

    /**
     * Create and add a field with the specified name and multiplicity to this message
     * using a CustomFieldHandler.
     * 
     * @param name name of the field
     * @param multiplicity multiplicity of added field
     * @param handler handler for the field
     * @return the Diffusion API representation of the added field
     * @throws APIException
     */
    MField addField(String name, Multiplicity multiplicity, CustomFieldHandler handler) throws APIException;
    
    /**
     * Create and add a custom field with the specified name to this message using a CustomFieldHandler.
     * 
     * @param name name of the field
     * @param multiplicity multiplicity of added field
     * @param handler handler for the field
     * @return the Diffusion API representation of the added field
     * @throws APIException
     */
    MField addCustomField(String name, Multiplicity multiplicity, CustomFieldHandler handler) throws APIException;

    /**
     * Create and add a custom field with the specified name to this message using a named handler.
     * 
     * @param name name of the field
     * @param multiplicity multiplicity of added field
     * @param handler handler for the field
     * @return the Diffusion API representation of the added field
     * @throws APIException
     */
    MField addCustomField(String name, Multiplicity multiplicity, String handler) throws APIException;

    /**
     * Get a child record of this message (or record), or <samp>null</samp>
     * if the record is not present.
     *
     * @param name name of the record
     * @return the Diffusion API representation of the required record
     */
    public MRecord getRecord(String name);

    /**
     * Get a child field of this message (or record), or <samp>null</samp>
     * if the record is not present.
     *
     * @param name name of the field
     * @return the Diffusion API representation of the required field
     */
    public MField getField(String name);

    /**
     * Get a child of this node at a certain index
     *
     * @param index index of the child
     * @return the child node at the index
     * @throws APIException
     */
    MNode getChild(int index) throws APIException;

}
