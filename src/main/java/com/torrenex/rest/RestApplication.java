/*
 * Registers the REST API's JAX-RS components with the runtime: the authentication filter, the
 * charset response filter, the report and export body writers, the two exception mappers, the
 * resource classes and Jersey's Jackson feature for JSON. AuthFilter runs at authentication
 * priority, before the resources. Exceptions go to one of the two mappers, and JAX-RS picks the
 * mapper whose type is nearest to the thrown exception. A WebApplicationException therefore keeps
 * its own response, while any other Throwable is logged and becomes a 500.
 */
package com.torrenex.rest;

import com.torrenex.api.resource.AlertResource;
import com.torrenex.api.resource.GroupResource;
import com.torrenex.api.resource.ProbeResource;
import com.torrenex.api.resource.TelemetryResource;
import com.torrenex.api.resource.TransactionResource;
import com.torrenex.api.resource.ViolationResource;
import com.torrenex.api.resource.VmResource;
import com.torrenex.rest.provider.AuthFilter;
import com.torrenex.rest.provider.ContentTypeFilter;
import com.torrenex.rest.provider.ErrorLoggingMapper;
import com.torrenex.rest.provider.ExportBodyWriter;
import com.torrenex.rest.provider.ReportBodyWriter;
import com.torrenex.rest.provider.WebExceptionMapper;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.Application;

import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ServerProperties;

/**
 * Main rest application that includes json and xml support, custom authentication
 * and processing of exceptions.
 * 
 */
public class RestApplication extends Application {
  /**
   * @see javax.ws.rs.core.Application#getClasses()
   */
  @Override
  public Set<Class<?>> getClasses() {
    // Classes rather than instances are returned, so the runtime creates each one and injects its
    // @Context fields, such as the UriInfo and Providers used by the mapper and the report writer.
    return new HashSet<Class<?>>(Arrays.asList(
        AuthFilter.class, ReportBodyWriter.class, ExportBodyWriter.class, 
        ErrorLoggingMapper.class, WebExceptionMapper.class, ContentTypeFilter.class, 
        AlertResource.class, GroupResource.class, ProbeResource.class, 
        TelemetryResource.class, TransactionResource.class, ViolationResource.class, 
        VmResource.class, JacksonFeature.class
      )
    );
  }

  /**
   * Error responses keep their own (possibly empty) entity instead of the servlet container's
   * error page.
   */
  @Override
  public Map<String, Object> getProperties() {
    // singletonMap gives an immutable one-entry map. With the property set to true, Jersey sets
    // the status with setStatus rather than calling sendError.
    return Collections.<String, Object>singletonMap(ServerProperties.RESPONSE_SET_STATUS_OVER_SEND_ERROR, true);
  }
}
