package com.dortaria.diffusion.api.whois;

import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * Details about the whois lookup. This is an internal interface and
 * not intended to used or implemented by consumers.
 */
public interface WhoIsDetails {

  /**
   * The source address that the connection originated from.
   * 
   * @return the string representation of the InetAddress
   */
  String getAddress();

  /**
   * Gets the host name of the remote client/
   * 
   * @return "localhost" if the client address is localhost, otherwise
   * a string representation of the address.
   */
  String getHostName();

  /**
   * Sets the resolved name for the session
   * 
   * @param resolvedName is the resolved name from the whois lookup
   */
  void setResolvedName(String resolvedName);

  /**
   * Gets the resolved name that has been set if any. Will return null unless
   * setResolvedName has already been called. will be the host name if the
   * connection is localhost
   * 
   * @return the resolved name for this session
   */
  String getResolvedName();

  /**
   * The locale set in the user properties if it has been set and recognised or
   * the systems default.
   * 
   * @return the locale
   */
  Locale getLocale();

  /**
   * Gets any information stored in the details as a result of previous whois
   * calls. If a WhoIsData is created it will be returned whether it has had
   * data set or not.
   * 
   * @return previously created and/or populated WhoIsData or null
   */
  WhoIsData getWhoIsData();

  /**
   * Allows the implementation to store some details about the lookup. This
   * interface is for the consumers benefit, should they need to often call APIs
   * on this class, but also allow flexibility over how much is required in the
   * WhoIsData.
   * 
   * @param whoIsData is internal data collected from RIR
   */
  void setWhoIsData(WhoIsData whoIsData);

  /**
   * Utility method used to create a WhoIsData object to pass to whoIsData. This
   * method is not for general consumption and will not be used by a WhoIs
   * Provider.
   * 
   * @return an empty WhoIsData data object for use in attaching data
   */
  WhoIsData createWhoIsData();

  /**
   * Creates a whois data in advance of it being populated.
   * 
   * @param linkedHashMap is the map of key value pairs
   * 
   * @return the newly created whois data
   */
  WhoIsData createWhoIsData(LinkedHashMap<String, String> linkedHashMap);

  /**
   * Used to determine if the client address is a loopback address
   * 
   * @return true if the client address is a loopback address
   */
  boolean isLoopback();

  /**
   * Used to determine if the client address is a local address
   * 
   * @return true if the client address is a local address
   */
  boolean isLocal();

}
