/*
 * Middle level of the fixed metadata tree: a single record under a content node that owns exactly
 * one string field. Lookups answer only for that field, so getField matches just "Field",
 * getRecord always returns null, and getChild accepts only index 0.
 */
package com.dortaria.diffusion.client.topics.details;

import com.dortaria.diffusion.client.content.metadata.MContent;
import com.dortaria.diffusion.client.content.metadata.MField;
import com.dortaria.diffusion.client.content.metadata.MNode;
import com.dortaria.diffusion.client.content.metadata.MRecord;

import java.util.Collections;
import java.util.List;

@Deprecated
final class DefaultRecordMetadata extends AbstractNodeMetadata implements MRecord
{
	static final String NAME = "Record";

	private final MNode theChild;

	DefaultRecordMetadata(MContent aParent)
	{
		super(aParent);
		// Passing this record as the parent gives the field the full name Content.Record.Field
		// when the record sits under content.
		theChild = new DefaultFieldMetadata(this);
	}

	@Override
	public List<MNode> childNodes()
	{
		return Collections.singletonList(theChild);
	}

	@Override
	public int childCount()
	{
		return 1;
	}

	@Override
	public MRecord getRecord(String aName)
	{
		return null;
	}

	@Override
	public MField getField(String aName)
	{
		if (DefaultFieldMetadata.NAME.equals(aName))
		{
			return (MField) theChild;
		}
		return null;
	}

	@Override
	public MNode getChild(int idx) throws IndexOutOfBoundsException
	{
		if (idx == 0)
		{
			return theChild;
		}

		throw new IndexOutOfBoundsException();
	}

	@Override
	public String getName()
	{
		return NAME;
	}

	@Override
	public NodeType getNodeType()
	{
		return NodeType.RECORD;
	}

	@Override
	String getDisplayType()
	{
		return NAME;
	}

	@Override
	public Multiplicity getMultiplicity()
	{
		return Multiplicity.SINGLE;
	}

	@Override
	public String toString()
	{
		// Appends the field's text in brackets, giving Record 'Record'(0..n) [String
		// 'Field'(0..n)] when the record sits under content.
		final StringBuilder sb = new StringBuilder(super.toString()).append(" [").append(theChild.toString()).append("]");

		return sb.toString();

	}

}
