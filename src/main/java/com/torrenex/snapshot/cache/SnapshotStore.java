/*
 * Stores serialized snapshots of VM data in the snapshot table and answers time-based queries over
 * them. postConstruct runs SnapshotTableCreator, which creates the table and indexes and also sets
 * nameRegistry, so loading name-bearing data and running lookups depend on it having run first.
 * Each public query wraps its SQL in a connection or result callback handed to the inherited
 * execute methods. A VM that is a group node is matched on the parentId column, and any other VM
 * on the vmId column.
 */
package com.torrenex.snapshot.cache;

import com.google.common.collect.Maps;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.common.core.lifecycle.Initializable;
import com.torrenex.agent.common.DbConstants;
import com.torrenex.snapshot.util.ByteBuffer;
import com.torrenex.core.AbstractDbTask;
import com.torrenex.core.config.ConfigProvider;
import com.torrenex.core.sql.CursorDirection;
import com.torrenex.data.snapshot.Snapshot;
import com.torrenex.data.snapshot.SnapshotAvailableState;
import com.torrenex.data.snapshot.SnapshotType;
import com.torrenex.data.snapshot.StorableData;
import com.torrenex.data.vmdata.VM;
import com.torrenex.snapshot.storage.names.NameRegistry;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

@Singleton
public class SnapshotStore extends AbstractDbTask implements Initializable {
	public static final String TABLE_NAME = "snapshot";
	/**
	 * Assigned by SnapshotTableCreator during postConstruct rather than injected, so it stays null
	 * until the table task has run.
	 */
	NameRegistry nameRegistry;
	@Inject
	ConfigProvider config;
	@Inject
	private VmRegistry vmProvider;

	@Override
	public void postConstruct() {
		execute(new SnapshotTableCreator(this, "error creating snapshot table"));
	}
	
	public Snapshot save(final VM vm, final VM parent, final SnapshotType type, final long timestamp, final boolean periodic, final StorableData data) {
		return executeWithResult(new ResultCallback<Snapshot>("could not save snapshot " + type.getDataClass().getName()) {

			@Override
			public Snapshot execute(Connection connection) throws Exception {
				// The data is first serialized into memory so its exact byte length is known when
				// the blob parameter is bound.
				ByteBuffer buffer = new ByteBuffer();
				data.store(new DataOutputStream(buffer));
				PreparedStatement stmt = connection.prepareStatement("INSERT INTO snapshot(vmId, parentId, type, snapshotTime, periodic, data, version) VALUES (?,?,?,?,?,?,?)", Statement.RETURN_GENERATED_KEYS);
				stmt.setLong(1, vm.getId());
				// parent must be non-null, because parentId is a NOT NULL column and its id is
				// read here.
				stmt.setLong(2, parent.getId());
				stmt.setByte(3, type.getDatabaseId());
				stmt.setLong(4, timestamp);
				stmt.setBoolean(5, periodic);
				stmt.setBinaryStream(6, new ByteArrayInputStream(buffer.toByteArray(), 0, buffer.size()), buffer.size());
				// The writer's format version is stored with each row, and SnapshotLoader passes
				// it back to StorableData.load.
				stmt.setInt(7, DbConstants.VERSION);
				stmt.execute();
				Long id = null;
				ResultSet ids = stmt.getGeneratedKeys();
				if (ids.next()) {
					id = ids.getLong(1);
				}
				ids.close();
				stmt.close();
				// Without a generated key no Snapshot is built and the caller gets null.
				return id == null ? null : new Snapshot(id, vm, type, periodic, timestamp);
			}
		});
	}
	
	public StorableData load(Snapshot snapshot) {
		return executeWithResult(new SnapshotLoader(this, snapshot));
	}
	
	/**
	 * Runs on the caller's connection instead of scheduling its own task. Group nodes are skipped
	 * because their snapshots are removed through deleteByParent.
	 */
	public void deleteByVm(Connection connection, List<VM> vms) throws SQLException {
		PreparedStatement stmt = connection.prepareStatement("DELETE FROM snapshot WHERE vmId=?");
		for (VM vm : vms) {
			if (vm.isGroupNode()) continue;
			stmt.setLong(1, vm.getId());
			stmt.execute();
		}
		stmt.close();
	}



