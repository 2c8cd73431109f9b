// Stand-in for the host's quality-of-service level that a channel is required to give.
package emds.epi.decl.server.communicationengine;

/**
 * Quality of service: a level (higher is stronger) and whether to optimize for mass data.
 */
public class ChannelQOSLevel {

	private int qos;
	private boolean optimizeForMassdata;

	/**
	 * Keeps the stronger of both levels.
	 */
	public void combine(ChannelQOSLevel other) {
		this.qos = Math.max(this.qos, other.qos);
		this.optimizeForMassdata = this.optimizeForMassdata || other.optimizeForMassdata;
	}

	public int getQos() {
		return this.qos;
	}

	public boolean isOptimizeForMassdata() {
		return this.optimizeForMassdata;
	}
}
