/*
 * Serialises authentication control registration parameters by extending the shared layout of
 * service id and control group with a handler name string and a set of requested session detail
 * types. write calls the base write and then appends both fields. On read, the base class consumes
 * the id and group and calls completeRead, which reads the two extra fields in the same order and
 * builds the parameters object. The detail set goes through a DetailTypeSetSerialiser held by this
 * instance.
 */
package com.dortaria.diffusion.control.registration;

import com.dortaria.diffusion.client.details.SessionDetails;
import com.dortaria.diffusion.client.details.impl.DetailTypeSetSerialiser;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.command.services.ServiceDefinitionRegistry;
import com.dortaria.diffusion.control.ControlGroup;
import com.dortaria.diffusion.control.ControlGroupSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.Serialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link AuthenticationControlRegistrationParameters} types.
 *
 * @see AuthenticationHandler
 * @see AuthenticationHandler.Control
 */
@Immutable
@CommandSerialiser(
    spec = "authentication-control-registration-parameters",
    valueType = AuthenticationControlRegistrationParameters.class)
public class AuthenticationControlRegistrationParametersSerialiser
        extends AbstractControlRegistrationParametersSerialiser<AuthenticationControlRegistrationParameters> {

    private final Serialiser<Set<SessionDetails.DetailType>> detailTypeSetSerialiser;

    /**
     * Constructor.
     *
     * @param registry {@link ServiceDefinitionRegistry}
     * @param controlGroupSerialiser {@link ControlGroupSerialiser}
     */
    public AuthenticationControlRegistrationParametersSerialiser(
            ServiceDefinitionRegistry registry,
            ControlGroupSerialiser controlGroupSerialiser) {

        super(AuthenticationControlRegistrationParameters.class, registry, controlGroupSerialiser);
        // Created here rather than passed in, so each serialiser instance has its own set
        // serialiser.
        detailTypeSetSerialiser = new DetailTypeSetSerialiser();
    }

    @Override
    public void write(final OutputStream out, final AuthenticationControlRegistrationParameters value)
            throws IOException {

        // The base fields must come first because the base readUnchecked reads them before
        // completeRead is called.
        super.write(out, value);
        EncodedDataCodec.writeString(out, value.getHandlerName());
        detailTypeSetSerialiser.write(out, value.getRequestedDetails());
    }

    @Override
    protected AuthenticationControlRegistrationParameters completeRead(
            final InputStream in,
            final ServiceDefinition<?, ?> definition,
            final ControlGroup group) throws IOException {

        // The name is read before the detail set to match write; swapping the order on either side
        // would misread the stream.
        String handlerName = EncodedDataCodec.readString(in);
        Set<SessionDetails.DetailType> requiedDetail = detailTypeSetSerialiser.read(in);
        return new AuthenticationControlRegistrationParameters(definition, group, handlerName, requiedDetail);
    }
}