	/**
	 * The opposite filter to deleteByVm: only group nodes are used, and every row whose parentId
	 * matches is deleted.
	 */
	public void deleteByParent(Connection connection, List<VM> vms) throws SQLException {
		PreparedStatement stmt = connection.prepareStatement("DELETE FROM snapshot WHERE parentId=?");
		for (VM vm : vms) {
			if (!vm.isGroupNode()) continue;
			stmt.setLong(1, vm.getId());
			stmt.execute();
		}
		stmt.close();
	}
	
	
	public void delete(final Collection<Snapshot> snapshots) throws RemoteException {
		execute(new ConnectionCallback() {
			
			@Override
			public void execute(Connection connection) throws Exception {
				PreparedStatement stmt = connection.prepareStatement("DELETE FROM snapshot WHERE id=?");
				for (Snapshot snapshot : snapshots) {
					// Snapshots that were never saved have no id and cannot match a row, so they
					// are skipped.
					if (snapshot.getId() == null) continue;
					stmt.setLong(1, snapshot.getId());
					stmt.execute();
				}
				stmt.close();
			}
		});
	}
	
	/**
	 * Only periodic snapshots are returned.
	 */
	public LinkedHashMap<Long, Snapshot> getSnapshotsInRange(final VM vm, final SnapshotType type, final long startTimestamp, final long endTimestamp) {
		final List<Snapshot> snapshots = new ArrayList<Snapshot>();
		execute(new ConnectionCallback() {
			
			
			@Override
			public void execute(Connection connection) throws Exception {
				PreparedStatement stmt = connection.prepareStatement("SELECT id, snapshotTime FROM snapshot WHERE snapshotTime>=? and snapshotTime<=? and vmId=? and type=? and periodic=true order by snapshotTime");
				stmt.setLong(1, startTimestamp);
				stmt.setLong(2, endTimestamp);
				stmt.setLong(3, vm.getId());
				stmt.setByte(4, type.getDatabaseId());
				ResultSet result = stmt.executeQuery();
				while (result.next()) {
					snapshots.add(new Snapshot(result.getLong("id"), vm, type, true, result.getLong("snapshotTime")));
				}
				result.close();
				stmt.close();
			}
		});
		// The query orders rows by time, and the LinkedHashMap keeps that order. If two rows share
		// a timestamp, the later row replaces the earlier value but keeps its first position.
		LinkedHashMap<Long, Snapshot> result = Maps.newLinkedHashMap();
		for (Snapshot snapshot : snapshots) {
			result.put(snapshot.getTimestamp(), snapshot);
		}
		return result;
	}

	public SnapshotAvailableState getAvailableState(final VM vm, final SnapshotType type, final long timestamp) {
		return executeWithResult(new ResultCallback<SnapshotAvailableState>("could not get snapshot available state", new SnapshotAvailableState(false, false)) {
			@Override
			public SnapshotAvailableState execute(Connection connection) throws Exception {
				boolean previous = false;
				boolean next = false;
				// A zero timestamp means there is no current position. Any snapshot at all for
				// this VM and type is reported as "previous", and "next" stays false.
				if (timestamp == 0) {
					PreparedStatement stmt = connection.prepareStatement("SELECT EXISTS(SELECT 1 FROM snapshot WHERE vmId=? and type=?)");
					stmt.setLong(1, vm.getId());
					stmt.setByte(2, type.getDatabaseId());
	
					ResultSet result = stmt.executeQuery();
					if (result.next()) {
						previous = result.getBoolean(1);
					}
					result.close();
					stmt.close();
				} else {
					// Two separate existence checks, one on each side of the timestamp, using the
					// operator supplied by the direction.
					previous = exists(connection, vm, type, timestamp, CursorDirection.PREVIOUS);
					next = exists(connection, vm, type, timestamp, CursorDirection.NEXT);
				}
				return new SnapshotAvailableState(previous, next);
			}
		});
	}
	
	private boolean exists(Connection connection, VM vm, SnapshotType type, long timestamp, CursorDirection direction) throws SQLException {
		boolean result = false;
		// Only the comparison operator is concatenated, and it comes from the enum. All values are
		// still bound as parameters.
		PreparedStatement stmt = connection.prepareStatement("SELECT EXISTS(SELECT 1 FROM snapshot WHERE vmId=? and type=? and snapshotTime" + direction.operator() + "?)");
		stmt.setLong(1, vm.getId());
		stmt.setByte(2, type.getDatabaseId());
		stmt.setLong(3, timestamp);
		ResultSet res = stmt.executeQuery();
		if (res.next()) {
			result = res.getBoolean(1);
		}
		res.close();
		stmt.close();
		return result;
	}
	
