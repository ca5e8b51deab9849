package com.melnero.utility.http;

/**
Thrown when an HTTP request does not give the expected status.
*/
public class HttpException extends Exception {

  private static final long serialVersionUID = 1L;

  public HttpException(String aMessage) {
    super(aMessage);
  }

}
