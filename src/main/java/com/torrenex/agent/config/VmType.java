package com.torrenex.agent.config;

/**
 * NAMED is a single VM or a plain group, POOL a group of like VMs and POOLED one instance of a pool.
 */
public enum VmType {
	NAMED, POOL, POOLED
}
