/*
 * Base for work queued to an acceptor; its selector thread calls execute, which each subclass
 * supplies.
 */
package com.dortaria.diffusion.nio.acceptor;

abstract class AcceptorRequest {

    private final Acceptor theAcceptor;

    AcceptorRequest(Acceptor acceptor) {
        theAcceptor = acceptor;
    }

    final Acceptor getAcceptor() {
        return theAcceptor;
    }

    abstract void execute();

}
