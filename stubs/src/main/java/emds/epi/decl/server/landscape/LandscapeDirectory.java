// Stand-in for the host's landscape directory: holds the entries by reference and tells listeners of changes.
package emds.epi.decl.server.landscape;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.landscape.entries.TCPData;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The landscape: the environment entries of the scenarios, registered as "LandscapeDirectory".
 */
public class LandscapeDirectory {

	private final Map<Reference<EnvironmentEntry>, EnvironmentEntry> entries = new LinkedHashMap<Reference<EnvironmentEntry>, EnvironmentEntry>();
	private final List<LandscapeChangeListener> listeners = new ArrayList<LandscapeChangeListener>();

	/**
	 * Adds or changes an entry; on a change each listener that finds the reference interesting is
	 * told.
	 */
	public void setEntry(Reference<EnvironmentEntry> reference, EnvironmentEntry entry) {
		List<LandscapeChangeListener> interested = new ArrayList<LandscapeChangeListener>();
		synchronized (this) {
			boolean changed = this.entries.put(reference, entry) != null;
			if (changed) {
				for (LandscapeChangeListener listener : this.listeners) {
					if (listener.isInteresting(reference)) {
						interested.add(listener);
					}
				}
			}
		}
		for (LandscapeChangeListener listener : interested) {
			listener.onEnvironmentEntryChanged(entry);
		}
	}

	/**
	 * @return the references of the entries of the given class, in the order they were added
	 */
	public synchronized List<Reference<EnvironmentEntry>> getReferences(Class<?> entryClass) {
		List<Reference<EnvironmentEntry>> result = new ArrayList<Reference<EnvironmentEntry>>();
		for (Map.Entry<Reference<EnvironmentEntry>, EnvironmentEntry> entry : this.entries.entrySet()) {
			if (entryClass.isInstance(entry.getValue())) {
				result.add(entry.getKey());
			}
		}
		return result;
	}

	public synchronized EnvironmentEntry getEntry(Reference<EnvironmentEntry> reference) {
		return this.entries.get(reference);
	}

	/**
	 * @return a TCPIPConnectionFactory when asked for one, else a plain ConnectionFactory
	 */
	public ConnectionFactory getConnectionFactory(Reference<EnvironmentEntry> reference, Class<?> factoryClass) throws EpiBaseException {
		EnvironmentEntry entry = getEntry(reference);
		if (entry == null) {
			throw new ConfigurationException("No landscape entry " + reference);
		}
		if (factoryClass == TCPIPConnectionFactory.class) {
			if (!(entry instanceof TCPData)) {
				throw new ConfigurationException("Landscape entry " + reference + " is no TCP address");
			}
			return new TCPIPConnectionFactory((TCPData) entry);
		}
		return new ConnectionFactory(entry);
	}

	public synchronized void registerChangeListener(String processScenarioID, LandscapeChangeListener listener) {
		this.listeners.add(listener);
	}

	public synchronized void removeChangeListener(String processScenarioID, LandscapeChangeListener listener) {
		this.listeners.remove(listener);
	}
}
