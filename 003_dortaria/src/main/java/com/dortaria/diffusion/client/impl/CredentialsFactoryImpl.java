/*
 * A stateless factory that turns each credentials request into a CredentialsImpl, and returns one
 * shared constant when no credentials are wanted.
 */
package com.dortaria.diffusion.client.impl;

import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.client.types.impl.CredentialsImpl;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link Credentials.Factory}
 */
@Immutable
public final class CredentialsFactoryImpl implements Credentials.Factory {

    @Override
    public Credentials noCredentials() {
        // Every call returns the same shared instance.
        return CredentialsImpl.NO_CREDENTIALS;
    }

    @Override
    public Credentials password(String password) {
        return CredentialsImpl.createPasswordCredentials(password);
    }

    @Override
    public Credentials custom(byte[] credentials) {
        // The given bytes are tagged with the CUSTOM type.
        return new CredentialsImpl(Credentials.Type.CUSTOM, credentials);
    }
}
