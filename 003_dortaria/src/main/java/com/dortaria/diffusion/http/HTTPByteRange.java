/*
 * Parses an HTTP Range header holding a single byte range against a known total length, producing
 * inclusive first and last offsets and the matching Content-Range response text. The constructor
 * does all parsing and clamping. Callers then check isSatisfiable, use getSize or
 * getResponseRange, and can apply the range to a ByteBuffer with setBufferRange.
 */
package com.dortaria.diffusion.http;

import java.nio.ByteBuffer;

/**
 * Class to hold the byte range details of a Range header in the HTTP request
 * 
 */

public class HTTPByteRange {

    private final String theHeader;
    private int theFirst;
    /**
     * Inclusive end offset, clamped to totalBytes - 1 once parsing is done.
     */
    private int theLast = 0;
    private String theResponseRange;

    public HTTPByteRange(String aHeader, int totalBytes) throws HTTPException {

        theHeader = aHeader;
        
        if (aHeader == null)
        {
            throw new HTTPException("Invalid range header", 416);
        }
        // First bit will definitly be "bytes=" so drop it off
        if (!aHeader.startsWith("bytes=")) {
            // some other setting
            throw new HTTPException("Invalid Range", 416);
        } else {
            
            // Only the first '-' splits the text, so a list such as "0-1,5-6" leaves "1,5-6" as
            // the last position, which fails to parse and gives 416.
            String tmp = aHeader.substring("bytes=".length()).trim();
            // check for "-end" case
            int index = tmp.indexOf("-");
            if (index < 0) {
                throw new HTTPException("Invalid Range", 416);
            }
            // Suffix form: with totalBytes 1000, "bytes=-200" gives first 800 and last 999, while
            // a longer suffix such as "-5000" clamps first to 0.
            if (index == 0) {
                theFirst = totalBytes - parseBytePosition(tmp.substring(1));
                theLast = totalBytes - 1;
                if (theFirst < 0) {
                    theFirst = 0;
                }
            } else {
                theFirst = parseBytePosition(tmp.substring(0, index));
                // Open-ended form: "bytes=500-" runs to the end, so last is 999 for 1000 bytes.
                if (index + 1 == tmp.length()) {
                    theLast = totalBytes - 1;
                } else {
                    theLast = parseBytePosition(tmp.substring(index + 1, tmp.length()));
                }
            }
        }

        // Clamps an end past the data, so "bytes=0-1999" with 1000 bytes yields last 999 and the
        // response "bytes 0-999/1000".
        if (theLast > totalBytes - 1) {
            theLast = totalBytes - 1;
        }
        theResponseRange = "bytes " + theFirst + "-" + theLast + "/" + totalBytes;
    }

    /**
     * Rejects non-numeric and negative text with 416, so every parsed offset is zero or more.
     */
    private static int parseBytePosition(String value) throws HTTPException {
        int result;
        try {
            result = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new HTTPException("Invalid Range", 416);
        }
        if (result < 0) {
            throw new HTTPException("Invalid Range", 416);
        }
        return result;
    }

    /**
     * Counts inclusively and is only meaningful when isSatisfiable holds; first 1200 with last 999
     * gives -200.
     */
    public int getSize() {
        return theLast - theFirst + 1;
    }

    public int getFirst() {
        return theFirst;
    }

    public int getLast() {
        return theLast;
    }

    public String getResponseRange() {
        return theResponseRange;
    }

    @Override
    public String toString() {
        return theHeader + " : " + theResponseRange;
    }

    /**
     * A start beyond the data, e.g. "bytes=1200-" for 1000 bytes, leaves first 1200 above last 999
     * and fails the first test.
     */
    public boolean isSatisfiable(int totalBytes) {
        if (theFirst > theLast) {
            return false;
        }

        if (theFirst >= totalBytes) {
            return false;
        }

        return true;
    }

    /**
     * The limit is set before the position because ByteBuffer rejects a position beyond its limit.
     * The limit is capped at capacity, and the position is kept within 0 and the limit.
     */
    public void setBufferRange(ByteBuffer byteBuffer) {
        
        // set the limit first
        if (byteBuffer.capacity() < getLast() + 1) {
            byteBuffer.limit(byteBuffer.capacity());
        } else {
            byteBuffer.limit(Math.max(0, getLast() + 1));
        }
        
        byteBuffer.position(Math.min(Math.max(0, getFirst()), byteBuffer.limit()));
    }
}
