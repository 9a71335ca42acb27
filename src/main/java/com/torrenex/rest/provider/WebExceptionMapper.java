package com.torrenex.rest.provider;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * Catches all {@link WebApplicationException} exceptions thrown and returns the response associated with
 * them.
 * 
 */
@Provider
public class WebExceptionMapper implements ExceptionMapper<WebApplicationException> {
  /**
   * Return the response that is part of the exception.
   * 
   * @param exception the thrown exception
   * @return the response part of the exception
   */
  public Response toWebResponse (WebApplicationException exception) {
    // The response built into the exception is returned as it is, so a RestException's status and
    // text body reach the client unchanged.
    return exception.getResponse();
  }

  /**
   * @see ExceptionMapper#toResponse(Throwable)
   */
  @Override
  public Response toResponse (WebApplicationException exception) {
    return toWebResponse(exception);
  }
}
