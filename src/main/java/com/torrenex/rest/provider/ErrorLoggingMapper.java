package com.torrenex.rest.provider;

import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Catches all unexpected exceptions and converts them to 500 with void entity content. The logger
 * is used for logging the cause.
 * 
 */
@Provider
public class ErrorLoggingMapper implements ExceptionMapper<Throwable> {
  /**
   * All errors go to the logger named "server" rather than to one named after this class.
   */
  public static final Logger LOG = LoggerFactory.getLogger("server");
  
  @Context
  UriInfo uriInfo;

  /**
   * @see ExceptionMapper#toResponse(Throwable)
   */
  @Override
  public Response toResponse (Throwable exception) {
    // The request URI is logged along with the exception, but the client receives only an empty
    // 500 response.
    LOG.error("error in rest api " + uriInfo.getRequestUri(), exception);
    // WebApplicationException subclasses are handled by WebExceptionMapper, whose mapped type is
    // closer to theirs, so only other throwables reach this method.
    return Response.serverError().build();
  }
}
