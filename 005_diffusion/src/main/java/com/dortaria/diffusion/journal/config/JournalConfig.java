package com.dortaria.diffusion.journal.config;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Encapsulates the configuration settings for the journal.
 */
@Immutable
public final class JournalConfig {

    private final boolean isJournalerEnabled;
    private final String formatter;
    private final String overrideConfigDirectory;
    private final List<String> journalSessionProperties;

    /**
     * Constructor.
     */
    public JournalConfig() {
        // Boolean.getBoolean is true only when the property equals "true", ignoring case. An unset
        // property or any other value disables the journaler. Formatter and directory stay null
        // when unset.
        this(Boolean.getBoolean("diffusion.journal.enabled"),
            System.getProperty("diffusion.journal.formatter"),
            System.getProperty("diffusion.journal.config.dir"),
            parseSessionProperties(System.getProperty("diffusion.journal.session.properties"))
        );
    }

    /**
     * Constructor.
     */
    public JournalConfig(
        boolean isJournalerEnabled,
        String formatter,
        String overrideConfigDirectory,
        List<String> journalSessionProperties
    ) {
        this.isJournalerEnabled = isJournalerEnabled;
        this.formatter = formatter;
        this.overrideConfigDirectory = overrideConfigDirectory;
        // The list is wrapped, not copied, so later changes to the caller's list show through. A
        // null list fails here.
        this.journalSessionProperties = Collections.unmodifiableList(journalSessionProperties);
    }


    /**
     * Whether the journaler is enabled.
     */
    public boolean isJournalerEnabled() {
        return isJournalerEnabled;
    }

    /**
     * The name of the formatter to use with the journals.
     */
    public String getFormatter() {
        return formatter;
    }

    /**
     * If set, the name of a directory from which to load configuration that
     * overrides the journal configuration.
     */
    public String getOverrideConfigDirectory() {
        return overrideConfigDirectory;
    }

    /**
     * Session properties with which to configure the session journal.
     */
    public List<String> getJournalSessionProperties() {
        return journalSessionProperties;
    }

    /**
     * Splits the comma separated session properties. If none are set, the single value '$none' is returned,
     * meaning that no session properties are logged for each session.
     */
    private static List<String> parseSessionProperties(String systemProperty) {
        // Splitting keeps surrounding spaces, so "a, b" yields "a" and " b". The list from
        // Arrays.asList is fixed-size.
        return systemProperty == null ? Collections.singletonList("$none") : Arrays.asList(systemProperty.split(","));
    }
}
