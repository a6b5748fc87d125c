/*
 * Drives one NX job: it opens a part in a shared NX session and either writes an XML description
 * of its expressions or sets input expressions, updates the model, reads outputs and exports the
 * result. setup must run before introspect or start, because both use the adapter, part file and
 * job directory that setup stores; init creates the temp directory and obtains the Session on a
 * helper thread. Introspection builds INPUT_INTRO and OUTPUT_INTRO trees in introDocument by
 * recursing through assembly components, stamps each named PARAMETER with a slash path and writes
 * the document as UTF-16. Path lookups walk components by switching the session's work component
 * and restoring it. Native exports launch an external tool through cscript, while Parasolid export
 * uses the in-process UF API.
 */
package it.velrotix.integration.ugsnx.remote;

import it.velrotix.integration.ugsnx.job.UGSNXJobBean;
import it.velrotix.integration.ugsnx.props.UGSNXPort;
import it.velrotix.integration.ugsnx.workflow.library.UGSNXNodeManager;
import it.velrotix.jobagent.integration.IntegrationJob;
import it.velrotix.util.IOUtils;
import it.velrotix.util.XMLUtils;
import it.velrotix.util.system.NativeProcess;
import it.velrotix.workflow.DataPort;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URI;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import nxopen.BasePart;
import nxopen.Body;
import nxopen.Expression;
import nxopen.ExpressionCollection;
import nxopen.NXException;
import nxopen.NXObject;
import nxopen.Part;
import nxopen.Session;
import nxopen.SessionFactory;
import nxopen.Tag;
import nxopen.TaggedObjectCollection;
import nxopen.UFSession;
import nxopen.assemblies.Component;
import nxopen.assemblies.ComponentAssembly;
import nxopen.cae.FemPart;
import nxopen.cae.SimPart;
import nxopen.features.BodyFeature;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * @brief UGS NX integration
 *
 */
public class UGSNXIntegration extends IntegrationJob<UGSNXJobBean> {
    //*************************
    // Constants

    //************************
    // XML file attributes names
    public static final String PART_FILE_ATTR = "partfile";
    public static final String NAME_ATTR = "name";
    public static final String TYPE_ATTR = "type";
    /**
     * Values for the parttype attribute: a Part maps to cad, a FemPart to fem and a SimPart to sim
     * in both intro builders.
     */
    public static final String CAD_TYPE = "cad";
    public static final String FEM_TYPE = "fem";
    public static final String SIM_TYPE = "sim";

    /**
     * Values of the type attribute on the INPUT_INTRO and OUTPUT_INTRO root elements.
     */
    public static final String TYPE_INPUT_NAME = "input";
    public static final String TYPE_OUTPUT_NAME = "output";
    public static final String VALUE_ATTR = "value";

    public static final String EQUATION_ATTR = "equation";
    public static final String FEATURE_ATTR = "feature";
    /**
     * Holds the unit abbreviation, written only when an expression has units.
     */
    private static final String UNIT_ATTR = "unit";
    public static final String ASSEMBLY_TAG = "assembly";

    /**
     * Stored in EXPORT_TYPES_VECTOR; configureExportProcess uses them in tool paths, in the .out
     * and .err file names and, upper-cased, in an environment variable name such as IGES_DIR.
     */
    public static final String IGES_EXPORT_STRING = "iges";
    public static final String CATIAV5_EXPORT_STRING = "catiav5";
    public static final String DXF_EXPORT_STRING = "dxf";
    public static final String DWG_EXPORT_STRING = "dwg";
    public static final String STEP203_EXPORT_STRING = "step203ug";
    public static final String STEP214_EXPORT_STRING = "step214ug";

    /**
     * Export codes are positions in EXPORT_TYPES_VECTOR and the switch labels in
     * configureExportProcess, so they must stay 0 to 5 without gaps.
     */
    public static final int IGES_EXPORT = 0;
    public static final int CATIAV5_EXPORT = 1;
    public static final int DXF_EXPORT = 2;
    public static final int DWG_EXPORT = 3;
    public static final int STEP203_EXPORT = 4;
    public static final int STEP214_EXPORT = 5;
    //************************
    // displayed name

    public static ResourceBundle RESOURCES = ResourceBundle.getBundle("it.velrotix.integration.ugsnx.resources.ugsnx");
    /**
     * All labels are read when the class loads; a key absent from the bundle makes
     * ResourceBundle.getString throw and class initialisation fail.
     */
    public static final String UGSNX_NAME = RESOURCES.getString("ugsnx.tree.label.ugsnx");
    //************************
    // Logging strings
    // server
    private static final String SERVER_OPEN_PART_LABEL = RESOURCES.getString("ugsnx.intro.message.server.part.open");
    /**
     * Progress messages that introspect logs before each of its steps.
     */
    private static final String SERVER_SETUP_INTROSPECTION_LABEL = RESOURCES.getString("ugsnx.intro.message.server.setup");
    private static final String SERVER_CREATE_INPUT_INTRO_LABEL = RESOURCES.getString("ugsnx.intro.message.server.xml.input");
    private static final String SERVER_CREATE_OUTPUT_INTRO_LABEL = RESOURCES.getString("ugsnx.intro.message.server.xml.output");
    private static final String SERVER_CREATE_XML_INTRO_LABEL = RESOURCES.getString("ugsnx.intro.message.server.xml");
    // job
    private static final String SETTING_INPUT_LABEL = RESOURCES.getString("ugsnx.job.message.settinginput");
    protected static final String UPDATE_PART_LABEL = RESOURCES.getString("ugsnx.job.message.updatepart");
    protected static final String UPDATE_MESH_LABEL = RESOURCES.getString("ugsnx.job.message.updatemesh");
    protected static final String RUN_SOLVER_LABEL = RESOURCES.getString("ugsnx.job.message.runsolver");
    private static final String SAVE_PART_LABEL = RESOURCES.getString("ugsnx.job.message.savepart");
    private static final String EXPORT_IGES_LABEL = RESOURCES.getString("ugsnx.job.message.export.iges");
    private static final String EXPORT_PARASOLID_LABEL = RESOURCES.getString("ugsnx.job.message.export.parasolid");
    private static final String EXPORT_STEP203_LABEL = RESOURCES.getString("ugsnx.job.message.export.step203");
    private static final String EXPORT_STEP214_LABEL = RESOURCES.getString("ugsnx.job.message.export.step214");
    private static final String EXPORT_DWG_LABEL = RESOURCES.getString("ugsnx.job.message.export.dwg");
    private static final String EXPORT_DXF_LABEL = RESOURCES.getString("ugsnx.job.message.export.dxf");
    private static final String EXPORT_CATIA_LABEL = RESOURCES.getString("ugsnx.job.message.export.catia");
    private static final String EXTRACTING_OUTPUT_LABEL = RESOURCES.getString("ugsnx.job.message.extractingoutput");
    public static final String SKIP_SOLVER_EXECUTION_LABEL = RESOURCES.getString("ugsnx.job.message.skip.solver");
    //************************
    // Error strings
    private static final String INPUT_VARIABLE_IS_NAN_LABEL = RESOURCES.getString("ugsnx.job.error.inputisnan");
    private static final String SET_INPUT_ERROR_LABEL = RESOURCES.getString("ugsnx.job.error.setinput");
    protected static final String UPDATE_ERROR_LABEL = RESOURCES.getString("ugsnx.job.error.updatepart");
    private static final String EXPORT_IGES_ERROR_LABEL = RESOURCES.getString("ugsnx.job.error.export.iges");
    private static final String EXPORT_PARASOLID_ERROR_LABEL = RESOURCES.getString("ugsnx.job.error.export.parasolid");
    private static final String EXPORT_STEP203_ERROR_LABEL = RESOURCES.getString("ugsnx.job.error.export.step203");
    private static final String EXPORT_STEP214_ERROR_LABEL = RESOURCES.getString("ugsnx.job.error.export.step214");
    private static final String EXPORT_DWG_ERROR_LABEL = RESOURCES.getString("ugsnx.job.error.export.dwg");
    private static final String EXPORT_DXF_ERROR_LABEL = RESOURCES.getString("ugsnx.job.error.export.dxf");
    private static final String EXPORT_CATIA_ERROR_LABEL = RESOURCES.getString("ugsnx.job.error.export.catia");
    private static final String NO_OUTPUT_VALUE_LABEL = RESOURCES.getString("ugsnx.job.error.nooutputvalue");
    //************************
    // Warning strings
    private static final String CANNOT_SAVE_LABEL = RESOURCES.getString("ugsnx.job.warning.storeindir");
    //*************************
    private static final String CANNOT_CHANGE_EXPORT_DIR_LABEL = RESOURCES.getString("ugsnx.job.warning.changeexportdir");
    //*************************
    private static final String EXPORT_OUT_LOG_FILENAME = "ugsnxexport_out.dat";
    /**
     * Stdout and stderr of each native export go to these files in the job directory; PrintWriter
     * truncates an existing file, so each export overwrites the previous log.
     */
    private static final String EXPORT_ERR_LOG_FILENAME = "ugsnxexport_err.dat";
    /**
     * The driver script is copied from the classpath resource named by EXPORT_DRIVER_WIN_LABEL
     * into the temp directory and run with cscript.
     */
    private static final String EXPORT_DRIVER_WIN_FILENAME = "ugsnxexportlauncher.js";
    private static final String EXPORT_DRIVER_WIN_LABEL = RESOURCES.getString("ugsnx.job.export.driver.win.file");
    private static final String CANNOT_FIND_DRIVER_LABEL = RESOURCES.getString("ugsnx.job.export.cannot.driver");
    /**
     * Expression types getExpressionValue accepts, compared ignoring case; expressions of any
     * other type are left out during introspection.
     */
    private static final String NUMBER_EXPRESSION_TYPE = "Number";
    private static final String INTEGER_EXPRESSION_TYPE = "Integer";
    //*************************
    // Attributes
    private static List<String> EXPORT_TYPES_VECTOR = new Vector<String>();

