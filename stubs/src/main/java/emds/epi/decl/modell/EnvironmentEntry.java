// Stand-in for the host's landscape entry: the base of the TCP address and endpoint entries.
package emds.epi.decl.modell;

/**
 * An entry of the landscape, such as an address to connect to or a port to listen on.
 */
public abstract class EnvironmentEntry {

	/**
	 * @return the entry in a form a person reads
	 */
	public abstract String getAddressInfo();

	@Override
	public String toString() {
		return getAddressInfo();
	}
}
