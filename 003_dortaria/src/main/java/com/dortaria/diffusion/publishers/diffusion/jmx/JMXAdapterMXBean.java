/*
 * Management interface registered for JMXAdapter, exposing its attribute poll period in
 * milliseconds as a read-only value.
 */
package com.dortaria.diffusion.publishers.diffusion.jmx;

import com.dortaria.diffusion.management.Description;
import com.dortaria.diffusion.management.DocumentedMBean;

@Description("Management interface to the adapter that reflects MBean attributes and notifications as Diffusion Topics")
@DocumentedMBean
public interface JMXAdapterMXBean
{
    @Description("MBean attribute poll frequency, in milliseconds")
    long getUpdateFrequency();
}
