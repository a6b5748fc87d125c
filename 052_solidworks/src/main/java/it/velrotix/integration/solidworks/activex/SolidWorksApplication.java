package it.velrotix.integration.solidworks.activex;

import it.velrotix.activex.ActiveXAdapter;
import it.velrotix.activex.ActiveXObjectBuilder;
import it.velrotix.activex.ActiveXObjectBuilderFactory;
import it.velrotix.activex.DispatchEvents;
import it.velrotix.activex.SafeArray;
import it.velrotix.activex.Variant;
import it.velrotix.integration.solidworks.activex.CosmosWorks.CosmosWorksAddIn;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang.ArrayUtils;

/**
 * This is an adapter for the ActiveX object:
 *  SldWorks.Application
 *
 */


public class SolidWorksApplication extends ActiveXAdapter {

	private final int swMassPropertyMomentAboutCoordSys          = 0x1;
	/**
	 * Field initializers run after the super constructor, so this reads the process ID once before
	 * the idle wait. The constructor reads it again afterwards.
	 */
	private int pid = getProcessID();
	
	public SolidWorksApplication() throws Exception {
		this(ActiveXObjectBuilderFactory.defaultBuilder());
	}

	protected SolidWorksApplication (ActiveXObjectBuilder builder) throws Exception {
		super(builder.newDispatch("SldWorks.Application"));
		
		// Wait until the application notifies that it is idle
		this.waitForApplication();
		pid = getProcessID();
	}
	
	/**
	 * Blocks until SOLIDWORKS raises OnIdleNotify, polling every 250 ms with no timeout. The event
	 * sink is released in the finally block even when polling throws.
	 */
	private void waitForApplication() throws Exception {
	
		OnIdleNotifyEvent wbEventsHandler = new OnIdleNotifyEvent();
		DispatchEvents dispatchEvents = null;

		try {
			dispatchEvents = newDispatchEvents(wbEventsHandler);

			while (!wbEventsHandler.getIdleStatus()) {
				isVisible();
				try {
					Thread.sleep(250);
				} catch (InterruptedException e) {
					// The interrupt is logged and swallowed, so an interrupted thread keeps
					// waiting for the idle event.
					Logger.getLogger(this.getClass().getPackage().getName()).log(Level.SEVERE, "Interrupted Exception", e);
				}
			}
		} finally {
			if (dispatchEvents != null) {
				dispatchEvents.safeRelease();
			}
		}
	}	
	
	/**
	 *  Runs the specified SOLIDWORKS macro, calling the procedure "main"
	 *  of the module "velrotix".
	 *
	 *  @param fullName
	 *      Path name of the macro that is to be run, including the extension.
	 *  @return the result of the RunMacro call
	 */
	public boolean runMacro(String fullName) throws Exception {
		// Always calls procedure main in module velrotix, whatever macro file is given.
		Variant variant = this.callMethod("RunMacro", 
										  new Object[]{ fullName, "velrotix", "main" });
		try {
			return variant.getBoolean();
		} finally {
			if (variant != null) {
				variant.safeRelease();
			}
		}
	}
	
	/**
	 *  Returns the active document.
	 */
	public ModelDoc2 activeDoc() throws Exception {
		return new ModelDoc2(callMethod("ActiveDoc",	new Object[] {}));
	}
	
	/**
	 *  Rebuilds the active document with 'editRebuild3'; if that fails,
	 *  'forceRebuild3' is tried.
	 * 
	 *  @return
	 *     <p><b>
	 *     true
	 *     </b></p>
	 *     if the rebuild succeeded or <b>
	 *     false
	 *     </b>
	 *     otherwise.
	 */
    public boolean rebuild() throws Exception {
    	// The fallback runs only when editRebuild3 reports false. The active document is released
    	// either way.
    	ModelDoc2 activeDoc = activeDoc();
    	try {
    		boolean exitValue = activeDoc.editRebuild3();
    		if (!exitValue) {
    			exitValue = activeDoc.forceRebuild3();
    		}
    		return exitValue;
    	} finally {
    		activeDoc.safeRelease();
    	}
	}

    /*
	 *  The OnIdleNotify event class associated with the events
	 *  sink interface Application Events.
	 */
	public class OnIdleNotifyEvent {
				
		/**
		 * Set once by the event callback and never reset, so the first OnIdleNotify ends the wait.
		 */
		private boolean onIdleStatus = false;

