package com.torrenex.api.resource;

import com.torrenex.api.RestSupport;
import com.torrenex.api.service.ServiceLocator;
import com.torrenex.data.transactions.TransactionTreeInterval;
import com.torrenex.shared.result.ViolationResult;
import com.torrenex.shared.result.base.ApiResult;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.UriInfo;

@Path("/violations")
@Produces({"application/json", "application/xml; qs=0.9", "text/plain; qs=0.8"})
public class ViolationResource {
	@Context
	UriInfo uriInfo;
	
	@GET
	public ApiResult getViolations() {
		// Violations default to a daily interval, and the count limits how many are returned.
		RestSupport.RequestParameters cursor = RestSupport.getTransactionCursor(uriInfo, TransactionTreeInterval.DAY);
		ViolationResult vl = ServiceLocator.getService().getViolations(cursor.getVmPath(), cursor.getGroupPath(), cursor.getBelowTimestamp().longValue(), cursor.getCount().longValue());
		return RestSupport.withUriInfo(vl, uriInfo);
	}
}
