/*
 * Details for paged record topics, whose schema wraps MRecord metadata and whose attributes carry
 * an ordering policy. The Builder holds the metadata and builds order keys that must match fields
 * declared in it; changing the metadata drops any ordering set earlier. build() wraps the
 * builder's current metadata in a fresh PagedRecordTopicSchema, and newBuilder seeds a builder
 * from these details' schema and attributes.
 */
package com.dortaria.diffusion.topics.details;

import com.dortaria.diffusion.client.content.metadata.MField;
import com.dortaria.diffusion.client.content.metadata.MNode;
import com.dortaria.diffusion.client.content.metadata.MRecord;
import com.dortaria.diffusion.client.content.metadata.MetadataViolationException;
import com.dortaria.diffusion.client.topics.details.PagedRecordTopicDetails;
import com.dortaria.diffusion.client.topics.details.PagedRecordTopicDetails.Attributes.PagedRecordOrderingPolicy.OrderKey;
import com.dortaria.diffusion.client.topics.details.PagedTopicDetails;
import com.dortaria.diffusion.client.topics.details.PagedTopicDetails.Attributes.Duplicates;
import com.dortaria.diffusion.client.topics.details.PagedTopicDetails.Attributes.Rules;
import com.dortaria.diffusion.client.topics.details.PagedTopicDetails.Attributes.Rules.CollationRules;
import com.dortaria.diffusion.client.topics.details.TopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicType;

import java.text.ParseException;
import java.text.RuleBasedCollator;
import java.util.ArrayList;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Paged record topic details.
 */
