package com.dortaria.diffusion.usage;

/**
 * The part a server plays in usage reporting, as given by its licence.
 */
public enum UsageType {

    /**
     * The server does not report usage.
     */
    NONE('N'),

    /**
     * The server reports its usage to a usage collector.
     */
    USAGE_PROVIDER('P'),

    /**
     * The server collects the usage reported by providers.
     */
    USAGE_COLLECTOR('C');

    private final char code;

    UsageType(char code) {
        this.code = code;
    }

    /**
     * @return the one-character code written for this type
     */
    public char getCode() {
        return code;
    }
}
