package com.dortaria.diffusion.api.client.paging;

/**
 * Options for selecting which page to move to.
 */
public enum PageOption {
    /** Refresh (re-select) the current page. */
    REFRESH("R"),
    /** Move to the next page. */
    NEXT("N"),
    /** Move to the previous page. */
    PRIOR("P"),
    /** Move to the first page. */
    FIRST("F"),
    /** Move to the last page. */
    LAST("L");
    
    /**
     * This is set only by the constructor.
     */
    private String theCode;
    
    private PageOption(String aCode) {
        theCode = aCode;
    }
    
    /**
     * Return the unique code for this enumeration option.
     * 
     * @return String
     */
    public String getCode() {
        return theCode;
    }
    
    /**
     * Parses a single character code (ignoring case) and returns the enumeration value that represents that code.
     * Returns null if the code was not recognised.
     * 
     * @param aCode
     *            1 character code to represent PageOption
     * @return PageOption enumeration value
     */
    public static PageOption parse(String aCode) {
        // Matching ignores case, so "n" gives NEXT. Null, empty or multi-character input falls
        // through to null. These literals must match the constructor codes, because getCode is not
        // consulted here.
        if ("R".equalsIgnoreCase(aCode)) {
            return REFRESH;
        }
        else if ("N".equalsIgnoreCase(aCode)) {
            return NEXT;
        }
        else if ("P".equalsIgnoreCase(aCode)) {
            return PRIOR;
        }
        else if ("F".equalsIgnoreCase(aCode)) {
            return FIRST;
        }
        else if ("L".equalsIgnoreCase(aCode)) {
            return LAST;
        }
        else {
            return null;
        }
    }
}