		public void OnIdleNotify(Variant[] args) {
			onIdleStatus = true;
		}

		public boolean getIdleStatus() {
			return onIdleStatus;
		}
	}
	
    /**
     * Errors and Warnings are by-reference variants preset to -1 for OpenDoc6 to overwrite.
     * Returns null when the error code is non-zero; Warnings is never inspected.
     */
    public ModelDoc2 openDoc6(String fullFileName, int uiDocumentType) throws Exception {
		Variant Errors = newVariant(new Integer(-1),true);
		Variant Warnings = newVariant(new Integer(-1), true); 
		
		try {
			ModelDoc2 modelDoc = new ModelDoc2(callMethod("OpenDoc6", 
					new Object[] { fullFileName,
							uiDocumentType,
							0, //arg3
							"", // arg 4
							Errors,
							Warnings }));
			if (Errors.getIntRef() == 0) {
				return modelDoc;
			} else {      
				return null;
			}
		} finally {
			if (Errors != null) {
				Errors.safeRelease();
			}
			if (Warnings != null) {
				Warnings.safeRelease();
			}
		}
	}
    
	/**
	 * @return the pid
	 */
	public int getPid() {
		return pid;
	}
    
	/**
	 * Result layout: the values of getMomentOfInertia, then the principal moments, then the X, Y
	 * and Z principal axes as SafeArrays in the last three slots. With 9 and 3 values the array
	 * has 15 entries: indices 0-11 are doubles and 12-14 are the axes.
	 */
	public Object[] momentOfInertia() throws Exception {
		SafeArray vMoI            = null;
		SafeArray vPrinMoI        = null;
		SafeArray vPrinAoIx       = null;
		SafeArray vPrinAoIy       = null;
		SafeArray vPrinAoIz       = null;
		ModelDoc2 activeDoc       = null;
		MassProperty massProperty = null;
		ModelDocExtension modelDocExtension  = null;
		
		try {
			activeDoc = activeDoc();
			modelDocExtension = activeDoc.extension(); 
			massProperty = modelDocExtension.createMassProperty();
			vMoI      = massProperty.getMomentOfInertia();
			vPrinMoI  = massProperty.principleMomentsOfInertia();
			vPrinAoIx = massProperty.principleAxesOfInertiaX();
			vPrinAoIy = massProperty.principleAxesOfInertiaY();
			vPrinAoIz = massProperty.principleAxesOfInertiaZ();
			
			
			double[] vmoi     = vMoI.toDoubleArray();
			double[] vprinmoi = vPrinMoI.toDoubleArray();
			double[] moments  = ArrayUtils.addAll(vmoi, vprinmoi);
			Object[] momentVect;
			
			// Append the three principal axes
			momentVect = new Object[moments.length + 3];
			for (int i = 0; i < moments.length; i++) {
				momentVect[i] = moments[i];
			}
			
			momentVect[momentVect.length - 3] = vPrinAoIx;
			momentVect[momentVect.length - 2] = vPrinAoIy;
			momentVect[momentVect.length - 1] = vPrinAoIz;
			vPrinAoIx = null;
			vPrinAoIy = null;
			vPrinAoIz = null;
			return momentVect;
			
		} finally {
			if (vMoI != null) {
				vMoI.safeRelease();
			}
			if (vPrinMoI != null) {
				vPrinMoI.safeRelease();
			}
			if (vPrinAoIx != null) {
				vPrinAoIx.safeRelease();
			}
			if (vPrinAoIy != null) {
				vPrinAoIy.safeRelease();
			}
			if (vPrinAoIz != null) {
				vPrinAoIz.safeRelease();
			}
			

			if (activeDoc != null) {
				activeDoc.safeRelease();
			}
			
			if (massProperty != null) {
				massProperty.safeRelease();
			}
			if (modelDocExtension != null) {
				modelDocExtension.safeRelease();
			}
		}
	}
	
	private CosmosWorksAddIn getCosmosWorksAddIn(String libName) throws Exception {
		return new CosmosWorksAddIn(callMethod("GetAddInObject", 
				new Object[] { libName }));
	}
	
	public void closeDoc(String closedDoc) throws Exception{
		callMethod("CloseDoc", new Object[] { closedDoc }).safeRelease();
	}

	public void quitDoc(String docToQuit) throws Exception{
		callMethod("QuitDoc", new Object[] { docToQuit }).safeRelease();
	}
	
