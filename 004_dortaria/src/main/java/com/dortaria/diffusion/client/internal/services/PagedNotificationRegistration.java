/*
 * Declares the one operation that attaches a paged notification listener, given together with an
 * InternalTopics value.
 */
package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.features.impl.InternalTopics;

/**
 * Service responsible for registering paged notifications
 */
public interface PagedNotificationRegistration {

    void register(
        InternalTopics paging,
        InternalTopics.PagedNotificationListener topicNotificationListener);
}
