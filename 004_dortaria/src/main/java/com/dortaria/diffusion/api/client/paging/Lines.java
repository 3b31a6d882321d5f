package com.dortaria.diffusion.api.client.paging;

import com.dortaria.diffusion.api.message.Record;

import java.util.List;

/**
 * Paged lines.
 */
@Deprecated
public interface Lines {

  /**
   * @return True if paged lines are string based.
   */
  public boolean isString();

  /**
   * @return True if paged lines are record based.
   */
  public boolean isRecord();

  /**
   * @return List of string based lines.
   */
  public List<String> lines();

  /**
   * @return List of record based lines.
   */
  public List<Record> records();
}
