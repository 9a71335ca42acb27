/*
 * Serves the VM group listing at /groups by asking the current DataService for its groups and
 * wrapping that list in a GroupList, whose public group field is marshalled under the root element
 * groups.
 */
package com.torrenex.api.resource;

import com.torrenex.rest.model.Group;
import com.torrenex.rest.model.ReportData;
import com.torrenex.api.service.ServiceLocator;
import com.common.annotation.Exported;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.xml.bind.annotation.XmlRootElement;

@Path("/groups")
@Produces({"*/*", "application/json", "application/xml; qs=0.9", "text/plain; qs=0.8"})
public class GroupResource {
	@GET
	public GroupList getGroups() {
		GroupList result = new GroupList();
		result.group = ServiceLocator.getService().getGroups();
		return result;
	}
	
	@XmlRootElement(name = "groups")
	@Exported
	public static class GroupList implements ReportData {
		public List<Group> group;
	}
}
