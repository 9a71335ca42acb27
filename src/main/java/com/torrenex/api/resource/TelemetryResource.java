/*
 * Serves telemetry at /telemetries. A plain GET returns the telemetry descriptors from the
 * DataService wrapped in TelemetryList. A GET on a name returns that telemetry's data for the VM
 * or group chosen by the request parameters, passed through RestSupport.withUriInfo.
 */
package com.torrenex.api.resource;

import com.torrenex.api.RestSupport;
import com.torrenex.rest.model.ReportData;
import com.torrenex.api.model.TelemetryInfo;
import com.torrenex.api.service.ServiceLocator;
import com.torrenex.data.vmdata.TelemetryInterval;
import com.torrenex.shared.result.base.ApiResult;
import com.common.annotation.Exported;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.UriInfo;
import javax.xml.bind.annotation.XmlRootElement;

@Path("/telemetries")
@Produces({"application/json", "application/xml; qs=0.9", "text/plain; qs=0.8"})
public class TelemetryResource {
	@GET
	public TelemetryList getTelemetries() {
		TelemetryList result = new TelemetryList();
		result.telemetry = ServiceLocator.getService().getTelemetryNames();
		return result;
	}
	
	// The template regex ..* needs at least one character and lets the name span slashes, so a
	// request for /telemetries/a/b binds name to a/b; the ten-minute interval applies when the
	// request names none.
	@GET
	@Path("{name : ..*}")
	public ApiResult getTelemetry(@PathParam("name") String name, @Context UriInfo uriInfo) {
		RestSupport.RequestParameters params = RestSupport.getRequestParameters(uriInfo, TelemetryInterval.TEN_MINUTES);
		return RestSupport.withUriInfo(ServiceLocator.getService().getTelemetry(params.getVmPath(), params.getGroupPath(), name, params.getTelemetryInterval(), params.getBelowTimestamp().longValue()), uriInfo);
	}
	
	@XmlRootElement(name = "telemetries")
	@Exported
	public static class TelemetryList implements ReportData {
		public List<TelemetryInfo> telemetry;
	}
}
