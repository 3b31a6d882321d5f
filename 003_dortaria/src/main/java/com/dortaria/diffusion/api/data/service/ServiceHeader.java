package com.dortaria.diffusion.api.data.service;

import java.util.HashMap;
import java.util.Map;

/**
 * Set of headers that can be used in communication between a service
 * requester and the service implementation.
 */
public enum ServiceHeader {
  /**
   * Client id of the requesting client
   */
  CLIENT_ID("CI"),
  /**
   * Call by call request id
   */
  REQUEST_ID("RI"),
  /**
   * Name of the service being called
   */
  SERVICE_TYPE("ST"),
  /**
   * PUT/POST etc
   */
  REQUEST_TYPE("RT");

  /**
   * Maps each header's short code back to its constant. Codes must be unique, or a later constant
   * would replace an earlier one here.
   */
  private final static Map<String,ServiceHeader> theCodeToEnum;
  
  static {
    theCodeToEnum = new HashMap<String, ServiceHeader>();
    for(ServiceHeader x:values()) {
      theCodeToEnum.put(x.getCode(),x);
    }
  }
  
  /**
   * Returns null for an unknown or null code.
   */
  public static ServiceHeader fromCode(String code) {
    return theCodeToEnum.get(code);
  }

  private String theCode;

  private ServiceHeader(String code) {
    theCode = code;
  }

  /**
   * Returns the code which is used to refer to this header.
   * @return code used to represent this header
   */
  public String getCode() { 
    return theCode; 
  }
}
