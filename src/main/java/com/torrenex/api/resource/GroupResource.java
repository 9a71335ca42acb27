package com.torrenex.api.resource;

import com.torrenex.api.model.Group;
import com.torrenex.api.model.ListResult;
import com.torrenex.api.service.ServiceLocator;
import com.serialization.annotations.Serialized;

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
	
	// The field name "group" becomes the repeated element name inside the "groups" root.
	@XmlRootElement(name = "groups")
	@Serialized
	public static class GroupList implements ListResult {
		public List<Group> group;
	}
}
