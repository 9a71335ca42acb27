/*
 * Base class for REST results. Callers fill the request context through the setters and choose the
 * format before calling write. XML and JSON both read fields directly, so subclass fields need no
 * accessors. CSV reuses the JSON mapping: the object becomes a JSON tree, which is then flattened
 * into name,value lines.
 */
package com.torrenex.shared.result.base;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.torrenex.core.data.export.Exporter;
import com.torrenex.data.transactions.TransactionTreeInterval;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A REST result: the request it answers and the data of the subclass. Its fields are written as
 * XML (JAXB), JSON, or CSV lines of "name,value" where nested names are joined with ".".
 */
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class ApiResult implements Exporter {
	/**
	 * Serializes fields of any visibility and skips nulls. Objects without properties do not fail,
	 * and the target stream is left open for the caller.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper()
			.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
			.setSerializationInclusion(JsonInclude.Include.NON_NULL)
			.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
			.disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET);

	private String requestUri;
	private String vmPath;
	/**
	 * Boxed so that a range that was never set stays null and is left out of JSON and CSV.
	 */
	private Long below;
	private Long count;
	private Long cursorStart;
	private TransactionTreeInterval cursorInterval;
	/**
	 * Transient, so the format itself never appears in the output: Jackson skips transient fields,
	 * and JAXB field access does not bind them. The default is JSON.
	 */
	private transient ExportFormat format = ExportFormat.JSON;

	public void setRequestUri(String requestUri) {
		this.requestUri = requestUri;
	}

	public void setVmPath(String vmPath) {
		this.vmPath = vmPath;
	}

	public void setRange(long below, long count) {
		this.below = below;
		this.count = count;
	}

	public void setCursor(long startTime, TransactionTreeInterval interval) {
		this.cursorStart = startTime;
		this.cursorInterval = interval;
	}

	@Override
	public void setFormat(ExportFormat format) {
		this.format = format;
	}

	@Override
	public void write(OutputStream out) throws IOException {
		switch (format) {
		case XML:
			try {
				// The context is built for the runtime subclass so that its own fields are bound.
				JAXBContext.newInstance(getClass()).createMarshaller().marshal(this, out);
			}
			catch (JAXBException e) {
				throw new IOException(e);
			}
			break;
		case JSON:
			MAPPER.writeValue(out, this);
			break;
		// Every format other than XML and JSON is written as CSV.
		default:
			Writer writer = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
			writer.write("name,value\n");
			// An empty prefix gives top-level fields their plain names.
			writeCsv(writer, "", MAPPER.valueToTree(this));
			// The writer is flushed, not closed, so the caller's stream stays open.
			writer.flush();
		}
	}

	/**
	 * Walks the tree depth first. Object fields extend the name with ".key", array elements with
	 * ".index", and each leaf becomes one line. For example, {vmPath:"a", value:[{time:5}]} gives
	 * the lines vmPath,a and value.0.time,5.
	 */
	private static void writeCsv(Writer writer, String name, JsonNode node) throws IOException {
		if (node.isObject()) {
			Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
			while (fields.hasNext()) {
				Map.Entry<String, JsonNode> field = fields.next();
				writeCsv(writer, name.isEmpty() ? field.getKey() : name + "." + field.getKey(), field.getValue());
			}
		}
		else if (node.isArray()) {
			for (int i = 0; i < node.size(); i++) {
				// The root is always an object, so an array is only reached under a field and name
				// is never empty here.
				writeCsv(writer, name + "." + i, node.get(i));
			}
		}
		else {
			// The name is also passed through csvField, since keys can contain commas.
			writer.write(csvField(name) + "," + csvField(node.asText()) + "\n");
		}
	}

	private static String csvField(String value) {
		if (value.indexOf(',') < 0 && value.indexOf('"') < 0 && value.indexOf('\n') < 0 && value.indexOf('\r') < 0) {
			return value;
		}
		// The value is wrapped in quotes and each inner quote is doubled, so a"b becomes "a""b".
		return "\"" + value.replace("\"", "\"\"") + "\"";
	}
}
