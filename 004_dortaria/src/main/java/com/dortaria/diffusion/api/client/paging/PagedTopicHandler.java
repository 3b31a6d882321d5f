package com.dortaria.diffusion.api.client.paging;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.ServerConnection;

/**
 * A paged topic handler object is used to operate on paged topics.
 */
@Deprecated
public interface PagedTopicHandler {

  /**
   * Return the current connection to which the topic handler is associated.
   */
  public ServerConnection getConnection();

  /**
   * Open a topic for paged messaging.
   * 
   * @param linesPerPage Number of lines sent to client per page.
   * @param maximumPages Maximum number of pages kept on client.
   */
  public void open(int linesPerPage,
                   int maximumPages)
      throws APIException;

  /**
   * Page to a new document.
   * 
   * @param option Page option to go to.
   */
  public void page(PageOption option)
      throws APIException;

  /**
   * Page to the specified page number.
   * 
   * @param pageNumber Page number to go to.
   */
  public void page(int pageNumber)
      throws APIException;

  /**
   * Close an open topic.
   */
  public void close()
      throws APIException;
}
