package com.dortaria.diffusion.api.client.paging;

/**
 * Interface for a class that services paged topic listeners.
 */
@Deprecated
public interface PagedTopicListener {
  /**
   * A page of lines was received.
   * 
   * @param handler The topic handler object.
   * @param status The status of the paged topic.
   * @param lines Newly added lines.
   */
  public void page(PagedTopicHandler handler,
                   PageStatus status,
                   Lines lines);

  /**
   * A new line was added.
   * 
   * @param handler The topic handler object.
   * @param status The status of the paged topic.
   * @param line Added line.
   */
  public void add(PagedTopicHandler handler,
                  PageStatus status,
                  Lines line);

  /**
   * A line was updated.
   * 
   * @param handler The topic handler object.
   * @param status The status of the paged topic.
   * @param index Updated line index.
   * @param update Updated line.
   */
  public void update(PagedTopicHandler handler,
                     PageStatus status,
                     int index,
                     Lines update);

  /**
   * The status of the paged topic changed (e.g dirty status of topic).
   * 
   * @param handler The topic handler object.
   * @param status The status of the paged topic.
   */
  public void statusChanged(PagedTopicHandler handler,
                            PageStatus status);
}
