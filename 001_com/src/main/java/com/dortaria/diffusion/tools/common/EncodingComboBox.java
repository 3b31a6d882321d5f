package com.dortaria.diffusion.tools.common;

import com.dortaria.diffusion.message.ByteEncoding;

import javax.swing.JComboBox;

public class EncodingComboBox extends JComboBox {

	private static final long serialVersionUID = 1L;

	/**
	 * Create a new EncodingComboBox
	 */
	public EncodingComboBox() {
		super();
		for (String str : ByteEncoding.supportedEncodings()) {
			this.addItem(str);
		}
		// The selection starts at the first encoding, so getSelectedItem() is not null; an empty
		// encoding list makes this call throw.
		this.setSelectedIndex(0);
	}
	
	/**
	 * Returns the selected encoding.
	 * 
	 * @return The selected encoding byte
	 */
	public byte getSelectedEncoding() {
		String aType = (String)getSelectedItem();
		byte anEncoding = 0;
		// Any other name maps to 0. This mapping must match the one in DropDownSendButton.
		if (aType.equals("Encrypt")) { anEncoding = 1; }
		if (aType.equals("Compress")) { anEncoding = 2; }
		if (aType.equals("Base64")) { anEncoding = 3; }
		return anEncoding;
	}
	
	/**
	 * Sets the selected encoding
	 * 
	 * @param anEncoding The encoding to select
	 */
	public void setEncoding(String anEncoding) {
		// The box is not editable, so a name that is not in the list leaves the selection
		// unchanged.
		setSelectedItem(anEncoding);
	}

	/**
	 * @return the name of the encoding
	 */
	public String getEncodingString() {
		return (String)getSelectedItem();
	}
}
