package com.torrenex.agent.comm;

import com.torrenex.agent.Agent;
import com.torrenex.agent.AgentSettings;
import com.torrenex.agent.data.SampleBatch;
import com.torrenex.agent.runtime.logging.category.LogCategory;
import com.torrenex.agent.sampling.Sampler;
import com.torrenex.agent.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The agent's link to the server: a thread that connects to the server's agent port, says who the
 * agent is and sends the queued messages, each answered by an ACK. The sample batch that the
 * sampler hands over is sent until it is acknowledged, then the sampler is told to start a new
 * one. While the server cannot be reached the thread retries every "reconnectSeconds", quietly;
 * at most "queueLimit" other messages wait, the oldest are dropped.
 */
public final class ServerLink implements Runnable {
	private static final ServerLink instance = new ServerLink();
	/**
	 * These are read when the class loads, so the agent options must be parsed before ServerLink
	 * is first used.
	 */
	private static final int queueLimit = AgentSettings.getInt("queueLimit", 100);
	private static final long reconnectMillis = TimeUnit.SECONDS.toMillis(AgentSettings.getLong("reconnectSeconds", 2));

	private final LinkedBlockingDeque<Message> queue = new LinkedBlockingDeque<Message>();
	private final AtomicLong ids = new AtomicLong();
	/**
	 * Only one batch waits; a newer SAMPLE_DATA replaces an unsent batch.
	 */
	private volatile SampleBatch pendingBatch;
	/**
	 * Stays -1 until a HELLO reply gives an id; on a reconnect it is sent back so that the server
	 * can recognize the VM.
	 */
	private volatile long ownerId = -1;
	/**
	 * The message in flight; flush looks at it because it is no longer in the queue.
	 */
	private volatile Message sending;
	private Socket socket;
	private DataInputStream in;
	private DataOutputStream out;

	public static ServerLink getInstance() {
		return instance;
	}

	/**
	 * Starts the sending thread.
	 */
	public void start() {
		Thread thread = new Thread(Agent.threadGroup, this, "_torrenex_sender");
		// A daemon thread, so the link never keeps the monitored program from exiting.
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Queues a message to the server. The target and replyTo arguments address messages between
	 * agents and are not used for the server; id 0 lets the link number the message.
	 */
	public void send(MessageType type, Object target, Object payload, Object replyTo, long id) {
		// Sample batches skip both the queue and its limit.
		if (type == MessageType.SAMPLE_DATA) {
			pendingBatch = (SampleBatch) payload;
			return;
		}
		// Drops the oldest messages until there is room. With a limit of 100 and 100 queued, one
		// is dropped before the new message goes in.
		while (queue.size() >= queueLimit) {
			queue.pollFirst();
		}
		// A caller's non-zero id is kept as given.
		queue.offerLast(new Message(type, id != 0 ? id : ids.incrementAndGet(), payload));
	}

	public boolean isConnected() {
		// Already true while connect runs, before the HELLO is answered.
		return socket != null;
	}

	/**
	 * Waits, at most that long, until the queued messages and the sample batch are sent; gives up
	 * while not connected.
	 */
	public void flush(long timeoutMillis) {
		long deadline = System.currentTimeMillis() + timeoutMillis;
		try {
			// Polls every 10 ms and returns early once disconnected, so an unreachable server does
			// not make it wait out the timeout.
			while ((!queue.isEmpty() || sending != null || pendingBatch != null) && isConnected() && System.currentTimeMillis() < deadline) {
				Thread.sleep(10);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	@Override
	public void run() {
		while (true) {
			Message message = null;
			try {
				if (socket == null) {
					connect();
				}
				SampleBatch batch = pendingBatch;
				if (batch != null) {
					byte[] frame;
					// The sampler appends to the batch under this lock while it waits here.
					synchronized (Sampler.getInstance().getTransmitLock()) {
						frame = new Message(MessageType.SAMPLE_DATA, ids.incrementAndGet(), batch).toFrame();
					}
					// If this throws, the batch stays pending and is sent again after
					// reconnecting.
					exchange(frame);
					pendingBatch = null;
					// The sampler may start a new batch only after the ACK.
					Sampler.getInstance().clearPending();
				}
				// Waits at most 100 ms, so a newly pending batch is picked up soon.
				message = sending = queue.pollFirst(100, TimeUnit.MILLISECONDS);
				if (message != null) {
					exchange(message.toFrame());
				}
				sending = null;
			} catch (InterruptedException e) {
				return;
			} catch (Throwable t) {
				Log.log(LogCategory.TRANSPORT, 2, true, "server %s:%d not reached: %s\n", AgentSettings.getHost(), AgentSettings.getPort(), t);
				close();
				if (message != null) {
					queue.offerFirst(message);
				}
				sending = null;
				try {
					// Waits between attempts; one full round of the loop is a reconnect attempt.
					Thread.sleep(reconnectMillis);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	private void connect() throws IOException, ClassNotFoundException {
		Socket s = new Socket();
		// Set before connecting, so that a failed connect still leaves a socket for close().
		socket = s;
		// Allows 5 s to connect; after that each reply read may wait up to 60 s.
		s.connect(new InetSocketAddress(AgentSettings.getHost(), AgentSettings.getPort()), 5000);
		s.setSoTimeout(60000);
		// No send delay, since each frame waits for its ACK before the next one.
		s.setTcpNoDelay(true);
		in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
		out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
		VmInfo vmInfo = new VmInfo(AgentSettings.getVmName(), AgentSettings.getGroup(), AgentSettings.isPooled(), ownerId);
		Object reply = exchange(new Message(MessageType.HELLO, ids.incrementAndGet(), vmInfo).toFrame());
		// Any reply that is not a Long resets the id to -1.
		ownerId = reply instanceof Long ? (Long) reply : -1;
		Log.log(LogCategory.TRANSPORT, 1, true, "connected to %s:%d as %s (%d)\n", AgentSettings.getHost(), AgentSettings.getPort(), vmInfo.getPath(), ownerId);
	}

	/**
	 * Writes the frame and gives the payload of the server's ACK.
	 */
	private Object exchange(byte[] frame) throws IOException, ClassNotFoundException {
		Message.writeFrame(out, frame);
		// Each reply is a frame of its own, read and closed with its stream.
		try (ObjectInputStream reply = new ObjectInputStream(new ByteArrayInputStream(Message.readFrame(in)))) {
			Message ack = (Message) reply.readObject();
			// Any other reply type breaks the link through the caller's catch.
			if (ack.getType() != MessageType.ACK) {
				throw new IOException("unexpected reply " + ack.getType());
			}
			return ack.getPayload();
		}
	}

	private void close() {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				// closing anyway
			}
		}
		// Cleared even when close fails, so the next round reconnects.
		socket = null;
	}
}
