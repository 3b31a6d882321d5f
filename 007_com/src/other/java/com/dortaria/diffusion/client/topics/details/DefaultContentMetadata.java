/*
 * Root of a fixed three-level metadata tree: constructing it builds one record, which in turn
 * builds one string field, each linked back to its parent. Lookups answer only for the single
 * record child, so getRecord matches just "Record", getField always returns null, and getChild
 * accepts only index 0.
 */
package com.dortaria.diffusion.client.topics.details;

import com.dortaria.diffusion.client.content.metadata.MContent;
import com.dortaria.diffusion.client.content.metadata.MField;
import com.dortaria.diffusion.client.content.metadata.MNode;
import com.dortaria.diffusion.client.content.metadata.MRecord;

import java.util.Collections;
import java.util.List;

@Deprecated
final class DefaultContentMetadata extends AbstractNodeMetadata implements MContent
{
	static final String NAME = "Content";

	private final MNode theChild;

	DefaultContentMetadata()
	{
		super(null);
		// The child is made in the constructor with this node as its parent, so its full name
		// becomes Content.Record.
		theChild = new DefaultRecordMetadata(this);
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
		if (DefaultRecordMetadata.NAME.equals(aName))
		{
			return (MRecord) theChild;
		}
		return null;
	}

	@Override
	public MField getField(String aName)
	{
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
		return NodeType.CONTENT;
	}

	@Override
	String getDisplayType()
	{
		return NAME;
	}

	@Override
	public Multiplicity getMultiplicity()
	{
		return Multiplicity.NONE;
	}

	@Override
	public String toString()
	{
		// Nests the child's text, giving Content 'Content' [Record 'Record'(0..n) [String
		// 'Field'(0..n)]].
		final StringBuilder sb = new StringBuilder(super.toString()).append(" [").append(theChild.toString()).append("]");

		return sb.toString();

	}

}
