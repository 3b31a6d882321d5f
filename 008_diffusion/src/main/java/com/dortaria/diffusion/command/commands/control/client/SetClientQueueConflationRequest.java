/*
 * Carries a session id, held by the superclass, plus a conflate flag, and adds the flag to the
 * superclass's equality, hashing, string form and journal context.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.journal.Journable;
import com.dortaria.diffusion.session.impl.InternalSessionId;

import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * A request to set queue conflation for a client session.
 */
@Immutable
public final class SetClientQueueConflationRequest extends AbstractSessionIdRequest implements Journable {
  private final boolean conflate;

  public SetClientQueueConflationRequest(InternalSessionId sessionId, boolean conflate) {
    super(sessionId);
    this.conflate = conflate;
  }

  public boolean getConflate() {
    return conflate;
  }

  @Override
  public int hashCode() {
    // For example, a superclass hash of 10 gives 311 when conflate is true and 310 when it is
    // false.
    return  super.hashCode() * 31 + (conflate ? 1 : 0);
  }

  @Override
  public boolean equals(Object o) {
    // Because of short-circuit evaluation, the cast runs only after super.equals has returned
    // true, and the flag then decides the result.
    return super.equals(o) && this.conflate == ((SetClientQueueConflationRequest) o).conflate;
  }

  @Override
  protected void appendStringDetails(final StringBuilder result) {
    super.appendStringDetails(result);
    result.append(", ").append(conflate);
  }

  @Override
  public Map<String, Object> getJournableContext() {
    final Map<String, Object> context = super.getJournableContext();
    context.put("conflate", conflate);

    return context;
  }
}
