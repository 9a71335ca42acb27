/*
 * Each getRequestParameters overload reads the query map once, parses interval against its own
 * enum and leaves the other interval null. The with helpers write onto an ApiResult and return it,
 * so calls chain. Bad input ends as a RestException with status 400.
 */
package com.torrenex.api;

import com.torrenex.data.transactions.TransactionCursor;
import com.torrenex.data.transactions.TransactionTreeInterval;
import com.torrenex.data.vmdata.TelemetryInterval;
import com.torrenex.data.vmdata.VM;
import com.torrenex.rest.provider.RestException;
import com.torrenex.shared.result.base.ApiResult;

import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

/**
 * Reads the common query parameters of the REST resources and records the request on their results.
 * The parameters are vm, group, interval (an interval name in any case), below (a timestamp in ms,
 * default now) and count (default 100); a malformed value gives 400.
 */
public class RestSupport {
	private static final long DEFAULT_COUNT = 100;

	public static RequestParameters getRequestParameters(UriInfo uriInfo, TransactionTreeInterval defaultInterval) {
		MultivaluedMap<String, String> params = uriInfo.getQueryParameters();
		return new RequestParameters(params, parseInterval(TransactionTreeInterval.class, params.getFirst("interval"), defaultInterval), null);
	}

	public static RequestParameters getRequestParameters(UriInfo uriInfo, TelemetryInterval defaultInterval) {
		MultivaluedMap<String, String> params = uriInfo.getQueryParameters();
		return new RequestParameters(params, null, parseInterval(TelemetryInterval.class, params.getFirst("interval"), defaultInterval));
	}

	/**
	 * Records the full request URI, query included.
	 */
	public static <T extends ApiResult> T withUriInfo(T result, UriInfo uriInfo) {
		result.setRequestUri(uriInfo.getRequestUri().toString());
		return result;
	}

	/**
	 * Needs a cursor with a VM, since withVm reads its display path.
	 */
	public static <T extends ApiResult> T withCursor(T result, TransactionCursor cursor) {
		result.setCursor(cursor.getStartTime(), cursor.getInterval());
		return withVm(result, cursor.getVm());
	}

	/**
	 * Stores below and count as given; there is no check of them here.
	 */
	public static <T extends ApiResult> T withRange(T result, long below, long count) {
		result.setRange(below, count);
		return result;
	}

	public static <T extends ApiResult> T withVm(T result, VM vm) {
		result.setVmPath(vm.getDisplayHierarchyPath());
		return result;
	}

	/**
	 * A null value, meaning the parameter is absent, gives the default. Otherwise constant names
	 * match ignoring case, so "hour" picks TransactionTreeInterval.HOUR, and an empty or unknown
	 * name gives 400.
	 */
	private static <E extends Enum<E>> E parseInterval(Class<E> type, String value, E defaultInterval) {
		if (value == null) {
			return defaultInterval;
		}
		for (E interval : type.getEnumConstants()) {
			if (interval.name().equalsIgnoreCase(value)) {
				return interval;
			}
		}
		throw new RestException("unknown interval: " + value, Response.Status.BAD_REQUEST);
	}

	/**
	 * Only an absent parameter takes the default; "12a", "" or a number beyond the long range
	 * fails parseLong and gives 400.
	 */
	private static long parseLong(MultivaluedMap<String, String> params, String name, long defaultValue) {
		String value = params.getFirst(name);
		if (value == null) {
			return defaultValue;
		}
		try {
			return Long.parseLong(value);
		}
		catch (NumberFormatException e) {
			throw new RestException("malformed " + name + ": " + value, Response.Status.BAD_REQUEST);
		}
	}

	/**
	 * Immutable once built; belowTimestamp and count are never null, since the defaults fill in
	 * absent values.
	 */
	public static class RequestParameters {
		private final String vmPath;
		private final String groupPath;
		private final TransactionTreeInterval transactionInterval;
		private final TelemetryInterval telemetryInterval;
		private final Long belowTimestamp;
		private final Long count;

		RequestParameters(MultivaluedMap<String, String> params, TransactionTreeInterval transactionInterval, TelemetryInterval telemetryInterval) {
			this.vmPath = params.getFirst("vm");
			this.groupPath = params.getFirst("group");
			this.transactionInterval = transactionInterval;
			this.telemetryInterval = telemetryInterval;
			// The default below is the clock at parse time, so two requests without it see
			// different windows.
			this.belowTimestamp = parseLong(params, "below", System.currentTimeMillis());
			this.count = parseLong(params, "count", DEFAULT_COUNT);
			// count is checked only after parsing, so "-5" gives 400 with "malformed count: -5",
			// while 0 passes; below gets no range check.
			if (count < 0) {
				throw new RestException("malformed count: " + count, Response.Status.BAD_REQUEST);
			}
		}

		public String getVmPath() {
			return vmPath;
		}

		public String getGroupPath() {
			return groupPath;
		}

		public TransactionTreeInterval getTransactionInterval() {
			return transactionInterval;
		}

		public TelemetryInterval getTelemetryInterval() {
			return telemetryInterval;
		}

		public Long getBelowTimestamp() {
			return belowTimestamp;
		}

		public Long getCount() {
			return count;
		}
	}
}
