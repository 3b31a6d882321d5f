/*
 * Each run overload forwards to the one with fewer arguments, ending at the empty no-argument run,
 * so subclasses override only the variant they need.
 */
package com.dortaria.diffusion.publishers.diffusion;

import com.dortaria.diffusion.api.message.MessageSource;
import com.dortaria.diffusion.api.message.TopicMessage;

public abstract class HelperAction {
    public void run() {
    }

    public void run(TopicMessage message) {
        run();
    }

    public void run(TopicMessage message, MessageSource messageSource) {
        run(message);
    }
}
