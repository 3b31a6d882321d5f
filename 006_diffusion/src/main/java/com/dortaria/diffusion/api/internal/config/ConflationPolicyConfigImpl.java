package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConflationConfig;
import com.dortaria.diffusion.api.config.ConflationPolicyConfig;
import com.dortaria.diffusion.api.conflation.MessageMatcher;
import com.dortaria.diffusion.api.conflation.MessageMerger;
import com.dortaria.diffusion.api.internal.conflation.CachingMessageMerger;

/**
 * Conflation policy configuration.
 */
public final class ConflationPolicyConfigImpl extends ConfigImpl implements ConflationPolicyConfig {

    /**
     * The owning conflation configuration
     */
    private final ConflationConfig theOwner;

    /**
     * The policy name
     */
    private final String theName;

    /**
     * The mode
     */
    private final Mode theMode;

    /**
     * The matcher
     */
    private final MessageMatcher theMatcher;

    /*
     * The merger
     */
    private final MessageMerger theMerger;

    /**
     * The caching runtime merger
     */
    private final MessageMerger theRuntimeMerger;

    /**
     * Constructor
     * @param config the owning conflation configuration
     * @param name the policy name
     * @param mode the mode
     * @param matcher the matcher
     * @param merger the merger
     */
    public ConflationPolicyConfigImpl(ConflationConfig config,
        String name, Mode mode, MessageMatcher matcher, MessageMerger merger) {
        theOwner = config;
        theName = name;
        // A null mode defaults to REPLACE.
        if (mode == null) {
            theMode = Mode.REPLACE;
        } else {
            theMode = mode;
        }
        // A null matcher falls back to MessageMatcher.DEFAULT, so getMatcher never returns null.
        if (matcher == null) {
            theMatcher = MessageMatcher.DEFAULT;
        } else {
            theMatcher = matcher;
        }
        theMerger = merger;
        // The merger given is kept as-is for getMerger. Runtime use goes through a caching
        // wrapper, and both are null when no merger was given.
        if (merger != null) {
            theRuntimeMerger = new CachingMessageMerger(merger);
        } else {
            theRuntimeMerger = null;
        }
    }

    @Override
    public ConflationConfig getConflation() {
        return theOwner;
    }
    @Override
    public String getName() {
        return theName;
    }

    @Override
    public ConflationPolicyConfig.Mode getMode() {
        return theMode;
    }

    @Override
    public MessageMatcher getMatcher() {
        return theMatcher;
    }

    @Override
    public MessageMerger getMerger() {
        return theMerger;
    }

    /**
     * Returns the caching wrapper, not the merger that was configured, or null if there is no
     * merger.
     */
    public MessageMerger getRuntimeMerger() {
        return theRuntimeMerger;
    }
}
