package com.torrenex.rest.provider;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;
import static javax.ws.rs.core.MediaType.TEXT_PLAIN;

import java.io.IOException;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.ext.Provider;

/**
 * Adds UTF-8 encoding to text and json types, because the default media types in the common MediaType 
 * class do not have this encoding. If the content type is alreay set with an charset nothing happens.
 * 
 */
@Provider
public class ContentTypeFilter implements ContainerResponseFilter {
  /**
   * Name of the content type header.
   */
  private static final String CONTENT_TYPE = "Content-Type";
  
  /**
   * @see ContainerResponseFilter#filter(ContainerRequestContext, ContainerResponseContext)
   */
  @Override
  public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext)
      throws IOException {
    // Only an exact match on the bare type gets a charset appended. A header that already has
    // parameters, such as "application/json;charset=ISO-8859-1", does not equal the constant and
    // is left unchanged.
    Object value = responseContext.getHeaders().getFirst(CONTENT_TYPE);
    String contentType = value == null ? null : value.toString();
    if (APPLICATION_JSON.equals(contentType) || TEXT_PLAIN.equals(contentType)) {
      responseContext.getHeaders().putSingle(CONTENT_TYPE, contentType + ";charset=UTF-8");
    }
  }
}
