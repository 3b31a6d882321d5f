/*
 * Holds a link name and selector that cannot change after construction.
 * FanOutConnectionConfigImpl.addLink creates it only after trimming both values and checking that
 * neither is already used on that connection.
 */
package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.FanOutLinkConfig;

/**
* Configuration for a fan out link: a name and a selector.
*/
public final class FanOutLinkConfigImpl extends ConfigImpl implements FanOutLinkConfig {

    private final String theSelector;
    private final String theName;

    FanOutLinkConfigImpl(String name, String selector) {
        theSelector = selector;
        theName = name;
    }

    @Override
    public String getName() {
        return theName;
    }

    @Override
    public String getSelector() {
        return theSelector;
    }
}
