package com.dortaria.diffusion.client.content;

/**
 * A {@link ContentReader} that reads records and fields from content.
 *
 * @deprecated Content API is deprecated.
 */
@Deprecated
public interface RecordContentReader extends ContentReader {

    /**
     * @return Get the next record in the sequence, or <code>null</code> if
     *         reached end of sequence.
     */
    Record nextRecord();

    /**
     * @return <code>true</code> if next field could be read.
     */
    boolean hasMoreFields();

    /**
     * @return <code>true</code> if there is another sequence of records.
     */
    boolean hasMoreRecords();

    /**
     * Resets this reader.
     */
    void reset();

    /**
     * Read the next delta field in the sequence. This will be one of
     * <OL>
     * <LI>{@link Record#FIELD_MU} which indicates it is time to switch state
     * and start reading MU instructions. If {@link Record#FIELD_MU} was
     * <EM>not</EM> preceded by a {@link Record#RECORD_MU} then you must
     * separate all your {@link Record#FIELD_MU} instructions with
     * {@link Record#RECORD_MU} instructions. For example,<BR>
     * <CODE>FIELD_MU
     * <BR>field_index index_to_remove // delete the third field in a record
     * <BR>
     * <BR>FIELD_MU
     * <BR>field_index index_to_remove // delete the second field in a record
     * <BR>
     * </CODE>
     * would have to be written as<BR>
     * <CODE> FIELD_MU
     * <BR>field_index index_to_remove // delete the third field in a record
     * <BR>
     * <BR>RECORD_MU
     * <BR>FIELD_MU
     * <BR>field_index index_to_remove // delete the second field in a record
     * <BR>
     * </CODE>
     * <LI>{@link Record#RECORD_MU} which indicates it is time for the next
     * set of MU instructions.
     * <LI>{@code null} which indicates that there are no more records to read.
     * </OL>
     *
     * @return a delta field as described above.
     */
    String nextField();

}
