package com.torrenex.snapshot.cache;

import com.google.inject.Singleton;
import com.torrenex.agent.config.VmType;
import com.torrenex.data.vmdata.Connection;
import com.torrenex.data.vmdata.VM;
import com.torrenex.data.vmdata.VmIdentifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The known VMs, groups and pools, and the live agent connections. The root group is always known.
 */
@Singleton
public class VmRegistry {
	private final VM rootGroup = new VM(VmIdentifier.ROOT_GROUP_IDENTIFIER, true, "");
	private final Collection<VM> vms = new CopyOnWriteArrayList<VM>(Collections.singletonList(rootGroup));
	private final Collection<Connection> connections = new CopyOnWriteArrayList<Connection>();

	public Collection<VM> getVms() {
		return Collections.unmodifiableCollection(vms);
	}

	public VM getRootGroup() {
		return rootGroup;
	}

	public Collection<VM> getPoolInstances(VM pool) {
		List<VM> result = new ArrayList<VM>();
		for (VM vm : vms) {
			if (vm.getType() == VmType.POOLED && vm.isIncluded(pool.getQualifiedIdentifier())) {
				result.add(vm);
			}
		}
		return result;
	}

	public Collection<Connection> getConnections() {
		return Collections.unmodifiableCollection(connections);
	}
}
