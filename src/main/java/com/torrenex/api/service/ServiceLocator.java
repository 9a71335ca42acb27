/*
 * Holds the process-wide DataService in a static field and provides DataServiceImpl, which
 * resolves request paths against the VmRegistry and delegates to injected services. Resolution
 * goes through findVm, which picks a VM by path, a group by path, or else the root group. Each
 * transaction query opens a cursor on that VM at the given interval and timestamp, fetches its
 * data through it, and attaches the cursor with RestSupport.withCursor. Telemetry, violation and
 * alert results are tagged with the resolved VM instead.
 */
package com.torrenex.api.service;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torrenex.agent.config.VmType;
import com.torrenex.agent.config.recording.TorrenexProbe;
import com.torrenex.api.RestSupport;
import com.torrenex.rest.provider.RestException;
import com.torrenex.rest.model.Group;
import com.torrenex.api.model.TelemetryInfo;
import com.torrenex.data.transactions.TransactionCursor;
import com.torrenex.data.transactions.TransactionDataType;
import com.torrenex.data.transactions.TransactionTreeInterval;
import com.torrenex.data.user.User;
import com.torrenex.data.user.UserManager;
import com.torrenex.data.vmdata.Connection;
import com.torrenex.data.vmdata.TelemetryInterval;
import com.torrenex.data.vmdata.VM;
import com.torrenex.data.vmdata.VmIdentifier;
import com.torrenex.server.alerts.AlertService;
import com.torrenex.server.api.TransactionCursorService;
import com.torrenex.server.core.ViolationSettingsService;
import com.torrenex.snapshot.cache.VmRegistry;
import com.torrenex.server.violations.ViolationService;
import com.torrenex.shared.result.AlertResult;
import com.torrenex.shared.result.EndUserResult;
import com.torrenex.shared.result.ProbeHotSpotResult;
import com.torrenex.shared.result.TelemetryResult;
import com.torrenex.shared.result.TransactionTreeResult;
import com.torrenex.shared.result.ViolationResult;
import com.torrenex.shared.util.PasswordUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.ws.rs.core.Response;

public class ServiceLocator {
	/**
	 * Null until setService is called. Resources call getService on every request, so they use
	 * whichever instance was set last.
	 */
	private static DataService service;

	public static DataService getService() {
		return service;
	}
	
	public static void setService(DataService service) {
		ServiceLocator.service = service;
	}

	/**
	 * Fields are filled by Guice field injection, so an instance must come from the injector for
	 * them to be non-null.
	 */
	@Singleton
	public static class DataServiceImpl implements DataService {
		@Inject
		UserManager userManager;
		@Inject
		VmRegistry vmRegistry;
		@Inject
		TelemetryService telemetryService;
		@Inject
		ViolationSettingsService violationSettingsService;
		@Inject
		TransactionCursorService transactionCursorService;
		@Inject
		ViolationService violationService;
		@Inject
		AlertService alertService;
		
		@Override
		public boolean checkPassword(String loginName, String passwordCandidate) {
			User user = userManager.getByLoginName(loginName);
			// An unknown login name yields false without any hash comparison, the same answer as a
			// wrong password.
			return (user != null) ? PasswordUtil.checkPassword(passwordCandidate, user.getPasswordHash()) : false;
		}
		
		@Override
		public List<Group> getGroups() {
			List<Group> result = new ArrayList<Group>();
			for (VM vm : vmRegistry.getVms()) {
				VmIdentifier id = vm.getQualifiedIdentifier();
				// Only group nodes are listed and the root group is left out; the boolean passed
				// to Group is true for pools.
				if (vm.isGroupNode() && !id.equals(VmIdentifier.ROOT_GROUP_IDENTIFIER)) {
					result.add(new Group(id.toString(), id.getType() == VmType.POOL));
				}
			}
			// Sorted by name with String.compareTo, so the order is case sensitive.
			Collections.sort(result, (a, b) -> a.name.compareTo(b.name));
			return result;
		}

