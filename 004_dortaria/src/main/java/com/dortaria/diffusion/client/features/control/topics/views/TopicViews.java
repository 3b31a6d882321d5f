package com.dortaria.diffusion.client.features.control.topics.views;

import com.dortaria.diffusion.client.session.Feature;

/**
 * Feature that manages {@link TopicView}s.
 */
public interface TopicViews extends Feature {
}
