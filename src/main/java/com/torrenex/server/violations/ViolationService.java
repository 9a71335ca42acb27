package com.torrenex.server.violations;

import com.common.core.lifecycle.Initializable;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torrenex.core.AbstractDbTask;
import com.torrenex.core.jdbc.JdbcDriverLoader;
import com.torrenex.data.vmdata.VM;
import com.torrenex.shared.result.ViolationResult.Violation;
import com.torrenex.snapshot.cache.VmRegistry;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The recorded threshold violations, kept in the table "threshold_violation": the VM's id, the
 * time in ms, the name of the threshold and the value that crossed it.
 */
@Singleton
public class ViolationService extends AbstractDbTask implements Initializable {
	/**
	 * Resolves the stored vmId of each row back to a VM, for its display hierarchy path.
	 */
	@Inject
	VmRegistry vmRegistry;

	@Override
	public void postConstruct() {
		// Runs once at startup. The index on (vmId, time) serves the IN filter, the time bound and
		// the newest-first order of getViolations.
		execute(new ConnectionCallback("could not create the threshold_violation table") {
			@Override
			public void execute(Connection connection) throws Exception {
				try (Statement stmt = connection.createStatement()) {
					JdbcDriverLoader.getInstance().createTable(stmt, "threshold_violation (vmId BIGINT NOT NULL, time BIGINT NOT NULL, name VARCHAR(255) NOT NULL, measured BIGINT NOT NULL)");
					JdbcDriverLoader.getInstance().createIndex(stmt, "threshold_violation_vm_time", "threshold_violation", "vmId", "time");
				}
			}
		});
	}

	/**
	 * The newest violations of the VM, or of the group and the VMs in it, before belowTimestamp;
	 * at most count of them, newest first.
	 */
	public List<Violation> getViolations(VM vm, long belowTimestamp, long count) {
		// Copied before the callback, so the query binds the same VMs it made placeholders for.
		List<VM> vms = new ArrayList<VM>(vmRegistry.getVmsOf(vm));
		// The empty list is the callback's fallback result.
		return executeWithResult(new ResultCallback<List<Violation>>("could not read the violations", Collections.<Violation>emptyList()) {
			@Override
			public List<Violation> execute(Connection connection) throws Exception {
				// The time filter is strict: a violation at exactly belowTimestamp is left out.
				try (PreparedStatement stmt = connection.prepareStatement("SELECT vmId, time, name, measured FROM threshold_violation WHERE vmId IN (" + JdbcDriverLoader.placeholders(vms.size()) + ") AND time<? ORDER BY time DESC LIMIT ?")) {
					// Parameters are bound in the order of the SQL: one per VM id, then the time
					// bound, then the limit. For three VMs the limit goes to 5.
					int i = 1;
					for (VM v : vms)
						stmt.setLong(i++, v.getId());
					stmt.setLong(i++, belowTimestamp);
					stmt.setLong(i, count);
					List<Violation> result = new ArrayList<Violation>();
					try (ResultSet resultSet = stmt.executeQuery()) {
						// Columns by position: 1 vmId, 2 time, 3 name, 4 measured. The measured
						// column becomes Violation.value.
						while (resultSet.next())
							result.add(new Violation(resultSet.getLong(2), vmRegistry.getVm(resultSet.getLong(1)).getDisplayHierarchyPath(), resultSet.getString(3), resultSet.getLong(4)));
					}
					return result;
				}
			}
		});
	}
}
