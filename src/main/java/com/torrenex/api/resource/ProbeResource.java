/*
 * Serves probe hot spot data at /probeHotSpots. A plain GET lists every TorrenexProbe constant by
 * id and is built locally, without the data service. A GET on a probe id resolves that constant,
 * reads the request parameters from the injected UriInfo, and asks the DataService for that
 * probe's hot spots. The result is then passed through RestSupport.withUriInfo. ProbeList and
 * Probe are the marshalled shapes of the listing.
 */
package com.torrenex.api.resource;

import com.torrenex.agent.config.recording.TorrenexProbe;
import com.torrenex.api.RestSupport;
import com.torrenex.rest.provider.RestException;
import com.torrenex.rest.model.TextConvertible;
import com.torrenex.rest.model.ReportData;
import com.torrenex.api.service.ServiceLocator;
import com.torrenex.data.transactions.TransactionTreeInterval;
import com.torrenex.shared.result.base.ApiResult;
import com.common.annotation.Exported;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@Path("/probeHotSpots")
@Produces({"application/json", "application/xml; qs=0.9", "text/plain; qs=0.8"})
public class ProbeResource {
	@Context
	UriInfo uriInfo;
	
	@GET
	public ProbeList getProbes() {
		ProbeList result = new ProbeList();
		// Entries follow the order of TorrenexProbe.values(), which is the enum's declaration
		// order, and are not sorted.
		for (TorrenexProbe p : TorrenexProbe.values()) {
			Probe entry = new Probe();
			entry.name = p.getId();
			result.probe.add(entry);
		}
		return result;
	}
	
	@GET
	@Path("{type}")
	public ApiResult getProbeHotSpots(@PathParam("type") String type, @QueryParam("mergePolicies") boolean mergePolicies) {		
		TorrenexProbe probe = TorrenexProbe.getById(type);
		// An unknown id gets a 404 before any parameter parsing or data lookup takes place.
		if (probe == null) {
			throw new RestException("unknown probe " + type, Response.Status.NOT_FOUND);
		}
		// The interval defaults to an hourly transaction interval when the request names none.
		RestSupport.RequestParameters params = RestSupport.getRequestParameters(uriInfo, TransactionTreeInterval.HOUR);
		// mergePolicies is a primitive boolean, so an absent query parameter arrives here as
		// false; the resolved probe constant is passed on, not the raw id string.
		return RestSupport.withUriInfo(ServiceLocator.getService().getProbeHotSpots(params.getVmPath(), params.getGroupPath(), params.getTransactionInterval(), params.getBelowTimestamp().longValue(), mergePolicies, probe), uriInfo);
	}
	
	@XmlRootElement(name = "probes")
	@Exported
	public static class ProbeList implements ReportData {
		/**
		 * Initialised eagerly so getProbes can add entries to it directly.
		 */
		public List<Probe> probe = new ArrayList<Probe>();
	}
	
	@XmlRootElement(name = "probe")
	@Exported
	public static class Probe implements TextConvertible {
		@XmlAttribute
		public String name;
		
		@Override
		public String toString() {
			// toString returns only the id that getProbes stored in name.
			return name;
		}
	}
}
