// Stand-in for the host's list of adapter details: ordered rows of group, name and value.
package emds.epi.decl.server.communicationengine.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the detail rows of an adapter state in the order they are added.
 */
public class AdapterDetailList {

	private final List<Object[]> data = new ArrayList<Object[]>();

	public void addAdapterDetail(String group, String name, Object value) {
		this.data.add(new Object[] { group, name, value });
	}

	public List<Object[]> getData() {
		return this.data;
	}
}
