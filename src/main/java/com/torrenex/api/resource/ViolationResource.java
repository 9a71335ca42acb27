/*
 * Serves violations at /violations. The VM, group, upper timestamp and count are read from the
 * injected UriInfo, with a daily interval as the default, passed to DataService.getViolations, and
 * the result goes through RestSupport.withUriInfo.
 */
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

@Path("/violations")
@Produces({"application/json", "application/xml; qs=0.9", "text/plain; qs=0.8"})
public class ViolationResource {
	@Context
	UriInfo uriInfo;
	
	@GET
	public ApiResult getViolations() {
		RestSupport.RequestParameters params = RestSupport.getRequestParameters(uriInfo, TransactionTreeInterval.DAY);
		return RestSupport.withUriInfo(ServiceLocator.getService().getViolations(params.getVmPath(), params.getGroupPath(), params.getBelowTimestamp().longValue(), params.getCount().longValue()), uriInfo);
	}
}
