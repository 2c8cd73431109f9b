// Stand-in for the host's landscape listener contract: told when a landscape entry it uses changes.
package emds.epi.decl.server.landscape;

import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.modell.Reference;

/**
 * Listens to changes of landscape entries.
 */
public interface LandscapeChangeListener {

	boolean isInteresting(Reference<EnvironmentEntry> entry);

	void onEnvironmentEntryChanged(EnvironmentEntry environmentEntry);
}
