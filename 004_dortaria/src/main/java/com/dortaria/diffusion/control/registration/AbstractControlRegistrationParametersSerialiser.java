/*
 * Base serialiser for control registration parameters that fixes the leading fields every subtype
 * shares: an int32 service id, then the control group. Subclasses that add fields override write,
 * call this write first, then append their own. readUnchecked is final: it reads the same two
 * fields, resolves the id to a ServiceDefinition through the registry, and hands the rest of the
 * stream to completeRead, which each subclass implements to read its extra fields and build the
 * result.
 */
package com.dortaria.diffusion.control.registration;

import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.command.services.ServiceDefinitionRegistry;
import com.dortaria.diffusion.control.ControlGroup;
import com.dortaria.diffusion.control.ControlGroupSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Abstract serialiser for {@link ControlRegistrationParameters} sub-classes.
 */
@Immutable
abstract class AbstractControlRegistrationParametersSerialiser<T extends ControlRegistrationParameters>
        extends AbstractSerialiser<T> {

    private final ServiceDefinitionRegistry registry;
    private final ControlGroupSerialiser controlGroupSerialiser;

    AbstractControlRegistrationParametersSerialiser(
            Class<T> valueType,
            ServiceDefinitionRegistry registry,
            ControlGroupSerialiser controlGroupSerialiser) {

        super(valueType);
        this.registry = registry;
        this.controlGroupSerialiser = controlGroupSerialiser;
    }

    @Override
    public void write(final OutputStream out, final T value) throws IOException {
        // Only the numeric id goes on the wire; the reader turns it back into a definition through
        // its ServiceDefinitionRegistry, so both ends need the same service ids registered.
        EncodedDataCodec.writeInt32(out, value.getServiceId());
        controlGroupSerialiser.write(out, value.getControlGroup());
    }

    @Override
    public final T readUnchecked(final InputStream in) throws IOException {
        ServiceDefinition<?, ?> definition = registry.getService(EncodedDataCodec.readInt32(in));
        ControlGroup group = controlGroupSerialiser.read(in);
        return completeRead(in, definition, group);
    }

    /**
     * Complete reading the implementation, partially read with #read.
     *
     * @param in {@link InputStream}
     * @param serviceDefinition {@link ServiceDefinition} already read
     * @param controlGroup {@link ControlGroup} already read
     * @return specific implementation
     * @throws IOException if can not complete
     */
    protected abstract T completeRead(
            final InputStream in,
            final ServiceDefinition<?, ?> serviceDefinition,
            final ControlGroup controlGroup) throws IOException;
}
