package com.torrenex.rest.provider;

import com.torrenex.api.service.ServiceLocator;
import com.torrenex.core.Config;

import java.io.IOException;
import java.security.Principal;

import javax.annotation.Priority;
import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.ext.Provider;

import org.glassfish.jersey.internal.util.Base64;

/**
 * JAX-RS filter for authenticating basic http authentication. 
 * 
 */
@Provider
@Priority(Priorities.AUTHENTICATION)
public class AuthFilter implements ContainerRequestFilter {
  /**
   * Time in seconds to wait when the authentication failed.
   */
  public static final int FAILED_AUTH_WAIT = Config.getInt("restFailedAuthWait", 5);
  
  /**
   * @see ContainerRequestFilter#filter(ContainerRequestContext)
   */
  @Override
  public void filter(ContainerRequestContext request) throws IOException {
    // A missing header yields 401 with a Basic challenge, while a header with another scheme
    // yields 400 without one.
    String authorization = request.getHeaderString("Authorization");
    if (authorization == null) {
      sendUnauthorized(request);
    } else if (!authorization.toLowerCase().startsWith("basic ")) {
      request.abortWith(Response.status(Status.BAD_REQUEST).build());
    } else {
      // The prefix check ignores case, so "BASIC " and "Basic " both pass; the first six
      // characters are the scheme plus its space.
      authorization = Base64.decodeAsString(authorization.substring(6));
      // Only the first colon separates user from password, so a password may itself contain
      // colons, while a user name cannot.
      int sep = authorization.indexOf(':');
      if (sep == -1) {
        request.abortWith(Response.status(Status.BAD_REQUEST).build());
      } else {
        String user = authorization.substring(0, sep);
        String password = authorization.substring(sep + 1);
        if (ServiceLocator.getService().checkPassword(user, password)) {
          // The secure flag depends only on the scheme of the base URI, so it is false behind a
          // proxy that ends TLS unless the base URI reports https.
          request.setSecurityContext(
              new BasicSecurityContext(user, request.getUriInfo().getBaseUri().getScheme().equals("https")));
        } else {
          try {
            // Each failed login holds the request thread for FAILED_AUTH_WAIT seconds, 5 by
            // default. An interrupt ends the wait early and still yields 401.
            Thread.sleep(FAILED_AUTH_WAIT * 1000);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
          sendUnauthorized(request);
        }
      }
    }
  }

  /**
   * Sends an 401 unauthorized status!
   * 
   * @param request the original request
   */
  private void sendUnauthorized(ContainerRequestContext request) {
    // The realm value is the text shown by browsers in their login prompt.
    request.abortWith(
        Response.status(Status.UNAUTHORIZED).header("WWW-Authenticate", "Basic realm=\"torrenex api\"").build());
  }
  
  /**
   * Internal implementation for providing access to a user principal.
   * 
   */
  private static class BasicSecurityContext implements SecurityContext {
    private final Principal principal;
    private final boolean secure;
    
    /**
     * Instantiate a new instance based on the provided data.
     * 
     * @param name user name
     * @param secure {@code true} if the request was executed with SSL
     */
    public BasicSecurityContext (String name, boolean secure) {
      principal = new BasicUserPrincipal (name);
      this.secure = secure;
    }

    /**
     * @see SecurityContext#getUserPrincipal()
     */
    public Principal getUserPrincipal () { return principal; }
  
    /**
     * We don't use roles so this method always returns false! 
     * 
     * @see SecurityContext#isUserInRole(String)
     * 
     * @return false!
     */
    public boolean isUserInRole (String role) { return false; }
  
    /**
     * @see SecurityContext#isSecure()
     */
    public boolean isSecure () { return secure; }
  
    /**
     * @see SecurityContext#getAuthenticationScheme()
     */
    public String getAuthenticationScheme () { return "BASIC"; }
  }

  /**
   * Internal class implementing the user principal.
   * 
   */
  private static class BasicUserPrincipal implements Principal {
    private String name;

    /**
     * Instantiates a new instance.
     * 
     * @param name user's name
     */
    public BasicUserPrincipal (String name) {
      this.name = name;
    }

    /**
     * @see Principal#getName()
     */
    public String getName () {
      return name;
    }
  }
}
