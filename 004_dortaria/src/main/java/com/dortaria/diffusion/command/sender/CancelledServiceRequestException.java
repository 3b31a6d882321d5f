package com.dortaria.diffusion.command.sender;

/**
 * Thrown when an outgoing service call is cancelled.
 *
 */
public class CancelledServiceRequestException
    extends ServiceException {

}
