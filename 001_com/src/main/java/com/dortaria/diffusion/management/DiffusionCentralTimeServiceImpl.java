package com.dortaria.diffusion.management;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

/**
 * Remote service returning the current time of this VM
 */
public final class DiffusionCentralTimeServiceImpl extends UnicastRemoteObject implements DiffusionCentralTimeService {

    private static final long serialVersionUID = 1L;

    /**
     * Protected Constructor
     * 
     * @throws RemoteException - default exception
     */
    protected DiffusionCentralTimeServiceImpl() throws RemoteException {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getTime() throws RemoteException {
        // Wall-clock milliseconds since the epoch on this VM, so values can jump when the system
        // clock is changed.
        return System.currentTimeMillis();
    }
}