    static {
        // Vector.add(index, element) throws when index exceeds the current size, so entries go in
        // ascending code order and each string ends up at the position equal to its code.
        EXPORT_TYPES_VECTOR.add(IGES_EXPORT, IGES_EXPORT_STRING);
        EXPORT_TYPES_VECTOR.add(CATIAV5_EXPORT, CATIAV5_EXPORT_STRING);
        EXPORT_TYPES_VECTOR.add(DXF_EXPORT, DXF_EXPORT_STRING);
        EXPORT_TYPES_VECTOR.add(DWG_EXPORT, DWG_EXPORT_STRING);
        EXPORT_TYPES_VECTOR.add(STEP203_EXPORT, STEP203_EXPORT_STRING);
        EXPORT_TYPES_VECTOR.add(STEP214_EXPORT, STEP214_EXPORT_STRING);
    }

    /**
     * Resolved local file of the part; its absolute path is written in the partfile attribute of
     * both intro roots.
     */
    private File partFile;
    /**
     * Directory that receives saved copies, exports and export logs, resolved from the job bean's
     * URI.
     */
    private File jobDir;
    /**
     * Shared NX session, created once by SessionThread and used for component navigation, saving
     * and clear.
     */
    private Session session;
    /**
     * Replaced by setupIntrospection on each introspect; both builders create their elements from
     * it, so it must exist before createInputIntro or createOutputIntro runs.
     */
    private Document introDocument;
    /**
     * Roots filled by createInputIntro and createOutputIntro, then appended by introspect under
     * the INTROSPECTION element.
     */
    private Element inputElement;
    private Element outputElement;

    /**
     * Flags copied from the job bean in setup; storePart gates storePart(Part), and each export
     * flag gates one block in exportCAD.
     */
    private boolean storePart;
    private boolean exportDWG;
    private boolean exportDXF;
    private boolean exportCATIA;
    private boolean exportSTEP214;
    private boolean exportSTEP203;
    private boolean exportIGES;
    private boolean exportParasolid;

    /**
     * Chosen in setup: UGSNXSimulationAdapter for simulation files, UGSNXAdapter otherwise;
     * introspect and start reach the part only through it.
     */
    private UGSNXAdapter adapter;

    /**
     * Creates the temp directory, later used for the export driver script, then obtains the NX
     * session.
     */
    public void init() throws Exception {
        createTempDir();
        startSession();
    }

    /**
     * Runs SessionThread and waits for it; join makes the session field and any captured exception
     * visible here, and that exception is rethrown on the caller's thread.
     */
    public void startSession() throws Exception {
        SessionThread th = new SessionThread();
        th.start();
        th.join();
        Exception exception = th.getException();
        if (exception != null) {
            throw exception;
        }
    }

    /**
     * setup NX part
     *
     * @throws Exception
     */
    protected void setup() throws Exception {
        // Copies the paths, the store flag and every export flag from the job bean into fields
        // read later by start, exportCAD and storePart.
        setProcessDir(getJobBean().getJobDir());
        setPartFile(getJobBean().getPartFile());
        setStorePart(getJobBean().isStore());
        setExportIGES(getJobBean().isExportIGES());
        setExportSTEP203(getJobBean().isExportSTEP203());
        setExportSTEP214(getJobBean().isExportSTEP214());
        setExportCATIA(getJobBean().isExportCATIA());
        setExportDXF(getJobBean().isExportDXF());
        setExportDWG(getJobBean().isExportDWG());

        setExportParasolid(getJobBean().isExportParasolid());

        // The adapter type is decided from the part file's path through
        // UGSNXNodeManager.isSimulationFile.
        if (UGSNXNodeManager.isSimulationFile(getJobBean().getPartFile().getPath())) {
            adapter = new UGSNXSimulationAdapter(this);
        } else {
            adapter = new UGSNXAdapter(this);
        }
    }

    /**
     * starts introspection
     *
     * @throws Exception
     */
    public int introspect() throws Exception {
        try {
            // Order matters: the part must be open before its expressions are read, and
            // setupIntrospection must create the document before the two builders create elements
            // from it.
            logMessage(SERVER_OPEN_PART_LABEL);
            adapter.openPart();

            logMessage(SERVER_SETUP_INTROSPECTION_LABEL);
            setupIntrospection();

            logMessage(SERVER_CREATE_INPUT_INTRO_LABEL);
            createInputIntro();

            logMessage(SERVER_CREATE_OUTPUT_INTRO_LABEL);
            createOutputIntro();

            logMessage(SERVER_CREATE_XML_INTRO_LABEL);

            //Generate XML document from the tree
            Element introElement = introDocument.createElement("INTROSPECTION");
            // The signature from the job bean is copied onto the root element unchanged.
            introElement.setAttribute("signature", getJobBean().getIntrospectionSignature());
            introElement.appendChild(inputElement);
            introElement.appendChild(outputElement);

            // A DOM document holds a single document element; setupIntrospection supplies a new,
            // empty document on every introspect, so this append does not collide with an earlier
            // run.
            introDocument.appendChild(introElement);

            // Paths are computed only after every element hangs under introElement, because
            // updateParametersAttr climbs parent nodes until it reaches that element.
            updateParametersAttr(introElement);

            saveIntroToFile(getJobBean().getIntrospectionFile());
            // Returns 0 on success; NX errors are rethrown as plain Exceptions carrying the NX
            // message and stack trace.
            return 0;
        } catch (NXException e) {
            throw wrapNXException(e);
        }
    }

