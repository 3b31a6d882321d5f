package com.dortaria.diffusion.client.internal.routing;

import net.jcip.annotations.ThreadSafe;

/**
 * Topic specifications shared between the topics that have equal ones, so that each distinct
 * specification is held once.
 */
@ThreadSafe
public final class InternedTopicSpecifications {
}