		@Override
		public List<String> getVmPaths(String groupPath, boolean connectedOnly) {
			Collection<VM> vms = vmRegistry.getVms();
			VM g = null;
			// Unlike findVm, an empty string here also selects the root group.
			if (groupPath == null || groupPath.isEmpty()) {
				g = vmRegistry.getRootGroup();
			}
			else {
				for (VM vm : vms) {
					if (vm.isGroupNode() && vm.getHierarchyPath().equals(groupPath)) {
						g = vm;
						break;
					}
				}
			}
			// A groupPath that matches no group node becomes a 404 RestException.
			if (g == null) {
				throw new RestException("group " + groupPath + " not found", Response.Status.NOT_FOUND);
			}
			VmIdentifier id = g.getQualifiedIdentifier();
			List<String> result = new ArrayList<String>();
			// For a pool, each entry is the instance's hierarchy path with its formatted instance
			// id appended directly, the same form findVm accepts; connectedOnly plays no part.
			if (g.getType() == VmType.POOL) {
				for (VM m : vmRegistry.getPoolInstances(g)) {
					result.add(m.getHierarchyPath() + m.getFormattedInstanceId());
				}
			}
			else {
				// The connected listing only takes NAMED VMs inside the group, by hierarchy path.
				// The full listing takes every non-group VM inside it, by display hierarchy path.
				if (connectedOnly) {
					for (Connection con : vmRegistry.getConnections()) {
						if (con.getVm().getType() == VmType.NAMED && con.getVm().isIncluded(id)) {
							result.add(con.getVm().getHierarchyPath());
						}
					}
				}
				else {
					for (VM vm : vmRegistry.getVms()) {
						if (!vm.isGroupNode() && vm.isIncluded(id)) {
							result.add(vm.getDisplayHierarchyPath());
						}
					}
				}
			}
			Collections.sort(result);
			return result;
		}
		
		@Override
		public TransactionTreeResult getCallTree(String vmPath, String groupPath, TransactionTreeInterval interval, long belowTimestamp, boolean removeOrigins, boolean mergePolicies) {
			VM vm = findVm(vmPath, groupPath);
			// Call trees, hot spots and probe hot spots read TRANSACTION data, while overdue and
			// end user read their own data types; each method opens its own cursor.
			TransactionCursor cursor = transactionCursorService.createCursorAt(vm, interval, TransactionDataType.TRANSACTION, belowTimestamp);
			return RestSupport.withCursor(new TransactionTreeResult(TransactionTreeResult.Kind.CALL_TREE, transactionCursorService.getTreeData(cursor, removeOrigins, mergePolicies).getTransactionTree()), cursor);
		}

		@Override
		public TransactionTreeResult getHotSpots(String vmPath, String groupPath, TransactionTreeInterval interval, long belowTimestamp, boolean mergePolicies) {
			VM vm = findVm(vmPath, groupPath);
			TransactionCursor cursor = transactionCursorService.createCursorAt(vm, interval, TransactionDataType.TRANSACTION, belowTimestamp);
			// Hot spots use the flat tree form; the final false argument is fixed for both hot
			// spots and overdue.
			return RestSupport.withCursor(new TransactionTreeResult(TransactionTreeResult.Kind.HOT_SPOTS, transactionCursorService.getFlatTreeData(cursor, mergePolicies, false).getTransactionTree()), cursor);
		}

		@Override
		public TransactionTreeResult getOverdue(String vmPath, String groupPath, TransactionTreeInterval interval, long belowTimestamp) {
			VM vm = findVm(vmPath, groupPath);
			TransactionCursor cursor = transactionCursorService.createCursorAt(vm, interval, TransactionDataType.OVERDUE, belowTimestamp);
			// Overdue never merges policies, since mergePolicies is passed as a constant false.
			return RestSupport.withCursor(new TransactionTreeResult(TransactionTreeResult.Kind.OVERDUE, transactionCursorService.getFlatTreeData(cursor, false, false).getTransactionTree()), cursor);
		}

		@Override
		public EndUserResult getEndUser(String vmPath, String groupPath, TransactionTreeInterval interval, long belowTimestamp) {
			VM vm = findVm(vmPath, groupPath);
			TransactionCursor cursor = transactionCursorService.createCursorAt(vm, interval, TransactionDataType.END_USER, belowTimestamp);
			return RestSupport.withCursor(new EndUserResult(transactionCursorService.getEndUserData(cursor)), cursor);
		}

