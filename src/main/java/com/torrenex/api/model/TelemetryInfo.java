/*
 * A telemetry name for REST results, written as a telemetry element with a name attribute;
 * toString gives the bare name.
 */
package com.torrenex.api.model;

import com.common.annotation.Exported;
import com.torrenex.rest.model.TextConvertible;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "telemetry")
@Exported
public class TelemetryInfo implements TextConvertible {
	@XmlAttribute
	public String name;

	@Override
	public String toString() {
		return name;
	}
}
