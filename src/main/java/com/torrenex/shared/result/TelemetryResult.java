package com.torrenex.shared.result;

import com.torrenex.shared.result.base.ApiResult;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "telemetry")
public class TelemetryResult extends ApiResult {
}
