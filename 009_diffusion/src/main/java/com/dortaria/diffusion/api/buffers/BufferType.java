package com.dortaria.diffusion.api.buffers;

/**
 * This class represents the type of byte buffer, either direct or heap.
 * <ul>
 *   <li>Direct - byte buffers are normally allocated by the operating system
 *     kernel to enable higher performance IO operations.
 *   <p>Not all platforms support direct byte buffers, and some platforms do not
 *      enable higher operating performance.  For details refer to your operating
 *      system specific Java documentation and use direct byte buffers only
 *      when advised to do so.
 *   <li>Heap - byte buffers are allocated by the Java virtual machine.  They are
 *      standard Java byte buffers and should perform on all platforms.
 * </ul>
 */
public enum BufferType
{
    /**  Direct buffer type */
    DIRECT,

    /** Heap buffer type */
    HEAP
}
