/*
 * Wraps the application's COM object to open a document, fetch the active document, close it and
 * exit. Each call goes through ActiveXAdapter and wraps or releases the returned Variant.
 */
package it.velrotix.integration.solidworks.activex.flowsimulation;

import it.velrotix.activex.ActiveXAdapter;
import it.velrotix.activex.Variant;

public class InteractiveApplication extends ActiveXAdapter {

	public InteractiveApplication(Variant variant) {
		super(variant);
	}

	public ModelDoc openDocument(String modelFile, String configName)
			throws Exception {
		return new ModelDoc(callMethod("OpenDocument", modelFile, configName));
	}

	public ModelDoc activeDocument() throws Exception {
		return new ModelDoc(getProperty("ActiveDocument"));
	}

	public void closeActiveDoc() throws Exception {
		// The result is not needed, so the returned Variant is released at once.
		callMethod("CloseActiveDoc").safeRelease();
	}

	public void exitApp() throws Exception {
		callMethod("ExitApp").safeRelease();
	}

}
