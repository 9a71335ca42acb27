/*
 * JAX-RS writer that serializes any Exporter entity in a format chosen from the negotiated media
 * type. Jersey calls getSize and writeTo, which hand off to computeSize and writeExport.
 * writeExport sets the format on the exporter before asking it to write itself to the response
 * stream.
 */
package com.torrenex.rest.provider;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;
import static javax.ws.rs.core.MediaType.APPLICATION_XML;
import static javax.ws.rs.core.MediaType.TEXT_PLAIN;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

import com.torrenex.core.data.export.Exporter;

/**
 * Writer for formatting a fetched {@link Exporter export} using the requested type.
 * 
 */
@Provider
@Produces({APPLICATION_JSON, APPLICATION_XML, TEXT_PLAIN})
public class ExportBodyWriter implements MessageBodyWriter<Exporter> {
  // Accepts every class. Because the writer is typed to Exporter, Jersey only consults it for
  // Exporter entities.
  public boolean isWriteable (Class<?> clazz, Type type, Annotation[] annotations, MediaType mediaType) {
    return true;
  }

  public long computeSize (Exporter report, Class<?> clazz, Type type, Annotation[] annotations, MediaType mediaType) {
    // A size of -1 tells Jersey that the length is unknown, so this writer supplies no
    // Content-Length.
    return -1;
  }

  public void writeExport (Exporter report, Class<?> clazz, Type type, Annotation[] annotations, MediaType mediaType,
      MultivaluedMap<String, Object> headers, OutputStream out) throws IOException, WebApplicationException {
    report.setFormat(format(mediaType));
    report.write(out);
  }
  
  // Only the subtype is compared. application/xml gives XML and application/json gives JSON.
  // Anything else, including the text/plain listed in @Produces, falls back to CSV.
  private Exporter.ExportFormat format (MediaType mediaType) {
    if (mediaType.getSubtype().equals("xml")) {
      return Exporter.ExportFormat.XML;
    } else if (mediaType.getSubtype().equals("json")) {
      return Exporter.ExportFormat.JSON;
    } else {
      return Exporter.ExportFormat.CSV;
    }
  }

  public void writeTo (Exporter t, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
      MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException,
      WebApplicationException {
    writeExport(t, type, genericType, annotations, mediaType, httpHeaders, entityStream);
  }

  public long getSize (Exporter t, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
    return computeSize(t, type, genericType, annotations, mediaType);
  }
}
