/*
 * Holds the single process-wide connection validation policy and a cache of subscription
 * validation policies by name, loading them from files through one persistence service. The
 * instance is created lazily on first use, and creating it loads the connection policy straight
 * away. Subscription policies are loaded on the first request for each name and kept, null
 * included, so later requests for that name are answered from the map. Load failures are logged
 * and treated as no policy, while save failures are raised to the caller as APIException.
 */
package com.dortaria.diffusion.clients.validation;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.publisher.ClientConnectionValidationPolicy;
import com.dortaria.diffusion.api.publisher.ClientSubscriptionValidationPolicy;
import com.dortaria.diffusion.exceptions.DiffusionException;
import com.dortaria.diffusion.logs.Logs;

import java.util.HashMap;

public class ClientValidationPolicyManager {

    /**
     * Volatile so the double-checked creation in instance() publishes a fully built manager to
     * other threads.
     */
    private static volatile ClientValidationPolicyManager theInstance = null;

    private ClientValidationPolicyFilePersistenceService thePersistenceService = new ClientValidationPolicyFilePersistenceService();

    private ClientConnectionValidationPolicyImpl theConnectionPolicy = null;
    private HashMap<String, ClientSubscriptionValidationPolicyImpl> theSubscriptionPolicies = null;

    /**
     * The null check is repeated inside the class lock so two threads racing on first use create
     * only one manager.
     */
    private static ClientValidationPolicyManager instance() {
        if (theInstance == null) {
            synchronized (ClientValidationPolicyManager.class) {
                if (theInstance == null) {
                    theInstance = new ClientValidationPolicyManager();
                }
            }
        }
        return theInstance;
    }

    /**
     * The connection policy is read only here, so a file created or changed after startup is not
     * picked up through getConnectionPolicy.
     */
    private ClientValidationPolicyManager() {
        theConnectionPolicy = loadConnectionPolicy();
        theSubscriptionPolicies = new HashMap<String, ClientSubscriptionValidationPolicyImpl>();
    }

    // Connection policy

    private ClientConnectionValidationPolicyImpl loadConnectionPolicy() {
        try {
            ClientValidationPolicyData data = thePersistenceService.loadConnectionPolicy();
            if (data == null) {
                // no connection policy
                return null;
            }
            return new ClientConnectionValidationPolicyImpl(data);
        } catch (Throwable ex) {
            Logs.getLogger().severe("Failed to load Client Connection Validation Policy", ex);
            return null;
        }
    }

    /**
     * May return null, meaning no connection policy is in force.
     */
    public static ClientConnectionValidationPolicy getConnectionPolicy() {
        return instance().getConnectionPolicyImpl();
    }

    private ClientConnectionValidationPolicy getConnectionPolicyImpl() {
        return theConnectionPolicy;
    }

    // Subscription policy

    public static ClientSubscriptionValidationPolicy getSubscriptionPolicy(String name) {
        return instance().getSubscriptionPolicyImpl(name);
    }

    /**
     * The method lock already serialises callers on this instance, so each name is loaded at most
     * once. A name whose load failed or found no file maps to null, and that null is returned on
     * every later call for the name.
     */
    private synchronized ClientSubscriptionValidationPolicy getSubscriptionPolicyImpl(String name) {
        if (!theSubscriptionPolicies.containsKey(name)) {
            // double checked locking to ensure policy is loaded once
            synchronized (this) {
                if (!theSubscriptionPolicies.containsKey(name)) {
                    // policy not in the map
                    ClientSubscriptionValidationPolicyImpl policy = null;
                    try {
                        policy = loadSubscriptionPolicy(name);
                    } catch (Throwable ex) {
                        Logs.getLogger().severe("Failed to load Client Subscription Validation Policy '" + name + "'", ex);
                        policy = null;
                    }
                    // add policy to the map, even if it is null
                    theSubscriptionPolicies.put(name, policy);
                }
            }
        }
        // return policy in the map, possibly null
        return theSubscriptionPolicies.get(name);
    }

    /**
     * Null data from the persistence service means no file is configured or the file is missing,
     * and yields no policy.
     */
    private ClientSubscriptionValidationPolicyImpl loadSubscriptionPolicy(String name) throws DiffusionException {
        ClientValidationPolicyData data = thePersistenceService.loadSubscriptionPolicy(name);
        if (data != null) {
            return new ClientSubscriptionValidationPolicyImpl(name, data);
        }
        else {
            return null;
        }
    }

    // Save

    static void saveConnectionPolicy(ClientConnectionValidationPolicyImpl policy) throws APIException {
        instance().saveConnectionPolicyImpl(policy);
    }

    /**
     * Any failure, including a missing file configuration reported by the persistence service, is
     * rethrown as APIException with the policy in the message.
     */
    private void saveConnectionPolicyImpl(ClientConnectionValidationPolicyImpl policy) throws APIException {
        try {
            thePersistenceService.saveConnectionPolicy(policy.getName(), policy.getData());
        }
        catch (Throwable ex) {
            throw new APIException("Unable to save connection policy " + policy, ex);
        }
    }

    static void saveSubscriptionPolicy(ClientSubscriptionValidationPolicyImpl policy) throws APIException {
        instance().saveSubscriptionPolicyImpl(policy);
    }

    private void saveSubscriptionPolicyImpl(ClientSubscriptionValidationPolicyImpl policy) throws APIException {
        try {
            thePersistenceService.saveSubscriptionPolicy(policy.getName(), policy.getData());
        }
        catch (Throwable ex) {
            throw new APIException("Unable to save subscription policy " + policy, ex);
        }
    }

}
