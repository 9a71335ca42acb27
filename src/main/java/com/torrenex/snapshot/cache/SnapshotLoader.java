/*
 * Reads one snapshot row by id, rebuilds its payload by creating the snapshot type's data class
 * and letting it parse the blob, and returns null if no row matches or parsing fails. Payloads
 * that carry names also get a provider that resolves name ids through the store's name registry on
 * the same connection.
 */
package com.torrenex.snapshot.cache;

import com.torrenex.core.AbstractDbTask;
import com.torrenex.data.snapshot.DataWithNames;
import com.torrenex.data.snapshot.Snapshot;
import com.torrenex.data.snapshot.StorableData;

import java.io.DataInputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

class SnapshotLoader extends AbstractDbTask.ResultCallback<StorableData> {

	final SnapshotStore store;
	final Snapshot snapshot;
	SnapshotLoader(SnapshotStore store, Snapshot snapshot) {
		super();
		this.store = store;
		this.snapshot = snapshot;
	}

	@Override
	public StorableData execute(Connection connection)
			throws Exception {
		StorableData result = null;
		PreparedStatement stmt = connection.prepareStatement("SELECT data, version FROM snapshot WHERE id=?");
		stmt.setLong(1, snapshot.getId());
		ResultSet res = stmt.executeQuery();
		if (res.next()) {
			Blob blob = res.getBlob(1);
			try {
				// The data class needs a public no-argument constructor. The stored version is
				// passed to load so the data can parse rows written by older formats.
				result = snapshot.getType().getDataClass().newInstance();
				result.load(new DataInputStream(blob.getBinaryStream()), res.getInt(2));
			} catch (Exception e) {
				// Any parse or instantiation error is logged and turned into a null result instead
				// of failing the task.
				result = null;
				VmRegistry.LOG.error("could not load snapshot " + snapshot.getType().getDataClass(), e);
			}
			// Freed whether or not parsing succeeded, because the catch block does not rethrow.
			blob.free();
		}
		res.close();
		stmt.close();
		if (result instanceof DataWithNames) {
			// One prepared query is reused for every getName call the data makes, and it is bound
			// to this task's connection.
			final PreparedStatement statement = store.nameRegistry.prepareNameQuery(connection);
			((DataWithNames)result).addNames(new DataWithNames.NameProvider() {
				
				@Override
				public String getName(int id) throws SQLException {
					return store.nameRegistry.resolveName(id, statement);
				}
			});
		}
		return result;
	}
}
