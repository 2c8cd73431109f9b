// Stand-in for the host's reference: identifies a channel or a landscape entry within a scenario.
package emds.epi.decl.modell;

import java.io.Serializable;
import java.util.Objects;

/**
 * Reference to an element of a process scenario, equal when scenario and id are equal.
 */
public class Reference<T> implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String processScenarioID;
	private final String id;

	public Reference(String processScenarioID, String id) {
		this.processScenarioID = processScenarioID;
		this.id = id;
	}

	public String getProcessScenarioID() {
		return this.processScenarioID;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof Reference)) {
			return false;
		}
		Reference<?> ref = (Reference<?>) other;
		return Objects.equals(this.processScenarioID, ref.processScenarioID) && Objects.equals(this.id, ref.id);
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.processScenarioID, this.id);
	}

	@Override
	public String toString() {
		return this.processScenarioID + "/" + this.id;
	}
}
