package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.journal.Journable;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A request body for setting conflation in client queues depending on filter evaluation.
 */
@Immutable
public final class SetClientQueueConflationFilterRequest implements Journable {

  /** The filter to evaluate. */
  private final String filter;
  /** Whether to conflate or not. */
  private final boolean conflate;

  /**
   * @param filter The filter to evaluate.
   * @param conflate Whether to conflate or not.
   */
  public SetClientQueueConflationFilterRequest(String filter, boolean conflate) {
    this.filter = filter;
    this.conflate = conflate;
  }

  public String getFilter() {
    return filter;
  }

  public boolean getConflate() {
    return conflate;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // This compares exact classes rather than using instanceof.
    if (o == null || getClass() != o.getClass()) return false;
    SetClientQueueConflationFilterRequest that = (SetClientQueueConflationFilterRequest) o;
    // The filter may be null and is compared with Objects.equals.
    return conflate == that.conflate && Objects.equals(filter, that.filter);
  }

  @Override
  public int hashCode() {
    return Objects.hash(filter, conflate);
  }

  @Override
  public String toString() {
    return "SetClientQueueConflationFilterRequest{" +
        "filter='" + filter + '\'' +
        ", conflate=" + conflate +
        '}';
  }

  @Override
  public Map<String, Object> getJournableContext() {
    final Map<String, Object> context = new LinkedHashMap<>(2);

    // Both entries are always present in this order, and the filter is recorded even when null.
    context.put("filter", filter);
    context.put("conflate", conflate);

    return context;
  }
}
