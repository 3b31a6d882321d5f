package com.dortaria.diffusion.licence;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Simple class to represent the baggage of a licensed product.
 */
public class LicensableProduct
{
	private String name;
	private String methodName;
	/**
	 * Starts as an empty LicenceAddress rather than null, so parsing can call
	 * getAddress().setValue without creating the address first.
	 */
	private LicenceAddress address = new LicenceAddress();
	private int softUserCount;
	private int hardUserCount;
	private Calendar expiry;
	private List<RemovableMethod> methodsToRemove = new ArrayList<RemovableMethod>();

	public LicensableProduct()
	{
		
	}
	
	
	public LicensableProduct(final String name, final Calendar calendar){
		this.name = name;
		this.address = new LicenceAddress(new AddressScheme(AddressScheme.IPADDRESS), "127.0.0.1");
		this.softUserCount = 1;
		this.hardUserCount = 1;
		this.expiry = calendar;
	}


	public String getName(){
		return name;
	}


	public void setName(final String name){
		this.name = name;
	}


	public String getMethodName(){
		return methodName;
	}


	public void setMethodName(final String methodName){
		this.methodName = methodName;
	}


	public LicenceAddress getAddress(){
		return address;
	}


	public void setAddress(final LicenceAddress address){
		this.address = address;
	}


	public int getSoftUserCount(){
		return softUserCount;
	}


	public void setSoftUserCount(final int softUserCount){
		this.softUserCount = softUserCount;
	}


	public int getHardUserCount(){
		return hardUserCount;
	}


	public void setHardUserCount(final int hardUserCount){
		this.hardUserCount = hardUserCount;
	}


	public Calendar getExpiry(){
		return expiry;
	}


	public void setExpiry(final Calendar expiry){
		this.expiry = expiry;
	}

	/**
	 * Returns the live list, so callers such as the licence parser add entries to it directly.
	 */
	public List<RemovableMethod> getMethodsToRemove()
	{
		return methodsToRemove;
	}
	
	public void setMethodsToRemove(final List<RemovableMethod> methodsToRemove)
	{
		this.methodsToRemove = methodsToRemove;
	}

	public String toString(){
		StringBuilder sb = new StringBuilder();
		sb.append("[").append(getName()).append("] ");
		// Throws NullPointerException if no expiry has been set, as the no-argument constructor
		// leaves it null.
		sb.append("expires:").append(getExpiry().getTime()).append(", ");
		sb.append("user:").append(getSoftUserCount()).append("/");
		sb.append(getHardUserCount()).append(", ");
		sb.append("address:").append(getAddress());
		return sb.toString();
	}
}
