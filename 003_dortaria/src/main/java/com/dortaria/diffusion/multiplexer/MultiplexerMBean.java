package com.dortaria.diffusion.multiplexer;

import com.dortaria.diffusion.api.publisher.ClientMultiplexer;
import com.dortaria.diffusion.management.Description;

/**
 * Management interface to the multiplexer
 */
@Description("Management interface to the multiplexer")
public interface MultiplexerMBean extends ClientMultiplexer {

  /**
   * @return the time after which notifications shall be issued
   */
  @Description("The latency threshold of this multiplexer, after which notifications shall be sent")
  long getLatencyWarningTime();
}