	public int getDocumentCount() throws Exception {
		Variant variant = callMethod("GetDocumentCount", new Object[] {});
		
		try {
			return variant.getInt();
		} finally {
			variant.safeRelease();
		}
	}
	
	public void closeAllDocuments() throws Exception{
		Variant variant =newVariant(true,true);
		try {
			callMethod("CloseAllDocuments", new Object[] { true}).safeRelease();
		} finally {
			variant.safeRelease();
		}
	}
	
	private int getProcessID() throws Exception {
		return getIntProperty("GetProcessID");
	}

	public boolean isVisible() throws Exception {
		return getBooleanProperty("Visible");
	}
	
	public void setVisible(boolean visible) throws Exception {
		putBooleanProperty("Visible", visible);
	}

	
	/**
	 * Closes this instance of Solidworks
	 */
	public void exitApp() throws Exception{
		callMethod("ExitApp", new Object[] {}).safeRelease();
		
	}
	
	/**
	 * Get the path to the SolidWorks executable
	 * @return the path where sldworks.exe is installed
	 */
	public String getExecutablePath() throws Exception{
		Variant executablePath = null;
		try {
			executablePath = callMethod("GetExecutablePath", new Object[] {});
			return executablePath.getString();
		} finally {
			if ( executablePath != null ) {
				executablePath.safeRelease();
			}
		}
	}
	
	/**
	 * Get the revision number of this instance of Solidworks executable
	 * @return the revision number, with dot-separated components
	 */
	public String getRevisionNumber() throws Exception{
		Variant variant = null;
		try {
			variant = callMethod("RevisionNumber", new Object[] {});
			return variant.getString();
		} finally {
			if (variant != null) {
				variant.safeRelease();
			}
		}
	}
		
	
	/**
	 * Loads the add-in specified by the file.
	 * 
	 * @param dllFile the dll file; its absolute path is passed to SolidWorks
	 */
	public void loadAddIn(File dllFile) throws Exception {
		callMethod("LoadAddIn", new Object[] { dllFile.getAbsolutePath()}).safeRelease();
	}
	
	
	/**
	 * Load COSMOS package and returns an pointer to a {@link CosmosWorksAddIn}
	 * Object. COSMOS is loaded from a standardized path inside 
	 * ExecutablePath directory. If the COSMOS dll is not found it 
	 * returns null.
	 * The name of COSMOS library to search changes depending
	 * on the SolidWorks version: the major release is taken from
	 * {@link #getRevisionNumber()} (the part before the first dot)
	 * and stored in the majorReleaseValue variable to select the
	 * specific library.
	 * 
	 * @return A pointer to a {@link CosmosWorksAddIn} wrapper object.
	 */
	public CosmosWorksAddIn loadSimulationLibrary() throws Exception {
		// Returns null, without loading anything, when Simulation/cosworks.dll is absent under the
		// canonical executable path.
		String majorReleaseValue;
		String s = getExecutablePath();
		File f = new File(s).getCanonicalFile();
		File dllFile = new File(f, "Simulation/cosworks.dll");
		if (dllFile.exists()) {
			loadAddIn(dllFile);
			String objectName = "CosmosWorks.CosmosWorks";
			// Revision "25.1.0" gives "25", which is above 16, so SldWorks.Simulation is
			// requested; "16.x" keeps CosmosWorks.CosmosWorks. A non-numeric first component makes
			// parseInt throw NumberFormatException.
			majorReleaseValue = getRevisionNumber().split("\\.")[0];
			if (Integer.parseInt(majorReleaseValue) > 16) {
				objectName = "SldWorks.Simulation";
			}
			return getCosmosWorksAddIn(objectName);
		} else {
			return null;
		}
	}
	
	/**
	 * Unlike openDoc6, a non-zero error code throws here instead of returning null.
	 */
	public ModelDoc2 activateDoc3(String path) throws Exception {
		Variant Errors = newVariant(new Integer(-1), true);
		try {
			ModelDoc2 activatedDoc = new ModelDoc2(callMethod("ActivateDoc3", 
					new Object[] { path, false, 1, Errors }));
			if (Errors.getIntRef() == 0) {
				return activatedDoc;
			} else {      
				activatedDoc.safeRelease();
				throw new Exception("Error activating document " + path);
			}
		} finally {
			Errors.safeRelease();
		}
	}
}
