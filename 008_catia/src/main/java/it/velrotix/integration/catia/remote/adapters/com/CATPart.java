/*
 * A part adapter whose update calls "Update" and releases any returned value. CATProduct reuses it
 * for products.
 */
package it.velrotix.integration.catia.remote.adapters.com;

import it.velrotix.activex.Variant;

public class CATPart extends CATItem {

	public CATPart(Variant part) {
		super(part);
	}
	
	public void update() throws Exception {
			
		Variant update = null;
		try {
			update = callMethod("Update");
		}
		finally {
			if (update != null) update.safeRelease();
		}
	}
}
