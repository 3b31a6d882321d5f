/*
 * Serialises IBytes values with no head: writeHead writes nothing and getTail hands back the value
 * itself, so the entire value becomes the tail for the caller to emit. Reading decodes a byte
 * array with EncodedDataCodec and wraps it as IBytes.
 */
package com.dortaria.diffusion.command.commands.routing;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.TrailingBytesWriteSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * A {@link com.dortaria.diffusion.io.serialisation.Serialiser} that explicitly doesn't
 * duplicate or interpret contents.
 *
 */
@Immutable
@CommandSerialiser(spec="i-bytes", valueType=IBytes.class)
public final class IBytesSerialiser
        extends AbstractSerialiser<IBytes>
        implements TrailingBytesWriteSerialiser<IBytes> {

    @Override
    protected IBytes readUnchecked(InputStream in) throws IOException {
        return IBytes.toIBytes(EncodedDataCodec.readByteArray(in));
    }

    @Override
    public void writeHead(OutputStream out, IBytes value) throws IOException {
    }

    /**
     * Returning the same instance means the contents are neither copied nor inspected here.
     */
    @Override
    public IBytes getTail(IBytes value) {
        return value;
    }
}
