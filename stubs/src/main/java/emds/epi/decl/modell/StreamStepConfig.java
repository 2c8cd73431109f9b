// Stand-in for the host's stream step: a named processing step of a stream chain, plain data here.
package emds.epi.decl.modell;

/**
 * One configured step of a stream chain.
 */
public class StreamStepConfig implements Cloneable {

	private final String name;

	public StreamStepConfig(String name) {
		this.name = name;
	}

	public String getName() {
		return this.name;
	}

	@Override
	public StreamStepConfig clone() {
		return new StreamStepConfig(this.name);
	}
}
