package com.dortaria.diffusion.usage.persistence;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * The record type used in file persistence.
 *
 * @param <T> the record data type
 */
@ThreadSafe
public abstract class UsageRecord<T> {

    /**
     * The type is fixed at construction and only the data can change. The data is read and written
     * under this object's lock.
     */
    private final UsageRecordType theType;
    @GuardedBy("this")
    private T theData;

    /**
     * Constructor.
     *
     * @param type the record type
     */
    protected UsageRecord(UsageRecordType type) {
        this(type, null);
    }

    /**
     * Main constructor.
     *
     * @param type the record type
     * @param data the record data
     */
    protected UsageRecord(UsageRecordType type, T data) {
        theType = type;
        theData = data;
    }

    /**
     * Check that the provided code matches this record's {@link UsageRecordType}.
     * @param type The code to convert to a {@link UsageRecordType}.
     */
    public final void setType(String type) {
        // This only validates and never changes the type. For example, "HD" on a header record
        // passes, while "FT" or an unknown code throws IllegalArgumentException.
        final UsageRecordType recordType = UsageRecordType.fromCode(type);
        if (recordType == null || recordType != this.theType) {
            throw new IllegalArgumentException("Invalid header type");
        }

    }

    /**
     * @return the record type
     */
    public final UsageRecordType getType() {
        return theType;
    }

    /**
     * @return the record data
     */
    public final synchronized T getData() {
        return theData;
    }

    /**
     * Set the record data.
     *
     * @param data the record data
     */
    public final synchronized void setData(T data) {
        theData = data;
    }

    /**
     * Record card enumeration specified by the record type.
     *
     */
    public enum UsageRecordType {

        /**
         * The USAGE_HEADER_RECORD_TYPE record card type.
         */
        USAGE_HEADER_RECORD_TYPE("HD"),

        /**
         * The USAGE_FOOTER_RECORD_TYPE record card type.
         */
        USAGE_FOOTER_RECORD_TYPE("FT"),

        /**
         * The USAGE_SNAPSHOT_RECORD_TYPE record card type.
         */
        USAGE_SNAPSHOT_RECORD_TYPE("US"),

        /**
         * The COLLECTED_USAGE_SNAPSHOT_RECORD_TYPE record card type.
         */
        COLLECTED_USAGE_SNAPSHOT_RECORD_TYPE("CS");

        /**
         * Codes must be unique, and each must also appear in fromCode. A new constant needs a
         * matching case there, or its code will be rejected.
         */
        private final String code;

        UsageRecordType(String code) {
            this.code = code;
        }

        /**
         * @return the usage record type code
         */
        public String getCode() {
            return code;
        }

        /**
         * Codes are case-sensitive. An unknown code gives null, and a null code throws
         * NullPointerException from the string switch.
         */
        static UsageRecordType fromCode(String code) {
            switch (code) {
            case "HD":
                return USAGE_HEADER_RECORD_TYPE;
            case "FT":
                return USAGE_FOOTER_RECORD_TYPE;
            case "US":
                return USAGE_SNAPSHOT_RECORD_TYPE;
            case "CS":
                return COLLECTED_USAGE_SNAPSHOT_RECORD_TYPE;
            default:
                return null;
            }
        }
    }
}
