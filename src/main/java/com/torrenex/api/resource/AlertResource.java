package com.torrenex.api.resource;

import com.torrenex.api.RestSupport;
import com.torrenex.api.service.ServiceLocator;
import com.torrenex.data.transactions.TransactionTreeInterval;
import com.torrenex.shared.result.AlertResult;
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
		RestSupport.RequestParameters cursor = RestSupport.getTransactionCursor(uriInfo, TransactionTreeInterval.DAY);
		// The cursor's VM path, group path, upper timestamp bound and count are passed to
		// getVmDetails, which returns the alert list.
		AlertResult alertList = ServiceLocator.getService().getVmDetails(
				cursor.getVmPath(), cursor.getGroupPath(), cursor.getBelowTimestamp().longValue(), cursor.getCount().longValue());
		return RestSupport.withUriInfo(alertList, uriInfo);
	}
}
