package com.dortaria.diffusion.replication.hazelcast.serialisers;

import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.server.security.persistence.passwords.PasswordHash;
import com.dortaria.diffusion.server.security.persistence.passwords.PasswordSchemes;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serialiser for {@link PasswordHash} that writes and (crucially) restores a
 * {@link PasswordHash} to a form in which the password can be matched with the
 * password schemes available at this point in time.
 */
public final class PasswordHashSerialiser extends AbstractSerialiser<PasswordHash> {

    private final PasswordSchemes passwordSchemes;

    /**
     * Constructor.
     *
     * @param passwordSchemes the password schemes to use when restoring the
     * password hash
     */
    public PasswordHashSerialiser(PasswordSchemes passwordSchemes) {
        this.passwordSchemes = passwordSchemes;
    }

    @Override
    public void write(
            OutputStream out,
            PasswordHash value) throws IOException {
        // The hash travels in its string form, which is all the reading node needs to rebuild it.
        EncodedDataCodec.writeString(out, value.asString());
    }

    @Override
    protected PasswordHash readUnchecked(
            InputStream in) throws IOException {
        // Parsing with this node's schemes yields a hash whose checkPassword uses the schemes
        // available here.
        return passwordSchemes.parsePassword(EncodedDataCodec.readString(in));
    }

}
