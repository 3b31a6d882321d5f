/*
 * Decides whether a client may connect by first calling the inherited checkCanValidate and then
 * applying the policy data's whitelist or blacklist match to the client. save hands the policy to
 * ClientValidationPolicyManager, and the policy name is the fixed POLICY_NAME.
 */
package com.dortaria.diffusion.clients.validation;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.publisher.Client;
import com.dortaria.diffusion.api.publisher.ClientConnectionValidationPolicy;

/**
 * Implementation of the ClientConnectionValidationPolicy
 */
final class ClientConnectionValidationPolicyImpl extends ClientValidationPolicyImpl implements
    ClientConnectionValidationPolicy
{
    final static String POLICY_NAME = "connection";

    /**
     * Constructor
     * @param data data for the policy
     */
    ClientConnectionValidationPolicyImpl(ClientValidationPolicyData data)
    {
        super(POLICY_NAME, data);
    }

    /** {@inheritDoc} */
    @Override public boolean isConnectionValid(Client client) throws APIException
    {
        checkCanValidate(client);

        // The shared data's topics play no part here, since isClientAllowed looks only at the
        // client.
        return getData().isClientAllowed(client);
    }

    /** {@inheritDoc} */
    @Override public void save() throws APIException
    {
        ClientValidationPolicyManager.saveConnectionPolicy(this);
    }

    /** {@inheritDoc} */
    @Override public String toString()
    {
        return "Client Connection Validation Policy";
    }
}
