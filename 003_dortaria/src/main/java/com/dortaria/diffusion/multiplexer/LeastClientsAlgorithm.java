package com.dortaria.diffusion.multiplexer;

/**
 * <p>A simple load balancing algorithm which selects the multiplexer with
 * the fewest clients for an incoming connection request. Note that the
 * selection is not synchronized, so two connections handled by different
 * threads at the same instant may be assigned to the same multiplexer.</p>
 */
public final class LeastClientsAlgorithm implements LoadBalancerAlgorithm
	{
	//------------------------------------------------------------------------
	// Fields
	//------------------------------------------------------------------------
	
	private Multiplexer[] theMultiplexers;
	
	
	//------------------------------------------------------------------------
	// Methods : LoadBalancerAlgorithm implementation
	//------------------------------------------------------------------------

	/**
	 * <p>Returns a multiplexer selected by the load balancer. Note that 
	 * it is possible that more than one incoming client may concurrently
	 * choose the same Multiplexer, as the algorithm for selection is 
	 * not 'locked'. For a full description, see the comment at the head
	 * of this class.</p> 
	 * 
	 * @return Multiplexer
	 */
	@Override
	public Multiplexer getMultiplexer()
		{
		// Prime at worst case position
		Multiplexer resultingMux = null;
		int lowestCount = Integer.MAX_VALUE;
		
		int muxCount = 0;
		
		for( final Multiplexer mux : theMultiplexers )
			{
			muxCount = mux.getNumberOfClients();
			
			if ( muxCount < lowestCount )
				{
				resultingMux = mux;
				lowestCount = muxCount;
				}
			}
		
		// The next multiplexer based on the algorithm
		return resultingMux;
		}
	
	/**
	 * <p>Sets the array of multiplexers for this balancer to choose from.</p>
	 * 
	 * @param someMultiplexers the multiplexers
	 */
	@Override
	public void setMultiplexers( final Multiplexer[] someMultiplexers )
		{
		theMultiplexers = someMultiplexers;
		}
			
	}
