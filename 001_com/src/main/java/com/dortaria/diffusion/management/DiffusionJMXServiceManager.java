package com.dortaria.diffusion.management;

import com.dortaria.diffusion.exceptions.DiffusionException;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Every method declares RemoteException, as a java.rmi.Remote interface requires. mount also
 * reports its own failures as DiffusionException.
 */
@SuppressWarnings("javadoc")
interface DiffusionJMXServiceManager extends Remote {

     String SERVICE_NAME = "DiffusionServiceManager";

    /**
     * @param theDomainName
     * @param theCredentials
     * @throws RemoteException - if remote error occurs
     * @throws DiffusionException - if other error occurs
     */
    void mount(String theDomainName, String theCredentials[]) throws RemoteException, DiffusionException;

    /**
     * @param theDomainName
     * @throws RemoteException - if remote error occurs
     */
    void unMount(String theDomainName) throws RemoteException;

    /**
     * @throws RemoteException - if remote error occurs
     */
    void close() throws RemoteException;
}
