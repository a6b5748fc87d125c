/*
 * Entry point to the flow-simulation API. The constructor creates a new dispatch object from a
 * fixed class name, and the methods load or unload a product API or attach to a running
 * application. An attached application comes back wrapped as an InteractiveApplication.
 */
package it.velrotix.integration.solidworks.activex.flowsimulation;

import it.velrotix.activex.ActiveXAdapter;
import it.velrotix.activex.ActiveXException;
import it.velrotix.activex.ActiveXObjectBuilderFactory;
import it.velrotix.activex.Variant;

public class BaseApiObject extends ActiveXAdapter {

	protected BaseApiObject() throws ActiveXException {
		super(ActiveXObjectBuilderFactory.defaultBuilder().newDispatch(
				"NIKCommonApi2.BaseApiObject"));
	}

	public boolean loadProductApi(final String productAPI) throws Exception {
		Variant result = callMethod("LoadProductAPI",
				new Object[] { productAPI });

		// The boolean is read before the release in finally, so the Variant is freed even if
		// getBoolean throws.
		try {
			return result.getBoolean();
		} finally {
			result.safeRelease();
		}
	}

	public InteractiveApplication attachToRunningObject() throws Exception {

		return new InteractiveApplication(callMethod(
				"Attach2RunningObject", new Object[0]));
	}

	public InteractiveApplication attachToRunningObject2(
			final int pid) throws Exception {

		return new InteractiveApplication(callMethod(
				"Attach2RunningObject2", new Object[] { pid }));
	}

	public void unloadProductApi() throws Exception {

		callMethod("UnloadProductAPI", new Object[0]).safeRelease();
	}

}
