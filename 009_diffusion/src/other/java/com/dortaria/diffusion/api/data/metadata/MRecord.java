package com.dortaria.diffusion.api.data.metadata;

import com.dortaria.diffusion.api.APIException;

import java.util.List;

/**
 * M-Record object.
 */
public interface MRecord extends MNode {
  /**
   * Returns a list of interface M-Node instances representing all
   * child fields and records.
   * <p>
   * @return A list of child M-Node objects.
   *
   * @see #childCount()
   */
  List<MNode> childNodes();

  /**
   * Returns the number of child M-Node structs.
   * <p>
   * @return The number of child M-Nodes.
   *
   * @see #childNodes()
   * @see #getChild(int)
   */
  int childCount();

  /**
   * Adds a new M-Record object to the M-Record hierarchy.  The new
   * record will have a default multiplicity of 1..1.
   * <p>
   * @param aName   Name of the new M-Record to add.
   * <p>
   * @return The new M-Record object.
   * <p>
   * @exception APIException
   *     Thrown if a child M-Record with that name already exists, or if
   *     the name is invalid.
   */
  MRecord addRecord(String aName)
      throws APIException;

  /**
   * Adds a new M-Record object to the M-Record hierarchy.
   * <p>
   * @param aName   Name of the new M-Record to add.
   * <p>
   * @return The new M-Record object.
   * <p>
   * @exception APIException
   *     Thrown if a child M-Record with that name already exists, or if
   *     the name is invalid.
   */
  MRecord addRecord(String aName,
                    Multiplicity aMultiplicity)
      throws APIException;

  /**
   * Adds a new M-Field object to the M-Record hierarchy.  The new
   * Field will default to a String Field with a multiplicity of 1..1.
   *
   * @param aName   Name of the new M-Field to add.
   *
   * @return The new M-Field object.
   *
   * @exception APIException
   *     Thrown if a child M-Field with that name already exists, or if
   *     the name is invalid.
   */
  MField addField(String aName)
      throws APIException;

  /**
   * Adds a new M-Field object to the M-Record hierarchy with the
   * given multiplicity.  The new Field will default to a String Field
   * type.
   *
   * @param aName   Name of the new M-Field to add.
   * @param aMultiplicity The multiplicity to use for the record
   *
   * @return The new M-Field object.
   *
   * @exception APIException
   *     Thrown if a child M-Field with that name already exists, or if
   *     the name is invalid.
   */
  MField addField(String aName,
                  Multiplicity aMultiplicity)
      throws APIException;

  /**
   * Adds a new M-Field object to the M-Record hierarchy with the
   * given multiplicity and data type.  The new Field will use a required
   * multiplicity.
   * <p>
   * @param aName     Name of the new M-Field to add.
   * @param aDataType The hint as to the data type of the field
   * <p>
   * @return The new M-Field object.
   * @exception APIException
   *     Thrown if a child M-Field with that name already exists, or if
   *     the name is invalid.
   */
  MField addField(String aName,
                  MDataType aDataType)
      throws APIException;

  /**
   * Adds a new M-Field object to the M-Record hierarchy with the
   * given multiplicity and data type.
   * <p>
   * @param aName     Name of the new M-Field to add.
   * @param aDataType The hint as to the data type of the field
   * @param aMultiplicity The multiplicity to use for the record
   * <p>
   * @return The new M-Field object.
   * @exception APIException
   *     Thrown if a child M-Field with that name already exists, or if
   *     the name is invalid.
   */
  MField addField(String aName,
                  MDataType aDataType,
                  Multiplicity aMultiplicity)
      throws APIException;

  /**
   * Adds a new M-Field object to the M-Record hierarchy with the
   * given multiplicity and data type.
   * <p>
   * @param aName     Name of the new M-Field to add.
   * @param aMultiplicity The multiplicity to use for the record
   * @param anHandler The custom field handler for this field
   * <p>
   * @return The new M-Field object.
   * @exception APIException
   *     Thrown if a child M-Field with that name already exists, or if
   *     the name is invalid.
   */
  MField addField(String aName,
                  Multiplicity aMultiplicity,
                  CustomFieldHandler anHandler)
      throws APIException;

  /**
   * Returns the M-Record child with the given name, or <code>null</code> if
   * none exist.  If more than one exist, this will return one of them.
   * @param aName The name of an M-Record child
   * @return An M-Record with the given name, else <code>null</code>.
   */
  MRecord getRecord(String aName);

  /**
   * Returns the mField with the given field name.  If more than
   * one exist, this will return one of them.
   * @param aName  The name of an M-Field object
   * @return An M-Field with the given name, else <code>null</code>.
   */
  MField getField(String aName);

  /**
   * Returns the child M-Node for the given index.  The index can be in the
   * range 0 to {@link #childCount()}-1.
   * @param aFieldIndex An integer with range 0 to {@link #childCount()}-1.
   * @return An MNode object.
   * @exception APIException Thrown if the given argument is invalid.
   */
  MNode getChild(int aFieldIndex)
      throws APIException;
}
