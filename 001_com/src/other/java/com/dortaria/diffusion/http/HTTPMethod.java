package com.dortaria.diffusion.http;

import com.dortaria.diffusion.exceptions.DiffusionHTTPException;

/**
 * Process HTTP method string 
 * 
 */
public class HTTPMethod 
{
  /**
   * GET method
   */
  private static final String GET_METHOD = "GET";
  
  /**
   * POST method
   */
  private static final String PUT_METHOD = "POST";
    
  /**
   * HEAD method
   */
  private static final String HEAD_METHOD = "HEAD";
  
  private boolean isPost = false;
  
  private boolean isGet = false;
  
  private boolean isHead  = false;  
  
  /**
   * Parse the method string passed in
   * 
   * @param methodString to parse
   * @throws DiffusionHTTPException
   */
  HTTPMethod( String methodString ) throws DiffusionHTTPException 
  {
    parse( methodString );
  }

  /**
   * Parse the string to work out what method it's asking for
   * 
   * @param methodString
   * @throws DiffusionHTTPException
   */
  private void parse( String methodString ) throws DiffusionHTTPException 
  {
    // Only exact, case-sensitive GET, POST and HEAD are accepted. A null string throws
    // NullPointerException.
    if ( methodString.equals( GET_METHOD ) ) 
    {
      isGet = true;
      return;
    }
    if ( methodString.equals( PUT_METHOD ) ) 
    {
      isPost = true;
      return;
    }    
    if ( methodString.equals( HEAD_METHOD ) ) 
    {
      isHead = true;
      return;
    }  
    // Any other method fails with status 501, so a constructed object always has exactly one flag
    // set.
    throw new DiffusionHTTPException( "HTTPMethod Parse error [" + methodString + "]", 501 ) ;
  }
  
  public boolean isPost() 
  {
    return isPost;
  }

  public boolean isGet() 
  {
    return isGet;
  }
  
  public boolean isHead() 
  {
    return isHead;
  }

  @Override
  public String toString() 
  {
    if( isPost )
    {
      return PUT_METHOD;
    } 
    else if( isGet )
    {
      return GET_METHOD;
    }
    // HEAD is the fallback because parse guarantees one flag, so neither POST nor GET means HEAD.
    return HEAD_METHOD;
  }
}
