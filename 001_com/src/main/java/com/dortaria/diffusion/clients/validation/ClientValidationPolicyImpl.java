/*
 * Base for connection and subscription validation policies, holding a name and a
 * ClientValidationPolicyData and delegating the type, automatic flag and all value-list reads and
 * changes to that data. It also decides whether a client can be checked: when the data has
 * criteria needing resolved clients, only resolved clients qualify.
 */
package com.dortaria.diffusion.clients.validation;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.publisher.Client;
import com.dortaria.diffusion.api.publisher.ClientValidationPolicy;
import com.dortaria.diffusion.api.publisher.ClientValidationPolicyType;

import java.util.LinkedHashSet;
import java.util.Set;

abstract class ClientValidationPolicyImpl implements ClientValidationPolicy {

    private String theName;
    /**
     * Changes made through the value methods go straight to this object, which is also what the
     * manager hands to the persistence service when saving.
     */
    private ClientValidationPolicyData theData;

    ClientValidationPolicyImpl(String name, ClientValidationPolicyData data) {
        theName = name;
        theData = data;
    }

    @Override
    public final String getName() {
        return theName;
    }

    @Override
    public final ClientValidationPolicyType getType() {
        return theData.getType();
    }

    final ClientValidationPolicyData getData() {
        return theData;
    }

    @Override
    public final boolean isAutomatic() {
        return getData().isAutomatic();
    }

    @Override
    public final LinkedHashSet<String> getValues(String key) throws APIException {
        return getData().getValues(key);
    }

    @Override
    public final boolean addValue(String key, String value) throws APIException {
        return getData().addValue(key, value);
    }

    @Override
    public final void addValues(String key, LinkedHashSet<String> values) throws APIException {
        getData().addValues(key, values);
    }

    @Override
    public final boolean removeValue(String key, String value) throws APIException {
        return getData().removeValue(key, value);
    }
    
    @Override
    public final void removeValues(String key, Set<String> values) throws APIException{
        getData().removeValues(key, values);
    }

    @Override
    public final void removeValues(String key) throws APIException {
        getData().removeValues(key);
    }

    @Override
    public final void removeValues() {
        getData().removeValues();
    }

    @Override
    public final boolean hasResolvedCriteria() {
        return theData.hasResolvedCriteria();
    }
    
    /**
     * A null client is never validatable; otherwise only policies with resolved criteria require
     * client.isResolved() to be true.
     */
    @Override
    public final boolean canValidate(Client client) {
        if (client != null) {
            if (hasResolvedCriteria()) {
                return client.isResolved();
            }
            else {
                return true;
            }
        }
        return false;
    }

    /**
     * Lets subclasses refuse validation early; the message includes the client and this policy's
     * string form.
     */
    final void checkCanValidate(Client client) throws APIException {
        if (!canValidate(client)) {
            throw new APIException("Unable to validate unresolved client '" + client + "' using " + this);
        }
    }

}
