package com.dortaria.diffusion.api.client.paging;

/**
 * Paged status.
 */
@Deprecated
public interface PageStatus {

  /**
   * @return True if content has changed at the server.
   */
  public boolean isDirty();

  /**
   * @return Number of current page.
   */
  public int getCurrentPage();

  /**
   * @return Last page number.
   */
  public int getLastPage();

  /**
   * @return Total number of lines of content.
   */
  public int getTotalNumberOfLines();
}
