// Stand-in for the host's scenario context: where in which scenario an event happened.
package emds.epi.decl.server.event;

/**
 * The place an event or log line belongs to.
 */
public class ScenarioContext {

	private final String name;
	private final String processScenarioID;
	private final String elementContext;

	public ScenarioContext(String name, String processScenarioID, String elementContext) {
		this.name = name;
		this.processScenarioID = processScenarioID;
		this.elementContext = elementContext;
	}

	public String getFullDescription() {
		return this.name + " [scenario " + this.processScenarioID + ", " + this.elementContext + "]";
	}
}
