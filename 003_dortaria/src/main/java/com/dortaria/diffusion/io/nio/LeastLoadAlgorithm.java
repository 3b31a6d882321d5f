package com.dortaria.diffusion.io.nio;

/**
 * Selects a LoadBalanceable by requesting each balanceable's current load.
 * Returns the one with the smallest load. If there is more than one balanceable
 * with lowest load, the first of them is returned.
 */
public final class LeastLoadAlgorithm implements LoadBalancerAlgorithm {

    /**
     * An array with all the balanceable resources
     */
    private LoadBalanceable[] theResources;

    /**
     * {@inheritDoc}
     */
    @Override
    public LoadBalanceable getBalanceable() {
        LoadBalanceable minLoadedResource = null;
        // The strict comparison keeps the first of equally loaded resources. An empty array
        // returns null, and so does one where every load is Integer.MAX_VALUE.
        int lowestCount = Integer.MAX_VALUE;
        int muxCount = 0;

        for (LoadBalanceable mux : theResources) {
            muxCount = mux.getLoad();

            if (muxCount < lowestCount) {
                minLoadedResource = mux;
                lowestCount = muxCount;
            }
        }

        return minLoadedResource;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dortaria.diffusion.io.nio.LoadBalancerAlgorithm#setBalanceables(com.dortaria.diffusion.io.nio.LoadBalanceable[])
     */
    @Override
    public void setBalanceables(LoadBalanceable[] multiplexers) {
        // The array is stored as given, not copied.
        theResources = multiplexers;
    }

}
