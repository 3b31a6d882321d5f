/*
 * Hands out topic ids from one counter shared by every instance, starting at 0 and rising by one
 * per call.
 */
package com.dortaria.diffusion.topic.details;

import com.dortaria.diffusion.topics.TopicId;
import com.dortaria.diffusion.topics.TopicIdImpl;

import java.util.concurrent.atomic.AtomicInteger;

import net.jcip.annotations.ThreadSafe;

/**
 * Thread-safe {@link TopicId} generator.
 *
 */
@ThreadSafe
public final class LocalTopicIdGenerator implements TopicIdGenerator {
  private static final AtomicInteger nextValue = new AtomicInteger();

  @Override
  public TopicId getTopicId() {
    int idValue = nextValue.getAndIncrement();
    // After Integer.MAX_VALUE the counter wraps to Integer.MIN_VALUE, so the call after id
    // 2147483647 throws, and later calls keep throwing while the counter stays negative.
    if (idValue < 0) {
      throw new IllegalStateException(
          "Positive integers to create Ids from have been exhausted");
    }
    return new TopicIdImpl(idValue);
  }
}
