/*
 * Transfers a security command script as a single encoded string. Write sends the wrapped script
 * text, and readUnchecked wraps the decoded string in a new SecurityCommandScript.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link SecurityCommandScript}
 *
 */
@Immutable
@CommandSerialiser(
    spec = "security-command-script",
    valueType = SecurityCommandScript.class)
public final class SecurityCommandScriptSerialiser extends AbstractSerialiser<SecurityCommandScript> {

    public SecurityCommandScriptSerialiser() {
        super(SecurityCommandScript.class);
    }

    @Override
    public void write(OutputStream out, SecurityCommandScript value) throws IOException {
       // The script is the value's only content, so nothing else precedes or follows this string
       // in the encoding.
       EncodedDataCodec.writeString(out, value.getScript());
    }

    @Override
    protected SecurityCommandScript readUnchecked(InputStream in) throws IOException {
        return new SecurityCommandScript(EncodedDataCodec.readString(in));
    }

}
