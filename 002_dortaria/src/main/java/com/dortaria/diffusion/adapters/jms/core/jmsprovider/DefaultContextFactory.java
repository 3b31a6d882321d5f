package com.dortaria.diffusion.adapters.jms.core.jmsprovider;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

import net.jcip.annotations.Immutable;

/**
 * {@link InitialContext} creation factory which simply relies on the default implementation {@link InitialContext}
 * with passed in {@link Hashtable<Object, Object>}.
 *
 */
@Immutable
public final class DefaultContextFactory implements InitialContextFactory {

    /**
     * Each call builds a new InitialContext from the given environment. Nothing is cached, so the
     * factory holds no state.
     */
    @Override
    public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException {
        return new InitialContext(environment);
    }
}
