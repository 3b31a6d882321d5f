package com.dortaria.diffusion.api.data.metadata;

import java.io.Serializable;

/**
 * A common super interface to {@link MField} and {@link MRecord}.
 <pre>
      "schema": {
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
 * In this case:
 * <ol>
 * <li>Zero instances of {@link MField} are returned.</li>
 * <li>One instance of {@link MRecord} is returned.</li>
 * </ol>
 * <p>
 * When the interface methods of {@link MNode} are called, the returned value
 * relates to the <i>namespace</i>, <i>name</i> and <i>type</i> elements of the schema
 * attribute
 *
 */
public interface MNode extends Serializable {

    /**
     * Returns the name of this element, or <code>null</code> if the node has no name (i.e. it is a {@link MMessage}).
     *
     * @return the name
     */
    public String getName();


    /**
     * Returns the full name of this node.<br/>
     * A node owns the top-level record<br/>
     * The top-level record is the namespace concatenated with record name of the &quot;schema&quot; section of
     * the avro schema.<br/>
     * Shown below is an example from the tutorial discussed in the javadoc for {@link MNode}.<br/>
     * {@link MRecord}.getFullName etc.)<br/>
     * Note: Currently, the namespace is always present in a value sent together with its {@link MNode}. That
     * is, getFullName returns the concatenated namespace + name of an {@link MField}, {@link MRecord} or
     * {@link MMessage}.
     * <pre>

      "schema": {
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
     *<p>
     * In this case: <br/>
     * getFullName returns com.acme.records.TradeRecord
     *
     *
     * <br/>
     * @return the fully qualified name
     */
    public String getFullName();

    /**
     * Indicates whether this {@link MNode} is an {@link MField}
     * @return true if this node is a field node
     */
    public boolean isField();

    /**
     * Indicates whether this {@link MNode} is an {@link MRecord}
     * @return true if this node is a record node
     */
    public boolean isRecord();

    /**
     * Indicates whether this {@link MNode} is an {@link MMessage}
     * @return true if this node is a message node
     */
    public boolean isMessage();

    /**
     * Returns the multiplicity of this field in <i>the context in which it has been declared</i>.
     * That is, if the field is declared as part of a parent record, the multiplicity will be dictated by
     * the parent record.
     * An example should make this clear:
     * <pre>

      "schema": {
            "namespace": "com.acme.records",
            "name": "TradeRecord",
            "type": "record",
            "fields": [
                {"name": "tradeId",     "type": "string",    "scale":0},
                {<b>"name": "symbol",      "type": "string",    "scale":0,
                 "allowsEmpty":true</b>},
                {"name": "tradePrice",  "type": "string",    "scale":6},
                {"name": "tradeAmount", "type": "string",    "scale":0}
            ]
        },
     *
     </pre>
     * <p>
     * In this case: <br/>
     * Multiplicity is defined by the antecedent of allowsNull: {"name":"symbol","type":"string","scale":0}
     * Multiplicity.SINGLE_REQUIRED evaluates to false.
     * Multiplicity.SINGLE_OPTIONAL evaluates to true
     *<p>
     * @return the multiplicity of this field in the context of its declaration.
     */
    public Multiplicity getMultiplicity();

    /**
     * Returns the parent record of this node, or <code>null</code> if this is the root record.
     *
     * @return the record or <code>null</code>
     */
    public MRecord getParent();

    /**
     * Get the message that this node is defined within. If this is a message,
     * this method returns this.
     *
     * @return the message, or <code>null</code> if this node has not been added
     * to a message.
     * @deprecated no direct equivalent as schema does not nest
     */
    @Deprecated
    public MMessage getMessage();
}
