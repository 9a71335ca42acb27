package com.torrenex.core.data.export;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Data that writes itself in the format set before writing.
 */
public interface Exporter {
	enum ExportFormat {
		XML, JSON, CSV
	}

	void setFormat(ExportFormat format);

	/**
	 * Writes in the format set by the last setFormat call.
	 */
	void write(OutputStream out) throws IOException;
}
