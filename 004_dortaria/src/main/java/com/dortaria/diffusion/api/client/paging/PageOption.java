/*
 * Enumerates paging moves, each tied to a one-letter code; getCode gives that code and parse maps
 * a code back to its constant.
 */
package com.dortaria.diffusion.api.client.paging;

/**
 * Page options enumeration.
 */
@Deprecated
public enum PageOption {

  REFRESH("R"),
  NEXT("N"),
  PRIOR("P"),
  FIRST("F"),
  LAST("L");

  private String theCode;

  PageOption(String v) {
    theCode = v;
  }

  public String getCode() {
    return theCode;
  }

  /**
   * Case is ignored, so "n" gives NEXT; a null or unrecognised code gives null rather than
   * throwing.
   */
  public static PageOption parse(String v) {
    if ("R".equalsIgnoreCase(v)) {
      return REFRESH;
    } else if ("N".equalsIgnoreCase(v)) {
      return NEXT;
    } else if ("P".equalsIgnoreCase(v)) {
      return PRIOR;
    } else if ("F".equalsIgnoreCase(v)) {
      return FIRST;
    } else if ("L".equalsIgnoreCase(v)) {
      return LAST;
    } else {
      return null;
    }
  }
}
