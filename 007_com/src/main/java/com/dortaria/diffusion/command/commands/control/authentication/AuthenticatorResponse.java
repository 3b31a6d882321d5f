package com.dortaria.diffusion.command.commands.control.authentication;

import com.dortaria.diffusion.client.security.authentication.Authenticator;

import java.util.Map;

import java8.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A class to represent responses from authenticators. It can represent allow,
 * deny, and abstain values.
 *
 */
@Immutable
public final class AuthenticatorResponse {

    /**
     * The type of response.
     */
    public enum TypeCode {
        /** The connection attempt will be denied. */
        DENY,
        /** The authenticator neither allows nor denies the connection. */
        ABSTAIN,
        /** The authenticator allows the connection. */
        ALLOW
    }

    /** Represents Deny. */
    public static final AuthenticatorResponse DENY =
        new AuthenticatorResponse(TypeCode.DENY);
    /** Represents Abstain. */
    public static final AuthenticatorResponse ABSTAIN =
        new AuthenticatorResponse(TypeCode.ABSTAIN);

    /**
     * Factory method for allow.
     *
     * @param properties
     *            properties associated with connection attempt
     * @return Allow response with associated properties
     */
    public static AuthenticatorResponse allow(Map<String, String> properties) {
        // Only ALLOW responses carry properties. The map is stored by reference, so later changes
        // to it by the caller show through this response.
        return new AuthenticatorResponse(TypeCode.ALLOW, properties);
    }

    /** Type of response. */
    private final TypeCode type;
    /** Response properties; null if this is not an allow response. */
    private final Map<String, String> properties;

    /**
     * DENY and ABSTAIN carry no properties, so properties stays null for them. getProperties
     * relies on this rule.
     */
    private AuthenticatorResponse(TypeCode type) {
        this(type, null);
    }

    private AuthenticatorResponse(TypeCode type,
        Map<String, String> properties) {
        this.type = type;
        this.properties = properties;
    }

    /**
     * Get the type of this response.
     *
     * @return the type
     */
    public TypeCode getType() {
        return type;
    }

    /**
     * Get the properties of this response. Non-null only if the response
     * type is {@link TypeCode#ALLOW}.
     *
     * @return the properties
     */
    public Map<String, String> getProperties() {
        return properties;
    }

    /**
     * Called when authentication is complete to apply this response to the
     * given callback.
     *
     * @param callback The callback to apply this response to.
     */
    public void apply(Authenticator.Callback callback) {
        switch (type) {
            case ALLOW:
                callback.allow(properties);
                break;
            case ABSTAIN:
                callback.abstain();
                break;
            case DENY:
            // DENY shares the default branch, so a type not listed above results in a deny rather
            // than an allow.
            default:
                callback.deny();
                break;
        }
    }

    @Override
    public int hashCode() {
        // A null properties map adds 0, so DENY and ABSTAIN hash on their type alone. This is
        // consistent with the null-tolerant comparison in equals.
        return 31 * type.hashCode() + (properties == null
            ? 0
            : properties.hashCode());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The class is final, so comparing getClass() is equivalent to an instanceof check.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        AuthenticatorResponse that = (AuthenticatorResponse) o;
        return type == that.type && Objects.equals(properties,
            that.properties);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(50);
        sb.append("AuthenticatorResponse [type=").append(type);
        // Deny and abstain responses have no properties, so that part is left out. For example,
        // the text reads "AuthenticatorResponse [type=DENY]".
        if (properties != null) {
            sb.append(", properties=").append(properties);
        }
        sb.append(']');
        return sb.toString();
    }
}
