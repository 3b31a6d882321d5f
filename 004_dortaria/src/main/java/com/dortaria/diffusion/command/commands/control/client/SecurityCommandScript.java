package com.dortaria.diffusion.command.commands.control.client;

import net.jcip.annotations.Immutable;

/**
 * A server-side trusted security command script
 *
 */
@Immutable
public final class SecurityCommandScript extends AbstractWrapper<String> {

    /**
     * Constructor
     *
     * @param script - the script
     */
    public SecurityCommandScript(String script) {
        // The script text is the wrapped value, and getScript returns whatever getWrapped returns.
        super(script);
    }

    /**
     * @return the command script
     */
    public String getScript() {
        return getWrapped();
    }
}
