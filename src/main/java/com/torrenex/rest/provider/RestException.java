package com.torrenex.rest.provider;

import static javax.ws.rs.core.MediaType.TEXT_PLAIN;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

/**
 * Exception that is written to the response
 * 
 */
public class RestException extends WebApplicationException {
  /**
   * Instantiates a new instance provided the message and status code to send.
   * 
   * @param message the message
   * @param status the status
   */
  public RestException (String message, Response.Status status) {
    // The message becomes a text/plain response body with the given status. WebExceptionMapper
    // returns this response unchanged.
    super(Response.status(status).entity(message).type(TEXT_PLAIN).build());
  }
}
