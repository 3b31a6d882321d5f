/*
 * Pairs an address string with its AddressScheme; both start null and are filled in through the
 * setters while a licence is parsed.
 */
package com.dortaria.diffusion.licence;

/*
 * An address of a licensed product together with its address scheme.
 */
public class LicenceAddress {
	private AddressScheme scheme;
	private String value;
	
	public LicenceAddress()
	{
		this(null, null);
	}
	
	public LicenceAddress(final AddressScheme scheme, final String value){
		this.scheme = scheme;
		this.value = value;
	}
	
	public void setAddressScheme(final AddressScheme scheme){
		this.scheme = scheme;
	}
	public void setValue(final String value)
	{
		this.value = value;
	}	
	public AddressScheme getAddressScheme(){
		return scheme;
	}
	public String getValue(){
		return value;
	}
	public String toString(){
		return getAddressScheme() + " [" + getValue() + "]";
	}
}
