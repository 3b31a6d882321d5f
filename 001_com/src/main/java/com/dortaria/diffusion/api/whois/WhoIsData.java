package com.dortaria.diffusion.api.whois;

import java.io.PrintStream;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
* Whois data collected from a Whois lookup to a RIR. This interface is included
* for reference only and is not intended to be implemented.
*/
public interface WhoIsData {

  /**
   * Gets the description of this data block.
   * 
   * @return a description of the node as it was declared in
   * WhoIsDetails.createWhoIsData.
   * 
   * @see WhoIsDetails#createWhoIsData()
   */
  String getType();
  
  /**
   * Sets a value for the key.
   * 
   * @param key is the entry key
   * @param value is a value for the key
   * 
   * @see #setValue(String, String)
   */
  void setValue(String key, String value);
  
  /**
   * Adds a set of values.
   * 
   * @param keyValueMap a list of keys and values to add
   * to the WhoIsData.
   */
  void addValues(Map<String, String> keyValueMap);
  
  /**
   * Gets a value for a key.
   * 
   * @param key is a key in the data block
   * 
   * @return the first value
   * 
   * @see #getValues(String)
   */
  String getValue(String key);
  
  /**
   * Gets a list of values for the key.
   * 
   * @param key is the key in this data block
   * 
   * @return a list of values. May be empty.
   */
  List<String> getValues(String key);
  
  /**
   * @return all of the keys in the data block
   */
  Set<String> keys();
  
  /**
   * Adds a child data block to this block.
   * 
   * @param whoIsData is a child data block
   */
  void addChild(WhoIsData whoIsData);

  /**
   * Gets a list of child data blocks.
   * 
   * @return an empty list if no children otherwise a list
   * of child data blocks.
   */
  List<WhoIsData> children();
  
  /**
   * Gets a list of children with a particular description.
   * 
   * @param description is the description of the data block
   * 
   * @return a list of data blocks. Will be empty if no 
   * matching children were found.
   */
  List<WhoIsData> children(String description);
  
  /**
   * Prints out details of this data block to the specified 
   * print stream.
   * 
   * @param out is the output print stream
   */
  void print(PrintStream out);
}
