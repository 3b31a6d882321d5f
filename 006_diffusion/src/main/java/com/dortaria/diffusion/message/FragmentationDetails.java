package com.dortaria.diffusion.message;

/**
 * Metadata describing the fragmentation of a message
 *
 */
public class FragmentationDetails {

    /**
     * Immutable. No check is made that partNum lies within totalParts.
     */
    private final String correlationId;
    private final int partNum;
    private final int totalParts;
    /**
     * This counts only the original body bytes carried by this fragment, not the fragment's full
     * size.
     */
    private final int bodySize;

    /**
     * Constructor.
     * @param correlationid
     * @param partNum
     * @param totalParts
     * @param bodySize
     */
    public FragmentationDetails(String correlationid, int partNum, int totalParts, int bodySize) {
        this.correlationId = correlationid;
        this.partNum = partNum;
        this.totalParts = totalParts;
        this.bodySize = bodySize;
    }

    /**
     * @return the correlation id
     */
    public String getCorrelationId() {
        return correlationId;
    }

    /**
     * @return the fragment's part number
     */
    public int getPartNum() {
        return partNum;
    }

    /**
     * @return the total number of fragments the message has been split into
     */
    public int getTotalParts() {
        return totalParts;
    }

    /**
     * @return the number of bytes from the original message body included in this fragment
     */
    public int getBodySize() {
        return bodySize;
    }
}
