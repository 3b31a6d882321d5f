package com.dortaria.diffusion.journal.command.impl;

import com.dortaria.diffusion.journal.Journable;
import com.dortaria.diffusion.journal.command.CommandContextExtractor;
import com.dortaria.diffusion.journal.registry.JournableActionRegistry;

import java.util.Collections;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * A command context extractor that has a fallback extractor if the command isn't <code>Journable</code>.
 * <p>
 * This uses the context of commands that support <code>Journable</code>. If however, a command doesn't support it,
 * the fallback extractor is used.
 * <p>
 * The static builder method
 * {@link JournableCommandContextExtractorWithFallbackImpl#createCommandExtractor(JournableActionRegistry)} creates
 * the extractor with the basic builder that uses a toString(), you could create your own implementation which gives
 * you more detailed control.
 */
@Immutable
public final class JournableCommandContextExtractorWithFallbackImpl<C>
        extends AbstractCommandContextExtractorImpl<C> {

    private final JournableActionRegistry journableActionRegistry;
    private final CommandContextExtractor<C> fallbackExtractor;

    /**
     * This creates the extractor with a basic implementation using the <code>toString</code> method.
     *
     * @param journableActionRegistry the registry to see if the action is to be journaled or not
     * @param <C>                     the command type
     * @return the command context extractor
     */
    public static <C> CommandContextExtractor<C> createCommandExtractor(
            JournableActionRegistry journableActionRegistry) {
        // The default fallback records the command's toString() result. See
        // ToStringCommandContextExtractorImpl for the exact keys.
        return createCommandExtractor(
                journableActionRegistry,
                new ToStringCommandContextExtractorImpl<>());
    }

    /**
     * Creates the extractor with the given fallback extractor.
     *
     * @param journableActionRegistry the registry
     * @param fallbackExtractor       the fallback extractor
     * @param <C>                     command type
     * @return the command extractor
     */
    public static <C> CommandContextExtractor<C> createCommandExtractor(
            JournableActionRegistry journableActionRegistry,
            CommandContextExtractor<C> fallbackExtractor) {
        return new JournableCommandContextExtractorWithFallbackImpl<>(journableActionRegistry, fallbackExtractor);
    }

    /**
     * Neither argument is checked. A null registry fails on the first non-null command, and a null
     * fallback fails on the first non-Journable one.
     */
    private JournableCommandContextExtractorWithFallbackImpl(
            JournableActionRegistry journableActionRegistry,
            CommandContextExtractor<C> fallbackExtractor) {

        this.journableActionRegistry = journableActionRegistry;
        this.fallbackExtractor = fallbackExtractor;
    }

    @Override
    public Map<String, Object> doApply(Integer actionId, C command) {
        // Checked first, so for a disabled action the command is never touched. Neither
        // getJournableContext nor the fallback's toString runs, and the caller gets an empty map.
        if (!journableActionRegistry.isActionJournalingEnabled(actionId)) {
            return Collections.emptyMap();
        }
        // A Journable command supplies its own context. The fallback is used only for commands
        // that are not Journable.
        if (command instanceof Journable) {
            return ((Journable) command).getJournableContext();
        }
        // Goes through the fallback's apply, so any extractor can serve here, including another
        // wrapped one.
        return fallbackExtractor.apply(actionId, command);
    }

    CommandContextExtractor<C> getFallbackExtractor() {
        return fallbackExtractor;
    }

}
