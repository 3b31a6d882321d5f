package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.client.types.serialisation.AbstractWrapper;
import com.dortaria.diffusion.journal.Journable;

import java.util.Collections;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * A security command script.
 */
@Immutable
public final class SecurityCommandScript extends AbstractWrapper<String> implements Journable {
  /**
   * @param script the script to run
   */
  public SecurityCommandScript(String script) {
    super(script);
  }

  /**
   * @return the script to run
   */
  public String getScript() {
    // The script is the wrapped value itself and is not kept in a separate field.
    return getWrapped();
  }

  @Override
  public Map<String, Object> getJournableContext() {
    // The whole script text is journalled under "script". A singleton map cannot have entries
    // added to it.
    return Collections.singletonMap("script", getWrapped());
  }
}
