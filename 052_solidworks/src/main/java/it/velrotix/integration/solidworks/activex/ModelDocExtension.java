/*
 * Wraps a model document's COM extension; its package-private constructor limits creation to this
 * package, and createMassProperty returns a MassProperty wrapper.
 */
package it.velrotix.integration.solidworks.activex;

import it.velrotix.activex.ActiveXAdapter;
import it.velrotix.activex.Variant;

public class ModelDocExtension extends ActiveXAdapter {

    ModelDocExtension(Variant variant) {
	super(variant);
    }

    public MassProperty createMassProperty() throws Exception {
	return new MassProperty(callMethod("CreateMassProperty", new Object[]{}));
    }
}
