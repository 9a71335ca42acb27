package com.torrenex.data.vmdata;

/**
 * A live agent connection.
 */
public class Connection {
	/**
	 * Final: a connection stays with one VM.
	 */
	private final VM vm;

	public Connection(VM vm) {
		this.vm = vm;
	}

	public VM getVm() {
		return vm;
	}
}
