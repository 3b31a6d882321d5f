/*
 * Leaf string field of the fixed metadata tree, whose default value is empty and which allows
 * empty values. It may stand alone without a parent or sit under a record.
 */
package com.dortaria.diffusion.client.topics.details;

import com.dortaria.diffusion.client.content.metadata.MField;
import com.dortaria.diffusion.client.content.metadata.MGroup;
import com.dortaria.diffusion.client.content.metadata.MNode;
import com.dortaria.diffusion.client.content.metadata.MString;

@Deprecated
final class DefaultFieldMetadata extends AbstractNodeMetadata implements MString
{
	static final String NAME = "Field";

	DefaultFieldMetadata(MGroup aParent)
	{
		super(aParent);
	}

	@Override
	public String getName()
	{
		return NAME;
	}

	@Override
	public NodeType getNodeType()
	{
		return NodeType.FIELD;
	}

	@Override
	public FieldType getFieldType()
	{
		return FieldType.STRING;
	}

	@Override
	public String getDefaultValue()
	{
		return "";
	}

	@Override
	public boolean allowsEmpty()
	{
		return true;
	}

	@Override
	String getDisplayType()
	{
		return "String";
	}

	@Override
	public Multiplicity getMultiplicity()
	{
		// A field with no parent has no multiplicity; one under a record is unbounded, which
		// matches the (0..n) suffix that toString adds for child nodes.
		if (getParent() == null)
		{
			return Multiplicity.NONE;
		}

		return Multiplicity.UNBOUNDED;
	}

}
