package com.dortaria.diffusion.control.registration;

/**
 * The result of registering a will.
 *
 */
public enum WillRegistrationResult {
    /**
     * The will was registered.
     */
    SUCCESS,
    /**
     * A registration of another control group exists for the topic.
     */
    GROUP_CONFLICT_WITH_EXISTING_REGISTRATION,
    /**
     * A registration exists on the same branch of the topic tree.
     */
    TOPIC_TREE_CONFLICT_WITH_EXISTING_REGISTRATION
}
