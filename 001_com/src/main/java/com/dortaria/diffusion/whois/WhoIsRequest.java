package com.dortaria.diffusion.whois;

/**
 * Small class to store details of a WhoIs Request.
 * Requests are queued and then polled by WhoIsRunner.
 *
 */
final class WhoIsRequest {

    /**
     * Address and listener are set once at construction and never changed afterwards.
     */
    private String theAddress;

    /**
     * Handed back through getListener along with the address it was queued with.
     */
    private WhoIsListener theListener;

    /**
     * Constructor
     * 
     * @param address
     *            the IP address of the device to whois
     * @param listener
     *            to send the response
     */
    WhoIsRequest(String address, WhoIsListener listener) {
        theAddress = address;
        theListener = listener;
    }

    /**
     * @return the theAddress
     */
    final String getAddress() {
        return theAddress;
    }

    /**
     * @return the theListener
     */
    final WhoIsListener getListener() {
        return theListener;
    }
}
