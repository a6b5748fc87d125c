/*
 * A product adapter that reuses CATPart's update and parameter access unchanged.
 */
package it.velrotix.integration.catia.remote.adapters.com;

import it.velrotix.activex.Variant;

public class CATProduct extends CATPart {

	protected CATProduct(Variant variant) {
		super(variant);
	}
}
