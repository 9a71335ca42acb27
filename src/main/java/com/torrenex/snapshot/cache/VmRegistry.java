package com.torrenex.snapshot.cache;

import com.common.core.lifecycle.Initializable;
import com.google.inject.Singleton;
import com.torrenex.agent.config.VmType;
import com.torrenex.agent.core.probes.callsites.CallSiteInfo;
import com.torrenex.core.AbstractDbTask;
import com.torrenex.core.jdbc.JdbcDriverLoader;
import com.torrenex.data.vmdata.Connection;
import com.torrenex.data.vmdata.VM;
import com.torrenex.data.vmdata.VmIdentifier;
import com.torrenex.server.ServerMain;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;

/**
 * The known VMs, groups and pools, kept in the table "vm" across restarts, and the live agent
 * connections. The root group is always known.
 */
@Singleton
public class VmRegistry extends AbstractDbTask implements Initializable {
	public static final Logger LOG = ServerMain.LOGGER;

	/**
	 * By id. Concurrent, so readers need not lock while register adds entries.
	 */
	private final Map<Long, VM> vms = new ConcurrentHashMap<Long, VM>();
	/**
	 * Copy-on-write, so iterating never sees a concurrent change.
	 */
	private final Collection<Connection> connections = new CopyOnWriteArrayList<Connection>();
	/**
	 * Volatile, so readers see the value postConstruct set.
	 */
	private volatile VM rootGroup;

	@Override
	public void postConstruct() {
		execute(new ConnectionCallback("could not load the VMs") {
			@Override
			public void execute(java.sql.Connection connection) throws Exception {
				try (Statement stmt = connection.createStatement()) {
					JdbcDriverLoader.getInstance().createTable(stmt, "vm (id BIGINT AUTO_INCREMENT PRIMARY KEY, type TINYINT NOT NULL, path VARCHAR(1000) NOT NULL, groupNode BOOLEAN NOT NULL, instanceId VARCHAR(100) NOT NULL)");
					try (ResultSet resultSet = stmt.executeQuery("SELECT id, type, path, groupNode, instanceId FROM vm")) {
						while (resultSet.next()) {
							// The type is stored as its ordinal, so reordering or removing VmType
							// constants changes the type of rows already stored.
							VM vm = new VM(resultSet.getLong(1), new VmIdentifier(VmType.values()[resultSet.getInt(2)], resultSet.getString(3)), resultSet.getBoolean(4), resultSet.getString(5));
							vms.put(vm.getId(), vm);
						}
					}
				}
			}
		});
		// Runs after loading, so a root group already in the table is reused rather than inserted
		// again.
		rootGroup = register(VmIdentifier.ROOT_GROUP_IDENTIFIER, true);
	}

	/**
	 * Gives the VM or group of that identifier, registering it and the groups above it if it is
	 * new. Each POOLED VM registered is a new instance of its pool.
	 */
	public synchronized VM register(VmIdentifier identifier, boolean groupNode) {
		// Synchronized, so two callers can't both insert a row for the same new identifier.
		List<VM> instances = new ArrayList<VM>();
		for (VM vm : vms.values()) {
			if (vm.getQualifiedIdentifier().equals(identifier)) {
				// A non-pooled identifier returns its existing VM. A pooled one gathers all
				// instances so the new one can be numbered.
				if (identifier.getType() != VmType.POOLED)
					return vm;
				instances.add(vm);
			}
		}
		// Parents come first. The recursion climbs to the root group, which ends it, so a group
		// always exists before its members.
		if (!identifier.equals(VmIdentifier.ROOT_GROUP_IDENTIFIER))
			register(new VM(0, identifier, groupNode, "").getParentIdentifier(), true);
		// Instances are numbered from 1: with two stored instances the new one gets "#3". Other
		// VMs and groups get an empty instance id.
		String instanceId = identifier.getType() == VmType.POOLED ? "#" + (instances.size() + 1) : "";
		return executeWithResult(new ResultCallback<VM>("could not register " + identifier) {
			@Override
			public VM execute(java.sql.Connection connection) throws Exception {
				try (PreparedStatement stmt = connection.prepareStatement("INSERT INTO vm (type, path, groupNode, instanceId) VALUES (?,?,?,?)", Statement.RETURN_GENERATED_KEYS)) {
					stmt.setInt(1, identifier.getType().ordinal());
					stmt.setString(2, identifier.getPath());
					stmt.setBoolean(3, groupNode);
					stmt.setString(4, instanceId);
					stmt.executeUpdate();
					try (ResultSet keys = stmt.getGeneratedKeys()) {
						// The insert of one row gives one generated key, the id of that row.
						keys.next();
						VM vm = new VM(keys.getLong(1), identifier, groupNode, instanceId);
						vms.put(vm.getId(), vm);
						return vm;
					}
				}
			}
		});
	}

	public Collection<VM> getVms() {
		return Collections.unmodifiableCollection(vms.values());
	}

	public VM getVm(long id) {
		return vms.get(id);
	}

	/**
	 * The first VM or group with that identifier, or null.
	 */
	public VM getVmByIdentifier(VmIdentifier identifier) {
		for (VM vm : vms.values()) {
			if (vm.getQualifiedIdentifier().equals(identifier))
				return vm;
		}
		return null;
	}

	/**
	 * The VM or group with that key (CallSiteInfo.getVmKey), or null. The instances of a pool share
	 * one key, which stands for the pool: it gives the pool's group.
	 */
	public VM getVmByKey(String key) {
		for (VM vm : vms.values()) {
			// Pool instances share the pool's key. The pool's group is returned for them, so every
			// instance gives the same result.
			if (CallSiteInfo.getVmKey(vm.getQualifiedIdentifier()).equals(key))
				return vm.getType() == VmType.POOLED ? getVmByIdentifier(vm.getParentIdentifier()) : vm;
		}
		return null;
	}

	public VM getRootGroup() {
		return rootGroup;
	}

	/**
	 * The same node as getRootGroup.
	 */
	public VM getDefaultVm() {
		return rootGroup;
	}

	/**
	 * The group itself and every VM and group inside it.
	 */
	public Collection<VM> getGroupMembers(VM group) {
		List<VM> result = new ArrayList<VM>();
		for (VM vm : vms.values()) {
			if (vm.isIncluded(group.getQualifiedIdentifier()))
				result.add(vm);
		}
		return result;
	}

	public Collection<VM> getPoolInstances(VM pool) {
		List<VM> result = new ArrayList<VM>();
		for (VM vm : vms.values()) {
			// Only POOLED VMs count as instances.
			if (vm.getType() == VmType.POOLED && vm.isIncluded(pool.getQualifiedIdentifier())) {
				result.add(vm);
			}
		}
		return result;
	}

	/**
	 * The VM itself, or for a group the group and every VM and group inside it.
	 */
	public Collection<VM> getVmsOf(VM vm) {
		// A single VM gives a one-element list, never an empty one.
		return vm.isGroupNode() ? getGroupMembers(vm) : Collections.singletonList(vm);
	}

	public Collection<Connection> getConnections() {
		return Collections.unmodifiableCollection(connections);
	}

	public void addConnection(Connection connection) {
		connections.add(connection);
	}

	public void removeConnection(Connection connection) {
		connections.remove(connection);
	}
}
