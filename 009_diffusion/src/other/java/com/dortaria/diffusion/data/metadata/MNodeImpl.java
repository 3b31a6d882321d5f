package com.dortaria.diffusion.data.metadata;

import com.dortaria.diffusion.api.data.metadata.MMessage;
import com.dortaria.diffusion.api.data.metadata.MNode;
import com.dortaria.diffusion.api.data.metadata.MRecord;
import com.dortaria.diffusion.api.data.metadata.Multiplicity;

public abstract class MNodeImpl implements MNode {

	private static final long serialVersionUID = 1L;
	
	/**
	 * name of the node
	 */
	private String theName;
	
	/**
	 * parent node
	 */
	private MRecordImpl theParent;
	
	/**
	 * multiplicity of the node
	 */
	private Multiplicity theMultiplicity;
	
	/**
	 * Create a new Metadata node
	 * 
	 * @param name the node name (non-null)
	 * @param parent the parent
	 * @param multiplicty the multiplicty
	 */
	MNodeImpl( String name, MRecordImpl parent , Multiplicity multiplicty){
		theName = name;
		theParent = parent;
		theMultiplicity = multiplicty;
	}
	
	/**
	 * {@inheritDoc}
	 * @see {@link MNode#getName()}
	 */
	public final String getName() {
		return theName;
	}
	
	/**
	 * {@inheritDoc}
	 * @see {@link MNode#getFullName()}
	 */
	public final String getFullName() {
		// Uses the parent's full name: field "price" in record "quote" in message "m" gives
		// "m.quote.price".
		return ( theParent == null ? theName : theParent.getFullName() + "." + theName);
	}
	

	/**
	 * {@inheritDoc}
	 * @see {@link MNode#getParent()}
	 */
	public final MRecord getParent() {
		return theParent;
	}

	/**
	 * {@inheritDoc}
	 * @see {@link MNode#getMessage()}
	 */
	public final MMessage getMessage() {
		// Walks up the parent chain until a node reports isMessage; the top of the chain must be a
		// message, because a parentless non-message node has no parent to ask.
		return ( isMessage() ? (MMessage)this : getParent().getMessage());
	}

	/**
	 * {@inheritDoc}
	 * @see {@link MNode#getMultiplicity()}
	 */
	public final Multiplicity getMultiplicity() {
		return theMultiplicity;
	}
		
}
