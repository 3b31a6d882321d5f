package com.dortaria.diffusion.data;

import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.views.ReferenceSource;

/**
 * A topic that is also a reference source for topic views.
 *
 */
public interface SourceTopic extends ReferenceSource, Topic {

}
