/*
 * Contract for a news source that can be started and stopped.
 */
package com.dortaria.diffusion.demos.publishers.trader;

public interface NewsEngine
{
    public void  start();
    
    public void  stop();

}
