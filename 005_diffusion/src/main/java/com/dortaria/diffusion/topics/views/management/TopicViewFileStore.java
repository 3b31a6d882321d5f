package com.dortaria.diffusion.topics.views.management;

import com.dortaria.diffusion.persistence.file.logging.SerialisedObjectFileStore;
import com.dortaria.diffusion.topics.views.TopicViewModel;

/**
 * File store of serialised topic views.
 *
 */
public interface TopicViewFileStore extends SerialisedObjectFileStore<TopicViewModel> {
}
