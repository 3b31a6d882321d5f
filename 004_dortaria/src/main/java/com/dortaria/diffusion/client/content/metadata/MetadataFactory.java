package com.dortaria.diffusion.client.content.metadata;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Provides factory methods for creating metadata declarations.
 * <p>
 * <em>A Diffusion Client does not construct instances of this interface.</em>
 * <p>
 * The factory provides two ways of creating metadata:
 * <dl>
 * <dt>A declaration-only method</dt>
 * <dd>example: {@link #string(String)}</dd>
 * <dt>A builder</dt>
 * <dd>example: {@link #stringBuilder(String)}</dd>
 * </dl>
 */
public interface MetadataFactory {

    /**
     * Get a builder for a {@linkplain MDecimalString} metadata declaration.
     * <P>
     * Decimal metadata are made of a series of ASCII digits ('0' through '9')
     * with an optional leading '-' to indicate a negative number and an
     * optional single dot ('.').
     * <p>
     * The configuration of the metadata, e.g. {@code scale} and
     * {@code default value} can be defined by their corresponding methods:
     * <ul>
     * <li>{@link com.dortaria.diffusion.client.content.metadata.MDecimalString.Builder#scale(int)}</li>
     * <li>{@link com.dortaria.diffusion.client.content.metadata.MDecimalString.Builder#defaultValue(double)}</li>
     * </ul>
     * default value: <code>default value</code> = <code>null</code>
     * default value: <code>scale</code> = <code>0</code>
     *
     * @param name The name for the metadata.
     * @return An new builder with the given name.
     * @throws IllegalArgumentException If <code>name</code> argument is null
     *
     * @see com.dortaria.diffusion.client.content.metadata.MDecimalString.Builder#scale(int)
     * @see com.dortaria.diffusion.client.content.metadata.MDecimalString.Builder#defaultValue(double)
     */
    public abstract MDecimalString.Builder decimalBuilder(String name) throws IllegalArgumentException;
    
    /**
     * Get a builder for a {@linkplain MString} metadata declaration.
     * <p>
     * The configuration of the metadata, i.e.
     * <code>defaultValue</code> can be defined by their corresponding
     * methods:
     * <ul>
     * <li>{@link com.dortaria.diffusion.client.content.metadata.MString.Builder#defaultValue(String)}</li>
     * </ul>
     * default value: <code>default value</code> = <code>null</code>
     * 
     * @param name The name for the metadata.
     * @return An new builder with the given name.
     * @throws IllegalArgumentException If <code>name</code> argument is null
     *
     * @see com.dortaria.diffusion.client.content.metadata.MString.Builder#defaultValue(String)
     */
    public abstract MString.Builder stringBuilder(String name) throws IllegalArgumentException;
    
    /**
     * Get a builder for a {@linkplain MRecord} metadata declaration.
     * <P>
     * The builder creates a Record which can contain an ordered list of metadata.
     * <p>
     * The configuration of the metadata is through the {@link MRecord.Builder} interface.
     *
     * @param name The name for the metadata.
     * @return An new builder with the given name.
     * @throws IllegalArgumentException If <code>name</code> argument is null
     */
    public abstract MRecord.Builder recordBuilder(String name) throws IllegalArgumentException;

    /**
     * Creates a new MRecord with the given <code>fields</code>.
     * <p>
     * The MRecord is created at the top level of its sibilings (i.e. without
     * a parent).
     * 
     * @param name The name of the record
     * @param fields The fields of the record
     * @return The new record metadata.
     * @throws IllegalArgumentException If <code>name</code> argument is null
     * @throws MetadataViolationException If the metadata is not valid
     */
    public abstract MRecord record(String name, MField... fields) 
            throws IllegalArgumentException, MetadataViolationException;

    /**
     * Get a builder for a {@linkplain MIntegerString} metadata declaration.
     * <P>
     * Integer metadata are made of a series of ASCII digits ('0' through '9') with an
     * optional leading '-' to indicate a negative number.
     * <p>
     * The configuration of the metadata, i.e. <code>default value</code> can
     * be defined by its corresponding methods:
     * <ul>
     * <li>{@link com.dortaria.diffusion.client.content.metadata.MIntegerString.Builder#defaultValue(int)}</li>
     * </ul>
     * default value: <code>default value</code> = <code>null</code>
     *
     * @param name The name for the metadata.
     * @return An new builder with the given name.
     * @throws IllegalArgumentException If <code>name</code> argument is null
     *
     * @see com.dortaria.diffusion.client.content.metadata.MIntegerString.Builder#defaultValue(int)
     */
    public abstract MIntegerString.Builder integerBuilder(String name) throws IllegalArgumentException;

    /**
     * Get a builder for a {@linkplain MCustomString} metadata declaration.
     * <p>
     * The <code>customTypeName</code> is the name of this type 
     * as defined by the client implementer.
     * 
     * @param name The name for the metadata.
     * @param customTypeName The name of this type as defined by the implementer
     * @return An new builder with the given name.
     * @throws IllegalArgumentException If <code>name</code> argument is null
     */
    public abstract MCustomString.Builder customBuilder(String name, String customTypeName) throws IllegalArgumentException;

    /**
     * Get a builder for a {@linkplain MContent} metadata declaration.
     * <P>
     * The builder creates a Content which can contain an ordered list of record metadata. 
     * <p>
     * The configuration of the metadata is through the {@link MContent.Builder} interface.
     *
     * @param name The name for the metadata.
     * @return An new builder with the given name.
     * @throws IllegalArgumentException If <code>name</code> argument is null
     */
    public abstract MContent.Builder contentBuilder(String name) throws IllegalArgumentException;

    /**
     * Creates a new MContent with the given <code>records</code>.
     * <p>
     * The MContent is created at the top level of its sibilings (i.e. without
     * a parent).
     * 
     * @param name The name of the Content
     * @param records the record metadata
     * @return The new content metadata.
     * @throws IllegalArgumentException If <code>name</code> argument is null
     * @throws MetadataViolationException If the metadata is not valid
     */
    public abstract MContent content(String name, MRecord... records) 
            throws IllegalArgumentException, MetadataViolationException;

    /**
     * Builds the {@linkplain MString} metadata declaration.
     * <p>
     * A default set of values constructs the metadata ignoring optional
     * {@link com.dortaria.diffusion.client.content.metadata.MString.Builder#defaultValue(String)}.
     * <p>
     * If you want to configure the metadata use a builder
     * {@link #stringBuilder(String)} instead.
     * 
     * @param name The name for the metadata.
     * @return An new object with the given name.
     * @throws IllegalArgumentException If <code>name</code> argument is null,
     * uses reserved words or the name uses invalid characters.
     * @see com.dortaria.diffusion.client.content.metadata.MetadataFactory#stringBuilder(String)
     */
    public abstract MString string(String name) throws IllegalArgumentException;

    /**
     * Builds the {@linkplain MString} metadata declaration.
     * <p>
     * If you want to configure the metadata use a builder
     * {@link #stringBuilder(String)} instead.
     * 
     * @param name The name for the metadata.
     * @param charset the second value for the metadata
     * @return An new object with the given name.
     * @throws IllegalArgumentException If <code>name</code> argument is null,
     * uses reserved words or the name uses invalid characters.
     * @see com.dortaria.diffusion.client.content.metadata.MetadataFactory#stringBuilder(String)
     */
    public abstract MString string(String name, String charset) throws IllegalArgumentException;

    /**
     * Builds the {@linkplain MDecimalString} metadata declaration.
     * <p>
     * A default set of values constructs the metadata ignoring optional
     * {@link com.dortaria.diffusion.client.content.metadata.MDecimalString.Builder#defaultValue(double)}.
     * <p>
     * If you want to configure the metadata use a builder
     * {@link #decimalBuilder(String)} instead.
     * 
     * @param name The name for the metadata.
     * @return An new object with the given name.
     * @throws IllegalArgumentException If <code>name</code> argument is null,
     * uses reserved words or the name uses invalid characters.
     * @see com.dortaria.diffusion.client.content.metadata.MetadataFactory#decimalBuilder(String)
     */
    public abstract MDecimalString decimal(String name) throws IllegalArgumentException;

    /**
     * Builds the {@linkplain MDecimalString} metadata declaration.
     * <p>
     * If you want to configure the metadata use a builder
     * {@link #decimalBuilder(String)} instead.
     * 
     * @param name The name for the metadata.
     * @param charset the second value for the metadata
     * @return An new object with the given name.
     * @throws IllegalArgumentException If <code>name</code> argument is null,
     * uses reserved words or the name uses invalid characters.
     * @see com.dortaria.diffusion.client.content.metadata.MetadataFactory#decimalBuilder(String)
     */
    public abstract MDecimalString decimal(String name, String charset) throws IllegalArgumentException;

    /**
     * Builds the {@linkplain MDecimalString} metadata declaration.
     * 
     * @param name The name for the metadata.
     * @param defaultValue the default value for the data.
     * @return An new object with the given name.
     * @throws IllegalArgumentException If <code>name</code> argument is null,
     * uses reserved words or the name uses invalid characters.
     * @see com.dortaria.diffusion.client.content.metadata.MDecimalString.Builder#defaultValue(double) 
     */
    public abstract MDecimalString decimal(String name, double defaultValue) throws IllegalArgumentException;

    /**
     * Builds the {@linkplain MDecimalString} metadata declaration.
     * 
     * @param name The name for the metadata.
     * @param defaultValue the default value for the data.
     * @return An new object with the given name.
     * @throws IllegalArgumentException If <code>name</code> argument is null,
     * uses reserved words or the name uses invalid characters.
     * @see com.dortaria.diffusion.client.content.metadata.MDecimalString.Builder#defaultValue(BigDecimal) 
     */
    public abstract MDecimalString decimal(String name, BigDecimal defaultValue) throws IllegalArgumentException;

    /**
     * Builds the {@linkplain MIntegerString} metadata declaration.
     * <p>
     * A default set of values constructs the metadata ignoring optional
     * {@link com.dortaria.diffusion.client.content.metadata.MIntegerString.Builder#defaultValue(int)}.
     * <p>
     * If you want to configure the metadata use a builder
     * {@link #integerBuilder(String)} instead.
     * 
     * @param name The name for the metadata.
     * @return An new object with the given name.
     * @throws IllegalArgumentException If <code>name</code> argument is null,
     * uses reserved words or the name uses invalid characters.
     * @see com.dortaria.diffusion.client.content.metadata.MetadataFactory#integerBuilder(String)
     */
    public abstract MIntegerString integer(String name) throws IllegalArgumentException;

    /**
     * Builds the {@linkplain MIntegerString} metadata declaration.
     * <p>
     * If you want to configure the metadata use a builder
     * {@link #integerBuilder(String)} instead.
     * 
     * @param name The name for the metadata.
     * @param charset the second value for the metadata.
     * @return An new object with the given name.
     * @throws IllegalArgumentException If <code>name</code> argument is null,
     * uses reserved words or the name uses invalid characters.
     * @see com.dortaria.diffusion.client.content.metadata.MetadataFactory#integerBuilder(String)
     */
    public abstract MIntegerString integer(String name, String charset) throws IllegalArgumentException;

    /**
     * Builds the {@linkplain MIntegerString} metadata declaration.
     * 
     * @param name The name for the metadata.
     * @param defaultValue the default value for the data.
     * @return An new object with the given name.
     * @throws IllegalArgumentException If <code>name</code> argument is null,
     * uses reserved words or the name uses invalid characters.
     * @see com.dortaria.diffusion.client.content.metadata.MIntegerString.Builder#defaultValue(int)
     */
    public abstract MIntegerString integer(String name, int defaultValue) throws IllegalArgumentException;

    /**
     * Builds the {@linkplain MIntegerString} metadata declaration.
     * 
     * @param name The name for the metadata.
     * @param defaultValue the default value for the data.
     * @return An new object with the given name.
     * @throws IllegalArgumentException If <code>name</code> argument is null,
     * uses reserved words or the name uses invalid characters.
     */
    public abstract MIntegerString integer(String name, BigInteger defaultValue) throws IllegalArgumentException;

    /**
     * Builds the {@linkplain MCustomString} metadata declaration.
     * 
     * @param name The name for the metadata.
     * @param customValueType the custom type tag.
     * @return An new object with the given name.
     * @throws IllegalArgumentException If <code>name</code> argument is null,
     * uses reserved words or the name uses invalid characters.
     */
    public abstract MCustomString customString(String name, String customValueType) throws IllegalArgumentException;

    /**
     * Encodes the {@link MNode} metadata declaration into an XML document.
     * 
     * @param mDeclaration the metadata declaration to encode
     * @return A document containing standard XML representation of
     *         the metadata declaration.
     * @throws Exception if encoding fails
     * @throws IllegalArgumentException when parameter <code>mDeclaration</code> is
     *         <code>null</code>
     */
    public abstract String encodeAsXML(MNode mDeclaration) throws IllegalArgumentException, Exception;
    
    /**
     * Encodes the {@link MNode} metadata declaration into an XML document.
     * 
     * @param mDeclaration the metadata declaration to encode
     * @param hideProprietaryProperties if true, proprietary properties will not be
     *        exported to XML.
     * @return A document containing standard XML representation of
     *         the metadata declaration.
     * @throws Exception if encoding fails
     * @throws IllegalArgumentException when parameter <code>mDeclaration</code> is
     *         <code>null</code>
     */
    public String encodeAsXML(MNode mDeclaration, boolean hideProprietaryProperties)
            throws IllegalArgumentException, Exception;

    /**
     * Decodes an XML document into the {@link MNode} metadata declaration.
     *
     * @param serializedMDeclaration is a String containing the XML document to be decoded
     * @return the decoded metadata declaration.
     * @throws IllegalArgumentException if <code>serializedMDeclaration</code> is <code>null</code>
     * @throws IllegalStateException if the XML document cannot be mapped to metadata.
     * @throws Exception if any error is encountered while decoding the XML document.
     */
    public abstract MNode decodeFromXML(final String serializedMDeclaration)
            throws IllegalArgumentException, IllegalStateException, Exception;
}
