/*
 * Stores telemetry values per VM and serves them to the REST layer. postConstruct creates the
 * table and its index, addValue inserts one row per call, and getTelemetries lists the distinct
 * names. getTelemetry first checks that the name exists at all, then reads one time window for the
 * VMs that vmRegistry gives for the VM. Each database access runs as a callback through execute or
 * executeWithResult, with a message text and, for reads, an empty list as default.
 */
package com.torrenex.api.service;

import com.common.core.lifecycle.Initializable;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torrenex.api.model.TelemetryInfo;
import com.torrenex.core.AbstractDbTask;
import com.torrenex.core.jdbc.JdbcDriverLoader;
import com.torrenex.data.vmdata.TelemetryInterval;
import com.torrenex.data.vmdata.VM;
import com.torrenex.rest.provider.RestException;
import com.torrenex.shared.result.TelemetryResult;
import com.torrenex.snapshot.cache.VmRegistry;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.ws.rs.core.Response;

/**
 * The recorded telemetries, kept in the table "telemetry": the VM's id, the telemetry's name, the
 * line within it, the time in ms and the value.
 */
@Singleton
public class TelemetryService extends AbstractDbTask implements Initializable {
	@Inject
	VmRegistry vmRegistry;

	@Override
	public void postConstruct() {
		execute(new ConnectionCallback("could not create the telemetry table") {
			@Override
			public void execute(Connection connection) throws Exception {
				try (Statement stmt = connection.createStatement()) {
					// Every column is NOT NULL, so addValue's name and line must be non-null; the
					// value goes into the column measured.
					JdbcDriverLoader.getInstance().createTable(stmt, "telemetry (vmId BIGINT NOT NULL, name VARCHAR(255) NOT NULL, line VARCHAR(255) NOT NULL, time BIGINT NOT NULL, measured BIGINT NOT NULL)");
					// The index columns name, vmId, time follow getTelemetry's query: equality on
					// name and vmId, then a range on time.
					JdbcDriverLoader.getInstance().createIndex(stmt, "telemetry_name_vm_time", "telemetry", "name", "vmId", "time");
				}
			}
		});
	}

	/**
	 * Records a value of a line of a telemetry, measured in the VM at the time in ms.
	 */
	public void addValue(VM vm, String name, String line, long time, long value) {
		execute(new ConnectionCallback("could not store a value of telemetry " + name) {
			@Override
			public void execute(Connection connection) throws Exception {
				// The table has no key, so recording the same line at the same time twice keeps
				// two rows.
				try (PreparedStatement stmt = connection.prepareStatement("INSERT INTO telemetry (vmId, name, line, time, measured) VALUES (?,?,?,?,?)")) {
					stmt.setLong(1, vm.getId());
					stmt.setString(2, name);
					stmt.setString(3, line);
					stmt.setLong(4, time);
					stmt.setLong(5, value);
					stmt.executeUpdate();
				}
			}
		});
	}

	/**
	 * The names of the telemetries that have values, sorted.
	 */
	public List<TelemetryInfo> getTelemetries() {
		return executeWithResult(new ResultCallback<List<TelemetryInfo>>("could not read the telemetry names", Collections.<TelemetryInfo>emptyList()) {
			@Override
			public List<TelemetryInfo> execute(Connection connection) throws Exception {
				List<TelemetryInfo> result = new ArrayList<TelemetryInfo>();
				// DISTINCT gives each name once, in the database's order for name.
				try (Statement stmt = connection.createStatement(); ResultSet resultSet = stmt.executeQuery("SELECT DISTINCT name FROM telemetry ORDER BY name")) {
					while (resultSet.next()) {
						TelemetryInfo info = new TelemetryInfo();
						info.name = resultSet.getString(1);
						result.add(info);
					}
				}
				return result;
			}
		});
	}

	/**
	 * The values of the telemetry of the VM, or of the group and the VMs in it, in the interval
	 * that ends before belowTimestamp, oldest first; an unknown name gives 404.
	 */
	public TelemetryResult getTelemetry(VM vm, String name, TelemetryInterval interval, long belowTimestamp) {
		// Copied once into a list, so the placeholder count and the bound ids come from the same
		// elements.
		List<VM> vms = new ArrayList<VM>(vmRegistry.getVmsOf(vm));
		// The window is half open: below 10 000 000 with an interval of 3 600 000 ms gives start 6
		// 400 000 and reads times from 6 400 000 up to 9 999 999.
		long start = belowTimestamp - interval.getMillis();
		List<TelemetryResult.Value> values = executeWithResult(new ResultCallback<List<TelemetryResult.Value>>("could not read telemetry " + name, Collections.<TelemetryResult.Value>emptyList()) {
			@Override
			public List<TelemetryResult.Value> execute(Connection connection) throws Exception {
				// The name check ignores VM and time, so a known name with no values in the window
				// gives an empty list, and only an unknown name returns null.
				try (PreparedStatement stmt = connection.prepareStatement("SELECT 1 FROM telemetry WHERE name=? LIMIT 1")) {
					stmt.setString(1, name);
					try (ResultSet resultSet = stmt.executeQuery()) {
						if (!resultSet.next())
							return null;
					}
				}
				// Binding order: name at 1, VM ids from 2, then start and below; with three VMs
				// the ids take 2 to 4, start 5 and below 6.
				try (PreparedStatement stmt = connection.prepareStatement("SELECT vmId, line, time, measured FROM telemetry WHERE name=? AND vmId IN (" + JdbcDriverLoader.placeholders(vms.size()) + ") AND time>=? AND time<? ORDER BY time, vmId, line")) {
					int i = 1;
					stmt.setString(i++, name);
					for (VM v : vms)
						stmt.setLong(i++, v.getId());
					stmt.setLong(i++, start);
					stmt.setLong(i, belowTimestamp);
					List<TelemetryResult.Value> result = new ArrayList<TelemetryResult.Value>();
					try (ResultSet resultSet = stmt.executeQuery()) {
						// Rows come by time, then vmId, then line; each vmId goes back through
						// vmRegistry to its display path.
						while (resultSet.next())
							result.add(new TelemetryResult.Value(resultSet.getLong(3), vmRegistry.getVm(resultSet.getLong(1)).getDisplayHierarchyPath(), resultSet.getString(2), resultSet.getLong(4)));
					}
					return result;
				}
			}
		});
		// The null from the name check turns into 404 here, outside the callback.
		if (values == null) {
			throw new RestException("telemetry not found: " + name, Response.Status.NOT_FOUND);
		}
		return new TelemetryResult(name, interval, start, belowTimestamp, values);
	}
}
