package com.dortaria.diffusion.command.sender;

/**
 * Thrown when an outgoing service call is made for a service that the other
 * side does not support.
 *
 */
public class UnsupportedServiceRequestException
    extends ServiceException {

}
