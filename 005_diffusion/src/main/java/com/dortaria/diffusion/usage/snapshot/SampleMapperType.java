package com.dortaria.diffusion.usage.snapshot;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Container for all {@link SampleMapperType} instances identified by a parent enum.
 */
public enum SampleMapperType {

    /**
     * Fallback sample mapper if the mapper encountered could not be handled.<p>
     *
     * It returns a long value of -117.
     */
    UNKNOWN_MAPPER_TO_LONG(new FixedValueToLongSampleMapper(-117L)),

    /**
     * Sample mapper that returns the sample value as a long.
     */
    VALUE_TO_LONG(new ValueToLongSampleMapper()),

    /**
     * Sample mapper that returns the sample label at index 0 as a String.
     */
    LABEL_VALUE_0_TO_STRING(new LabelValue0ToStringSampleMapper()),

    /**
     * Sample mapper that summarized client connection counts by type (currently only Java Gateway
     * connections counts are returned).
     */
    CLIENT_CONNECTION_COUNTS_TO_STRING(new ClientConnectionCountsToStringSampleMapper());

    /**
     * Keys are the exact, case-sensitive constant names.
     */
    private static final Map<String, SampleMapperType> MAPPINGS = new HashMap<>();
    static {
        // This runs after all constants are built, because MAPPINGS is declared after them.
        // Constructors must not use MAPPINGS, which is still null at that point.
        for (SampleMapperType type : SampleMapperType.values()) {
            MAPPINGS.put(type.name(), type);
        }
    }

    /**
     * One mapper instance exists per constant and is shared by every creator that uses it, hence
     * the thread-safety rule on SampleMapper.
     */
    private final SampleMapper<?> sampleMapper;

    /**
     * Constructor.<p>
     *
     * @param sampleMapper the actual sample mapper
     */
    SampleMapperType(final SampleMapper<?> sampleMapper) {
        this.sampleMapper = Objects.requireNonNull(sampleMapper);
    }

    /**
     * Returns the sample mapper associated with this type.<p>
     *
     * @return the sample mapper
     */
    public SampleMapper<?> getSampleMapper() {
        return this.sampleMapper;
    }

    /**
     * Returns the {@link SampleMapperType} corresponding to the passed name if this instances has that type of
     * mapper and {@link #UNKNOWN_MAPPER_TO_LONG} otherwise.<p>
     *
     * @param name the name associated with this type
     * @return the sample mapper type
     */
    public static SampleMapperType valueOfOrDefault(final String name) {
        // An unknown name, or null (which HashMap accepts as a key), gives UNKNOWN_MAPPER_TO_LONG,
        // whose samples all map to -117.
        return MAPPINGS.getOrDefault(name, UNKNOWN_MAPPER_TO_LONG);
    }
}