	public Snapshot getNearest(final VM vm, final SnapshotType type, final long timestamp, final CursorDirection direction) {
		return executeWithResult(new ResultCallback<Snapshot>("error getting snapshots", null) {
			
			@Override
			public Snapshot execute(Connection connection) throws Exception {
				long nearestTimestamp = 0;
				// A zero timestamp selects the newest snapshot for this VM and type.
				if (timestamp == 0) {
					PreparedStatement stmt = connection.prepareStatement("SELECT MAX(snapshotTime) from snapshot WHERE vmId=? AND type=?");
					stmt.setLong(1, vm.getId());
					stmt.setByte(2, type.getDatabaseId());
					ResultSet result = stmt.executeQuery();
					if (result.next()) {
						nearestTimestamp = result.getLong(1);
					}
					result.close();
					stmt.close();
				} else if (direction == CursorDirection.CURRENT) {
					nearestTimestamp = timestamp;
				} else {
					// The aggregate and comparison both come from direction, which picks the
					// closest time on the requested side.
					PreparedStatement stmt = connection.prepareStatement("SELECT " + direction.aggregate() + "(snapshotTime) FROM snapshot WHERE snapshotTime" + direction.operator() + "? AND vmId=? AND type=?");
					stmt.setLong(1, timestamp);
					stmt.setLong(2, vm.getId());
					stmt.setByte(3, type.getDatabaseId());
					ResultSet result = stmt.executeQuery();
					if (result.next()) {
						nearestTimestamp = result.getLong(1);
					}
					result.close();
					stmt.close();
				}
				// An aggregate over no rows yields SQL NULL, which getLong reads as 0, so "nothing
				// found" and an empty table both end here.
				if (nearestTimestamp == 0) return null;
				// A second query is needed because the aggregate returns only a time, not an id.
				// If several rows share that time, only the first one returned is used.
				PreparedStatement stmt = connection.prepareStatement("SELECT id, snapshotTime FROM snapshot WHERE snapshotTime=? and vmId=? and type=?");
				stmt.setLong(1, nearestTimestamp);
				stmt.setLong(2, vm.getId());
				stmt.setByte(3, type.getDatabaseId());
				ResultSet result = stmt.executeQuery();
				Snapshot snapshot = null;
				if (result.next()) {
					snapshot = new Snapshot(result.getLong("id"), vm, type, true, result.getLong("snapshotTime"));
				}
				result.close();
				stmt.close();
				return snapshot;
			}
		});
	}
	
	
	public Collection<Snapshot> getSnapshots(final VM vm, final SnapshotType type, final long start, final long end) {
		return executeWithResult(new ResultCallback<Collection<Snapshot>>("error getting all snapshot timestamps", Collections.<Snapshot>emptyList()) {
			@Override
			public Collection<Snapshot> execute(Connection connection) throws Exception {
				List<Snapshot> result = new ArrayList<Snapshot>();
				// The column name is concatenated into the SQL, so group nodes match their
				// children's rows through parentId.
				String nodeAttr = vm.isGroupNode() ? "parentId" : "vmId";
				PreparedStatement stmt = connection.prepareStatement("SELECT id, periodic, snapshotTime, vmId FROM snapshot WHERE snapshotTime>=? and snapshotTime<=? and " + nodeAttr + "=? AND type=? ORDER BY " + "snapshotTime DESC");
				stmt.setLong(1, start);
				stmt.setLong(2, end);
				stmt.setLong(3, vm.getId());
				stmt.setByte(4, type.getDatabaseId());
				ResultSet res = stmt.executeQuery();
				while (res.next()) {
					// For group nodes each row belongs to a child VM, which is resolved from the
					// registry by its stored vmId.
					VM snapshotVm = vm.isGroupNode() ? vmProvider.getVm(res.getLong("vmId")) : vm;
					result.add(new Snapshot(res.getLong("id"), snapshotVm, type, res.getBoolean("periodic"), res.getLong("snapshotTime")));
				}
				res.close();
				stmt.close();
				return result;
			}
		});
	}
	
	/**
	 * Subclasses put their name-to-id work in run, and getId is usable only while executeLookup is
	 * running it, because session and names are set just beforehand.
	 */
	public static abstract class Lookup {
		private NameRegistry.IdResolverSession session;
		private NameRegistry names;
		public abstract void run() throws SQLException;
		
		public int getId(String name) throws SQLException {
			return names.getId(name, session);
		}
	}
	
	public void executeLookup(final Lookup lookup) {
		execute(new ConnectionCallback() {
			
			@Override
			public void execute(Connection connection) throws Exception {
				// A fresh session is opened per lookup on the task's connection, and run shares it
				// across all its getId calls.
				lookup.session = nameRegistry.openSession(connection);
				lookup.names = nameRegistry;
				try {
					lookup.run();
				} finally {
					// The session is always closed, even if run throws, and errors from close are
					// ignored so they do not hide an exception from run.
					try { lookup.session.close(); } catch (Throwable t) {}
				}				
			}
		});
	}
}
