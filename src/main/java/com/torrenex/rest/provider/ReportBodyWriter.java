package com.torrenex.rest.provider;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;
import static javax.ws.rs.core.MediaType.APPLICATION_XML;
import static javax.ws.rs.core.MediaType.TEXT_PLAIN;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;
import javax.ws.rs.ext.Providers;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import org.glassfish.jersey.message.internal.ReaderWriter;

import com.torrenex.rest.model.ReportData;
import com.torrenex.rest.model.TextConvertible;

/**
 * Generic writer for all classes implementing the {@link ReportData data} interface. It provides a default
 * text representation for those classes returning all elements of the internal list and providing the
 * {@link TextConvertible toString} method of the elements. 
 * 
 */
@Provider
@Produces({APPLICATION_JSON, APPLICATION_XML, TEXT_PLAIN})
public class ReportBodyWriter implements MessageBodyWriter<ReportData> {
  // Shared empty array passed to the delegated list writer in place of the original annotations.
  private static final Annotation[] NO_ANNOTATIONS = new Annotation[0];
  
  @Context
  Providers providers;
  
  // This writer accepts every ReportData for the three produced media types; the choice of output
  // form is made in writeReport.
  public boolean isWriteable (Class<?> clazz, Type type, Annotation[] annotations, MediaType mediaType) {
    return true;
  }

  public long computeSize (ReportData report, Class<?> clazz, Type type, Annotation[] annotations, MediaType mediaType) {
    // Returning -1 leaves the length unknown, so the runtime does not set Content-Length from it.
    return -1;
  }

  public void writeReport (ReportData report, Class<?> clazz, Type type, Annotation[] annotations, MediaType mediaType,
      MultivaluedMap<String, Object> headers, OutputStream out) throws IOException, WebApplicationException {
    if (mediaType.getSubtype().equals("json")) {
      // For JSON only the extracted list is written, never the wrapper object, with
      // TextConvertible elements first turned into strings.
      providers.getMessageBodyWriter(List.class, List.class, NO_ANNOTATIONS, mediaType)
        .writeTo(toStrings(extractList(report)), List.class, List.class, NO_ANNOTATIONS, mediaType, headers, out);
    } else if (mediaType.getSubtype().equals("xml")) {
      try {
        // XML marshals the whole report object, not only its list, and a new JAXBContext is built
        // for each request.
        JAXBContext.newInstance(report.getClass()).createMarshaller().marshal(report, out);
      } catch (JAXBException e) {
        throw new ProcessingException(e);
      }
    } else {
      // The charset is taken from the media type. Each element's toString is written on its own
      // line, and the writer is flushed but not closed, so the stream stays open for the runtime.
      Writer writer = new BufferedWriter(new OutputStreamWriter(out, ReaderWriter.getCharset(mediaType)));
      for (Object v : extractList(report)) {
        writer.write(v.toString());
        writer.write('\n');
      }
      writer.flush();
    }
  }
  
  /**
   * Returns the value of the first public list field of the report, or an empty list if there is none.
   */
  private static List extractList (ReportData report) {
    // Fields are taken in getFields order, so with several public List fields the one selected is
    // not defined by declaration order.
    for (Field f : report.getClass().getFields()) {
      if (List.class.isAssignableFrom(f.getType())) {
        try {
          // A field that holds null is returned as an empty list, just like a report with no list field.
          List list = (List)f.get(report);
          return list != null ? list : Collections.emptyList();
        } catch (IllegalAccessException e) {
          throw new ProcessingException(e);
        }
      }
    }
    return Collections.emptyList();
  }
  
  /**
   * Replaces text convertible elements by their string form, copying the list before the first replacement.
   */
  private static List toStrings (List list) {
    // The caller's list is never changed. It is copied only at the first TextConvertible element,
    // so a list without any is returned as the same instance. For example, [a, T, b], where T is
    // convertible, gives a new list [a, "T", b].
    List result = list;
    for (int i = 0; i < list.size(); i++) {
      Object v = list.get(i);
      if (v instanceof TextConvertible) {
        if (result == list) {
          result = new ArrayList(list);
        }
        result.set(i, v.toString());
      }
    }
    return result;
  }

  public void writeTo (ReportData t, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
      MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException,
      WebApplicationException {
    writeReport(t, type, genericType, annotations, mediaType, httpHeaders, entityStream);
  }

  public long getSize (ReportData t, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
    return computeSize(t, type, genericType, annotations, mediaType);
  }
}
