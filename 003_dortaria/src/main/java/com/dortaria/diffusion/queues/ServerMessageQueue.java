/*
 * Builds an outbound queue over a non-concurrent message queue, sized and set up from a queue
 * configuration or from a bare depth.
 */
package com.dortaria.diffusion.queues;

import com.dortaria.diffusion.api.config.QueueConfig;

public abstract class ServerMessageQueue extends OutboundMessageQueue {

  ServerMessageQueue(QueueConfig queueDefinition) {
    super(queueDefinition.getMaximumDepth(), new NotConcurrentMessageQueue());
    
    if (queueDefinition.autoFragments()) {
      setAutoFragmenting(true);
    }
    
    // A failure while setting thresholds is only printed, so construction still goes on to apply
    // conflation.
    try {
      setThresholds(queueDefinition.getLowerThreshold(), queueDefinition.getUpperThreshold());
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    setConflation(queueDefinition.conflates());
  }

  ServerMessageQueue(int size) {
    super(size, new NotConcurrentMessageQueue());
  }

}
