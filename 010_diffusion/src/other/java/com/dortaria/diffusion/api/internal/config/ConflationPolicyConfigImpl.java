package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConflationConfig;
import com.dortaria.diffusion.api.config.ConflationPolicyConfig;
import com.dortaria.diffusion.api.conflation.MessageMatcher;
import com.dortaria.diffusion.api.conflation.MessageMerger;
import com.dortaria.diffusion.api.internal.conflation.CachingMessageMerger;
import com.dortaria.diffusion.api.internal.conflation.MessageMergerBulkhead;

/**
 * Implementation of {@link ConflationPolicyConfig}.
 *
 */
public final class ConflationPolicyConfigImpl extends ConfigImpl implements ConflationPolicyConfig {
    /**
     * All fields are final and there are no setters, so a policy cannot change after construction.
     */
    private final ConflationConfig theOwner;
    private final String theName;
    private final ConflationPolicyConfig.Mode theMode;
    private final MessageMatcher theMatcher;
    private final MessageMerger theMerger;

    /**
     * Constructor.
     *
     * @param conflation the owning conflation configuration
     * @param name the policy name
     * @param mode the conflation mode, or null for REPLACE
     * @param matcher the message matcher, or null for the default matcher
     * @param merger the message merger, or null for none
     */
    public ConflationPolicyConfigImpl(
            ConflationConfig conflation,
            String name,
            ConflationPolicyConfig.Mode mode,
            MessageMatcher matcher,
            MessageMerger merger) {

        theOwner = conflation;
        theName = name;
        // A null mode becomes REPLACE, so getMode never returns null.
        if (mode == null) {
            theMode = ConflationPolicyConfig.Mode.REPLACE;
        }
        else {
            theMode = mode;
        }
        // A null matcher becomes MessageMatcher.DEFAULT, so getMatcher never returns null.
        if (matcher == null) {
            theMatcher = MessageMatcher.DEFAULT;
        }
        else {
            theMatcher = matcher;
        }
        // The supplied merger is wrapped, first in MessageMergerBulkhead and then in
        // CachingMessageMerger. getMerger therefore returns the wrapper and never the instance
        // passed in, and it returns null when no merger was given.
        if (merger != null) {
            theMerger = new CachingMessageMerger(new MessageMergerBulkhead(merger));
        }
        else {
            theMerger = null;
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

}
