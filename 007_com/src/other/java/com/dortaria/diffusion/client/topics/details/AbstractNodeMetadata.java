/*
 * Shared base for the fixed metadata tree nodes. It holds the parent group and fixes the data type
 * as record. It builds dotted full names by walking up through the parents, and it formats a label
 * from the subclass's display type and name.
 */
package com.dortaria.diffusion.client.topics.details;

import com.dortaria.diffusion.client.content.metadata.MGroup;
import com.dortaria.diffusion.client.content.metadata.MNode;

@Deprecated
abstract class AbstractNodeMetadata implements MNode
{

	private final MGroup theParent;

	AbstractNodeMetadata(MGroup aParent)
	{
		theParent = aParent;
	}

	@Override
	public final DataType getDataType()
	{
		return DataType.RECORD;
	}

	@Override
	public final String getFullName()
	{
		if (theParent != null)
		{

			// The parent's full name is prefixed. For example, a record under content gives
			// Content.Record, and its field gives Content.Record.Field.
			return new StringBuilder(theParent.getFullName()).append(".").append(getName()).toString();
		}
		else
		{
			return getName();
		}
	}

	@Override
	public abstract Multiplicity getMultiplicity();

	@Override
	public final MGroup getParent()
	{
		return theParent;
	}

	@Override
	public String toString()
	{
		final StringBuilder sb = new StringBuilder(getDisplayType());

		sb.append(" ").append("'").append(getName()).append("'");

		// Only nodes that have a parent get the suffix; a record under content, for example,
		// prints Record 'Record'(0..n).
		if (theParent != null)
		{
			sb.append("(0..n)");
		}

		return sb.toString();

	}

	abstract String getDisplayType();

}
