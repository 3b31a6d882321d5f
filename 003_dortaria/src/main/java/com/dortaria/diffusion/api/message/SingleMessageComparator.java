/*
 * Treats any two topic messages as equal by overriding the base comparator's equality hook.
 */
package com.dortaria.diffusion.api.message;

/**
 * A single (always constant) message comparator.
 */
public final class SingleMessageComparator extends
    TopicMessageComparator {
    
    @Override
    protected boolean equalsTopicMessage(TopicMessage message1,
                                         TopicMessage message2) {
        // Neither argument is read, so message contents never change the result.
        return true;
    }
}
