/*
 * Reads and writes authentication control registration parameters as the base service and
 * control-group encoding, followed by a handler name and a set of requested session detail types.
 * On write, the superclass emits its fields first, then this class appends the name and the set.
 * On read, the superclass consumes its fields and passes them to completeRead, which reads the two
 * extra items in the same order. Both sides must use matching order, or the stream goes out of
 * step.
 */
package com.dortaria.diffusion.control.registration;

import com.dortaria.diffusion.client.details.SessionDetails;
import com.dortaria.diffusion.client.details.impl.DetailTypeSetSerialiser;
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
 * A serialiser for instances of
 * {@link AuthenticationControlRegistrationParameters}.
 *
 * <p>Serialised according to the format for instances of
 * {@code AuthenticationControlRegistrationParameters}, a variant of the
 * format for {@link ControlRegistrationParameters}.
 */
@Immutable
public class AuthenticationControlRegistrationParametersSerialiser
    extends AbstractControlRegistrationParametersSerialiser<AuthenticationControlRegistrationParameters>
{
    /**
     * Created in the constructor rather than passed in, so each instance owns its own detail-set
     * serialiser.
     */
    private final Serialiser<Set<SessionDetails.DetailType>> detailTypeSetSerialiser;


    /**
     * Constructor.
     *
     * @param definitionRegistry a
     *     {@link ServiceDefinitionRegistry}
     *     providing id-to-internal-service-definition resolution services.
     * @param controlGroupSerialiser a
     *     {@link ControlGroupSerialiser}
     *     used to serialise control-group-names.
     */
    public AuthenticationControlRegistrationParametersSerialiser(
        final ServiceDefinitionRegistry definitionRegistry,
        final ControlGroupSerialiser controlGroupSerialiser)
    {
        super(AuthenticationControlRegistrationParameters.class, definitionRegistry, controlGroupSerialiser);
        this.detailTypeSetSerialiser = new DetailTypeSetSerialiser();
    }


    @Override
    public void write(
        OutputStream output, AuthenticationControlRegistrationParameters value)
        throws IOException
    {
        // The base fields must come first, because the superclass reads them before calling
        // completeRead on the rest.
        super.write(output, value);
        // The handler name is written before the details set, matching the order in which
        // completeRead reads them back.
        EncodedDataCodec.writeString(output, value.getHandlerName());
        this.detailTypeSetSerialiser.write(output, value.getRequestedDetails());
    }


    @Override
    protected AuthenticationControlRegistrationParameters completeRead(InputStream input,
        ServiceDefinition<?, ?> typeDefinition, ControlGroup group)
        throws IOException
    {
        // The stream is already past the service id and control group, which the superclass
        // consumed and passes in as arguments.
        final String handlerName = EncodedDataCodec.readString(input);
        final Set<SessionDetails.DetailType> requiedDetail = this.detailTypeSetSerialiser.read(input);
        // Combines the superclass-decoded definition and group with the two values read here into
        // the finished parameters object.
        return new AuthenticationControlRegistrationParameters(
            typeDefinition,
            group,
            handlerName,
            requiedDetail);
    }
}