		@Override
		public ProbeHotSpotResult getProbeHotSpots(String vmPath, String groupPath, TransactionTreeInterval interval, long belowTimestamp, boolean mergePolicies, TorrenexProbe probe) {
			VM vm = findVm(vmPath, groupPath);
			TransactionCursor cursor = transactionCursorService.createCursorAt(vm, interval, TransactionDataType.TRANSACTION, belowTimestamp);
			// The probe's type selects which hot spots are gathered, and the probe itself is kept
			// in the result.
			return RestSupport.withCursor(new ProbeHotSpotResult(transactionCursorService.getHotspots(cursor, mergePolicies, probe.getProbeType()), probe), cursor);
		}

		@Override
		public List<TelemetryInfo> getTelemetryNames() {
			return telemetryService.getTelemetries();
		}

		@Override
		public TelemetryResult getTelemetry(String vmPath, String groupPath, String telemetryName, TelemetryInterval interval, long belowTimestamp) {
			VM vm = findVm(vmPath, groupPath);
			return RestSupport.withVm(telemetryService.getTelemetry(vm, telemetryName, interval, belowTimestamp), vm);
		}
		
		@Override
		public ViolationResult getViolations(String vmPath, String groupPath, long belowTimestamp, long numberOfViolations) {
			VM vm = findVm(vmPath, groupPath);
			// The current violation settings are bundled with the violations, then the requested
			// range and the VM are attached.
			ViolationResult violations = new ViolationResult(violationService.getViolations(vm, belowTimestamp, numberOfViolations), violationSettingsService.getSettings());
			return RestSupport.withVm(RestSupport.withRange(violations, belowTimestamp, numberOfViolations), vm);
		}

		@Override
		public AlertResult getAlerts(String vmPath, String groupPath, long belowTimestamp, long count) {
			VM vm = findVm(vmPath, groupPath);
			AlertResult alerts = new AlertResult(alertService.getAlerts(vm, belowTimestamp, count));
			return RestSupport.withVm(RestSupport.withRange(alerts, belowTimestamp, count), vm);
		}

		/**
		 * Resolves the target: a vmPath wins over groupPath, and with neither the root group is
		 * used. A vmPath is matched first against non-group nodes by hierarchy path and then
		 * against pool instances; a groupPath is matched only against group nodes. A path that
		 * matches nothing raises a 404 RestException, so an unmatched path never yields null.
		 */
		private VM findVm(String vmPath, String groupPath) {
			VM vm = null;
			if (vmPath != null) {
				Collection<VM> vms = vmRegistry.getVms();
				for (VM v : vms) {
					if (!v.isGroupNode() && v.getHierarchyPath().equals(vmPath)) {
						vm = v;
						break;
					}
				}
				if (vm == null) {
					// pool instances are addressed by the pool's hierarchy path plus their instance id
					for (VM g : vms) {
						// The startsWith test limits the search to pools whose path prefixes
						// vmPath. For example, a pool at path P is searched only for a vmPath that
						// begins with P, followed by an instance id.
						if (g.getType() == VmType.POOL && vmPath.startsWith(g.getHierarchyPath())) {
							for (VM v : vmRegistry.getPoolInstances(g)) {
								if ((v.getHierarchyPath() + v.getFormattedInstanceId()).equals(vmPath)) {
									vm = v;
									break;
								}
							}
						}
					}
				}
				if (vm == null) {
					throw new RestException("vm not found: " + vmPath, Response.Status.NOT_FOUND);
				}
			}
			else if (groupPath != null) {
				// An empty groupPath is not null, so it lands here and is looked up as a literal
				// group path.
				for (VM g : vmRegistry.getVms()) {
					if (g.isGroupNode() && g.getHierarchyPath().equals(groupPath)) {
						vm = g;
						break;
					}
				}
				if (vm == null) {
					throw new RestException("group not found: " + groupPath, Response.Status.NOT_FOUND);
				}
			}
			else vm = vmRegistry.getRootGroup();
			return vm;
		}
	}
}
