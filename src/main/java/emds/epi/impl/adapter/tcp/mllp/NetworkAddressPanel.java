/*
 * Lets the user choose whether a TCP channel acts as client or server and pick the matching
 * environment entry. The combo box choice decides which entry class the selector offers,
 * TCPEndpointData for server and TCPData for client, and sets the text of a label owned by the
 * caller. The constructor builds only the combo box and the layout; initialize must run before
 * getSelectedReference, because it creates the selector.
 */
package emds.epi.impl.adapter.tcp.mllp;

import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.landscape.entries.TCPData;
import emds.epi.decl.server.landscape.entries.TCPEndpointData;
import emds.util.LocalizedStringRepository;
import emds.util.swing.JEnvironmentPanel;
import emds.util.swing.JStringComboBox;

import info.clearthought.layout.TableLayout;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class NetworkAddressPanel extends JPanel implements ItemListener {

	static final long serialVersionUID = 0l;

	private JLabel addressLabel;
	private JStringComboBox workerTypeBox;
	private JEnvironmentPanel<EnvironmentEntry> networkAddressComponent;
	static final String TYPE_SERVER = "TCP server";
	static final String TYPE_CLIENT = "TCP client";

	private TableLayout layout;
	

	public NetworkAddressPanel(JLabel addressLabel) {

		this.addressLabel = addressLabel;

		workerTypeBox = new JStringComboBox(new String[] { TYPE_CLIENT, TYPE_SERVER });
		// Column 0 holds the combo box at its preferred width, and column 1 holds the selector,
		// which fills the rest.
		double col[] = { TableLayout.PREFERRED, TableLayout.FILL };
		double row[] = { TableLayout.PREFERRED };
		layout = new TableLayout(col, row);
		layout.setHGap(4);
		super.setLayout(layout);
	}


	public void initialize(ProcessScenario scenario, boolean isServer, Reference<EnvironmentEntry> refAddressEntry) {

		// The initial served class matches the passed mode; setNetworkAddressType below uses this
		// component, so it must be created first.
		networkAddressComponent = new JEnvironmentPanel<EnvironmentEntry>(isServer ? TCPEndpointData.class : TCPData.class);
		networkAddressComponent.initialize(scenario);
		networkAddressComponent.selectByReference(refAddressEntry);
		setNetworkAddressType(isServer);

		workerTypeBox.selectByBoolean(isServer);
		// The label is set for the initial choice above; the listener follows later switches.
		workerTypeBox.addItemListener(this);

		add(workerTypeBox, "0,0");
		add(networkAddressComponent, "1,0");
	}


	public boolean isServer() {
		return workerTypeBox.getBooleanVal();
	}


	public Reference<EnvironmentEntry> getSelectedReference() {
		return networkAddressComponent.getSelectedReference();
	}


	private void setNetworkAddressType(boolean isServer) {
		String label = (isServer? LocalizedStringRepository.get("description.endpoint") : LocalizedStringRepository.get("description.connection"));
		addressLabel.setText( label );
		networkAddressComponent.setServedClass(isServer ? TCPEndpointData.class : TCPData.class);
	}
	
	
	@Override
	public void itemStateChanged(ItemEvent e) {
		// A combo change fires DESELECTED for the old item and SELECTED for the new one; ignoring
		// the first updates the label and class once, from the new value.
		if (e.getStateChange() == ItemEvent.DESELECTED)
			return;

		if (e.getSource() == workerTypeBox) {
			setNetworkAddressType(workerTypeBox.getBooleanVal());
			return;
		}
	}

}
