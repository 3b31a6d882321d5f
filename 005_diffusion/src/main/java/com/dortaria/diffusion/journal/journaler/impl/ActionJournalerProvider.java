package com.dortaria.diffusion.journal.journaler.impl;

import com.dortaria.diffusion.api.config.JournalConfig;
import com.dortaria.diffusion.journal.journaler.ActionJournaler;
import com.dortaria.diffusion.journal.registry.JournableActionRegistry;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.utils.ConfigurationUtils;
import org.picocontainer.injectors.ProviderAdapter;

import java.util.Collection;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * A provider for the desired action journaler.
 * <p>
 * The formatter can be configured via the system properties under the key
 * <code>diffusion.journal.formatter</code> and can be one of:
 *
 * <ul>
 * <li><code>json</code> default</li>
 * <li><code>simple</code></li>
 * <li><code>null-noop</code></li>
 * </ul>
 */
@Immutable
public final class ActionJournalerProvider extends ProviderAdapter {
    private static final Logger LOG = I18nLogger.getLogger(ActionJournalerProvider.class);

    /**
     * The system property key for the formatter. Its values align with the journaler type names.
     */
    @SuppressWarnings("javadoc")
    public static final String DIFFUSION_JOURNAL_FORMATTER = "diffusion.journal.formatter";

    private final JournalConfig journalConfig;
    private final String formatter;

    /**
     * Creates the action journaler provider.
     *
     * @param journalConfig the journal config
     */
    public ActionJournalerProvider(JournalConfig journalConfig) {
        this.journalConfig = journalConfig;
        // Read once when the provider is built, so a later change to the property has no effect
        // here. When the property is unset, json is used.
        this.formatter = ConfigurationUtils.getSystemProperty(DIFFUSION_JOURNAL_FORMATTER, ActionJournalerJsonImpl.JSON_TYPE_NAME);
    }

    /**
     * Returns the correct action journaler.
     *
     * @param journableActionRegistry the enabled journaled actions
     * @return the journaler
     */
    public ActionJournaler provide(JournableActionRegistry journableActionRegistry) {
        // Config enabled=false gives the no-op journaler whatever the formatter says.
        ActionJournaler actionJournaler = new ActionJournalFactoryImpl().createJournaler(journableActionRegistry, journalConfig.isEnabled(), formatter,
                journalConfig.getSessionProperties());
        // The "is" or "not" word comes from the journaler that was built, not from the config. A
        // "null-noop" formatter reports "not" even when the config enables journaling.
        if (LOG.isInfoEnabled()) {
            boolean journalerEnabled = actionJournaler.isJournalerEnabled();
            String journalerEnabledWord = journalerEnabled ? "is" : "not";
            LOG.info("JOURNAL_JOURNALER_PROVIDER_ENABLED", journalerEnabledWord);
            if (journalerEnabled) {
                // The overview logs only the number of journaled actions, not their names.
                Collection<String> journalingEnabledActionNames = journableActionRegistry.getAllJournalingEnabledActionNames();
                LOG.info("JOURNAL_JOURNALER_PROVIDER_OVERVIEW", 
                actionJournaler.getTypeName(), Integer.valueOf(journalingEnabledActionNames.size()));
            }
        }
        return actionJournaler;
    }

}
