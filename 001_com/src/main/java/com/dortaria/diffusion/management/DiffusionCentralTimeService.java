package com.dortaria.diffusion.management;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Remote service returning the current time of the management VM, so that
 * the VMs it manages can compare their clocks with one time source.
 */
public interface DiffusionCentralTimeService extends Remote {

    /**
     * @return the current time of the VM serving this, in milliseconds since
     *         the epoch
     * @throws RemoteException if the remote call fails
     */
    long getTime() throws RemoteException;
}
