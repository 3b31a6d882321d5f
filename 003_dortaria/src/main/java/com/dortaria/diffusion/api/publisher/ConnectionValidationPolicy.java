package com.dortaria.diffusion.api.publisher;

import com.dortaria.diffusion.xmlproperties.connectionvalidationpolicy.Addresses;

import java.net.InetSocketAddress;
import java.util.Locale;

/**
 * The interface to connection validation policy implementations.
 *
 */
public interface ConnectionValidationPolicy {
    /**
     * Is the remote address valid?
     *
     * @param remoteAddress
     *            the remote address to check
     * @return true if the connection is valid
     */
    boolean isRemoteAddressValid(String remoteAddress);

    /**
     * Is the client valid?
     *
     * @param client
     *            the client
     * @return true if the client is valid
     */
    boolean isClientValid(Client client);

    /**
     * Is the connection valid?
     *
     * @param remoteAddress
     *            the InetSocketAddress to check
     * @param locale
     *            the Locale to check
     * @return true if the connection is valid
     */
    boolean isConnectionValid(InetSocketAddress remoteAddress, Locale locale);

    /**
     * Does this policy resolve names to address?
     *
     * @return true if domain names are resolved
     */
    boolean hasResolvedNames();

    /**
     * Get the policy name.
     *
     * @return the name
     */
    String getName();

    /**
     * Get the type of policy.
     *
     * @return the policy type.
     */
    String getType();

    /**
     * Get the results of the filter.
     *
     * @return the value of the filter attribute
     */
    boolean isAutomatic();

    /**
     * Get the value of the addresses field.
     *
     * @return the value of the addresses field.
     */
    Addresses getAddresses();

    /**
     * Get the value of the locale field.
     *
     * @return the value of the locale field.
     */
    com.dortaria.diffusion.xmlproperties.connectionvalidationpolicy.Locale getLocale();

    /**
     * Set the name of this policy.
     *
     * @param value
     *            the name of this policy
     */
    void setName(String value);

    /**
     * Set the type of this policy.
     *
     * @param value
     *            the type of this policy
     */
    void setType(String value);

    /**
     * Set the filter attribute.
     *
     * @param value
     *            the filter value.
     */
    void setAutomatic(Boolean value);

    /**
     * Set the addresses field.
     *
     * @param value
     *            the value of the addresses field.
     */
    void setAddresses(Addresses value);

    /**
     * Set the locale field.
     *
     * @param value
     *            the value of the locale field.
     */
    void setLocale(com.dortaria.diffusion.xmlproperties.connectionvalidationpolicy.Locale value);

}
