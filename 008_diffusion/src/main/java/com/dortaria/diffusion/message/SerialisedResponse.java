package com.dortaria.diffusion.message;

import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.bytes.WholeArrayIBytes;

import net.jcip.annotations.Immutable;

/**
 * A serialised response to a service request. If the response is to be returned from a callback this can be cached to
 * reduce the number of markers and object allocations are required to maintain the pre-serialised object.
 *
 */
@Immutable
public final class SerialisedResponse extends WholeArrayIBytes {

    /**
     * Creates a pre-serialised response.
     *
     * @param bytes The serialised representation of the object to use.
     */
    public SerialisedResponse(IBytes bytes) {
        // Instances are used as the trailing bytes of responses built by
        // ServiceMessage.createResponse and createProtocol9Response.
        super(bytes.toByteArrayInternal());
    }

    @Override
    public String toString() {
        // The simple class name is followed directly by the parent's rendering, with no separator.
        return getClass().getSimpleName() + super.toString();
    }

}
