package com.torrenex.agent.comm;

/**
 * The kinds of messages between an agent and the server, with their payloads.
 */
public enum MessageType {
	/**
	 * Agent to server, first on each connection: a {@link VmInfo}. The reply's payload is the
	 * agent's owner id (a Long).
	 */
	HELLO,
	/**
	 * Agent to server: a {@link com.torrenex.agent.data.SampleBatch}.
	 */
	SAMPLE_DATA,
	/**
	 * Agent to server: a list of {@link TelemetryValue}s.
	 */
	TELEMETRY_DATA,
	/**
	 * Agent to server: the transactions collected in a recording interval.
	 */
	TRANSACTION_DATA,
	/**
	 * Server to agent: the reply to each message, with the id of the message it answers.
	 */
	ACK
}
