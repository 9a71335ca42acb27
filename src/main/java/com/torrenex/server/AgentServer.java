package com.torrenex.server;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torrenex.agent.comm.Message;
import com.torrenex.agent.comm.MessageType;
import com.torrenex.agent.comm.TelemetryValue;
import com.torrenex.agent.comm.VmInfo;
import com.torrenex.agent.config.VmType;
import com.torrenex.agent.data.CollectedTransactions;
import com.torrenex.agent.data.SampleBatch;
import com.torrenex.api.service.TelemetryService;
import com.torrenex.data.vmdata.Connection;
import com.torrenex.data.vmdata.VM;
import com.torrenex.data.vmdata.VmIdentifier;
import com.torrenex.sampling.TransactionLoader;
import com.torrenex.sampling.TransactionSampler;
import com.torrenex.snapshot.cache.VmRegistry;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Accepts agents on the agent port. Each connection starts with the agent's HELLO, which registers
 * its VM (and the groups above it) with a live connection until the agent goes; sample batches go
 * to the transaction sampler, collected transactions to the transaction loader, telemetry values
 * to the telemetry store. Every message is answered with an ACK. The wire form is {@link Message}'s.
 */
@Singleton
public class AgentServer {
	@Inject
	VmRegistry vmRegistry;

	@Inject
	TransactionSampler transactionSampler;

	@Inject
	TelemetryService telemetryService;

	@Inject
	TransactionLoader transactionLoader;

	/**
	 * This is volatile because stop() clears it from another thread. serve() reads it to tell a
	 * shutdown apart from a failed connection.
	 */
	private volatile ServerSocket serverSocket;
	/**
	 * These are the open agent sockets, kept so that stop() can close them and end their serving
	 * threads.
	 */
	private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();

	/**
	 * Listens on the port; 0 or less leaves agents out. A port in use is logged, and the server
	 * runs on without agents.
	 */
	public void start(int port) {
		if (port <= 0)
			return;
		try {
			serverSocket = new ServerSocket(port);
		} catch (IOException e) {
			ServerMain.LOGGER.error("Could not listen for agents on port " + port + ": " + e);
			return;
		}
		Thread acceptor = new Thread(new Runnable() {
			@Override
			public void run() {
				accept();
			}
		}, "agent-acceptor");
		// This is a daemon thread, so the acceptor never keeps the JVM alive.
		acceptor.setDaemon(true);
		acceptor.start();
		ServerMain.LOGGER.info("Listening for agents on port " + port);
	}

	public void stop() {
		ServerSocket socket = serverSocket;
		serverSocket = null;
		try {
			if (socket != null)
				socket.close();
		} catch (IOException e) {
			// closing anyway
		}
		for (Socket agent : sockets)
			close(agent);
	}

	private void accept() {
		// Closing the listener in stop() makes accept() throw, and the isClosed() check then ends
		// the loop.
		ServerSocket listener = serverSocket;
		while (listener != null && !listener.isClosed()) {
			try {
				Socket socket = listener.accept();
				// The socket is registered before its thread starts, so stop() also closes
				// connections that have not yet sent a HELLO.
				sockets.add(socket);
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						serve(socket);
					}
				}, "agent-" + socket.getRemoteSocketAddress());
				thread.setDaemon(true);
				thread.start();
			} catch (IOException e) {
				// After stop(), accept() throws on the closed listener; that exception is expected
				// and not logged.
				if (!listener.isClosed())
					ServerMain.LOGGER.warn("Agent connection failed: " + e);
			}
		}
	}

	private void serve(Socket socket) {
		Connection connection = null;
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
				DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()))) {
			// The first message must be a HELLO that carries VmInfo. Anything else ends the
			// connection before anything is registered.
			Message hello = read(in);
			if (hello.getType() != MessageType.HELLO || !(hello.getPayload() instanceof VmInfo))
				throw new IOException("no HELLO from " + socket.getRemoteSocketAddress());
			VmInfo info = (VmInfo) hello.getPayload();
			VmIdentifier identifier = new VmIdentifier(info.isPooled() ? VmType.POOLED : VmType.NAMED, info.getPath());
			// A reconnecting agent names the VM it was; a pool instance stays that instance.
			VM vm = vmRegistry.getVm(info.getId());
			if (vm == null || !vm.getQualifiedIdentifier().equals(identifier))
				vm = vmRegistry.register(identifier, false);
			// The group above the VM is registered as well, so that sample batches can be recorded
			// against it.
			VM group = vmRegistry.register(vm.getParentIdentifier(), true);
			connection = new Connection(vm);
			vmRegistry.addConnection(connection);
			ServerMain.LOGGER.info("Agent connected: " + vm.getVerbose());
			// The ACK to the HELLO carries the VM id, and the agent then uses it as the owner id.
			Message.writeFrame(out, new Message(MessageType.ACK, hello.getId(), vm.getId()).toFrame());
			while (true) {
				Message message = read(in);
				// A message that fails in handling is logged and still acknowledged, so the agent
				// goes on. Only read or write errors end the connection.
				try {
					handle(message, vm, group);
				} catch (RuntimeException e) {
					ServerMain.LOGGER.error("Could not handle " + message.getType() + " of " + vm.getVerbose(), e);
				}
				Message.writeFrame(out, new Message(MessageType.ACK, message.getId(), null).toFrame());
			}
		} catch (EOFException e) {
			// the agent went
		} catch (Exception e) {
			// A null serverSocket means stop() closed this socket, so the error that follows is
			// not logged.
			if (serverSocket != null)
				ServerMain.LOGGER.warn("Agent connection ended: " + e);
		} finally {
			// This is null when no HELLO was accepted, and then there is no connection to remove.
			if (connection != null) {
				vmRegistry.removeConnection(connection);
				ServerMain.LOGGER.info("Agent disconnected: " + connection.getVm().getVerbose());
			}
			sockets.remove(socket);
			close(socket);
		}
	}

	private void handle(Message message, VM vm, VM group) {
		switch (message.getType()) {
		case SAMPLE_DATA:
			// The VM's id is the owner id that the agent got in the HELLO reply.
			transactionSampler.sample((SampleBatch) message.getPayload(), vm, group, vm.getId());
			break;
		case TELEMETRY_DATA:
			// Each element is cast on its own. A wrong element throws and is logged at the catch
			// above, while values stored before it stay stored.
			for (Object value : (List<?>) message.getPayload()) {
				TelemetryValue telemetry = (TelemetryValue) value;
				telemetryService.addValue(vm, telemetry.getName(), telemetry.getLine(), telemetry.getTime(), telemetry.getValue());
			}
			break;
		case TRANSACTION_DATA:
			transactionLoader.store(vm, (CollectedTransactions) message.getPayload());
			break;
		default:
			ServerMain.LOGGER.warn("Unhandled agent message " + message.getType() + " of " + vm.getVerbose());
		}
	}

	private static Message read(DataInputStream in) throws IOException, ClassNotFoundException {
		// Each frame is deserialized on a fresh stream, so no object references carry over from
		// one message to the next.
		try (ObjectInputStream objects = new ObjectInputStream(new ByteArrayInputStream(Message.readFrame(in)))) {
			return (Message) objects.readObject();
		}
	}

	private static void close(Socket socket) {
		try {
			socket.close();
		} catch (IOException e) {
			// closing anyway
		}
	}
}
