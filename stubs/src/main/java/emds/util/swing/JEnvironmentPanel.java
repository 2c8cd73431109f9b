// Stand-in for the host's environment panel: a choice among the landscape's entries of one class.
package emds.util.swing;

import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.landscape.LandscapeDirectory;

import java.awt.BorderLayout;

import javax.swing.JComboBox;
import javax.swing.JPanel;

/**
 * Lists the landscape's entries of the served class by reference.
 */
public class JEnvironmentPanel<T> extends JPanel {

	private static final long serialVersionUID = 1L;

	private final JComboBox<Reference<T>> entries = new JComboBox<Reference<T>>();
	private Class<?> servedClass;

	public JEnvironmentPanel(Class<?> servedClass) {
		super(new BorderLayout());
		this.servedClass = servedClass;
		add(this.entries, BorderLayout.CENTER);
	}

	public void initialize(ProcessScenario scenario) {
		fill();
	}

	@SuppressWarnings("unchecked")
	private void fill() {
		Object selected = this.entries.getSelectedItem();
		this.entries.removeAllItems();
		LandscapeDirectory directory = (LandscapeDirectory) ServiceRegistry.getServiceInstance("LandscapeDirectory", LandscapeDirectory.class);
		for (Reference<EnvironmentEntry> reference : directory.getReferences(this.servedClass)) {
			this.entries.addItem((Reference<T>) (Object) reference);
		}
		this.entries.setSelectedItem(selected);
	}

	/**
	 * Selects the entry; a reference that is not listed selects none.
	 */
	public void selectByReference(Reference<T> reference) {
		this.entries.setSelectedIndex(-1);
		this.entries.setSelectedItem(reference);
	}

	@SuppressWarnings("unchecked")
	public Reference<T> getSelectedReference() {
		return (Reference<T>) this.entries.getSelectedItem();
	}

	public void setServedClass(Class<?> servedClass) {
		this.servedClass = servedClass;
		fill();
	}
}
