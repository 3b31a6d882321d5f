package com.dortaria.diffusion.api.publisher;

import com.dortaria.diffusion.api.APIException;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Specifies the methods which have to be implemented by a publisher client
 * policy.
 * <p>
 * Client policies allow clients to be rejected according to a set of
 * criteria.
 * </p>
 *
 * @see ClientConnectionValidationPolicy
 * @see ClientSubscriptionValidationPolicy
 */
public interface ClientValidationPolicy {

    /**
     * Validation criteria for the client's IP address.
     */
    public static final String ADDRESS = "address";

    /**
     * Validation criteria for the client's host name.
     */
    public static final String HOST_NAME = "hostName";

    /**
     * Validation criteria for the client's resolved host name.
     */
    public static final String RESOLVED_NAME = "resolvedName";

    /**
     * Validation criteria for the client's origin country location.
     */
    public static final String COUNTRY = "locale.country";

    /**
     * Validation criteria for the client's origin language location.
     */
    public static final String LANGUAGE = "locale.language";

    /**
     * Returns the name of the client validation policy.
     *
     * @return the name
     */
    String getName();

    /**
     * Returns the client validation policy type.
     *
     * @return the client validation policy type
     */
    ClientValidationPolicyType getType();

    /**
     * Returns true if the validation policy is managed internally.
     *
     * @return true if the policy is managed internally
     */
    boolean isAutomatic();

    /**
     * Returns the values for a set of criteria.
     *
     * @param criteria the criteria wanted
     * @return the set of values
     * @throws APIException if the values could not be obtained
     */
    LinkedHashSet<String> getValues(String criteria)
        throws APIException;

    /**
     * Adds a value for the criteria.
     *
     * @param criteria the criteria
     * @param value the value to add for the criteria
     * @return true if the value did not already exist in the policy
     * @throws APIException if the value could not be added
     */
    boolean addValue(String criteria, String value)
        throws APIException;

    /**
     * Adds a set of values for a criteria to the policy.
     *
     * @param criteria the criteria
     * @param values the set of values to add for the criteria
     * @throws APIException if the values could not be added
     */
    void addValues(String criteria, LinkedHashSet<String> values)
        throws APIException;

    /**
     * Removes a value from the policy.
     *
     * @param criteria the criteria
     * @param value the value to remove
     * @return true if the value was removed
     * @throws APIException if the value could not be removed
     */
    boolean removeValue(String criteria, String value)
        throws APIException;

    /**
     * Removes a set of values for a criteria from the policy.
     *
     * @param criteria the criteria
     * @param values the set of values to remove for the criteria
     * @throws APIException if the values could not be removed
     */
    void removeValues(String criteria, Set<String> values)
        throws APIException;

    /**
     * Removes all values for a criteria from the policy.
     *
     * @param criteria the criteria
     * @throws APIException if the values could not be removed
     */
    void removeValues(String criteria)
        throws APIException;

    /**
     * Removes all values from the policy.
     */
    void removeValues();

    /**
     * Saves the policy.
     *
     * @throws APIException if the policy could not be saved
     */
    void save() throws APIException;

    /**
     * Indicates whether the policy has criteria which depend on the client's
     * host name being resolved.
     *
     * @return true if resolved criteria are present
     */
    boolean hasResolvedCriteria();

    /**
     * Indicates whether the policy can validate the client.
     *
     * @param client the client
     * @return true if the client can be validated by this policy
     */
    boolean canValidate(Client client);
}
