/*
 * Serves transaction tree views under /transactions. Each of the four endpoints reads the VM,
 * group, interval and upper timestamp from the injected UriInfo. It then passes them, with its own
 * flags, to the matching DataService method and hands the result to RestSupport.withUriInfo. The
 * endpoints differ only in the service method they call and the flags they forward.
 */
package com.torrenex.api.resource;

import com.torrenex.api.RestSupport;
import com.torrenex.api.service.ServiceLocator;
import com.torrenex.data.transactions.TransactionTreeInterval;
import com.torrenex.shared.result.base.ApiResult;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.UriInfo;

@Path("/transactions")
@Produces({"application/json", "application/xml; qs=0.9", "text/plain; qs=0.8"})
public class TransactionResource {
	@Context
	UriInfo uriInfo;
	
	// removeOrigins defaults to true through DefaultValue, while mergePolicies, a primitive
	// boolean with no default, is false when the query omits it.
	@GET
	@Path("callTree")
	public ApiResult getCallTree(@QueryParam("removeOrigins") @DefaultValue("true") boolean removeOrigins, @QueryParam("mergePolicies") boolean mergePolicies) {
		// Each endpoint here reads an hourly interval unless the request names
		// another one.
		RestSupport.RequestParameters params = RestSupport.getRequestParameters(uriInfo, TransactionTreeInterval.HOUR);
		return RestSupport.withUriInfo(ServiceLocator.getService().getCallTree(params.getVmPath(), params.getGroupPath(), params.getTransactionInterval(), params.getBelowTimestamp().longValue(), removeOrigins, mergePolicies), uriInfo);
	}

	@GET
	@Path("hotSpots")
	public ApiResult getHotSpots(@QueryParam("mergePolicies") boolean mergePolicies) {
		RestSupport.RequestParameters params = RestSupport.getRequestParameters(uriInfo, TransactionTreeInterval.HOUR);
		// Hot spots forward mergePolicies but, unlike the call tree, take no removeOrigins flag.
		return RestSupport.withUriInfo(ServiceLocator.getService().getHotSpots(params.getVmPath(), params.getGroupPath(), params.getTransactionInterval(), params.getBelowTimestamp().longValue(), mergePolicies), uriInfo);
	}

	@GET
	@Path("overdue")
	public ApiResult getOverdue() {
		RestSupport.RequestParameters params = RestSupport.getRequestParameters(uriInfo, TransactionTreeInterval.HOUR);
		// Overdue and end user views accept no query flags beyond the shared request parameters.
		return RestSupport.withUriInfo(ServiceLocator.getService().getOverdue(params.getVmPath(), params.getGroupPath(), params.getTransactionInterval(), params.getBelowTimestamp().longValue()), uriInfo);
	}

	@GET
	@Path("endUser")
	public ApiResult getEndUser() {
		RestSupport.RequestParameters params = RestSupport.getRequestParameters(uriInfo, TransactionTreeInterval.HOUR);
		return RestSupport.withUriInfo(ServiceLocator.getService().getEndUser(params.getVmPath(), params.getGroupPath(), params.getTransactionInterval(), params.getBelowTimestamp().longValue()), uriInfo);
	}
}
