/*
 * Marks update values, redeclaring equals, hashCode and toString in the contract.
 */
package com.dortaria.diffusion.client.content.update;

/**
 * An update.
 *
 */
@Deprecated
public interface Update
{
	@Override
	int hashCode();

	@Override
	boolean equals(Object other);

	@Override
	String toString();
}
