// Stand-in for the host's adapter state: what a channel reports of itself.
package emds.epi.decl.server.communicationengine.data;

import java.util.ArrayList;
import java.util.List;

/**
 * State of a channel: 1 running, 0 stopped, the last error and the detail rows.
 */
public class AdapterState {

	private int adapterState;
	private String lastError;
	private List<Object[]> detailInfo = new ArrayList<Object[]>();

	public int getAdapterState() {
		return this.adapterState;
	}

	public void setAdapterState(int adapterState) {
		this.adapterState = adapterState;
	}

	public String getLastError() {
		return this.lastError;
	}

	public void setLastError(String lastError) {
		this.lastError = lastError;
	}

	/**
	 * @return rows of group, name and value
	 */
	public List<Object[]> getDetailInfo() {
		return this.detailInfo;
	}

	public void setDetailInfo(List<Object[]> detailInfo) {
		this.detailInfo = detailInfo;
	}
}
