/*
 * Creates the alert table and reads alerts for one VM or a whole group. postConstruct sets up the
 * table and its index through JdbcDriverLoader. getAlerts expands the VM into its group members
 * with the injected VmRegistry, runs one query over all their ids, and turns each row's VM id back
 * into a display path through the same registry.
 */
package com.torrenex.server.alerts;

import com.common.core.lifecycle.Initializable;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torrenex.core.AbstractDbTask;
import com.torrenex.core.jdbc.JdbcDriverLoader;
import com.torrenex.data.vmdata.VM;
import com.torrenex.shared.result.AlertResult.Alert;
import com.torrenex.snapshot.cache.VmRegistry;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The recorded alerts, kept in the table "alert": the VM's id, the time in ms and the message.
 */
@Singleton
public class AlertService extends AbstractDbTask implements Initializable {
	@Inject
	VmRegistry vmRegistry;

	@Override
	public void postConstruct() {
		execute(new ConnectionCallback("could not create the alert table") {
			@Override
			public void execute(Connection connection) throws Exception {
				try (Statement stmt = connection.createStatement()) {
					JdbcDriverLoader.getInstance().createTable(stmt, "alert (vmId BIGINT NOT NULL, time BIGINT NOT NULL, message VARCHAR(2000) NOT NULL)");
					// The (vmId, time) index matches the filter on vmId and the sort on time in
					// getAlerts.
					JdbcDriverLoader.getInstance().createIndex(stmt, "alert_vm_time", "alert", "vmId", "time");
				}
			}
		});
	}

	/**
	 * The newest alerts of the VM, or of the group and the VMs in it, before belowTimestamp; at
	 * most count of them, newest first.
	 */
	public List<Alert> getAlerts(VM vm, long belowTimestamp, long count) {
		// Copied into a list so that the placeholder count and the ids bound below come from the
		// same size and order.
		List<VM> vms = new ArrayList<VM>(vmRegistry.getVmsOf(vm));
		return executeWithResult(new ResultCallback<List<Alert>>("could not read the alerts", Collections.<Alert>emptyList()) {
			@Override
			public List<Alert> execute(Connection connection) throws Exception {
				// The id loop binds indexes 1 to n, so the IN list must hold exactly vms.size()
				// markers. The bound and the limit follow after it.
				try (PreparedStatement stmt = connection.prepareStatement("SELECT vmId, time, message FROM alert WHERE vmId IN (" + JdbcDriverLoader.placeholders(vms.size()) + ") AND time<? ORDER BY time DESC LIMIT ?")) {
					int i = 1;
					for (VM v : vms)
						stmt.setLong(i++, v.getId());
					// After the loop, i points just past the last id. For three VMs it is 4, and
					// the ++ here leaves 5 for the LIMIT.
					stmt.setLong(i++, belowTimestamp);
					stmt.setLong(i, count);
					List<Alert> result = new ArrayList<Alert>();
					try (ResultSet resultSet = stmt.executeQuery()) {
						// Columns by position are 1 vmId, 2 time and 3 message. Alert takes the
						// time first, then the VM's display path.
						while (resultSet.next())
							result.add(new Alert(resultSet.getLong(2), vmRegistry.getVm(resultSet.getLong(1)).getDisplayHierarchyPath(), resultSet.getString(3)));
					}
					return result;
				}
			}
		});
	}
}
