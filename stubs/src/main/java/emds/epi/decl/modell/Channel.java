// Stand-in for the host's channel: the named, referenceable base of every channel configuration.
package emds.epi.decl.modell;

import emds.epi.decl.exceptions.EpiBaseException;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * A channel of a process scenario; its name is qualified by the scenario.
 */
public abstract class Channel {

	private final String processScenarioID;
	private final long id;
	private String name;

	public Channel(String processScenarioID, long ID) {
		this.processScenarioID = processScenarioID;
		this.id = ID;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public QName getQualifiedName() {
		return new QName(this.processScenarioID, this.name == null ? "" : this.name);
	}

	public String getProcessScenarioID() {
		return this.processScenarioID;
	}

	public Reference<Channel> getReference() {
		return new Reference<Channel>(this.processScenarioID, "channel:" + this.id);
	}

	/**
	 * Adds the references this channel uses; the base channel uses none.
	 */
	public void getReferenceElements(ProcessScenarioReader scenario, List<Reference<?>> referenceList) {
	}

	/**
	 * Copies the base state, the name, into the target.
	 */
	public void copyState(ProcessScenario scenario, Channel target) throws EpiBaseException {
		target.name = this.name;
	}
}
