/*
 * The viewer collection of a window. Each indexed "Item" lookup is wrapped as a Viewer adapter.
 */
package it.velrotix.integration.catia.remote.adapters.com;

import it.velrotix.activex.Variant;

public class Viewers extends COMCollection {

	protected Viewers(Variant variant) {
		super(variant);
		
	}
	
	public Viewer getViewer(int index) throws Exception {
		return new Viewer(getItem(index));
	}
}
