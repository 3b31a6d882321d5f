/*
 * Management view of a buffer pool that exposes its sizes and usage and lets core size and
 * retention change at runtime.
 */
package com.dortaria.diffusion.nio.buffers;

public interface ByteBufferPoolMBean {

    public int getBufferSize();

    public String getTotalAllocatedSize();

    public String getType();

    public int getSize();

    public int getNumberInUse();

    public int getCoreSize();

    public void setCoreSize(int coreSize);

    public int getRetention();

    public void setRetention(int retention);

}
