/*
 * Runs one design job in a CATIA session over COM. It resolves the job directory and document,
 * starts the application in a single-threaded apartment, and closes any documents already open. It
 * then opens the job's part, product or analysis, writes the input port values into its parameters
 * and recomputes it. After that it can run a VBScript macro with a generated prelude, writes
 * exports and screen captures into the job directory, and reads output parameters back into the
 * output ports. The fields catiaApp, catiaDocument and parameters carry state between steps:
 * startCOMCatia must run before any document work, and a run method must fill parameters before
 * outputs are read. Introspection and the self-test reuse the same startup path, and each of the
 * three entry points releases the document and parameter references in a finally block.
 */
package it.velrotix.integration.catia.remote.adapters;

import it.velrotix.activex.ActiveXObjectBuilderFactory;
import it.velrotix.integration.catia.props.CatiaPort;
import it.velrotix.integration.catia.remote.adapters.com.AnalysisModels;
import it.velrotix.integration.catia.remote.adapters.com.CATAnalysis;
import it.velrotix.integration.catia.remote.adapters.com.CATItem;
import it.velrotix.integration.catia.remote.adapters.com.CATPart;
import it.velrotix.integration.catia.remote.adapters.com.CATProduct;
import it.velrotix.integration.catia.remote.adapters.com.CatiaApplication;
import it.velrotix.integration.catia.remote.adapters.com.CatiaDocument;
import it.velrotix.integration.catia.remote.adapters.com.CatiaObject;
import it.velrotix.integration.catia.remote.adapters.com.CatiaParameter;
import it.velrotix.integration.catia.remote.adapters.com.Documents;
import it.velrotix.integration.catia.remote.adapters.com.LinkedDocuments;
import it.velrotix.integration.catia.remote.adapters.com.Parameters;
import it.velrotix.integration.catia.remote.adapters.com.SystemConfiguration;
import it.velrotix.integration.catia.remote.adapters.com.SystemService;
import it.velrotix.integration.catia.remote.adapters.com.Viewer;
import it.velrotix.integration.catia.workflow.library.CatiaNodeManager;
import it.velrotix.util.IOUtils;
import it.velrotix.util.XMLUtils;
import it.velrotix.util.system.windows.WindowsUtils;
import it.velrotix.workflow.DataPort;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CatiaIntegrationCOM extends CatiaIntegrationAdapter {

    /**
     * Message prefixes are looked up once, when the class loads, and are printed before names,
     * paths or exception text on the console or in test reports.
     */
    private static final String EXTRACTING_OUTPUT_LABEL = CatiaNodeManager.getString("catia.job.message.extractingoutput");
    private static final String NO_INPUT_VALUE_LABEL = CatiaNodeManager.getString("catia.job.error.noinputvalue");
    private static final String UPDATE_ERROR_LABEL = CatiaNodeManager.getString("catia.job.error.update");
    private static final String MACRO_ERROR_LABEL = CatiaNodeManager.getString("catia.job.error.macro");
    private static final String CLEAN_DOCUMENTS_LABEL = CatiaNodeManager.getString("catia.job.message.document.clean");
    private static final String DOCUMENT_OPENED_LABEL = CatiaNodeManager.getString("catia.job.message.document.open");
    private static final String PARAMETERS_LOADED_LABEL = CatiaNodeManager.getString("catia.job.message.parameters.load");
    private static final String PARAMETERS_INPUT_LABEL = CatiaNodeManager.getString("catia.job.message.parameters.input");
    private static final String PARAMETERS_OUTPUT_LABEL = CatiaNodeManager.getString("catia.job.message.parameters.output");
    private static final String DOCUMENT_UPDATED_LABEL = CatiaNodeManager.getString("catia.job.message.document.update");
    private static final String MACRO_STARTING_LABEL = CatiaNodeManager.getString("catia.job.message.macro.starting");
    private static final String MACRO_EXECUTED_LABEL = CatiaNodeManager.getString("catia.job.message.macro.executed");
    private static final String CANNOT_OPEN_DOCUMENT_LABEL = CatiaNodeManager.getString("catia.job.error.document.open");
    private static final String CANNOT_GET_PARAMETERS_LABEL = CatiaNodeManager.getString("catia.job.error.parameters.get");
    private static final String CANNOT_SET_INPUT_LABEL = CatiaNodeManager.getString("catia.job.error.parameters.input");
    private static final String CANNOT_SAVE_DOCUMENT_LABEL = CatiaNodeManager.getString("catia.job.warning.cannot.save");
    private static final String CANNOT_EXPORT_3DMAP_LABEL = CatiaNodeManager.getString("catia.job.warning.export.cannot3dmap");
    private static final String CANNOT_EXPORT_CGR_LABEL = CatiaNodeManager.getString("catia.job.warning.export.cannotcgr");
    private static final String CANNOT_EXPORT_IGS_LABEL = CatiaNodeManager.getString("catia.job.warning.export.cannotigs");
    private static final String CANNOT_EXPORT_MODEL_LABEL = CatiaNodeManager.getString("catia.job.warning.export.cannotmodel");
    private static final String CANNOT_EXPORT_SESSION_LABEL = CatiaNodeManager.getString("catia.job.warning.export.cannotsession");
    private static final String CANNOT_EXPORT_STL_LABEL = CatiaNodeManager.getString("catia.job.warning.export.cannotstl");
    private static final String CANNOT_EXPORT_STP_LABEL = CatiaNodeManager.getString("catia.job.warning.export.cannotstp");
    private static final String CANNOT_EXPORT_TXT_LABEL = CatiaNodeManager.getString("catia.job.warning.export.cannottxt");
    private static final String CANNOT_EXPORT_VPS0_LABEL = CatiaNodeManager.getString("catia.job.warning.export.cannotvps0");
    private static final String CANNOT_EXPORT_WRL_LABEL = CatiaNodeManager.getString("catia.job.warning.export.cannotwrl");
    private static final String CANNOT_CAPTURE_SCREEN_LABEL = CatiaNodeManager.getString("catia.job.warning.export.cannot.capture");
    private static final String CANNOT_CAPTURE_CGM_LABEL = CatiaNodeManager.getString("catia.job.warning.export.cannotcgm");
    private static final String CANNOT_CAPTURE_EMF_LABEL = CatiaNodeManager.getString("catia.job.warning.export.cannotemf");
    private static final String CANNOT_CAPTURE_TIFF_LABEL = CatiaNodeManager.getString("catia.job.warning.export.cannottiff");
    private static final String CANNOT_CAPTURE_TIFF_GS_LABEL = CatiaNodeManager.getString("catia.job.warning.export.cannottiffgs");
    private static final String CANNOT_CAPTURE_BMP_LABEL = CatiaNodeManager.getString("catia.job.warning.export.cannotbmp");
    private static final String CANNOT_CAPTURE_JPEG_LABEL = CatiaNodeManager.getString("catia.job.warning.export.cannotjpeg");
    private static final String CANNOT_GET_OUTPUT_LABEL = CatiaNodeManager.getString("catia.job.error.parameters.output");

    /**
     * Names for the three document kinds this adapter handles; the switches below choose on the
     * job's file type enum instead.
     */
    public static final String PART_TYPE = "Part";
    public static final String PRODUCT_TYPE = "Product";
    public static final String ANALYSIS_TYPE = "Analysis";

    /**
     * Process names handed together to WindowsUtils.killByName when kill is asked to end the
     * session.
     */
    public static final String CATIA_PROCESS_NAME = "cnext.exe";
    public static final String CATIA_PARENT_NAME = "svchost.exe";

    /**
     * Integer format codes handed to Viewer.captureToFile; captureScreen pairs each one with its
     * own file suffix.
     */
    public static final int CGM_FORMAT = 0;
    public static final int EMF_FORMAT = 1;
    public static final int TIFF_FORMAT = 2;
    public static final int TIFF_GREY_SCALE_FORMAT = 3;
    public static final int BMP_FORMAT = 4;
    public static final int JPEG_FORMAT = 5;

    /**
     * Job document and working directory, resolved from the job's URIs; captureScreen and
     * exportDocument cut the document name at its first dot, so the name must contain one.
     */
    private File documentFile;
    private File processDir;

    /**
     * Parameter collection of the open document: the run methods, runTest and introspection set
     * it, extractOutputVariables reads it, and safeReleaseCOMObjects releases it.
     */
    private Parameters parameters;
    /**
     * Document opened by the current run; it stays held through macro, export and capture, and is
     * released by safeReleaseCOMObjects.
     */
    private CatiaDocument catiaDocument;
    /**
     * Application handle from startCOMCatia; safeReleaseCOMObjects leaves it alone, and only
     * dispose quits and releases it.
     */
    private CatiaApplication catiaApp;

    protected Exception th;

    //~ Methods ----------------------------------------------------------------

    @Override
    public int startIntegration() throws Exception {
        try {
            // Both paths must be resolved before anything else, because opening, exporting, macro
            // rewriting and capturing all build files from them.
            setProcessDir(jobBean.getJobDir());
            setDocument(jobBean.getDocument());

            // The visibility preference only decides whether the window is shown; the session is
            // made non-interactive in any case.
            startCOMCatia(CatiaNodeManager.getNodePreferences().isVisible());

            // Closing leftover documents first means the job's document is opened fresh rather
            // than found among earlier work.
            closeCOMDocuments();

            // The job's file type enum picks the runner, and each runner opens the document and
            // sets catiaDocument and parameters; any other type opens nothing here.
            switch (jobBean.getFileType()) {
                case CATPart:
                    runPart(inputPorts);
                    break;
                case CATProduct:
                    runProduct(inputPorts);
                    break;
                case CATAnalysis:
                    runAnalysis(inputPorts);
                    break;
                default:
                    break;
            }

            // Values the macro prelude will expose, keyed by the variable names the job supplies;
            // the design id becomes text by concatenation, so 42 turns into "42".
            HashMap<String, String> envVariables = new HashMap<String, String>();
            envVariables.put(jobBean.getCwdVar(), processDir.getAbsolutePath());
            envVariables.put(jobBean.getIdVar(), jobBean.getDesignId() + "");
            envVariables.put(jobBean.getPrjVar(), jobBean.getProjectName());
            envVariables.put(jobBean.getUserVar(), jobBean.getUserName());

            // The same four names are passed on their own as well, so createMacroFile can emit one
            // VBScript constant per name.
            String cwdVar = jobBean.getCwdVar();
            String prjVar = jobBean.getPrjVar();
            String userVar = jobBean.getUserVar();
            String idVar = jobBean.getIdVar();

            // The macro is optional; when present it runs after the inputs are applied and before
            // anything is exported, so exports reflect what it changed.
            if (jobBean.getMacro() != null) {
                executeMacro(jobBean.getMacro(), envVariables, cwdVar, prjVar, userVar, idVar);
            }

            // Exports print warnings on failure and never throw, so a failed export does not stop
            // output extraction.
            exportDocument();
            // iterating inside the outputPorts set ...
            for (DataPort port : outputPorts.keySet()) {
                // Putting a new value for a key already in the map only replaces its value, so the
                // map may be written while its keySet is iterated.
                CatiaPort catiaPort = (CatiaPort) port;
                String variableName = catiaPort.getName();

                try {
                    outputPorts.put(catiaPort, extractOutputVariables(catiaPort));

                    System.out.println(EXTRACTING_OUTPUT_LABEL + ": " + variableName);
                } catch (Exception outputException) {
                    System.err.println(CANNOT_GET_OUTPUT_LABEL + " - " + variableName);
                    outputException.printStackTrace();

                    // The first output that cannot be read aborts the job; the original stack
                    // trace is printed and the thrown exception carries only the label and
                    // variable name.
                    throw new Exception(CANNOT_GET_OUTPUT_LABEL + ": " + variableName);
                }
            }
            // Screen capture comes last and reports problems only as console messages.
            captureScreen();
        } finally {
            // Document and parameter references are released whether the run succeeds or throws;
            // the application itself stays open for later calls or dispose.
            safeReleaseCOMObjects();
        }
        // Success always returns 0; failures surface as exceptions.
        return 0;
    }

    @Override
    public boolean isIntegrationAlive() {
        try {
            // Any cheap COM property read works as a probe: if the call fails, or catiaApp was
            // never set and the call throws, the session is reported as not alive.
            catiaApp.isVisible();

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void dispose() throws Exception {
        // Quitting may fail on a session that is already gone, but the COM reference is released
        // in finally either way.
        if (catiaApp != null) {
            try {
                catiaApp.quit();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                catiaApp.safeRelease();
            }
        }
    }

    private void killProcesses() throws Exception {
        try {
            // Both process names go in one call, and any failure is wrapped in a plain Exception.
            WindowsUtils.killByName(CatiaIntegrationCOM.CATIA_PARENT_NAME, CatiaIntegrationCOM.CATIA_PROCESS_NAME);
        } catch (Exception e) {
            throw new Exception(e);
        }
    }

    @Override
    public void kill() {
        try {
            // Processes are killed only if this instance started the application; errors are
            // printed and not thrown, so kill never fails its caller.
            if (catiaApp != null) {
                killProcesses();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setProcessDir(URI processURI) throws Exception {
        // uriResolver comes from the parent adapter and turns job URIs into local files.
        this.processDir = uriResolver.resolve(processURI);
    }

    private void setDocument(URI documentURI) throws Exception {
        this.documentFile = uriResolver.resolve(documentURI);
    }

    /**
     * Closes every open document in two passes: first it collects the names by index, then it
     * closes each one by name. Closing changes the collection's count and numbering, so closing
     * while walking the indexes could skip documents.
     */
    private void closeCOMDocuments() throws Exception {
        Documents docs = catiaApp.getDocuments();
        try {
            ArrayList<String> documentNames = new ArrayList<String>();
            int numdoc = docs.getCount();
            // COM collections here are one-based, so a count of 3 is read as indexes 1, 2 and 3;
            // each document wrapper is released as soon as its name is taken.
            for (int i = 0; i < numdoc; ++i) {
                CatiaDocument document = docs.getDocument(i + 1);
                try {
                    documentNames.add(document.getName());
                } finally {
                    document.safeRelease();
                }
            }

            for (String documentName : documentNames) {
                // The count is checked again before each close, and the loop stops once the
                // collection is empty, so any remaining names are never looked up.
                if (docs.getCount() > 0) {
                    CatiaDocument document = docs.getDocument(documentName);
                    try {
                        document.close();
                    } finally {
                        document.safeRelease();
                    }
                } else { // is 0. Nothing more to do
                    break;
                }
            }

            System.out.println(CLEAN_DOCUMENTS_LABEL);
        } finally {
            docs.safeRelease();
        }
    }

    private void startCOMCatia(boolean isVisible) throws Exception {
        // The apartment is set up before any COM object is created, since every later call depends
        // on it.
        ActiveXObjectBuilderFactory.defaultBuilder().initSTA();
        CatiaObject catiaObject = new CatiaObject();
        try {
            // Only the application handle is kept; the wrapper that produced it is released in
            // finally.
            this.catiaApp = catiaObject.getCatiaApplication();
            if (isVisible) {
                catiaApp.setVisible(true);
            }

            // Interactive mode and file alerts are switched off so the unattended job runs without
            // prompts, even when the window is shown.
            catiaApp.setInteractive(false);
            catiaApp.setDisplayFileAlerts(false);
        } finally {
            catiaObject.safeRelease();
        }
    }

    /**
     * Opens the analysis document, writes each input value into the analysis parameters, then
     * updates linked documents and computes all analysis cases. Inputs here must be Double; a null
     * or NaN value aborts the run before any parameter is touched.
     */
    private void runAnalysis(HashMap<DataPort, Object> inputPorts) throws Exception {
        CATAnalysis analysisManager;

        Documents documents = catiaApp.getDocuments();
        try {
            // catiaDocument is kept for export and release later; the Documents collection is
            // released in finally whether the open succeeded or not.
            this.catiaDocument = documents.open(this.documentFile);
            analysisManager = this.catiaDocument.getAnalysis();

            System.out.println(DOCUMENT_OPENED_LABEL + ": " + this.documentFile.getAbsolutePath());
        } catch (Exception openException) {
            System.err.println(CANNOT_OPEN_DOCUMENT_LABEL + " - " + this.documentFile.getAbsolutePath() + openException);

            // Rethrowing means analysisManager is always assigned when control reaches the second
            // try.
            throw openException;
        } finally {
            documents.safeRelease();
        }

        try {
            try {
                // Stored in the shared field because extractOutputVariables reads outputs from the
                // same collection later.
                parameters = analysisManager.getParameters();

                System.out.println(PARAMETERS_LOADED_LABEL);
            } catch (Exception paramException) {
                System.err.println(CANNOT_GET_PARAMETERS_LABEL + paramException);

                throw paramException;
            }

            // Iterating inside the inputPorts set ...
            for (DataPort dataPort : inputPorts.keySet()) {
                CatiaPort stringPort = (CatiaPort) dataPort;
                String variableName = stringPort.getName();
                // The cast means a non-Double input fails with ClassCastException;
                // setInputParameters, used for parts and products, accepts any object instead.
                Double value = (Double) inputPorts.get(dataPort);

                if ((value == null) || value.isNaN()) {
                    System.err.println(NO_INPUT_VALUE_LABEL + " - " + variableName);
                    throw new Exception(NO_INPUT_VALUE_LABEL);
                }

                // Parameters are looked up by the port name, so a port must be named exactly like
                // a parameter in the document.
                CatiaParameter parameter = parameters.getParameter(variableName);
                try {
                    parameter.putValue(value);
                    System.out.println(PARAMETERS_INPUT_LABEL + ": " + variableName + " = " + value);
                } catch (Exception inputException) {
                    System.err.println(CANNOT_SET_INPUT_LABEL + " - " + variableName + " " + inputException);

                    throw inputException;
                } finally {
                    parameter.safeRelease();
                }
            }

            // after setting parameter values update the document
            try {
                // Linked documents are updated before cases are computed, so the computation runs
                // on the refreshed links.
                LinkedDocuments linkedDocuments = analysisManager.getLinkedDocuments();
                try {
                    linkedDocuments.updateAllLinkedDocuments();
                } finally {
                    linkedDocuments.safeRelease();
                }
                AnalysisModels analysisModels = analysisManager.getAnalysisModels();
                try {
                    analysisModels.computeAllCases();
                } finally {
                    analysisModels.safeRelease();
                }
                System.out.println(DOCUMENT_UPDATED_LABEL);
            } catch (Exception updateException) {
                System.out.println(UPDATE_ERROR_LABEL + " " + updateException);
                updateException.printStackTrace();
                throw updateException;
            }
        } finally {
            // The analysis manager is released on every path once inputs and computation are done.
            analysisManager.safeRelease();
        }
    }

    /**
     * Writes each input port value into the parameter of the same name in the shared collection,
     * so parameters must already be loaded. Values of any type are passed through, but null, and
     * NaN when the value is a Double, abort with the variable name; a String such as "abc" is
     * handed on unchanged.
     */
    private void setInputParameters(HashMap<DataPort, Object> inputPorts) throws Exception {
        // iterating inside the inputPorts set ...
        for (DataPort dataPort : inputPorts.keySet()) {
            CatiaPort stringPort = (CatiaPort) dataPort;
            String variableName = stringPort.getName();
            Object value = inputPorts.get(dataPort);

            if ((value == null) || ((value instanceof Double) && ((Double) value).isNaN())) {
                System.err.println(NO_INPUT_VALUE_LABEL + " - " + variableName);
                throw new Exception(NO_INPUT_VALUE_LABEL + ": " + variableName);
            }

            CatiaParameter parameter = parameters.getParameter(variableName);
            try {
                // Each parameter wrapper is released in finally right after its single write, so
                // no per-parameter references stay held.
                parameter.putValue(value);
                System.out.println(PARAMETERS_INPUT_LABEL + ": " + variableName + " = " + value);
            } catch (Exception inputException) {
                System.err.println(CANNOT_SET_INPUT_LABEL + " - " + variableName);

                throw inputException;
            } finally {
                parameter.safeRelease();
            }
        }
    }

    /**
     * Opens a product document and sends it through the same parameter-and-update path as a part;
     * updateGeometry takes a CATPart, and the product is passed straight to it.
     */
    private void runProduct(HashMap<DataPort, Object> inputPorts) throws Exception {
        CATProduct product = null;
        Documents documents = this.catiaApp.getDocuments();
        try {
            this.catiaDocument = documents.open(this.documentFile);
            product = this.catiaDocument.getProduct();

            System.out.println(DOCUMENT_OPENED_LABEL + ": " + this.documentFile.getAbsolutePath());
        } catch (Exception openException) {
            System.err.println(CANNOT_OPEN_DOCUMENT_LABEL + " - " + this.documentFile.getAbsolutePath());

            throw openException;
        } finally {
            documents.safeRelease();
        }

        try {
            updateGeometry(inputPorts, product);
        } finally {
            // The product reference is released after updating, even if updateGeometry throws.
            product.safeRelease();
        }
    }

    /**
     * Opens a part document, applies the inputs and updates it; catiaDocument stays set for export
     * and output reading.
     */
    private void runPart(HashMap<DataPort, Object> inputPorts) throws Exception {
        CATPart part = null;

        Documents documents = this.catiaApp.getDocuments();
        try {
            this.catiaDocument = documents.open(this.documentFile);
            part = this.catiaDocument.getPart();

            System.out.println(DOCUMENT_OPENED_LABEL + ": " + this.documentFile.getAbsolutePath());
        } catch (Exception openException) {
            // This open failure is printed to standard output, while the product and analysis
            // runners print theirs to standard error.
            System.out.println(CANNOT_OPEN_DOCUMENT_LABEL + " - " + this.documentFile.getAbsolutePath());

            throw openException;
        } finally {
            documents.safeRelease();
        }

        try {
            updateGeometry(inputPorts, part);
        } finally {
            part.safeRelease();
        }
    }

    /**
     * Loads the item's parameters into the shared field, writes the inputs and then calls update,
     * so inputs take effect only after the update. Each failure is labelled and rethrown
     * unchanged.
     */
    private void updateGeometry(HashMap<DataPort, Object> inputPorts, CATPart part) throws Exception {
        try {
            parameters = part.getParameters();

            System.out.println(PARAMETERS_LOADED_LABEL);
        } catch (Exception paramException) {
            System.err.println(CANNOT_GET_PARAMETERS_LABEL);

            throw paramException;
        }

        setInputParameters(inputPorts);

        // after setting parameter values update the document
        try {
            part.update();

            System.out.println(DOCUMENT_UPDATED_LABEL);
        } catch (Exception updateException) {
            System.err.println(UPDATE_ERROR_LABEL);

            throw updateException;
        }
    }

    /**
     * Reads one output parameter. The port's typename attribute chooses the read: Parameter,
     * EnumParam, ListParameter, StrParam and BoolParam are read as strings, and every other type,
     * including a missing attribute, is read as a double. For example "StrParam" gives
     * getStringValue and "Length" gives getDoubleValue.
     */
    private Object extractOutputVariables(CatiaPort port) throws Exception {
        Object value = null;
        try {
            String attrValue = (String) port.getAttributes().get("typename");

            // Uses the collection loaded by the run method, so this only works after one of
            // runPart, runProduct or runAnalysis has succeeded.
            CatiaParameter parameter = parameters.getParameter(port.getName());
            try {
                // string-like parameter types are read as strings, all others as doubles
                if ((attrValue != null) && (attrValue.equals("Parameter") || attrValue.equals("EnumParam")
                        || attrValue.equals("ListParameter") || attrValue.equals("StrParam")
                        || attrValue.equals("BoolParam"))) {
                    value = parameter.getStringValue();
                } else {
                    value = parameter.getDoubleValue();
                }
            } finally {
                parameter.safeRelease();
            }

            System.out.println(PARAMETERS_OUTPUT_LABEL + ": " + port.getName() + " = " + value);
            return value;
        } catch (Exception outputException) {
            System.out.println(CANNOT_GET_OUTPUT_LABEL + " - " + port.getName());
            throw outputException;
        }
    }

    private void captureScreen() throws Exception {
        // Output files share the document's base name up to its first dot, placed in the process
        // directory; "bracket.v2.CATPart" gives "bracket", so a TIFF capture becomes bracket.tiff.
        int index = documentFile.getName().indexOf('.');
        String nameWithoutSuffix = new File(processDir, documentFile.getName().substring(0, index)).getAbsolutePath();

        Viewer catiaViewer = null;
        try {
            // Without a viewer no capture is possible, so the method prints one message and
            // returns without trying any format.
            catiaViewer = catiaApp.getViewer();
        } catch (Exception ex) {
            System.out.println(CANNOT_CAPTURE_SCREEN_LABEL);
            return;
        }

        try {
            // Each format sits in its own try, so a failed capture only prints its label and the
            // next format is still tried.
            if (jobBean.isCaptureCGM()) {
                catiaViewer.captureToFile(CGM_FORMAT, new File(nameWithoutSuffix + ".cgm"));
            }
        } catch (Exception ex) {
            System.out.println(CANNOT_CAPTURE_CGM_LABEL);
        }

        try {
            if (jobBean.isCaptureEMF()) {
                catiaViewer.captureToFile(EMF_FORMAT, new File(nameWithoutSuffix + ".emf"));
            }
        } catch (Exception ex) {
            System.out.println(CANNOT_CAPTURE_EMF_LABEL);
        }

        try {
            if (jobBean.isCaptureTIFF()) {
                catiaViewer.captureToFile(TIFF_FORMAT, new File(nameWithoutSuffix + ".tiff"));
            }
        } catch (Exception ex) {
            System.out.println(CANNOT_CAPTURE_TIFF_LABEL);
        }

        try {
            if (jobBean.isCaptureTIFFGS()) {
                // The grey-scale TIFF uses a "_gs.tiff" suffix so it does not overwrite the colour
                // TIFF written just before.
                catiaViewer.captureToFile(TIFF_GREY_SCALE_FORMAT, new File(nameWithoutSuffix + "_gs.tiff"));
            }
        } catch (Exception ex) {
            System.out.println(CANNOT_CAPTURE_TIFF_GS_LABEL);
        }

        try {
            if (jobBean.isCaptureBMP()) {
                catiaViewer.captureToFile(BMP_FORMAT, new File(nameWithoutSuffix + ".bmp"));
            }
        } catch (Exception ex) {
            System.out.println(CANNOT_CAPTURE_BMP_LABEL);
        }

        try {
            if (jobBean.isCaptureJPEG()) {
                catiaViewer.captureToFile(JPEG_FORMAT, new File(nameWithoutSuffix + ".jpeg"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println(CANNOT_CAPTURE_JPEG_LABEL);
        } finally {
            // This finally belongs to the last try, but every earlier block catches its
            // exceptions, so the viewer is released after all capture attempts.
            if (catiaViewer != null) {
                catiaViewer.safeRelease();
            }
        }
    }

    /**
     * Writes the optional save copy and exports into the process directory, each guarded by a job
     * flag and the document's suffix. Save copy, 3dmap, model, stl and vps0 apply only to parts;
     * session and txt only to products; igs, stp and wrl to anything but analyses; cgr to every
     * type. Each step catches its own failure and prints a warning, so the method never throws.
     */
    private void exportDocument() {
        int index = this.documentFile.getName().indexOf('.');
        String nameWithoutSuffix = this.documentFile.getName().substring(0, index);

        // Save part to processdir
        try {
            if (isCATPart() && jobBean.isStoreInDir()) {
                // The suffix is everything from the first dot, so "bracket.CATPart" is saved as
                // "bracket_copy.CATPart" and the opened document is not overwritten.
                String suffix = this.documentFile.getName().substring(nameWithoutSuffix.length());

                this.catiaDocument.saveAs(new File(processDir, nameWithoutSuffix + "_copy" + suffix));
            }
        } catch (Exception ex) {
            System.out.println(CANNOT_SAVE_DOCUMENT_LABEL);
        }

        //Export 3DMAP
        try {
            if (isCATPart() && jobBean.isExport3DMAP()) {
                // exportData receives the base path without an extension together with a format
                // name.
                this.catiaDocument.exportData(new File(processDir, nameWithoutSuffix), new String("3dmap"));
            }
        } catch (Exception ex) {
            System.out.println(CANNOT_EXPORT_3DMAP_LABEL);
        }

        // Export CGR
        try {
            if (jobBean.isExportCGR()) {
                this.catiaDocument.exportData(new File(processDir, nameWithoutSuffix), new String("cgr"));
            }
        } catch (Exception ex) {
            System.out.println(CANNOT_EXPORT_CGR_LABEL);
        }

        // Export IGS
        try {
            if (!isCATAnalysis() && jobBean.isExportIGS()) {
                this.catiaDocument.exportData(new File(processDir, nameWithoutSuffix), new String("igs"));
            }
        } catch (Exception ex) {
            System.out.println(CANNOT_EXPORT_IGS_LABEL);
        }

        // Export MODEL
        try {
            if (isCATPart() && jobBean.isExportModel()) {
                this.catiaDocument.exportData(new File(processDir, nameWithoutSuffix), new String("model"));
            }
        } catch (Exception ex) {
            System.out.println(CANNOT_EXPORT_MODEL_LABEL);
        }

        // Export SESSION
        try {
            if (isCATProduct() && jobBean.isExportSession()) {
                this.catiaDocument.exportData(new File(processDir, nameWithoutSuffix), new String("session"));
            }
        } catch (Exception ex) {
            System.out.println(CANNOT_EXPORT_SESSION_LABEL);
        }

        // Export STL
        try {
            if (isCATPart() && jobBean.isExportSTL()) {
                this.catiaDocument.exportData(new File(processDir, nameWithoutSuffix), new String("stl"));
            }
        } catch (Exception ex) {
            System.out.println(CANNOT_EXPORT_STL_LABEL);
        }

        // Export STP
        try {
            if (!isCATAnalysis() && jobBean.isExportSTP()) {
                this.catiaDocument.exportData(new File(processDir, nameWithoutSuffix), new String("stp"));
            }
        } catch (Exception ex) {
            System.out.println(CANNOT_EXPORT_STP_LABEL);
        }

        // Export TXT
        try {
            if (isCATProduct() && jobBean.isExportTXT()) {
                this.catiaDocument.exportData(new File(processDir, nameWithoutSuffix), new String("txt"));
            }
        } catch (Exception ex) {
            System.out.println(CANNOT_EXPORT_TXT_LABEL);
        }

        // Export VPS0
        try {
            if (isCATPart() && jobBean.isExportVPS0()) {
                this.catiaDocument.exportData(new File(processDir, nameWithoutSuffix), new String("vps0"));
            }
        } catch (Exception ex) {
            System.out.println(CANNOT_EXPORT_VPS0_LABEL);
        }

        // Export WRL
        try {
            if (!isCATAnalysis() && jobBean.isExportWRL()) {
                this.catiaDocument.exportData(new File(processDir, nameWithoutSuffix), new String("wrl"));
            }
        } catch (Exception ex) {
            System.out.println(CANNOT_EXPORT_WRL_LABEL);
        }
    }

    private boolean isCATProduct() {
        // Matching is on the lower-cased file name, so "Bracket.CATProduct" matches; it is
        // independent of the job's file type enum.
        return this.documentFile.getName().toLowerCase().endsWith(".catproduct");
    }

    private boolean isCATPart() {
        return this.documentFile.getName().toLowerCase().endsWith(".catpart");
    }

    private boolean isCATAnalysis() {
        return this.documentFile.getName().toLowerCase().endsWith(".catanalysis");
    }

    private void executeMacro(
            URI macroURI, HashMap<String, String> envVariables, String cwdVar, String prjVar, String userVar,
            String idVar) throws Exception {
        try {
            // A relative macro path is rebuilt from the process directory and the file's name
            // alone, dropping any folders in the relative path.
            File macroFile = uriResolver.resolve(macroURI);
            if ((macroFile != null) && !macroFile.isAbsolute()) {
                macroFile = new File(processDir, macroFile.getName());
            }
            if (macroFile != null) {
                System.out.println(MACRO_STARTING_LABEL);
                // The document's absolute path is added under PART_NAME alongside the four job
                // variables.
                envVariables.put("PART_NAME", this.documentFile.getAbsolutePath());

                SystemService systemService = catiaApp.getSystemService();
                try {
                    // The original macro is read through macroURI, and the rewritten copy goes
                    // into the process directory under the macro's file name before it is run.
                    executeScript(systemService, macroURI, new File(processDir, macroFile.getName()).toURI(),
                            envVariables, cwdVar, prjVar, userVar, idVar);

                    System.out.println(MACRO_EXECUTED_LABEL);
                } finally {
                    systemService.safeRelease();
                }
            }
        } catch (Exception macroException) {
            // Macro failures are printed and rethrown, so unlike export problems they abort the
            // job.
            macroException.printStackTrace();
            System.out.println(MACRO_ERROR_LABEL);
            throw macroException;
        }
    }

    private void executeScript(
            SystemService systemService, URI macroURI, URI newMacroURI, Map<String, String> envVariables, String cwdVar,
            String prjVar, String userVar, String idVar) throws Exception {

        // Both URIs are resolved again here; the prelude is written into the new file, and only
        // that file is run by CATIA.
        File macroFile = uriResolver.resolve(macroURI);
        File newMacroFile = uriResolver.resolve(newMacroURI);

        createMacroFile(macroFile, newMacroFile, envVariables, cwdVar, prjVar, userVar, idVar);

        systemService.executeMacro(newMacroFile);
    }

    /**
     * Doubles embedded quotes so the value stays inside a VBScript string literal.
     */
    private static String escapeScriptString(String value) {
        // Only double quotes are doubled, so a value such as say "hi" becomes say ""hi""; null
        // passes through, and StringBuffer then appends it as the text null.
        return value == null ? null : value.replace("\"", "\"\"");
    }

    /**
     * Builds the macro to run: a VBScript prelude followed by the original macro text. The prelude
     * declares the four variable names as constants 1 to 4, dimensions an Environ array, and
     * assigns each quoted value. For example, with cwdVar "CWD" it emits Const CWD = 1 and then
     * Environ(CWD)= followed by the quoted job directory.
     */
    private void createMacroFile(
            File macroFile, File newMacroFile, Map<String, String> envVariables, String cwdVar, String prjVar,
            String userVar, String idVar) throws IOException {
        StringBuffer sb = new StringBuffer();

        sb.append("Const ").append(cwdVar).append("    = 1\n").append("Const ").append(idVar).append("     = 2\n")
                .append("Const ").append(prjVar).append("    = 3\n").append("Const ").append(userVar).append("   = 4\n")
                .append("Dim Environ(4)\n").append("Environ(").append(cwdVar).append(")=\"")
                .append(escapeScriptString(envVariables.get(cwdVar))).append("\"\n").append("Environ(").append(idVar).append(")=\"")
                .append(escapeScriptString(envVariables.get(idVar))).append("\"\n").append("Environ(").append(prjVar).append(")=\"")
                .append(escapeScriptString(envVariables.get(prjVar))).append("\"\n").append("Environ(").append(userVar).append(")=\"")
                .append(escapeScriptString(envVariables.get(userVar))).append("\"\n");

        BufferedReader reader = null;
        PrintWriter writer = null;

        try {
            // The whole source is read into the buffer before the output file is opened. This
            // matters when source and target are the same file in the process directory, since
            // opening the output first would truncate it.
            reader = new BufferedReader(new FileReader(macroFile));

            // Each chunk is appended only up to numRead characters, so a short final read adds no
            // stale data.
            char[] buf = new char[1024];
            int numRead = 0;
            while ((numRead = reader.read(buf)) != -1) {
                String readData = String.valueOf(buf, 0, numRead);
                sb.append(readData);
                buf = new char[1024];
            }

            // Reading and writing both use the platform default encoding; close in finally flushes
            // the output before the reader is closed.
            writer = new PrintWriter(new FileOutputStream(newMacroFile), true);
            writer.print(sb);
        } finally {
            if (writer != null) {
                writer.close();
            }
            if (reader != null) {
                reader.close();
            }
        }
    }

    /**
     * Opens the job document, lists every parameter of its part, product or analysis as an XML
     * element, transforms the tree with the parent adapter's transformIntrospection, and writes it
     * to the result file. The shared fields are released in finally just as in a job run.
     */
    @Override
    public int createIntrospectionXML(URI resultURI) throws Exception {
        try {
            final File resultFile = uriResolver.resolve(resultURI);

            setProcessDir(jobBean.getJobDir());
            setDocument(jobBean.getDocument());
            startCOMCatia(CatiaNodeManager.getNodePreferences().isVisible());

            closeCOMDocuments();

            CATItem catItem = null;

            try {
                Documents documents = this.catiaApp.getDocuments();
                try {
                    // The Documents collection is released right after the open, while
                    // catiaDocument stays held until safeReleaseCOMObjects runs.
                    this.catiaDocument = documents.open(this.documentFile);
                } finally {
                    documents.safeRelease();
                }

                switch (jobBean.getFileType()) {
                    case CATPart:
                        catItem = catiaDocument.getPart();
                        break;
                    case CATProduct:
                        catItem = catiaDocument.getProduct();
                        break;
                    case CATAnalysis:
                        catItem = catiaDocument.getAnalysis();
                        break;
                    default:
                        break;
                }

                try {
                    // The item is released once its parameter collection is taken; the collection
                    // is kept in the shared field.
                    parameters = catItem.getParameters();
                } finally {
                    catItem.safeRelease();
                }

                final int count = parameters.getCount();

                DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                Document document = documentBuilder.newDocument();

                Element mainElement = document.createElement("catiaparameters");
                // The job's introspection signature goes on the root element.
                mainElement.setAttribute("signature", jobBean.getIntrospectionSignature());
                document.appendChild(mainElement);

                SystemService systemService = catiaApp.getSystemService();

                try {
                    // Parameters are read by one-based index, from 1 to count inclusive.
                    for (int paramIndex = 1; paramIndex <= count; paramIndex++) {
                        final CatiaParameter param = parameters.getParameter(paramIndex);

                        try {
                            String name = param.getName();
                            String comment = param.getComment();
                            boolean hidden = param.isHidden();
                            boolean readonly = param.isReadOnly();
                            // The type name comes from the system service rather than the
                            // parameter itself; it is the value that extractOutputVariables later
                            // reads back as a port's typename attribute.
                            String typename = systemService.getTypeName(param);
                            String optionalRelation = param.getOptionalRelation();
                            String valueAsString = param.valueAsString();

                            Element paramElement = document.createElement("parameter");
                            paramElement.setAttribute("name", name);
                            paramElement.setAttribute("comment", comment);
                            paramElement.setAttribute("hidden", Boolean.toString(hidden));
                            paramElement.setAttribute("readonly", Boolean.toString(readonly));
                            paramElement.setAttribute("typename", typename);
                            paramElement.setAttribute("optionalrelation", optionalRelation);
                            paramElement.setAttribute("valueasstring", valueAsString);

                            mainElement.appendChild(paramElement);
                        } finally {
                            param.safeRelease();
                        }
                    }
                } finally {
                    systemService.safeRelease();
                }

                Document introDoc = transformIntrospection(document);

                XMLUtils.write(introDoc, resultFile);
            } catch (Exception openException) {
                // Any failure inside this block is printed with the cannot-open message and the
                // document path, then rethrown unchanged.
                System.out.println(CANNOT_OPEN_DOCUMENT_LABEL + " - " + this.documentFile.getAbsolutePath());

                throw openException;
            }
        } finally {
            safeReleaseCOMObjects();
        }
        return 0;
    }

    @Override
    public String performTest(int step) throws Exception {
        try {
            setProcessDir(jobBean.getJobDir());
            // The test document is copied from a classpath resource into the job directory, so the
            // test does not depend on the job's own document.
            this.documentFile = new File(processDir, TEST_FILE_NAME);
            IOUtils.binFileFromInputStream(this.getClass().getClassLoader().getResourceAsStream(TEST_FILE), this.documentFile);

            startCOMCatia(CatiaNodeManager.getNodePreferences().isVisible());

            closeCOMDocuments();

            // Step 0 reports the version and step 1 runs a part round trip; both return text, and
            // any other step throws IllegalArgumentException.
            switch (step) {
                case 0:
                    return checkVersion();
                case 1:
                    return runTest();
                default:
                    throw new IllegalArgumentException("No such test");
            }
        } finally {
            safeReleaseCOMObjects();
        }

    }

    /**
     * Releases only the document and the parameter collection, skipping whichever was never set;
     * catiaApp is left for dispose.
     */
    private void safeReleaseCOMObjects() {
        if (catiaDocument != null) {
            catiaDocument.safeRelease();
        }
        if (parameters != null) {
            parameters.safeRelease();
        }
    }

    /**
     * Self-test: opens the test part, sets its "input" parameter to 15, updates it and reads
     * "output", writing each step into a text report. Exceptions after the version check are
     * caught, and their message is added to the report instead of being thrown.
     */
    private String runTest() throws Exception {
        String out = "";

        SystemConfiguration systemConfiguration = this.catiaApp.getSystemConfiguration();
        try {
            Integer version = systemConfiguration.getVersion();
            Integer release = systemConfiguration.getRelease();

            // Both numbers must meet their minimums: version 5 with release 20 passes, while 5
            // with 19, or 6 with 10, returns NOT_SUPPORTED_VERSION. Each null Integer would throw
            // on unboxing.
            if (!((version >= 5) && (release >= 20))) {
                return NOT_SUPPORTED_VERSION;
            }

            StringWriter sw = null;
            PrintWriter buffer = null;
            CATPart part = null;
            try {
                sw = new StringWriter();
                buffer = new PrintWriter(sw);

                Documents documents = this.catiaApp.getDocuments();
                try {
                    this.catiaDocument = documents.open(this.documentFile);
                    part = this.catiaDocument.getPart();

                    buffer.println(DOCUMENT_OPENED_LABEL + ": " + this.documentFile.getAbsolutePath());
                } catch (Exception openException) {
                    buffer.println(CANNOT_OPEN_DOCUMENT_LABEL + " - " + this.documentFile.getAbsolutePath());

                    throw openException;
                } finally {
                    documents.safeRelease();
                }

                try {
                    // Stored in the shared field, so safeReleaseCOMObjects in performTest releases
                    // it.
                    parameters = part.getParameters();

                    buffer.println(PARAMETERS_LOADED_LABEL);
                } catch (Exception paramException) {
                    buffer.println(CANNOT_GET_PARAMETERS_LABEL);

                    throw paramException;
                }

                String variableName = "input";
                Double value = new Double(15);

                CatiaParameter inParameter = null;
                try {
                    inParameter = parameters.getParameter(variableName);

                    inParameter.putValue(value);

                    buffer.println(PARAMETERS_INPUT_LABEL + ": " + variableName + " = " + value);
                } catch (Exception inputException) {
                    buffer.println(CANNOT_SET_INPUT_LABEL + " - " + variableName);

                    throw inputException;
                } finally {
                    if (inParameter != null) {
                        inParameter.safeRelease();
                    }
                }

                try {
                    part.update();

                    // Update messages go to the console rather than into the report buffer.
                    System.out.println(DOCUMENT_UPDATED_LABEL);
                } catch (Exception updateException) {
                    System.err.println(UPDATE_ERROR_LABEL);

                    throw updateException;
                } finally {
                    part.safeRelease();
                    // Setting part to null stops the outer finally from releasing it a second
                    // time.
                    part = null;
                }

                variableName = "output";

                CatiaParameter outParameter = null;
                try {
                    outParameter = parameters.getParameter(variableName);

                    value = outParameter.getDoubleValue();

                    buffer.println(PARAMETERS_OUTPUT_LABEL + ": " + variableName + " = " + value);
                } catch (Exception outputException) {
                    buffer.println(CANNOT_GET_OUTPUT_LABEL + " - " + variableName);

                    throw outputException;
                } finally {
                    if (outParameter != null) {
                        outParameter.safeRelease();
                    }
                }
                // The report is taken only after the output is read successfully; on failure the
                // catch below takes it together with the error message.
                out = sw.toString();
            } catch (Exception e) {
                buffer.println(e.getMessage());

                if (sw != null) {
                    out = sw.toString();
                }
            } finally {
                IOUtils.safeClose(buffer);
                IOUtils.safeClose(sw);

                if (part != null) {
                    part.safeRelease();
                }
            }
        } finally {
            systemConfiguration.safeRelease();
        }
        return out;
    }

    /**
     * Reports version, release and service pack as three lines of text. A failure adds its message
     * to whatever was already written, and the configuration object is released in every case.
     */
    private String checkVersion() throws Exception {
        String out = "";

        StringWriter sw = null;
        PrintWriter buffer = null;

        SystemConfiguration systemConfiguration = this.catiaApp.getSystemConfiguration();
        try {
            sw = new StringWriter();
            buffer = new PrintWriter(sw);

            buffer.println("Version: " + systemConfiguration.getVersion());
            buffer.println("Release: " + systemConfiguration.getRelease());
            buffer.println("ServicePack: " + systemConfiguration.getServicePack());

            out = sw.toString();
        } catch (Exception e) {
            buffer.println(e.getMessage());

            if (sw != null) {
                out = sw.toString();
            }
        } finally {
            IOUtils.safeClose(buffer);
            IOUtils.safeClose(sw);
            systemConfiguration.safeRelease();
        }
        return out;
    }
}
