package com.dortaria.diffusion.multiplexer;

import com.dortaria.diffusion.management.Description;
import com.dortaria.diffusion.management.DocumentedMBean;

/**
 * Management interface to the multiplexer manager
 */
@DocumentedMBean
@Description("Management interface to the multiplexer manager")
public interface MultiplexerManagerMBean {

  /**
   * @return the number of multiplexers
   */
  @Description("the number of multiplexers")
  int getNumberOfMultiplexers();
}
