package com.dortaria.diffusion.client.content;

import com.dortaria.diffusion.client.content.metadata.MRecord;
import com.dortaria.diffusion.client.content.metadata.MetadataViolationException;

import java.util.Collection;
import java.util.List;

/**
 * An ordered sequence of string fields. It is read by position with get, or by field name through
 * newReader when an MRecord describes its layout.
 */
public interface Record extends Iterable<String> {

   /**
    * Builder with no metadata checks. Null values are rejected, so a field is cleared by removing
    * its index rather than setting it to null. Indexed calls must stay within the current range.
    */
   interface Builder {

      /**
       * @param args the new values.
       * @return the builder.
       */
      Builder add(String... args);
      
      /**
       * @param args the new values.
       * @return the builder.
       */
      Builder add(Collection<?> args);

      /**
       * @param index the index within the range of the record.
       * @param arg the value to set.
       * @return this.
       * @throws IllegalArgumentException if the value is null, use {@link Record.Builder#remove(int)}.
       * @throws IndexOutOfBoundsException if the index provided is out of range.
       */
      Builder add(int index, String arg) throws IndexOutOfBoundsException;
      
      /**
       * @param index the index within the range of the record.
       * @return this.
       * @throws IndexOutOfBoundsException if the index provided is out of range.
       */
      Builder remove(int index) throws IndexOutOfBoundsException;

      /**
       * Set the index value to the supplied value.
       * 
       * @param index the index within the range of the record.
       * @param value the value to set.
       * @return this.
       * @throws IllegalArgumentException if the value is null, use {@link Record.Builder#remove(int)}.
       * @throws IndexOutOfBoundsException if the index provided is out of range.
       */
      Builder set(int index, String value) throws IllegalArgumentException,
	         IndexOutOfBoundsException;
      
      /**
       *  reset the internal values of the record.
       */
      Builder reset();

      /**
       * Build the record from the current values.
       * 
       * @return the built record.
       */
      Record build();
   }

   /**
    * Records returned here are immutable, so changes go through a builder. The MRecord overload
    * returns a builder that checks every value against that metadata.
    */
   interface Factory {
      
      /**
       * Retrieve an immutable {@link Record} for the supplied args.
       * @param args
       * @return the instance.
       */
      Record newRecord(String... args);
      
      /**
       * Retrieve an immutable {@link Record} for the supplied collection.
       * @param values the record values.
       * @return the instance.
       */
      Record newRecord(Collection<String> values) throws IllegalArgumentException;
      
      /**
       * Retrieve a new fluent builder of immutable {@link Record} instances.
       * @return the builder instance.
       */
      Builder newRecordBuilder();
      
      /**
       * Retrieve a structured record builder.
       * 
       * @param record
       * @return the builder for structured records.
       * @throws IllegalArgumentException
       */
      StructuredBuilder newRecordBuilder(MRecord record) throws IllegalArgumentException;
   }

 
   /**
    * Builder checked against an MRecord. Names must be fields of it, and each field's value count
    * must stay within its multiplicity. For example, a field allowing at most 2 occurrences that
    * already holds 2 values cannot take another through add.
    */
   interface StructuredBuilder {

      /**
       * Set the values for the supplied field name to those provided.
       * 
       * @param name
       * @param values
       * @throws IllegalArgumentException
       *             if the field name does not exist.
       * @throws MetadataViolationException
       *             the new values would cause the metadata constraint to be violated
       */
      StructuredBuilder set(String name, Object... values) throws IllegalArgumentException,
	         MetadataViolationException;

      /**
       * Set the values for the supplied field name to those provided.
       * 
       * @param name
       * @param values
       * @throws IllegalArgumentException
       *             if the field name does not exist.
       * @throws MetadataViolationException
       *             the new values would cause the metadata constraint to be violated
       */
      StructuredBuilder set(String name, Collection<?> values) throws IllegalArgumentException,
	         MetadataViolationException;

      /**
       * Add the values to the given field if the count is less than max.
       * 
       * @param name
       * @param values
       * @throws IllegalArgumentException
       * @throws MetadataViolationException
       */
      StructuredBuilder add(String name, Object... values) throws IllegalArgumentException,
	         MetadataViolationException;

      /**
       * Add the values to the given field if the count is less than max.
       * 
       * @param name
       * @param values
       * @throws IllegalArgumentException
       * @throws MetadataViolationException
       */
      StructuredBuilder add(String name, Collection<?> values)
	         throws IllegalArgumentException, MetadataViolationException;

      /**
       * @param name
       * @param index
       * @param value the value to set.
       * @return the updated builder.
       * @throws IllegalArgumentException
       * @throws IndexOutOfBoundsException
       * @throws MetadataViolationException
       */
      StructuredBuilder set(String name, int index, Object value)
	         throws IllegalArgumentException, IndexOutOfBoundsException,
	         MetadataViolationException;

      /**
       * @return the builder.
       */
      StructuredBuilder reset();

      /**
       * @return the built record.
       */
      Record build();
   }

   /**
    * Reads a Record by field name using its metadata. A name outside the metadata raises
    * MetadataViolationException. A known field that holds no value raises
    * IllegalArgumentException.
    */
   public interface StructuredReader {

      /**
       * @param name
       * @return the field value.
       * @throws IllegalArgumentException
       *             the supplied field name is invalid or not currently supplied.
       */
      String get(String name) throws IllegalArgumentException, MetadataViolationException;

      /**
       * @param name
       *            the field name.
       * @param index
       *            the index of the field to query.
       * @return the given index.
       * @throws IndexOutOfBoundsException
       *             the supplied index is out of range.
       * @throws IllegalArgumentException
       *             the supplied index is valid, however the field has not yet set by the reader.
       * @throws MetadataViolationException
       *             the field name supplied is not a member of the metadata.
       */
      String get(String name, int index) throws IllegalArgumentException,
	         IndexOutOfBoundsException, MetadataViolationException;

      /**
       * @param name
       * @return
       * @throws IllegalArgumentException
       * @throws MetadataViolationException
       */
      List<String> getValues(String name) throws IllegalArgumentException,
	         MetadataViolationException;
   }

   /**
    * Valid indexes run from 0 to size() - 1.
    */
   String get(int index) throws IndexOutOfBoundsException;
   List<String> fields();
   int size();
   /**
    * The structure maps field names to positions. It must describe this record, or
    * IllegalArgumentException is declared.
    */
   StructuredReader newReader(MRecord structure) throws IllegalArgumentException;

   /**
    * Redeclared so implementations compare by field values. Equal records must also return equal
    * hash codes.
    */
   @Override
   boolean equals(Object other);
   @Override
   int hashCode();
   @Override
   String toString();
}