    /**
     * Gives every named PARAMETER a path attribute that joins the name attributes from the intro
     * root down to the parameter itself, leaving out rootElement. Example: an INPUT_INTRO named M
     * holding ELEMENT asm, ELEMENT bolt and PARAMETER p1 gives M/asm/bolt/p1. Elements without a
     * name contribute an empty segment.
     */
    private void updateParametersAttr(Element rootElement) {
        List<Element> parameterList = XMLUtils.getElementsByTagNameRecursively(
                rootElement, "PARAMETER");
        for (Element parameter : parameterList) {
            // An unnamed PARAMETER gets no path attribute.
            if (!parameter.hasAttribute(NAME_ATTR))
                continue;

            // Names are inserted at the front while climbing, so the list ends up ordered from the
            // top element down to the parameter.
            List<String> path = new ArrayList<String>();
            for (Element currentElement = parameter;
                 currentElement != rootElement; currentElement = (Element) currentElement.
                    getParentNode()) {
                String name = XMLUtils.getStringAttribute(currentElement, NAME_ATTR, "");
                path.add(0, name);
            }

            // A slash is left out only while the string built so far is empty, so leading empty
            // names vanish, whereas an empty name after a non-empty one gives a doubled slash, as
            // in a//b.
            String parameterPath = "";
            for (String s : path) {
                // If string is empty I not add the delimiter symbol
                parameterPath = parameterPath
                        + ("".equals(parameterPath) ? ""
                        : "/") + s;
            }

            parameter.setAttribute("path", parameterPath);
        }
    }

