package com.torrenex.snapshot.sampling.store;

import com.torrenex.agent.core.probes.callsites.CallSiteInfo;
import com.torrenex.agent.payload.CallerEntry;
import com.torrenex.data.transactions.TransactionTree;
import com.torrenex.server.sampling.storage.PayloadCodec;
import com.torrenex.snapshot.storage.names.NameRegistry;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.zip.GZIPOutputStream;

/**
 * Writes a transaction tree as one row of a transaction table. The content is gzipped: int format
 * version, then the nodes in pre-order, each as int name id (-1 for none), byte type id (-1 for
 * none), byte status, long count, long time, int n + n int call-site name ids, int n + n payloads
 * (PayloadCodec), int child count. Names, call sites and payload descriptions go through the name
 * registry.
 */
public interface NodeWriter {
	/**
	 * Written first in every row, so a reader can pick the layout. A changed layout needs a new
	 * number.
	 */
	int FORMAT_VERSION = 1;

	void write(TransactionTree tree, long storeId, long vmId, long startTime, long duration) throws SQLException, IOException;

	/**
	 * How trees are written.
	 */
	class Options {
		/**
		 * At most 100 payloads per node by default.
		 */
		public static final Options DEFAULT = new Options(100);

		private final int maxPayloads;

		/**
		 * maxPayloads: the payloads kept per node, those with the largest times.
		 */
		public Options(int maxPayloads) {
			this.maxPayloads = maxPayloads;
		}

		public int getMaxPayloads() {
			return maxPayloads;
		}
	}

	/**
	 * Writes into an insert statement of StatementFactory.
	 */
	class Adapter implements NodeWriter {
		private final NameRegistry names;
		private final NameRegistry.IdResolverSession session;
		private final PreparedStatement insert;
		private final Options options;

		public Adapter(NameRegistry names, NameRegistry.IdResolverSession session, PreparedStatement insert, Options options) {
			this.names = names;
			this.session = session;
			this.insert = insert;
			this.options = options;
		}

		@Override
		public void write(TransactionTree tree, long storeId, long vmId, long startTime, long duration) throws SQLException, IOException {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// The stream is closed before the bytes are taken. Closing finishes the gzip data, and
			// without it the stored row is cut short.
			try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(bytes))) {
				out.writeInt(FORMAT_VERSION);
				writeNode(out, tree);
			}
			// Parameters 1 to 5 must match the column order of the insert statement.
			insert.setLong(1, storeId);
			insert.setLong(2, vmId);
			insert.setLong(3, startTime);
			insert.setLong(4, duration);
			insert.setBytes(5, bytes.toByteArray());
			insert.executeUpdate();
		}

		private void writeNode(DataOutputStream out, TransactionTree node) throws SQLException, IOException {
			// -1 marks a node without a name. The registry gives ids to all others.
			out.writeInt(node.getName() == null ? -1 : names.getId(node.getName(), session));
			// Type ids must fit in a byte. -1 marks no type.
			out.writeByte(node.getType() == null ? -1 : node.getType().getId());
			out.writeByte(node.getStatus());
			out.writeLong(node.getCount());
			out.writeLong(node.getTime());
			out.writeInt(node.getCallSites().size());
			for (CallSiteInfo callSite : node.getCallSites())
				out.writeInt(names.getId(callSite.toString(), session));
			// A copy, so sorting and trimming leave the node's own payloads untouched.
			List<CallerEntry> payloads = new ArrayList<>(node.getPayloads());
			// Only when over the limit are payloads sorted by time, largest first, and the first
			// maxPayloads kept. With limit 2 and times 5, 9 and 7, the payloads with 9 and 7 are
			// written.
			if (payloads.size() > options.getMaxPayloads()) {
				payloads.sort(new Comparator<CallerEntry>() {
					@Override
					public int compare(CallerEntry a, CallerEntry b) {
						return Long.compare(-a.getTime(), -b.getTime());
					}
				});
				payloads = payloads.subList(0, options.getMaxPayloads());
			}
			out.writeInt(payloads.size());
			for (CallerEntry payload : payloads)
				PayloadCodec.write(out, payload, session, names);
			// The reader takes this many following nodes as children, so it must equal the number
			// the loop writes.
			out.writeInt(node.getChildCount());
			for (TransactionTree child : node)
				writeNode(out, child);
		}
	}
}
