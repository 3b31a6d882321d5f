package com.dortaria.diffusion.security.persistence.dsl;

/**
 * Enumeration containing the versions of the security language.
 *
 */
public enum SecurityLanguageVersion {
    SECURITY_LANGUAGE_V1(1),
    SECURITY_LANGUAGE_V2(2);

    /**
     * This is the number written after "language version" in the DSL.
     */
    private int version;

    private SecurityLanguageVersion(int version) {
        this.version = version;
    }

    public int version() {
        return this.version;
    }
}
