package com.torrenex.api.resource;

import com.torrenex.api.RestSupport;
import com.torrenex.api.service.ServiceLocator;
import com.torrenex.data.transactions.TransactionTreeInterval;
import com.torrenex.shared.result.base.ApiResult;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.UriInfo;

/**
 * All responses prefer JSON; the qs values rank XML at 0.9 and plain text at 0.8 when a client
 * accepts several types.
 */
@Path("/alerts")
@Produces({"application/json", "application/xml; qs=0.9", "text/plain; qs=0.8"})
public class AlertResource {
	@Context
	UriInfo uriInfo;
	
	@GET
	public ApiResult getAlerts() {
		RestSupport.RequestParameters params = RestSupport.getRequestParameters(uriInfo, TransactionTreeInterval.DAY);
		// The request's VM path, group path, upper timestamp bound and count are passed to
		// getAlerts, which returns the alert list.
		return RestSupport.withUriInfo(ServiceLocator.getService().getAlerts(
				params.getVmPath(), params.getGroupPath(), params.getBelowTimestamp().longValue(), params.getCount().longValue()), uriInfo);
	}
}
