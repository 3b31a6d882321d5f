/*
 * Serialises authenticator registration parameters as the base fields followed by the
 * authenticator name as an encoded string. Writing calls the base write and then appends the name.
 * On reading, completeRead is given the already decoded service definition and control group and
 * reads only the name from what remains of the stream.
 */
package com.dortaria.diffusion.control.registration;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.command.services.ServiceDefinitionRegistry;
import com.dortaria.diffusion.control.ControlGroup;
import com.dortaria.diffusion.control.ControlGroupSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for the AuthenticatorRegistrationParameters class.
 *
 */
@Immutable
@CommandSerialiser(
    spec = "authenticator-registration-parameters",
    valueType = AuthenticatorRegistrationParameters.class
)
public class AuthenticatorRegistrationParametersSerialiser
    extends AbstractControlRegistrationParametersSerialiser<AuthenticatorRegistrationParameters> {

    /**
     * Constructor
     *
     * @param registry registry of service definitions that can be resolved during the deserialisation
     * @param controlGroupSerialiser serialiser for the control group
     */
    public AuthenticatorRegistrationParametersSerialiser(
        ServiceDefinitionRegistry registry,
        ControlGroupSerialiser controlGroupSerialiser) {
        super(AuthenticatorRegistrationParameters.class, registry, controlGroupSerialiser);
    }

    /**
     * Wire order is: base fields, then the name.
     */
    @Override
    public void write(OutputStream out, AuthenticatorRegistrationParameters parameters)
        throws IOException {
        // The base fields must come first, because completeRead reads the name only after the
        // definition and group are decoded; swapping these two writes would misalign every field
        // on read.
        super.write(out, parameters);
        EncodedDataCodec.writeString(out, parameters.getName());
    }

    @Override
    protected AuthenticatorRegistrationParameters completeRead(
        InputStream in,
        ServiceDefinition<?, ?> definition,
        ControlGroup group) throws IOException {
        // The name is the last field on the wire, so it is read from wherever the stream stands
        // after the base fields.
        return new AuthenticatorRegistrationParameters(
            definition,
            group,
            EncodedDataCodec.readString(in));
    }
}
