/*
 * Lists VM paths at /vms for an optional group. Each path string returned by
 * DataService.getVmPaths becomes a Vm entry in a VmList, in the service's order, with the path
 * carried in the name attribute.
 */
package com.torrenex.api.resource;

import com.torrenex.rest.model.TextConvertible;
import com.torrenex.rest.model.ReportData;
import com.torrenex.api.service.ServiceLocator;
import com.common.annotation.Exported;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@Path("/vms")
@Produces({"*/*", "application/json", "application/xml; qs=0.9", "text/plain; qs=0.8"})
public class VmResource {
	@GET
	public VmList getVms(@QueryParam("group") String group, @QueryParam("connected") boolean connected) {
		VmList result = new VmList();
		for (String path : ServiceLocator.getService().getVmPaths(group, connected)) {
			Vm entry = new Vm();
			entry.name = path;
			result.vm.add(entry);
		}
		return result;
	}
	
	@XmlRootElement(name = "vms")
	@Exported
	public static class VmList implements ReportData {
		public List<Vm> vm = new ArrayList<Vm>();
	}
	
	@XmlRootElement(name = "vm")
	@Exported
	public static class Vm implements TextConvertible {
		@XmlAttribute
		public String name;
		
		@Override
		public String toString() {
			return name;
		}
	}
}