@Immutable
public final class PagedRecordTopicDetailsImpl
    extends TopicDetailsImpl
    implements PagedRecordTopicDetails {

    /**
     * Constructor.
     *
     * @param schema the topic schema
     * @param attributes the topic details attributes
     */
    public PagedRecordTopicDetailsImpl(TopicDetails.Schema schema,
            TopicDetails.Attributes attributes) throws IllegalStateException {
        // The topic type is fixed to PAGED_RECORD.
        super(TopicType.PAGED_RECORD, schema, attributes);
    }

    @Override
    public PagedRecordTopicDetails.Builder newBuilder() {
        // Passing the schema lets the builder recover the metadata as well as the attributes.
        return new Builder(getSchema(), getAttributes());
    }

    @Override
    protected TopicDetails.Schema newSchema(TopicDetails.Schema schema)
            throws IllegalStateException {
        // The given schema must be a PagedRecordTopicSchema or the cast fails; its metadata object
        // is rewrapped in a new schema.
        return new PagedRecordTopicSchema(
                ((PagedRecordTopicSchema) schema).getMetadataObject());
    }

    @Override
    protected TopicDetails.Attributes newAttributes(TopicDetails.Attributes attributes) {
        return new Attributes(attributes);
    }

    /**
     * Paged record topic attributes.
     */
    @Immutable
    public static final class Attributes
        extends PagedTopicDetailsAttributes
        implements PagedRecordTopicDetails.Attributes {

        private Attributes(TopicDetails.Attributes from) {
            super(from);
        }

        /**
         * Constructor.
         * 
         * @param baseAttributes the base attributes for the object
         * @param orderingPolicy ordering policy for the attributes
         */
        public Attributes(BaseAttributes baseAttributes,
                PagedTopicDetails.Attributes.OrderingPolicy orderingPolicy) {
           super(baseAttributes, orderingPolicy);
        }
    }

    /**
     * Builder for paged record topic details.
     */
    public static final class Builder
        extends PagedTopicDetailsBuilder<PagedRecordTopicDetails.Builder,
            PagedRecordTopicDetails>
        implements PagedRecordTopicDetails.Builder,
        PagedRecordTopicDetails.Attributes {

        /**
         * Used until metadata() is called, and restored by reset().
         */
        private MRecord theMetadata = PagedRecordTopicDetails.Schema.DEFAULT_METADATA;

        /** Creates an empty builder - for use with TopicDetails.Builder */
        public Builder() {
        }

        /**
         * Constructor.
         *
         * @param schema to initialise with
         * @param attributes to initialise with
         */
        Builder(TopicDetails.Schema schema, TopicDetails.Attributes attributes) {
            super(attributes);
            // A null schema keeps the default metadata.
            if (schema != null) {
                theMetadata =
                        ((PagedRecordTopicSchema) schema).getMetadata();
            }
        }

        @Override
        public Builder reset() {
            super.reset();
            // Metadata returns to the default along with the inherited settings.
            theMetadata = PagedRecordTopicDetails.Schema.DEFAULT_METADATA;
            return this;
        }

        @Override
        public Builder metadata(MRecord metadata) throws IllegalArgumentException {
            // Null is rejected before the ordering policy is cleared, so a failed call leaves the
            // builder unchanged.
            if (metadata == null) {
                throw new IllegalArgumentException("Null metadata");
            }
            theMetadata = metadata;
            // if you change the metadata, you no longer know whether the
            // ordering policy is valid, so we invalidate it. 
            unordered();
            return this;
        }

        @Override
        public Builder order(OrderKey... keys) throws MetadataViolationException {
            // Orders with duplicates NOT_ALLOWED when no policy is given.
            return order(Duplicates.NOT_ALLOWED, keys);
        }

        @Override
        public Builder order(Duplicates duplicatesPolicy, OrderKey... keys) throws MetadataViolationException {
            List<OrderKey> keyList = new ArrayList<OrderKey>();
            // Tracks field names already seen, to detect a field used twice.
            List<String> fieldNameList = new ArrayList<String>();
            // With no keys, one key is made for each FIELD child in declaration order; for fields
            // a and b plus a nested record c, the keys are a then b.
            if (keys == null || keys.length == 0) {
                // need to calculate the keys based on metadata declaration
                for (MNode childNode : theMetadata.childNodes()) {
                    if (childNode.getNodeType() == MNode.NodeType.FIELD) {
                        keyList.add(new OrderKey(childNode.getName()));
                    }
                }
            }
            else {
                for (OrderKey key : keys) {
                    // make sure the metadata actually has fields for the keys
                    String fieldName = key.getFieldName();
                    // For keys x, x the second x throws before reaching the metadata lookup.
                    if (fieldNameList.contains(fieldName)) {
                        throw new MetadataViolationException("Duplicate key " + fieldName);
                    }
                    // A null field means the name is not declared in the metadata.
                    MField field = theMetadata.getField(fieldName);
                    if (field == null) {
                        throw new MetadataViolationException("Field " + fieldName + " not declared in metadata");
                    }
                    // rules are only permitted for string fields
                    validateRules(field, key.getRules());
                    // The name is recorded only after its key passes every check.
                    fieldNameList.add(fieldName);
                    keyList.add(key);
                }
            }
            // Replaces any earlier ordering policy; a null duplicatesPolicy becomes NOT_ALLOWED
            // inside PagedRecordOrderingPolicyImpl.
            setOrderingPolicy(new PagedRecordOrderingPolicyImpl(duplicatesPolicy, keyList));
            return this;
        }

        private void validateRules(MField field, Rules rules)
                throws MetadataViolationException {
            // Keys without rules skip all checks; the comparison is by identity against NO_RULES.
            if (rules != Rules.NO_RULES) {
                if (field.getFieldType() != MField.FieldType.STRING) {
                    throw new MetadataViolationException(
                            "Rules specified for non string type field " +
                            field.getName());
                }
                // Only collation rules are parsed; other rule types need only a string field.
                if (rules.getRuleType() == Rules.RuleType.COLLATION) {
                    try {
                        // constructed only to check that the rules parse
                        new RuleBasedCollator(
                                ((CollationRules) rules).getRules());
                    }
                    catch (ParseException ex) {
                        // The ParseException is replaced by a MetadataViolationException without
                        // keeping it as the cause.
                        throw new MetadataViolationException(
                                "Invalid collation rules specified for field " +
                                field.getName());
                    }
                }
            }
        }

        @Override
        public PagedRecordTopicDetails build() throws IllegalStateException {
            // Each build wraps the current metadata in a new schema, and the builder serves as the
            // attributes.
            return new PagedRecordTopicDetailsImpl(
                new PagedRecordTopicSchema(theMetadata), this);
        }

        @Override
        Builder thisBuilder() {
            // Lets the shared builder methods return this builder type.
            return this;
        }
    }
}
