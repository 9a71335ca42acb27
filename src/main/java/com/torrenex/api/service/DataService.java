/*
 * Declares the queries the REST resources make: password checks, group and VM listings, telemetry,
 * transaction trees, end user and probe hot spot data, violations and alerts. Most data queries
 * take a vmPath and a groupPath that together name the target, plus a belowTimestamp upper bound.
 * ServiceLocator.DataServiceImpl is the implementation shown, and resources reach whichever
 * instance was set through ServiceLocator.
 */
package com.torrenex.api.service;

import com.torrenex.agent.config.recording.TorrenexProbe;
import com.torrenex.rest.model.Group;
import com.torrenex.api.model.TelemetryInfo;
import com.torrenex.data.transactions.TransactionTreeInterval;
import com.torrenex.data.vmdata.TelemetryInterval;
import com.torrenex.shared.result.AlertResult;
import com.torrenex.shared.result.EndUserResult;
import com.torrenex.shared.result.ProbeHotSpotResult;
import com.torrenex.shared.result.TelemetryResult;
import com.torrenex.shared.result.TransactionTreeResult;
import com.torrenex.shared.result.ViolationResult;

import java.util.List;

public interface DataService {
	boolean checkPassword(String loginName, String passwordCandidate);

	List<Group> getGroups();
	
	/**
	 * In the shown implementation a null or empty groupPath stands for the root group, an unknown
	 * one raises a 404, and connectedOnly is ignored for pool groups.
	 */
	List<String> getVmPaths(String groupPath, boolean connectedOnly);
	
	List<TelemetryInfo> getTelemetryNames();
	
	TelemetryResult getTelemetry(String vmPath, String groupPath, String telemetryName, TelemetryInterval interval, long belowTimestamp);
	
	/**
	 * removeOrigins and mergePolicies are forwarded unchanged to the tree data query.
	 */
	TransactionTreeResult getCallTree(String vmPath, String groupPath, TransactionTreeInterval interval, long belowTimestamp, boolean removeOrigins, boolean mergePolicies);
	
	TransactionTreeResult getHotSpots(String vmPath, String groupPath, TransactionTreeInterval interval, long belowTimestamp, boolean mergePolicies);
	
	TransactionTreeResult getOverdue(String vmPath, String groupPath, TransactionTreeInterval interval, long belowTimestamp);
	
	EndUserResult getEndUser(String vmPath, String groupPath, TransactionTreeInterval interval, long belowTimestamp);
	
	ProbeHotSpotResult getProbeHotSpots(String vmPath, String groupPath, TransactionTreeInterval interval, long belowTimestamp, boolean mergePolicies, TorrenexProbe probe);
	
	ViolationResult getViolations(String vmPath, String groupPath, long belowTimestamp, long numberOfViolations);
	
	/**
	 * Returns the alerts of the VM or group, resolved as for getViolations, with the same range.
	 */
	AlertResult getAlerts(String vmPath, String groupPath, long belowTimestamp, long count);
}
