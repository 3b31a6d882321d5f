package com.dortaria.diffusion.multiplexer;

import com.dortaria.diffusion.management.Description;
import com.dortaria.diffusion.management.DocumentedMBean;

/**
 * Management interface to the event driven multiplexer
 * 
 */
@Description("Management interface to the event driven multiplexer")
@DocumentedMBean
interface EventDrivenMultiplexerMBean extends MultiplexerMBean {

}
