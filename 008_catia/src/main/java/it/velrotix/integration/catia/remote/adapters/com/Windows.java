/*
 * A window collection that wraps each indexed "Item" lookup as a Window adapter.
 */
package it.velrotix.integration.catia.remote.adapters.com;

import it.velrotix.activex.Variant;

public class Windows extends COMCollection {

	public Windows(Variant windows) {
		super(windows);
	}

	public Window getWindow(int index) throws Exception {
		return new Window(getItem(index));
	}
}