    /**
     * saves introspection to file pointed by introURI
     *
     * @param introURI
     * @throws Exception
     */
    public void saveIntroToFile(URI introURI) throws Exception {
        // Serialises introDocument to the resolved file through an identity Transformer; the
        // encoding property and the writer both use UTF-16, so the XML declaration matches the
        // bytes written.
        BufferedWriter writer = null;
        try {
            File introFile = getUriHandler().resolve(introURI);
            DOMSource source = new DOMSource(introDocument);
            StreamResult result = new StreamResult();
            Transformer xformer = TransformerFactory.newInstance().newTransformer();
            xformer.setOutputProperty(OutputKeys.ENCODING, "UTF-16");
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(introFile), "UTF-16"));
            result.setWriter(writer);
            xformer.transform(source, result);
            // An unreadable result file is also reported as a failure; the writer is closed in
            // finally on every path.
            if (!introFile.canRead()) {
                throw new Exception("cannot save  " + introFile);
            }
        } catch (Exception e) {
            // Errors are logged before being rethrown unchanged.
            logError(e.getLocalizedMessage());
            throw e;
        } finally {
            IOUtils.safeClose(writer);
        }
    }

    /**
     * creates an ugsnx output node for the Xml tree
     */
    public void createOutputIntro() throws Exception {

        // Builds the OUTPUT_INTRO root; the adapter appends the part elements under it, and only
        // then is it stored in outputElement for introspect.
        Element ugsnxModelElement = introDocument.createElement("OUTPUT_INTRO");
        ugsnxModelElement.setAttribute(NAME_ATTR, UGSNX_NAME);
        ugsnxModelElement.setAttribute("label", UGSNX_NAME);
        ugsnxModelElement.setAttribute(PART_FILE_ATTR, partFile.getAbsolutePath());
        ugsnxModelElement.setAttribute(TYPE_ATTR, TYPE_OUTPUT_NAME);
        ugsnxModelElement.setAttribute("icon", "ugsnx");

        adapter.processOutpuIntro(ugsnxModelElement);
        outputElement = ugsnxModelElement;

    }

    /**
     * create an xml output node for every part file NX sections
     *
     * @param part          : part file loaded
     * @param parentElement : element the created node is appended to
     */
    protected void processOutputIntro(BasePart part, Element parentElement) throws Exception {
        // Appends one ELEMENT for the part under parentElement, holding a PARAMETER for each
        // expression the adapter reports as a measure. For an assembly, each child component's
        // part is processed first, recursively, so nested ELEMENTs come before this part's own
        // parameters.
        try {
            ExpressionCollection expressions = part.expressions();
            Element element;
            if (isAssembly(part)) {
                element = introDocument.createElement("ELEMENT");
                element.setAttribute("icon", "assembly");

                // Each child's Part is read by making the child the work component and then
                // restoring the previous one, so the session's work component is the same after
                // the loop as before it.
                Component[] components = part.componentAssembly().rootComponent().getChildren();
                for (Component childComponent : components) {
                    Component currentComponent = session.parts().workComponent();
                    session.parts().setWorkComponent(childComponent);
                    Part partChild = session.parts().work();
                    session.parts().setWorkComponent(currentComponent);
                    processOutputIntro(partChild, element);
                }
            } else {
                element = introDocument.createElement("ELEMENT");
                element.setAttribute("icon", "part");
            }
            // Name and label are the part's leaf name, the same segment later matched when a part
            // is found from a path.
            element.setAttribute(NAME_ATTR, part.leaf());
            element.setAttribute("label", part.leaf());
            TaggedObjectCollection.Iterator iterator = expressions.iterator();
            while (iterator.hasNext()) {
                Expression expression = (Expression) iterator.next();

                // Expressions of an unsupported type are logged at FINE and left out of the tree
                // instead of failing the introspection.
                if (adapter.isMeasure(expression, part)) { // If it is a measure
                    String expressionName = expression.name();
                    double expressionValue;
                    try {
                        expressionValue = getExpressionValue(expression);
                    } catch (ExpressionTypeException e) {
                        getIntegrationLogger().log(Level.FINE, e.getMessage());
                        continue;
                    }

                    String equation = expression.equation();
                    // feature stays null for an expression without an owning feature, and then no
                    // feature attribute is written.
                    String feature = null;
                    if (expression.getOwningFeature() != null) {
                        feature = expression.getOwningFeature().featureType();
                    }

                    Element childElement = introDocument.createElement("PARAMETER");
                    childElement.setAttribute(NAME_ATTR, expressionName);
                    childElement.setAttribute("label", expressionName);
                    childElement.setAttribute("icon", "parameter");
                    // The value is written with Double.toString, so an integer expression of 25
                    // appears as 25.0.
                    childElement.setAttribute(VALUE_ATTR, new Double(expressionValue).toString());
                    childElement.setAttribute(EQUATION_ATTR, equation);
                    childElement.setAttribute("datatype", "scalar");
                    if (expression.units() != null) {
                        childElement.setAttribute(UNIT_ATTR, expression.units().abbreviation());
                    }

                    if (feature != null)
                        childElement.setAttribute(FEATURE_ATTR, feature);

                    // Parts that are neither Part, FemPart nor SimPart get no parttype attribute.
                    if (part instanceof Part)
                        childElement.setAttribute("parttype", UGSNXIntegration.CAD_TYPE);
                    else if (part instanceof FemPart)
                        childElement.setAttribute("parttype", UGSNXIntegration.FEM_TYPE);
                    else if (part instanceof SimPart)
                        childElement.setAttribute("parttype", UGSNXIntegration.SIM_TYPE);

                    element.appendChild(childElement);


                }
            }
            // The element is attached only after its children and parameters are added, so an
            // exception leaves nothing of this part in the parent.
            parentElement.appendChild(element);

        } catch (NXException nx) {
            throw wrapNXException(nx);
        }
    }

    /**
     * Converts an expression to a double: the Number type returns its value in the expression's
     * own units, Integer widens the integer value, e.g. 3 to 3.0, and any other type throws
     * ExpressionTypeException. Type names are matched ignoring case.
     */
    private Double getExpressionValue(Expression expression)
            throws NXException, RemoteException, ExpressionTypeException {
        final String type = expression.type();
        if (NUMBER_EXPRESSION_TYPE.equalsIgnoreCase(type)) {
            return expression.getValueUsingUnits(Expression.UnitsOption.EXPRESSION);
        } else if (INTEGER_EXPRESSION_TYPE.equalsIgnoreCase(type)) {
            return (double) expression.integerValue();
        } else {
            throw new ExpressionTypeException(expression.name(), expression.type());
        }
    }

    /**
     * Signals an expression type getExpressionValue cannot convert; both intro builders catch it
     * to skip the expression, while extractOutput lets it propagate.
     */
    private class ExpressionTypeException extends Exception {
        private static final long serialVersionUID = -2538236465712278529L;

        public ExpressionTypeException(String expressionName, String expressionType) {
            super("Unsupported type " + expressionType + " for expression " + expressionName);
        }
    }

    /**
     * Copies the NX message and stack trace into a plain Exception; the NXException is not
     * attached as cause, so callers receive only java.lang.Exception.
     */
    protected Exception wrapNXException(NXException nxException) {
        Exception exception = new Exception(nxException.getMessage());
        exception.setStackTrace(nxException.getStackTrace());
        return exception;
    }

    /**
     * creates an NX input node for the Xml tree
     *
     * @throws Exception
     */
    public void createInputIntro() throws Exception {

        // Builds the INPUT_INTRO root like createOutputIntro but without a label attribute; the
        // adapter fills it and it is stored in inputElement.
        Element ugsnxModelElement = introDocument.createElement("INPUT_INTRO");
        ugsnxModelElement.setAttribute(NAME_ATTR, UGSNX_NAME);
        ugsnxModelElement.setAttribute(PART_FILE_ATTR, partFile.getAbsolutePath());
        ugsnxModelElement.setAttribute(TYPE_ATTR, TYPE_INPUT_NAME);
        ugsnxModelElement.setAttribute("icon", "ugsnx");

        adapter.processInputIntro(ugsnxModelElement);
        inputElement = ugsnxModelElement;
    }

    /**
     * @param part
     * @return: true if the @part is an assembly
     */
    private boolean isAssembly(BasePart part) {
        // Only a Part whose root component has at least one child counts; FemPart and SimPart give
        // false because the instanceof test fails first. Any exception while inspecting the
        // assembly is logged at FINE and answered with false.
        try {
            ComponentAssembly c = part.componentAssembly();
            return ((part instanceof Part)
                    && (c.rootComponent() != null) &&
                    ((c.rootComponent().getChildren() != null) &&
                            (c.rootComponent().getChildren().length != 0)));
        } catch (Exception ex) {
            Logger.getLogger(UGSNXIntegration.class.getName()).log(Level.FINE, ex.getMessage(), ex);
            return false;
        }
    }

    /**
     * create an xml input node for every part file NX sections
     *
     * @param part          : part file loaded
     * @param parentElement : element the created node is appended to
     */
    protected void processInputIntro(BasePart part, Element parentElement) throws Exception {
        // Mirrors processOutputIntro with the opposite filter: measures are skipped and only
        // expressions owned by a BodyFeature or by no feature become PARAMETER elements. Assembly
        // children are processed first through the same work-component switch, so their ELEMENTs
        // precede this part's parameters.
        try {
            ExpressionCollection expressions = part.expressions();
            Element element;
            if (isAssembly(part)) {
                element = introDocument.createElement("ELEMENT");
                // The name assembly set here is overwritten by the part's leaf name further down,
                // so the final name is the leaf.
                element.setAttribute(NAME_ATTR, "assembly");
                element.setAttribute("label", "assembly");
                element.setAttribute("icon", "assembly");

                Component[] components = part.componentAssembly().rootComponent().getChildren();
                for (Component childComponent : components) {
                    Component currentComponent = session.parts().workComponent();
                    session.parts().setWorkComponent(childComponent);
                    Part partChild = session.parts().work();
                    session.parts().setWorkComponent(currentComponent);

                    processInputIntro(partChild, element);
                }
            } else {
                element = introDocument.createElement("ELEMENT");
                element.setAttribute("icon", "part");
            }
            element.setAttribute(NAME_ATTR, part.leaf());
            element.setAttribute("label", part.leaf());
            TaggedObjectCollection.Iterator iterator = expressions.iterator();
            while (iterator.hasNext()) {
                Expression expression = (Expression) iterator.next();

                //Controlla se l'espressione e' una measure, analizzando le caratteristiche tipiche
                if (adapter.isMeasure(expression, part)) continue; //skip measures

                //considera solo le espressioni che sono parametrri di componenti
                if ((expression.getOwningFeature() instanceof BodyFeature)
                        || (expression.getOwningFeature() == null)) {
                    String expressionName = expression.name();
                    double expressionValue;
                    try {
                        // Unsupported expression types are skipped with a FINE log, as in the
                        // output tree.
                        expressionValue = getExpressionValue(expression);
                    } catch (ExpressionTypeException e) {
                        getIntegrationLogger().log(Level.FINE, e.getMessage());
                        continue;
                    }

                    String equation = expression.equation();
                    String feature;
                    if (expression.getOwningFeature() != null)
                        feature = expression.getOwningFeature().featureType();
                    else
                        feature = null;

                    Element childElement = introDocument.createElement("PARAMETER");
                    childElement.setAttribute(NAME_ATTR, expressionName);
                    childElement.setAttribute("label", expressionName);
                    childElement.setAttribute("icon", "parameter");
                    childElement.setAttribute(EQUATION_ATTR, equation);
                    childElement.setAttribute(VALUE_ATTR, new Double(expressionValue).toString());
                    childElement.setAttribute("datatype", "scalar");

                    if (expression.units() != null)
                        childElement.setAttribute(UNIT_ATTR, expression.units().abbreviation());

                    if (feature != null)
                        childElement.setAttribute(FEATURE_ATTR, feature);

                    if (part instanceof Part)
                        childElement.setAttribute("parttype", UGSNXIntegration.CAD_TYPE);
                    else if (part instanceof FemPart)
                        childElement.setAttribute("parttype", UGSNXIntegration.FEM_TYPE);
                    else if (part instanceof SimPart)
                        childElement.setAttribute("parttype", UGSNXIntegration.SIM_TYPE);

                    element.appendChild(childElement);
                }
            }
            // Attached last, so an NX failure part way through leaves no partial element in the
            // parent.
            parentElement.appendChild(element);

        } catch (NXException nx) {
            throw wrapNXException(nx);
        }
    }

    /**
     * setup xml doc
     *
     * @throws Exception
     */
    public void setupIntrospection() throws Exception {
        // Creates an empty DOM document; the previous document and its elements are dropped.
        DocumentBuilder documentBuilder =
                DocumentBuilderFactory.newInstance().newDocumentBuilder();

        introDocument = documentBuilder.newDocument();

    }

    /**
     * Exports the bodies on the work layer of the work part to a Parasolid file
     *
     * @throws Exception
     */
    private void exportParasolid(File partFile, File jobdir) throws Exception {
        try {
            // The bodies come from the session's current work part and its work layer; partFile
            // only supplies the output file name.
            Part workPart = session.parts().work();
            List<Tag> taglist = new ArrayList<Tag>();
            // The UF session is fetched from SessionFactory on each call.
            UFSession ufs = (UFSession) SessionFactory.get("UFSession");

            int wlayer = workPart.layers().workLayer();
            NXObject[] objs = workPart.layers().getAllObjectsOnLayer(wlayer);

            // Only Body objects on the layer are kept, in layer order; other objects on the same
            // layer are ignored.
            for (NXObject obj : objs) {
                if (obj instanceof Body) taglist.add(obj.tag());
            }

            // Copies the tag list into the array form the export call takes.
            Tag[] bodyTags = new Tag[taglist.size()];
            for (int j = 0; j < taglist.size(); j++) {
                bodyTags[j] = taglist.get(j);
            }
            // Example: "bracket.prt" gives "bracket.x_t" in jobdir.
            ufs.ps().exportData(bodyTags, new File(jobdir, partFile.getName().split("\\.prt")[0] + ".x_t").getAbsolutePath());

        } catch (NXException ex) {
            throw wrapNXException(ex);
        }
    }

    /**
     * sets the absolute path of the NX part file.
     *
     * @param partFile : the absolute path of the NX part file
     */
    private void setPartFile(URI partFile) {
        // Converts the job bean's URI into a local file through the job's URI handler.
        this.partFile = getUriHandler().resolve(partFile);
    }

    /**
     * set the absolute path of the working directory, i.e. the directory where the files will be exported
     *
     * @param jobDir : absolute path of the working directory
     */
    private void setProcessDir(URI jobDir) {
        this.jobDir = getUriHandler().resolve(jobDir);
    }

    /**
     * runs the job: sets the inputs, updates the part, reads the outputs and exports the part
     */
    public int start() throws Exception {
        try {
            // Run order: open the part, write all inputs, update the model, read all outputs, then
            // export; outputs are read after the update so they reflect the new inputs.
            logMessage(SERVER_OPEN_PART_LABEL);
            adapter.openPart();

            setInputVariables(getJobBean().getInputPorts());

            adapter.update();
            getOutputVariables(getJobBean().getOutputPorts());

            adapter.export();


        } catch (NXException ex) {
            throw wrapNXException(ex);
        } finally {
            // Parts are closed whether the run succeeds or fails, so the session holds no part
            // from this job afterwards.
            clear();
        }
        // 0 is returned only when every step completed without an exception.
        return 0;
    }

    /**
     * export parts to windows native exporter formats:
     */

    private void setExportDWG(boolean exportDWG) {
        this.exportDWG = exportDWG;
    }

    private void setExportDXF(boolean exportDXF) {
        this.exportDXF = exportDXF;
    }

    private void setExportCATIA(boolean exportCATIA) {
        this.exportCATIA = exportCATIA;
    }

    private void setExportSTEP214(boolean exportSTEP214) {
        this.exportSTEP214 = exportSTEP214;
    }

    private void setExportSTEP203(boolean exportSTEP203) {
        this.exportSTEP203 = exportSTEP203;
    }

    private void setExportIGES(boolean exportIGES) {
        this.exportIGES = exportIGES;
    }

    /**
     * if flag is set exports model to parasolid file
     */
    private void setExportParasolid(boolean exportParasolid) {
        this.exportParasolid = exportParasolid;
    }

    /**
     * close all part files opened in the NX session
     */
    public void clear() throws Exception {
        try {
            // Undo marks are dropped before the parts close; CLOSE_MODIFIED closes parts even when
            // they carry unsaved changes, so those changes are lost.
            session.deleteAllUndoMarks();
            session.parts().closeAll(BasePart.CloseModified.CLOSE_MODIFIED, null);
        } catch (NXException ex) {
            throw wrapNXException(ex);
        }
    }

    /**
     * Exports the part passed as parameter to the enabled CAD formats
     * in the working directory.
     *
     * @throws Exception
     */
    protected void export(Part toExport) throws Exception {
        // Exports under the part's own file name in jobDir, with no _copy suffix. Any failure,
        // including a failed save, is logged as CANNOT_CHANGE_EXPORT_DIR_LABEL and rethrown with
        // the cause attached.
        try {
            exportCAD(getCopyFileName(true, toExport.fullPath()), toExport);
        } catch (Exception exportException) {
            logError(CANNOT_CHANGE_EXPORT_DIR_LABEL);
            throw new Exception(CANNOT_CHANGE_EXPORT_DIR_LABEL, exportException);
        }

    }

    /**
     * Saves toExport into jobDir under partFile when that file is not there yet, then runs each
     * enabled format in a fixed order. Every format has its own try block, so a failing export
     * only logs its error and the remaining formats still run; the success message is logged only
     * after the export returns.
     */
    private void exportCAD(File partFile, Part toExport) throws Exception {
        // An existing file at partFile is reused as it is and not overwritten.
        if (!partFile.exists()) {
            savePart(partFile, toExport);
        }

        //EXPORT IGES
        try {
            if (exportIGES) {
                exportPart(partFile, toExport, jobDir, IGES_EXPORT);
                logMessage(EXPORT_IGES_LABEL);
            }
        } catch (Exception exportException) {
            logError(EXPORT_IGES_ERROR_LABEL);
        }

        //EXPORT PARASOLID
        try {
            if (exportParasolid) {
                // Parasolid goes through the in-process UF API rather than the native export tool.
                exportParasolid(partFile, jobDir);
                logMessage(EXPORT_PARASOLID_LABEL);
            }
        } catch (Exception exportException) {
            logError(EXPORT_PARASOLID_ERROR_LABEL);
        }

        //EXPORT STEP203 (ISO 10303-203 - Configuration Controlled 3D Design of Mechanical Parts and Assemblies
        try {
            if (exportSTEP203) {
                exportPart(partFile, toExport, jobDir, STEP203_EXPORT);
                logMessage(EXPORT_STEP203_LABEL);
            }
        } catch (Exception exportException) {
            logError(EXPORT_STEP203_ERROR_LABEL);
        }
        //EXPORT STEP214 (ISO 10303-214 -Core of Automotive Design Process)
        try {
            if (exportSTEP214) {
                exportPart(partFile, toExport, jobDir, STEP214_EXPORT);
                logMessage(EXPORT_STEP214_LABEL);
            }
        } catch (Exception exportException) {
            logError(EXPORT_STEP214_ERROR_LABEL);
        }


        //EXPORT CATIA V5
        try {
            if (exportCATIA) {
                exportPart(partFile, toExport, jobDir, CATIAV5_EXPORT);
                logMessage(EXPORT_CATIA_LABEL);
            }
        } catch (Exception exportException) {
            logError(EXPORT_CATIA_ERROR_LABEL);
        }

        //EXPORT DXF
        try {
            if (exportDXF) {
                exportPart(partFile, toExport, jobDir, DXF_EXPORT);
                logMessage(EXPORT_DXF_LABEL);
            }
        } catch (Exception exportException) {
            logError(EXPORT_DXF_ERROR_LABEL);
        }

        //EXPORT DWG
        try {
            if (exportDWG) {
                exportPart(partFile, toExport, jobDir, DWG_EXPORT);
                logMessage(EXPORT_DWG_LABEL);
            }
        } catch (Exception exportException) {
            logError(EXPORT_DWG_ERROR_LABEL);
        }
    }

    /**
     * Every progress message goes both to the integration logger at INFO and to standard output.
     */
    private void logMessage(String logMessage) {
        getIntegrationLogger().info(logMessage);
        System.out.println(logMessage);
    }

    /**
     * Errors go to the integration logger at SEVERE and to standard error.
     */
    private void logError(String errorMessage) {
        getIntegrationLogger().severe(errorMessage);
        System.err.println(errorMessage);
    }

    /**
     * export the part to a windows format by running the native export tool
     * in a separate process
     */
    public void exportPart(File newPartFile, Part toExport, File jobDir, int exportType) throws Exception {
        // Saves the part first when newPartFile does not exist, because the tool receives that
        // file's path on its command line.
        if (!newPartFile.exists()) {
            savePart(newPartFile, toExport);
        }
        exportNativeProcess(newPartFile, jobDir, exportType);
    }

    /**
     * @param partFile
     * @param jobDir
     * @param exportType
     */
    public void exportNativeProcess(File partFile, File jobDir, int exportType) throws Exception {
        try {
            // Writes the driver script to the temp directory if needed, checks it and
            // UGII_BASE_DIR, builds the command, runs it with jobDir as working directory and
            // waits. The export counts as successful only when the exit code is 0 and the expected
            // output file exists.
            File tempDir = getTempDir();
            ProcessBuilder pb = new ProcessBuilder();
            File exportDriver = new File(tempDir,
                    EXPORT_DRIVER_WIN_FILENAME);
            // getDriver only logs its own errors, so a driver that could not be written is caught
            // by this readability check.
            getDriver(exportDriver, EXPORT_DRIVER_WIN_LABEL);
            if (!exportDriver.canRead())
                throw new FileNotFoundException(CANNOT_FIND_DRIVER_LABEL + exportDriver);

            File ugiiBaseDir = null;

            // UGII_BASE_DIR is read from the environment the process builder inherits; it must
            // name an existing directory, because the tool and its def file are located under it.
            String ugiiBaseDirName = pb.environment().get("UGII_BASE_DIR");
            if (ugiiBaseDirName != null)
                ugiiBaseDir = new File(ugiiBaseDirName);

            if (ugiiBaseDir == null
                    || !(ugiiBaseDir.exists() && ugiiBaseDir.isDirectory()))
                throw new Exception("Environment Variable UGII_BASE_DIR Not Properly Setted");

            File outputFile = configureExportProcess(pb, exportDriver, partFile, ugiiBaseDir, exportType);

            pb.directory(jobDir);

            // The child's stdout and stderr are written to the fixed log files in jobDir.
            PrintWriter outPW =
                    new PrintWriter(new File(jobDir,
                            EXPORT_OUT_LOG_FILENAME));
            PrintWriter errPW =
                    new PrintWriter(new File(jobDir,
                            EXPORT_ERR_LOG_FILENAME));
            NativeProcess exportChild = null;
            try {
                exportChild = new NativeProcess(pb, outPW, errPW);
                // Polls every 50 ms until the native process reports that it is done.
                while (!exportChild.isDone())
                    Thread.sleep(50);
            } finally {
                // cleanUp and closing both writers run even when waiting is interrupted.
                if (exportChild != null)
                    exportChild.cleanUp();
                IOUtils.safeClose(outPW);
                IOUtils.safeClose(errPW);
            }

            // A zero exit code alone is not enough; the output file computed by
            // configureExportProcess must also exist.
            if (exportChild.getExitValue() != 0
                    || outputFile == null || !outputFile.exists())
                throw new Exception("UGS NX Export Process Failure");
        } catch (NXException nx) {
            throw wrapNXException(nx);
        }
    }

    /**
     * Configures the process builder for the current export operation
     * and returns the file the export is expected to produce
     *
     * @throws Exception
     */
    private File configureExportProcess(ProcessBuilder pb, File exportDriver,
                                        File partFile, File ugiiBaseDir, int exportType) throws Exception {

        // Maps exportType to the tool executable, its def file and the output extension, checks
        // that both files exist under ugiiBaseDir, then appends the cscript command and adjusts
        // the child's environment. The returned file is where the tool is expected to write.
        String exportTypeString = EXPORT_TYPES_VECTOR.get(exportType);
        // This jobDir is the part file's own directory, not the field; the output and the per-type
        // .out and .err files are placed there.
        File jobDir = partFile.getParentFile();
        String exportTool;
        String defFileName;
        String extension;
        String exportToolString;

        // Example: IGES gives iges\iges.exe, iges\igesexport.def and .igs; DXF and DWG share
        // dxfdwg\dxfdwg.exe and dxfdwg.def and differ only in extension.
        switch (exportType) {
            case IGES_EXPORT:
                exportToolString = exportTypeString;
                exportTool = exportToolString + '\\' + exportToolString + ".exe";
                defFileName = exportToolString + '\\' + "igesexport.def";
                extension = ".igs";
                break;
            case CATIAV5_EXPORT:
                exportToolString = exportTypeString;
                exportTool = exportToolString + '\\' + exportToolString + ".exe";
                defFileName = exportToolString + '\\' + exportToolString + ".def";
                extension = ".model";
                break;
            case DXF_EXPORT:
                exportTool = "dxfdwg" + '\\' + "dxfdwg.exe";
                defFileName = "dxfdwg" + '\\' + "dxfdwg.def";
                extension = ".dxf";
                break;
            case DWG_EXPORT:
                exportTool = "dxfdwg" + '\\' + "dxfdwg.exe";
                defFileName = "dxfdwg" + '\\' + "dxfdwg.def";
                extension = ".dwg";
                break;
            // For STEP the type string equals the directory name, so STEP203 gives
            // step203ug\step203ug.exe with ugstep203.def and the output suffix _203.stp.
            case STEP203_EXPORT:
                exportToolString = STEP203_EXPORT_STRING;
                exportTool = exportToolString + '\\' + exportTypeString + ".exe";
                defFileName = exportToolString + '\\' + "ugstep203.def";
                extension = "_203.stp";
                break;
            case STEP214_EXPORT:
                exportToolString = STEP214_EXPORT_STRING;
                exportTool = exportToolString + '\\' + exportTypeString + ".exe";
                defFileName = exportToolString + '\\' + "ugstep214.def";
                extension = "_214.stp";
                break;
            default:
                throw new Exception("Wrong Export Type");
        }


        // Tool and def paths are relative to ugiiBaseDir and use Windows separators.
        File exportToolFile = new File(ugiiBaseDir, exportTool);
        if (!exportToolFile.exists() || !exportToolFile.isFile())
            throw new Exception("Export Tool Not Properly Installed: "
                    + exportToolFile);

        File defFile = new File(ugiiBaseDir, defFileName);
        if (!defFile.exists() || !defFile.isFile())
            throw new FileNotFoundException("Export Tool Def File Not Found: " + defFile);

        // Only the last extension is replaced: bracket.prt with STEP214 gives bracket_214.stp, and
        // a name without a dot keeps its whole name before the extension is appended.
        int extensionIndex = partFile.getName().lastIndexOf('.');
        if (extensionIndex == -1) extensionIndex = partFile.getName().length();
        String outputFileName = partFile.getName().substring(0, extensionIndex) + extension;
        File outputFile = new File(jobDir, outputFileName);

        // The driver script receives, in this order: its own path, the tool, the def file, the
        // output file, the input part, then the tool's .out and .err files named after the type,
        // e.g. iges_export.out.
        pb.command().add("cscript");
        pb.command().add("//Nologo");
        pb.command().add(exportDriver.getCanonicalPath());
        pb.command().add(exportToolFile.getCanonicalPath());
        pb.command().add(defFile.getCanonicalPath());
        pb.command().add(outputFile.getCanonicalPath());
        pb.command().add(partFile.getCanonicalPath());
        pb.command().add(new File(jobDir, exportTypeString + "_export.out").getCanonicalPath());
        pb.command().add(new File(jobDir, exportTypeString + "_export.err").getCanonicalPath());

        // USER, PASSWD and their lower-case forms are removed from the child's environment only;
        // ProcessBuilder works on a copy, so this process keeps them.
        pb.environment().remove("USER");
        pb.environment().remove("user");
        pb.environment().remove("PASSWD");
        pb.environment().remove("passwd");
        // Tool directories end with a backslash; the per-type variable name is the upper-cased
        // type string plus _DIR, e.g. CATIAV5_DIR.
        pb.environment().put("APPL_PWD", jobDir.getCanonicalPath());
        pb.environment().put("BASE_DIR", pb.environment().get("UGII_BASE_DIR"));
        pb.environment().put(exportTypeString.toUpperCase() + "_DIR", exportToolFile.getParent() + '\\');
        pb.environment().put("ROSE", exportToolFile.getParent() + '\\');
        pb.environment().put("ROSE_DB", exportToolFile.getParent() + '\\');
        pb.environment().put("ROSE_DB", exportToolFile.getParent() + '\\');
        pb.environment().put("UGII_DEX_JAR", exportToolFile.getParent() + '\\');
        // Both JRE variables point at nxjre under UGII_BASE_DIR.
        pb.environment().put("UGII_DEX_JRE", new File(pb.environment().
                get("UGII_BASE_DIR"), "nxjre").getPath());
        pb.environment().put("UGII_JAVA_HOME", new File(pb.environment().
                get("UGII_BASE_DIR"), "nxjre").getPath());

        return outputFile;
    }


    /**
     * Copies the classpath resource into driverFile only when the file does not exist, so the
     * first export writes it and later ones reuse it. Calls on this instance are serialised, so
     * concurrent exports do not write the file at the same time; failures are only logged.
     */
    private synchronized void getDriver(File driverFile,
                                        String resourceString) {
        try {
            if (!driverFile.exists())
                IOUtils.asciiFileFromInputStream(getClass().getClassLoader().getResourceAsStream(
                        resourceString), driverFile);
        } catch (Exception ex) {
            getIntegrationLogger().severe(ex.getMessage());
        }
    }

    private void setStorePart(boolean storePart) {
        this.storePart = storePart;
    }

    /**
     * When the store flag is set, saves the part and its assembly children into jobDir with a
     * _copy suffix, e.g. bracket.prt to bracket_copy.prt. NX errors are wrapped; other failures
     * are logged and rethrown with the cause attached.
     */
    protected void storePart(Part part) throws Exception {
        try {

            if (storePart) {
                savePart(getCopyFileName(false, part.fullPath()), part);
                logMessage(SAVE_PART_LABEL);
            }
        } catch (NXException ex) {
            throw wrapNXException(ex);
        } catch (Exception savePartException) {
            logError(CANNOT_SAVE_LABEL);
            throw new Exception(CANNOT_SAVE_LABEL, savePartException);
        }
    }

    /**
     * Splits the file name at the first dot and places the result in jobDir: bracket.prt gives
     * bracket_copy.prt for a stored copy and bracket.prt for an export, while a.b.prt gives
     * a_copy.b.prt.
     */
    private File getCopyFileName(boolean is_export, String partPath) {
        File file = new File(partPath);

        int index = file.getName().indexOf('.');
        String nameWithoutSuffix = file.getName().substring(0, index);
        String suffix = file.getName().substring(nameWithoutSuffix.length());

        //If it is an export file I not add _copy suffix
        String copy = (!is_export) ? "_copy" : "";

        return new File(jobDir, nameWithoutSuffix + copy + suffix);
    }

    public void savePart(File newPartFile, Part toExport) throws
            Exception {
        try {
            // fillSavingParts enters child parts before their assembly, and LinkedHashMap keeps
            // that order, so every component is saved under its new name before the assembly that
            // contains it.
            LinkedHashMap<BasePart, String> partsToSave = new LinkedHashMap<BasePart, String>();
            fillSavingParts(partsToSave, toExport, newPartFile);

            for (BasePart part : partsToSave.keySet()) {
                String newPartFileName = partsToSave.get(part);
                // saveAs writes each part to the absolute path mapped to it.
                part.saveAs(newPartFileName);
            }
        } catch (NXException ex) {
            // The NX error is reduced to its message, prefixed by the target path.
            throw new Exception("error to save part file : " + newPartFile.getAbsolutePath() + " : " + ex.getMessage());
        }
    }

    /**
     * Adds part and, recursively, the parts of its assembly children to the map, children first.
     * Children are saved next to newPartFile; a part reached twice keeps its first position in the
     * map and takes the later path.
     */
    private void fillSavingParts(LinkedHashMap<BasePart, String> partsToSave, BasePart part, File newPartFile) throws Exception {
        try {

            if (isAssembly(part)) {
                Component[] components = part.componentAssembly().rootComponent().getChildren();
                for (Component childComponent : components) {
                    Component currentComponent = session.parts().workComponent();
                    session.parts().setWorkComponent(childComponent);
                    Part partChild = session.parts().work();
                    session.parts().setWorkComponent(currentComponent);

                    File oldPartChildFile = new File(partChild.fullPath());

                    // Everything from the first dot onwards is kept as the suffix. Example:
                    // "bolt.prt" becomes "bolt_copy.prt", and "a.b.prt" becomes "a_copy.b.prt". A
                    // name without a dot makes substring(0, -1) throw.
                    int index = oldPartChildFile.getName().indexOf('.');
                    String nameWithoutSuffix = oldPartChildFile.getName().substring(0, index);
                    String suffix = oldPartChildFile.getName().substring(nameWithoutSuffix.length());
                    File newPartChildFile = new File(newPartFile.getParentFile(),
                            nameWithoutSuffix + "_copy" + suffix);
                    // An existing copy is left as it is, and its own children are not visited.
                    if (!newPartChildFile.exists())
                        fillSavingParts(partsToSave, partChild, newPartChildFile);
                }
            }
            // Put after the loop, so the assembly follows all its children in iteration order.
            partsToSave.put(part, newPartFile.getAbsolutePath());
        } catch (NXException ex) {
            throw new Exception("error to fill saving parts : " + ex.getMessage());
        }
    }

    /**
     * Extracts the values of the output ports
     *
     * @param outputPorts : list of output ports.
     * @throws Exception
     */
    private void getOutputVariables(HashMap<DataPort, Object> outputPorts) throws Exception {
        // Every output port is cast to UGSNXPort outside the try, so another port type ends the
        // loop with ClassCastException. The adapter stores each value into outputPorts; the first
        // failure stops the loop with an exception naming only the variable.
        for (DataPort port : outputPorts.keySet()) {
            UGSNXPort ugsnxPort = (UGSNXPort) port;

            String variableName = ugsnxPort.getVariableName();
            String path = ugsnxPort.getPath();
            try {
                adapter.fillOutputPort(outputPorts, ugsnxPort, variableName, path);
                logMessage(EXTRACTING_OUTPUT_LABEL + ": " + variableName);
            } catch (Exception extractOutputException) {
                logError(NO_OUTPUT_VALUE_LABEL + " - " + variableName);
                throw new Exception(NO_OUTPUT_VALUE_LABEL + ": " + variableName);
            }
        }
    }

    /**
     * Extracts the value of the expression inside the part file
     * and return this value to the Java component
     *
     * @param name       : name of the expression that contains the output value
     * @param path:      path of the expression that contains the output parameter
     * @throws Exception
     */
    public double extractOutputParameter(String name, String path, BasePart part) throws Exception {
        // A null result, meaning the resolved part has no expression with that name, becomes an
        // Exception without message.
        Double result = extractOutput(name, path, part);
        if (result == null)
            throw new Exception();
        return result.doubleValue();
    }

    /**
     * Resolves the part holding the expression from path, then returns the value of the first
     * expression named name, or null when none matches. For a Part, the first path segment is
     * dropped and the rest parsed; a part without root component matches only a single segment
     * equal to its leaf. Other part types are searched directly.
     */
    public Double extractOutput(String name, String path, BasePart part) throws Exception {
        try {
            BasePart parentPart = null;

            if (part instanceof Part) {
                // Example: path M/asm/bolt/p1 leaves asm/bolt/p1 after the first slash, which
                // parsePath turns into [asm, bolt].
                int firstDivider = path.indexOf('/');
                List<String> pathVector = parsePath(path.substring(firstDivider + 1));
                ComponentAssembly assemblyComponent = part.componentAssembly();
                Component rootComponent = assemblyComponent.rootComponent();
                if (pathVector.size() != 0) {
                    if (rootComponent == null) {
                        if (pathVector.size() == 1 && pathVector.get(0).equals(part.leaf()))
                            parentPart = part;
                    } else
                        parentPart = searchPartFromPath(rootComponent, pathVector);
                }
            } else parentPart = part;

            // An unresolved path throws, whereas a resolved part without the expression yields
            // null.
            if (parentPart == null) throw new Exception("Parameter not found: " + path + name);

            ExpressionCollection expressionCollection = parentPart.expressions();
            Expression expression;
            String expressionName;
            TaggedObjectCollection.Iterator iterator = expressionCollection.iterator();
            while (iterator.hasNext()) {
                expression = (Expression) iterator.next();

                expressionName = expression.name();

                if (expressionName.equals(name)) {
                    // An unsupported expression type propagates as ExpressionTypeException.
                    return getExpressionValue(expression);
                }
            }
        } catch (NXException nx) {
            throw wrapNXException(nx);
        }
        return null;
    }

    /**
     * Set the values of input parameters in the part file
     * to change the corresponding expression in the part
     *
     * @param inputPorts - inputId list of Input parameter
     * @throws Exception
     */
    private void setInputVariables(Map<DataPort, Object> inputPorts) throws Exception {
        // Each value must be a non-null, non-NaN Double; the first bad one stops the loop before
        // the adapter sees it, and inputs already set stay set.
        for (DataPort dataPort : inputPorts.keySet()) {
            UGSNXPort ugsnxPort = (UGSNXPort) dataPort;

            String variableName = ugsnxPort.getVariableName();
            String path = ugsnxPort.getPath();

            // The cast relies on the port map holding Double values.
            Double value = (Double) inputPorts.get(dataPort);
            if ((value == null) || value.isNaN())
                throw new Exception(INPUT_VARIABLE_IS_NAN_LABEL + ": " + variableName);

            try {
                adapter.setInputPort(ugsnxPort, variableName, path, value);
                logMessage(SETTING_INPUT_LABEL + ": " + variableName);
            } catch (NXException ex) {
                Exception exception = new Exception("error to set input : " + ex.getMessage());
                exception.setStackTrace(ex.getStackTrace());
                throw exception;
            } catch (Exception setInputException) {
                logError(SET_INPUT_ERROR_LABEL + " - " + variableName);
                throw new Exception(SET_INPUT_ERROR_LABEL + ": " + variableName);
            }
        }
    }

    /**
     * @param name       the name of the parameter to be set
     * @param path       the full path of the parameter inside the structure of part file
     * @param value      the value of the parameter
     * @param basePart   the part file where the parameter should be set
     * @throws Exception
     */
    public void setInputParameter(String name, String path, double value, BasePart basePart) throws Exception {
        // Resolves the target part from path the same way extractOutput does, then sets the
        // right-hand side of the first expression named name to Double.toString(value), so 12.5
        // becomes 12.5 and 3 becomes 3.0. A missing part or expression throws.
        try {
            int firstDivider = path.indexOf('/');
            List<String> pathVector = parsePath(path.substring(firstDivider + 1));

            ComponentAssembly assemblyComponent = basePart.componentAssembly();
            Component rootComponent = assemblyComponent.rootComponent();

            BasePart parentPart = null;

            if (basePart instanceof Part) {
                if (pathVector.size() != 0) {
                    if (rootComponent == null) {
                        if (pathVector.size() == 1 && pathVector.get(0).equals(basePart.leaf()))
                            parentPart = basePart;
                    } else {
                        parentPart = searchPartFromPath(rootComponent, pathVector);
                    }
                }
            } else parentPart = basePart;

            if (parentPart == null) throw new Exception("Parameter not found: " + path + name);

            ExpressionCollection expressionCollection = parentPart.expressions();
            TaggedObjectCollection.Iterator iterator = expressionCollection.iterator();
            while (iterator.hasNext()) {
                Expression expression = (Expression) iterator.next();
                if (expression.name().equals(name)) {
                    expression.setRightHandSide(Double.toString(value));
                    // Returning at the first match means a duplicate name in the same part sets
                    // only the first expression.
                    return;
                }
            }
            // Reached when no expression in the part has the given name.
            throw new Exception();
        } catch (NXException nx) {
            throw wrapNXException(nx);
        }
    }

    /**
     * Walks the path from root: a segment matching the current component's part leaf keeps the
     * current component, otherwise the matching direct child becomes current, and no match ends
     * the walk with null. Example: [asm, bolt] keeps the root for asm and moves to the child bolt.
     * The result is that component's Part, read through a temporary work-component switch.
     */
    private Part searchPartFromPath(Component root, List<String> pathVector) throws Exception {
        Component currentComponent = root;
        for (String pathElement : pathVector) {
            if (currentComponent == null) break;
            if (isPartFound(currentComponent, pathElement)) continue;
            currentComponent = searchPartInChildren(currentComponent, pathElement);
        }
        if (currentComponent == null)
            return null;
        Component oldComponent = session.parts().workComponent();
        session.parts().setWorkComponent(currentComponent);
        Part currentPart = session.parts().work();
        session.parts().setWorkComponent(oldComponent);
        return currentPart;
    }

    /**
     * Returns the first direct child whose part leaf equals pathElement, or null when none does or
     * there are no children.
     */
    private Component searchPartInChildren(Component component, String pathElement) throws Exception {
        Component[] childrenComponent = component.getChildren();
        for (Component aChildrenComponent : childrenComponent) {
            if (isPartFound(aChildrenComponent, pathElement))
                return aChildrenComponent;
        }
        return null;
    }

    /**
     * Reads the component's part by making it the work component, then restores the previous one
     * before comparing the leaf name exactly.
     */
    private boolean isPartFound(Component component, String pathPartName) throws Exception {
        Component oldComponent = session.parts().workComponent();
        session.parts().setWorkComponent(component);
        Part partComponent = session.parts().work();
        session.parts().setWorkComponent(oldComponent);
        String partComponentName = partComponent.leaf();
        return partComponentName.equals(pathPartName);
    }

    /**
     * Splits on slashes recursively but keeps only segments followed by a slash: asm/bolt/p1 gives
     * [asm, bolt], dropping the trailing parameter name.
     */
    private List<String> parsePath(String path) {
        List<String> result = new Vector<String>();
        int index = path.indexOf('/');
        result.add(path.substring(0, index));
        String nextIteration = path.substring(index + 1, path.length());
        if (nextIteration.indexOf('/') != -1)
            result.addAll(parsePath(nextIteration));
        return result;
    }

    public void kill() throws Exception {
        // Ends the whole JVM with status -1, not just this job.
        System.exit(-1);
    }

    /**
     * Releases nothing; the session stays open.
     */
    public void dispose() throws Exception {
    }

    public boolean isAlive() {
        // Always reports alive; the session is not checked.
        return true;
    }

    public File getJobDir() {
        return jobDir;
    }

    /**
     * Null until init has run startSession.
     */
    public Session getSession() {
        return session;
    }

    public File getPartFile() {
        return partFile;
    }

    /**
     * Obtains the NX Session on its own thread and keeps any failure in exception for startSession
     * to rethrow after join. An existing session is kept, so repeated starts reuse it.
     */
    private class SessionThread extends Thread {
        private Exception exception;

        @Override
        public void run() {
            try {
                if (session == null) {
                    session = (Session) SessionFactory.get("Session");
                }
            } catch (NXException ex) {
                // NX failures are wrapped as elsewhere; other exceptions are kept as they are.
                exception = wrapNXException(ex);
            } catch (Exception e) {
                exception = e;
            }
        }

        public Exception getException() {
            return exception;
        }
    }
}
