/*
 * Builds an XML DOM tree that describes the values a scheduling job can read and write, and writes
 * it to a file. Rows come from design databases (their input and output variables, objectives and
 * constraints) and from the workflow's file attachment nodes and parameter nodes. The constructor
 * builds the whole tree at once. A category map is filled first, then each database section, then
 * attachments and parameters, and generateIntro serializes the finished document. Every leaf is a
 * PARAMETER element made by createParameter, with a path-like name, descriptive attributes and one
 * VALUE child. Array-style variables such as x[0], x[1] are grouped under one vector element
 * through VectorElement and VectorMap.
 */
package it.velrotix.integration.schedulingprj.job;

import it.velrotix.frontier.design.DesignConstraint;
import it.velrotix.frontier.design.DesignObjective;
import it.velrotix.frontier.design.FrontierDesignDB;
import it.velrotix.integration.schedulingprj.workflow.library.SchedulingPrjNodeManager;
import it.velrotix.procint.design.DesignInputVariable;
import it.velrotix.procint.design.DesignOutputVariable;
import it.velrotix.procint.design.DesignVariable;
import it.velrotix.procint.workflow.FileNode;
import it.velrotix.procint.workflow.InputParameterNode;
import it.velrotix.procint.workflow.OutputParameterNode;
import it.velrotix.util.StringUtils;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.library.datanodes.interfaces.InputFileInterface;
import it.velrotix.workflow.library.datanodes.interfaces.OutputFileInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class IntrospectionBuilder {

    /**
     * Owner document for every element built here; all createElement calls go through it, so it
     * must exist before any other builder method runs.
     */
    private Document introDocument;
    private final String signature;
    private final WorkflowGeometry workflowGeometry;
    /**
     * Category elements keyed by their tag, filled by createIntrospectionCategories and read back
     * by the populate and get methods; only the input and output intro entries are attached to the
     * root at once, the others only when they receive content.
     */
    private HashMap<String, Element> introspectionCategories;

    /**
     * Display labels are resolved once, at class initialisation, through
     * SchedulingPrjNodeManager.getString with these keys; they become the "name" and "label"
     * attribute texts in the XML.
     */
    private static final String UPPERBOUND_LABEL =
        SchedulingPrjNodeManager.getString("schedulingprj.parameter.chooser.upperbound.label");
    private static final String LOWERBOUND_LABEL =
        SchedulingPrjNodeManager.getString("schedulingprj.parameter.chooser.lowerbound.label");
    private static final String VALUE_LABEL = SchedulingPrjNodeManager.getString("schedulingprj.parameter.chooser.value.label");
    public static final String LOWERBOUNDS_LABEL =
        SchedulingPrjNodeManager.getString("schedulingprj.parameter.chooser.lowerbounds.label");
    public static final String UPPERBOUNDS_LABEL =
        SchedulingPrjNodeManager.getString("schedulingprj.parameter.chooser.upperbounds.label");
    public static final String BASE_LABEL = SchedulingPrjNodeManager.getString("schedulingprj.parameter.chooser.base.label");
    private static final String LAST_VALUE_LABEL =
        SchedulingPrjNodeManager.getString("schedulingprj.parameter.chooser.last.value.label");
    private static final String ALL_VARIABLE_VALUES_LABEL =
        SchedulingPrjNodeManager.getString("schedulingprj.parameter.chooser.all.values.label");
    private static final String OUTPUT_PARAMETERS_LABEL =
        SchedulingPrjNodeManager.getString("schedulingprj.parameter.chooser.output.parameters.label");
    private static final String INPUT_PARAMETERS_LABEL =
        SchedulingPrjNodeManager.getString("schedulingprj.parameter.chooser.input.parameters.label");
    private static final String OUTPUT_DATA_LABEL =
        SchedulingPrjNodeManager.getString("schedulingprj.parameter.chooser.output.data.label");
    private static final String INPUT_DATA_LABEL =
        SchedulingPrjNodeManager.getString("schedulingprj.parameter.chooser.input.data.label");
    private static final String INPUT_ATTACHMENTS_LABEL =
        SchedulingPrjNodeManager.getString("schedulingprj.parameter.chooser.input.attachments.label");
    private static final String OUTPUT_ATTACHMENTS_LABEL =
        SchedulingPrjNodeManager.getString("schedulingprj.parameter.chooser.output.attachments.label");
    private static final String ENTIRE_LABEL =
        SchedulingPrjNodeManager.getString("schedulingprj.parameter.chooser.entire.designdb.label");
    private static final String CONSTAINTS_INPUT_LABEL =
        SchedulingPrjNodeManager.getString("schedulingprj.parameter.chooser.constraints.label");
    private static final String OBJECTIVE_OUTPUT_LABEL =
        SchedulingPrjNodeManager.getString("schedulingprj.parameter.chooser.objectives.constraints.label");
    public static final String PARETODB_LABEL = SchedulingPrjNodeManager.getString("schedulingprj.parameter.chooser.pareto.db");
    public static final String DOEDB_LABEL = SchedulingPrjNodeManager.getString("schedulingprj.parameter.chooser.doe.db");
    public static final String DB_LABEL = SchedulingPrjNodeManager.getString("schedulingprj.parameter.chooser.db.label");
    public static final String ROBUSTDB_LABEL = SchedulingPrjNodeManager.getString("schedulingprj.parameter.chooser.robust.db");
    public static final String DESIGNDB_LABEL = SchedulingPrjNodeManager.getString("schedulingprj.parameter.chooser.design.db");
    private static final String CONSTRAINT_LIMIT_LABEL =
        SchedulingPrjNodeManager.getString("schedulingprj.parameter.chooser.constraint.limit.label");
    private static final String CONSTRAINT_TOLLERANCE_LABEL =
        SchedulingPrjNodeManager.getString("schedulingprj.parameter.chooser.constraint.tollerance.label");
    private static final String LAST_ID_LABEL = SchedulingPrjNodeManager.getString("schedulingprj.parameter.chooser.pareto.last.id");
    private static final String MIN_VALUE_LABEL =
        SchedulingPrjNodeManager.getString("schedulingprj.parameter.chooser.variable.min.value");
    private static final String MAX_VALUE_LABEL =
        SchedulingPrjNodeManager.getString("schedulingprj.parameter.chooser.variable.max.value");
    private static final String MIN_ID_LABEL = SchedulingPrjNodeManager.getString("schedulingprj.parameter.chooser.variable.min.id");
    private static final String MAX_ID_LABEL = SchedulingPrjNodeManager.getString("schedulingprj.parameter.chooser.variable.max.id");
    private static final String ID_ELEMENT_LABEL =
        SchedulingPrjNodeManager.getString("schedulingprj.parameter.chooser.variable.id.element");
    private static final String ALL_IDS_LABEL =
        SchedulingPrjNodeManager.getString("schedulingprj.parameter.chooser.variable.all.id");
    /**
     * Element names used in the generated XML; several category elements reuse the same tag, so
     * lookups by tag name must allow for that.
     */
    private static final String OUTPUT_INTRO_PARAMETER_TAG = "OUTPUT_PARAMETERS";
    private static final String INPUT_INTRO_PARAMETER_TAG = "INPUT_PARAMETERS";
    public static final String INTROSPECTION_TAG = "INTROSPECTION";
    public static final String OUTPUT_ATTACHMENT_TAG = "ATTACHMENT_INTRO";
    public static final String INPUT_INTRO_TAG = "INPUT_INTRO";
    public static final String OUTPUT_INTRO_TAG = "OUTPUT_INTRO";
    public static final String PARAMETER_TAG = "PARAMETER";
    public static final String DATA_TYPE_ATTR = "datatype";
    public static final String ELEMENT_TAG = "ELEMENT";
    public static final String VALUE_TAG = "VALUE";
    public static final String DIMENSIONS_ATTR = "dimensions";
    public static final String DATABASE_TAG = "DATABASE";
    private static final String DATABASE_CATEGORY_TAG = "DATABASE_CAT";
    private static final String CONSTAINTS_INPUT_TAG = "CONSTRAINTS_INPUT_VARIABLES";
    private static final String OBJECTIVE_OUTPUT_TAG = "OBJ_CONSTRAINTS_OUTPUT_VARIABLES";
    private static final String OBJECTIVE_INPUT_TAG = "OBJECTIVE_OUTPUT_VARIABLES";
    private static final String OUTPUT_NODES_TAG = "OUTPUT_NODES";
    private static final String INPUT_NODES_TAG = "INPUT_NODES";
    private static final String INPUT_ATTACHMENT_TAG = "INPUT_ATTACHMENT";
    /**
     * Values written into the "icon" attribute of categories and leaves; they are plain keys and
     * are not resolved in this class.
     */
    private static final String INTRO_INPUT_DATA_ICON = "intro.input.data";
    private static final String INTRO_OUTPUT_DATA_ICON = "intro.output.data";

    private static final String INTRO_INPUT_NODE = "intro.input.variable";
    private static final String INTRO_INPUT_VECTOR_NODE = "intro.input.vector";

    private static final String INTRO_OUTPUT_NODE = "intro.output.variable";
    private static final String INTRO_OUTPUT_VECTOR_NODE = "intro.output.vector";

    private static final String INTRO_LOWER_BOUND_ICON = "lowerbound.intro";
    private static final String INTRO_UPPER_BOUND_ICON = "upperbound.intro";
    private static final String INTRO_BASE_ICON = "base.intro";

    private static final String DESIGN_DB_CATEGORY_ICON = "in.design.intro";
    private static final String OUTPUT_ROBUST_DESIGN_DB_ICON = "out.robust.design.intro";
    private static final String DOE_DESIGN_DB_ICON = "doe.design.intro";
    private static final String PARETO_DB_ICON = "pareto.design.intro";

    private static final String INTRO_INPUT_ATTACHMENT_CATEGORY = "in.attachment.intro";
    private static final String INTRO_OUTPUT_ATTACHMENT_CATEGORY = "out.attachment.intro";
    private static final String INTRO_INPUT_PARAMETERS_CATEGORY_ICON = "in.parameters.category.intro";
    private static final String INTRO_OUTPUT_PARAMETERS_CATEGORY_ICON = "out.parameters.category.intro";
    private static final String INTRO_MATRIX_ICON = "in.matrix.intro";
    private static final String INTRO_ARRAY_ICON = "in.array.intro";
    private static final String INTRO_STRING_ICON = "in.string.intro";
    private static final String INTRO_SCALAR_ICON = "in.scalar.intro";
    private static final String INTRO_DESIGNDB_ICON = "in.designdb.intro";
    private static final String OUT_INTRO_SCALAR_ICON = "out.scalar.intro";
    private static final String OUT_INTRO_STRING_ICON = "out.string.intro";
    private static final String OUT_INTRO_ARRAY_ICON = "out.array.intro";
    private static final String OUT_INTRO_MATRIX_ICON = "out.matrix.intro";
    private static final String OUT_INTRO_DESIGNDB_ICON = "out.designdb.intro";
    private static final String INTRO_ATTACHMENT_LEAF_ICON = "attachment.intro.node";
    private static final String INTRO_SCALAR_LEAF_ICON = "scalar.intro.node";
    private static final String INTRO_ARRAY_LEAF_ICON = "array.intro.node";
    private static final String OBJECTIVES_OUTPUT_ICON = "objectives.category.intro";
    private static final String OBJECTIVES_MAXIMIZE_ICON = "objectives.maximize.intro";
    private static final String OBJECTIVES_MINIMIZE_ICON = "objectives.minimize.intro";
    private static final String OBJECTIVES_TARGET_ICON = "objectives.target.intro";
    private static final String CONSTRAINTS_CATEGORY_ICON = "obj.constraints.intro";
    private static final String CONSTRAINT_MINOR_LIMIT_LEAF_ICON = "constraints.intro.minor.limit";
    private static final String CONSTRAINT_GREATER_LIMIT_LEAF_ICON = "constraints.intro.greater.limit";
    private static final String CONSTRAINT_EQUAL_LIMIT_LEAF_ICON = "constraints.intro.equal.limit";
    private static final String CONSTRAINT_TOLLERANCE_LEAF_ICON = "constraints.intro.tollerance";
    private static final String ID_ELEMENT_ICON = "db.ids";
    /**
     * Attribute name and property names; each PROP value becomes the "parameter_name" attribute
     * and the last segment of a parameter's unique name, for example "/<db label>/x/lb".
     */
    public static final String NAME_ATTR = "name";
    public static final String PROPERTY_ATTR = "property";
    public static final String LAST_PROP = "last";
    public static final String ALL_PROP = "all";
    public static final String VALUE_PROP = "value";
    public static final String LB_PROP = "lb";
    public static final String UB_PROP = "ub";
    public static final String BASE_PROP = "base";
    public static final String LBS_PROP = "lbs";

    public static final String UBS_PROP = "ubs";
    public static final String LIMIT_PROP = "limit";
    public static final String TOLERANCE_PROP = "tolerance";
    public static final String LAST_ID_PROP = "last_id";
    public static final String MAX_PROP = "max";
    public static final String MIN_PROP = "min";
    public static final String MAX_ID_PROP = "max_id";
    public static final String MIN_ID_PROP = "min_id";
    public static final String ALL_ID_PROP = "all_ids";
    /**
     * Keys that select a database in getDBFromKey, getDBNameFromKey and getDBIconFromKey; they are
     * also written unchanged as the "data_source" attribute.
     */
    public static final String PARETO_DB_KEY = "pareto.db";
    public static final String ROBUST_DB_KEY = "robust.db";
    public static final String DESIGN_DB_KEY = "design.db";
    public static final String DOE_DB_KEY = "doe.db";

    /**
     * Builds the full tree immediately by calling extractIntrospection; a
     * ParserConfigurationException from creating the DOM builder is caught and only its stack
     * trace is printed, so the caller gets no exception.
     */
    public IntrospectionBuilder(FrontierDesignDB db, String signature, WorkflowGeometry workflowGeometry) {
        this.signature = signature;
        this.workflowGeometry = workflowGeometry;
        try {
            extractIntrospection(db);
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Serializes introDocument with an identity Transformer into an in-memory string, then writes
     * that string to the given file. FileOutputStream opens without append, so any earlier content
     * is replaced. Transformer errors are printed and I/O errors are logged at SEVERE; neither is
     * rethrown.
     */
    public void generateIntro(File introspectionFile) {
        TransformerFactory transfac = TransformerFactory.newInstance();
        Transformer trans = null;
        try {
            trans = transfac.newTransformer();
        } catch (TransformerConfigurationException e1) {
            e1.printStackTrace();
        }
        // Omitting the declaration makes the output start directly with the INTROSPECTION root
        // element; INDENT puts elements on separate lines, and the encoding property matches the
        // UTF-8 writer used below.
        trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        trans.setOutputProperty(OutputKeys.INDENT, "yes");
        trans.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        StringWriter sw = new StringWriter();
        StreamResult result = new StreamResult(sw);
        DOMSource source = new DOMSource(introDocument);
        try {
            trans.transform(source, result);
        } catch (TransformerException e) {
            e.printStackTrace();
        }
        // The transformer writes into a StringWriter rather than straight into the file, so the
        // text is complete before the file is opened.
        String xmlString = sw.toString();
        try {
            FileOutputStream fos = new FileOutputStream(introspectionFile);
            // "UTF8" is a Java alias of the UTF-8 charset, so the bytes agree with the encoding
            // property set on the transformer.
            Writer out = new OutputStreamWriter(fos, "UTF8");
            out.write(xmlString);
            out.close();
        } catch (IOException ex) {
            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, "Error writing XML", ex);
        }
    }

    /**
     * Creates a fresh DOM document with an INTROSPECTION root that carries a fixed name, a fixed
     * icon and the signature given to the constructor, and then fills it. The steps must run in
     * this order: categories first, because every later step fetches its parent element from
     * introspectionCategories.
     */
    private void extractIntrospection(FrontierDesignDB db) throws ParserConfigurationException {
        DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        introDocument = documentBuilder.newDocument();
        Element mainElement = introDocument.createElement(INTROSPECTION_TAG);
        mainElement.setAttribute(NAME_ATTR, "Scheduling Project");
        mainElement.setAttribute("icon", "schedulingprj16");
        mainElement.setAttribute("signature", signature);
        introDocument.appendChild(mainElement);
        // The map is created here, not at declaration, so each build starts from an empty set of
        // categories bound to the new document.
        introspectionCategories = new HashMap<>();
        createIntrospectionCategories(mainElement);
        Element inputIntro = introspectionCategories.get(INPUT_INTRO_TAG);
        Element outputIntro = introspectionCategories.get(OUTPUT_INTRO_TAG);
        // The DOE database is handled first, so its call creates the single shared database
        // category under the input intro; the design database call then reuses it.
        populateCategoryWithDb(DATABASE_TAG, DOE_DB_KEY);
        populateCategoryWithDb(DATABASE_TAG, DESIGN_DB_KEY);
        // The robust database is added only when the design goals are stochastic.
        if (FrontierDesignDB.designDB.getGoals().isStochastic()) {
            populateCategoryWithDb(DATABASE_TAG, ROBUST_DB_KEY);
        }
        // The pareto key resolves to the robust DB when the design goals are stochastic and to the
        // design DB otherwise (see getDBFromKey); the pareto section is added only if that
        // database has at least one objective.
        if (getDBFromKey(PARETO_DB_KEY).getGoals().getObjectivesCount() != 0) {
            populateCategoryWithDb(DATABASE_TAG, PARETO_DB_KEY);
        }
        // Attachments and workflow parameters are appended after the database sections, so under
        // the input intro they follow the database category, the DOE input nodes and the design
        // constraints.
        getInputAttachmentFileParameters(inputIntro);
        getOutputAttachmentFileParameters(outputIntro);
        getInputParameters(inputIntro);
        getOutputParameters(outputIntro);
    }

    /**
     * Adds one database's content to both sides of the tree. Every key except pareto gets a
     * whole-database entry in the shared database category under the input intro. DOE also lists
     * its input variables with bounds, and design lists its constraints as inputs. Each key then
     * gets a DATABASE element under the output intro with the whole-database parameter, the IDs,
     * last/all values of inputs, output variables, constraints and objectives.
     */
    private void populateCategoryWithDb(String inputCategoryTAG, String dbKey) {
        // A null key adds nothing; the name, icon and database lookups below would otherwise be
        // asked about a key that matches nothing.
        if (dbKey == null) {
            return;
        }
        Element inputIntro = introspectionCategories.get(INPUT_INTRO_TAG);
        Element outputIntro = introspectionCategories.get(OUTPUT_INTRO_TAG);
        // Built detached and attached to the output intro only at the end, after all of its
        // children are in place.
        Element dbElement = introDocument.createElement(inputCategoryTAG);
        dbElement.setAttribute(NAME_ATTR, getDBNameFromKey(dbKey));
        dbElement.setAttribute("icon", getDBIconFromKey(dbKey));
        // Add the current database to the database category under the input intro
        if (!dbKey.equals(PARETO_DB_KEY)) {
            Element dbCat = null;
            // getElementsByTagName searches all descendants, so the category made during the DOE
            // call is found again during the design and robust calls. The result is a single
            // DATABASE_CAT holding one whole-database entry per key, for example DOE, design and
            // robust when the goals are stochastic.
            NodeList dbCatList = inputIntro.getElementsByTagName(DATABASE_CATEGORY_TAG);
            // The database category is created only once
            if (dbCatList.getLength() == 0) {
                dbCat = introDocument.createElement(DATABASE_CATEGORY_TAG);
                dbCat.setAttribute(NAME_ATTR, DB_LABEL);
                dbCat.setAttribute("icon", DOE_DESIGN_DB_ICON);
                inputIntro.appendChild(dbCat);
            } else {
                dbCat = (Element) dbCatList.item(0);
            }

            // Add the parameters retrieved for the input parameters
            addDefaultInputParameters(dbKey, dbCat);
        }
        // Only DOE lists its input variables as inputs (isInput true), with value, bound and base
        // leaves; its vector variables get lbs/ubs leaves as well.
        if (dbKey.equals(DOE_DB_KEY)) {
            Element inputCategory = introDocument.createElement(INPUT_NODES_TAG);
            inputCategory.setAttribute(NAME_ATTR, INPUT_DATA_LABEL);
            inputCategory.setAttribute("icon", INTRO_INPUT_NODE);
            inputIntro.appendChild(inputCategory);
            VectorMap inVectors = addInputVariables(dbKey, inputCategory, true);
            addVectorElementsToIntrospection(inputCategory, inVectors, true, dbKey);
        } else if (dbKey.equals(DESIGN_DB_KEY)) {
            // The constraints of the design DB go to the input intro
            addObjectivesAndConstraints(inputIntro, dbKey, true);
        }

        //Add the output nodes categories if they exist
        //First add the entire database
        addDefaultOutputParameters(dbKey, dbElement);
        //adding Input Nodes
        Element inputValuesCategory = introDocument.createElement(INPUT_NODES_TAG);
        // On the output side every database, pareto included, lists its input variables with last
        // and all value leaves; this category is attached even when it ends up empty.
        inputValuesCategory.setAttribute(NAME_ATTR, INPUT_DATA_LABEL);
        inputValuesCategory.setAttribute("icon", INTRO_INPUT_NODE);
        dbElement.appendChild(inputValuesCategory);
        // Passing false selects last/all leaves instead of bounds, and in
        // addVectorElementsToIntrospection it selects last/all vector leaves instead of lbs/ubs.
        VectorMap inValuesVectors = addInputVariables(dbKey, inputValuesCategory, false);
        addVectorElementsToIntrospection(inputValuesCategory, inValuesVectors, false, dbKey);

        // Filled while detached and attached just below only when at least one scalar or vector
        // output was added.
        Element outputCategory = introDocument.createElement(OUTPUT_NODES_TAG);
        outputCategory.setAttribute(NAME_ATTR, OUTPUT_DATA_LABEL);
        outputCategory.setAttribute("icon", INTRO_OUTPUT_NODE);
        VectorMap outVectors = addOutputVariables(dbKey, outputCategory);
        addVectorElementsToIntrospection(outputCategory, outVectors, false, dbKey);
        // Add Output Node Category only if it contains leaves
        if (outputCategory.hasChildNodes()) {
            dbElement.appendChild(outputCategory);
        }
        // Now add objectives and constraints, if exist
        addObjectivesAndConstraints(dbElement, dbKey, false);
        // The element already holds the whole-database parameter and the IDs element from
        // addDefaultOutputParameters at this point.
        if (dbElement.hasChildNodes()) {
            outputIntro.appendChild(dbElement);
        }
    }

    /**
     * Writes a database's goals under the given parent. In input mode each constraint gets limit
     * and tolerance leaves holding its defined values. In output mode each constraint gets a
     * last-value leaf. Each objective then gets the six value and ID leaves of
     * addValuesAndIdsParametersTo. Any category whose count is zero is left out.
     */
    private void addObjectivesAndConstraints(Element designDBRootElement, String dbKey, boolean isInput) {
        if (isInput) {
            // The category element is created before the count check but attached to the parent
            // only when the database has constraints.
            Element constraintsInput = introDocument.createElement(CONSTAINTS_INPUT_TAG);
            constraintsInput.setAttribute(NAME_ATTR, CONSTAINTS_INPUT_LABEL);
            constraintsInput.setAttribute("icon", CONSTRAINTS_CATEGORY_ICON);

            if (getDBFromKey(dbKey).getGoals().getConstraintsCount() != 0) {
                designDBRootElement.appendChild(constraintsInput);
                for (DesignConstraint constraint : getDBFromKey(dbKey).getGoals().getConstraints()) {
                    // Each constraint uses the same tag as its category; what tells them apart is
                    // nesting and the name attribute.
                    Element constraintElement = introDocument.createElement(CONSTAINTS_INPUT_TAG);
                    constraintElement.setAttribute(NAME_ATTR, constraint.getName());
                    constraintElement.setAttribute("icon", CONSTRAINTS_CATEGORY_ICON);
                    String constraintClass = constraint.getClass().getName();
                    constraintsInput.appendChild(constraintElement);
                    // Starts with the minor-limit icon, so any type code outside -1, 0 and 1 keeps
                    // that icon.
                    String iconLimit = CONSTRAINT_MINOR_LIMIT_LEAF_ICON;
                    // Type -1 selects the greater-limit icon, 0 the equal-limit icon and 1 the
                    // minor-limit icon; for example a constraint of type 0 shows the equal-limit
                    // icon on its limit leaf.
                    switch (constraint.getType()) {
                    case -1:
                        iconLimit = CONSTRAINT_GREATER_LIMIT_LEAF_ICON;
                        break;
                    case 0:
                        iconLimit = CONSTRAINT_EQUAL_LIMIT_LEAF_ICON;
                        break;
                    case 1:
                        iconLimit = CONSTRAINT_MINOR_LIMIT_LEAF_ICON;
                        break;
                    default:
                        break;
                    }
                    // The limit leaf carries the constraint's defined limit as its VALUE text, and
                    // the leaf's node_category is the runtime class name of the constraint.
                    Element constraint_limit =
                        createParameter(
                            CONSTRAINT_LIMIT_LABEL,
                            dbKey,
                            constraint.getName(),
                            LIMIT_PROP,
                            "scalar",
                            String.valueOf(constraint.getLimit()),
                            constraintClass,
                            iconLimit);
                    constraintElement.appendChild(constraint_limit);
                    // The tolerance leaf always uses the tolerance icon, whatever the constraint
                    // type.
                    Element constraint_tollerance =
                        createParameter(
                            CONSTRAINT_TOLLERANCE_LABEL,
                            dbKey,
                            constraint.getName(),
                            TOLERANCE_PROP,
                            "scalar",
                            String.valueOf(constraint.getTolerance()),
                            constraintClass,
                            CONSTRAINT_TOLLERANCE_LEAF_ICON);
                    constraintElement.appendChild(constraint_tollerance);
                }
            }
        } else {
            // *********** CONSTRAINTS ***********
            if (getDBFromKey(dbKey).getGoals().getConstraintsCount() != 0) {
                // On the output side constraints appear before objectives, each with one
                // last-value leaf.
                Element constraintsOutputCategory = introDocument.createElement(CONSTAINTS_INPUT_TAG);
                constraintsOutputCategory.setAttribute(NAME_ATTR, CONSTAINTS_INPUT_LABEL);
                constraintsOutputCategory.setAttribute("icon", CONSTRAINTS_CATEGORY_ICON);
                designDBRootElement.appendChild(constraintsOutputCategory);
                for (DesignConstraint constraint : getDBFromKey(dbKey).getGoals().getConstraints()) {
                    // The last value is written as the text "NaN" (String.valueOf(Double.NaN)),
                    // because no value is known when the tree is built.
                    String constraintClass = constraint.getClass().getName();
                    Element constraintElement = introDocument.createElement(CONSTAINTS_INPUT_TAG);
                    constraintElement.setAttribute(NAME_ATTR, constraint.getName());
                    constraintElement.setAttribute("icon", CONSTRAINTS_CATEGORY_ICON);
                    constraintsOutputCategory.appendChild(constraintElement);
                    // Add leaves
                    Element constraint_value =
                        createParameter(
                            LAST_VALUE_LABEL,
                            dbKey,
                            constraint.getName(),
                            LAST_PROP,
                            "scalar",
                            String.valueOf(Double.NaN),
                            constraintClass,
                            INTRO_SCALAR_LEAF_ICON);
                    constraintElement.appendChild(constraint_value);
                }
            }
            //*********** OBJECTIVES *****************
            if (getDBFromKey(dbKey).getGoals().getObjectivesCount() != 0) {
                // Objectives get their own category, appended after the constraints category when
                // both exist.
                Element objectivesOutputCategory = introDocument.createElement(OBJECTIVE_OUTPUT_TAG);
                objectivesOutputCategory.setAttribute(NAME_ATTR, OBJECTIVE_OUTPUT_LABEL);
                objectivesOutputCategory.setAttribute("icon", OBJECTIVES_OUTPUT_ICON);
                designDBRootElement.appendChild(objectivesOutputCategory);
                for (DesignObjective objective : getDBFromKey(dbKey).getGoals().getObjectives()) {
                    String objectiveClass = objective.getClass().getName();
                    Element objectiveElement = introDocument.createElement(OBJECTIVE_INPUT_TAG);
                    objectiveElement.setAttribute(NAME_ATTR, objective.getName());
                    // Type 1 selects the maximize icon; every other type code selects the minimize
                    // icon.
                    objectiveElement.setAttribute(
                        "icon",
                        objective.getType() == 1 ? OBJECTIVES_MAXIMIZE_ICON : OBJECTIVES_MINIMIZE_ICON);
                    // A non-null, non-empty target list replaces the maximize or minimize icon
                    // with the target icon, so target objectives show the same icon whatever their
                    // type.
                    if (objective.getTargets() != null && (!objective.getTargets().isEmpty())) {
                        objectiveElement.setAttribute("icon", OBJECTIVES_TARGET_ICON);
                    }
                    objectivesOutputCategory.appendChild(objectiveElement);
                    // Add leaves
                    addValuesAndIdsParametersTo(objectiveElement, dbKey, objective.getName(), objectiveClass);
                }
            }
        }
    }

    /**
     * Creates the six category elements and records each in introspectionCategories. Only the
     * input and output intro are appended to the root here, input first, so the root always has
     * exactly these two children. The parameter and attachment categories stay detached until
     * their getters find content.
     */
    private void createIntrospectionCategories(Element mainElement) {
        Element inputIntro = introDocument.createElement(INPUT_INTRO_TAG);
        inputIntro.setAttribute(NAME_ATTR, INPUT_DATA_LABEL);
        inputIntro.setAttribute("icon", INTRO_INPUT_DATA_ICON);
        mainElement.appendChild(inputIntro);
        introspectionCategories.put(INPUT_INTRO_TAG, inputIntro);
        Element outputIntro = introDocument.createElement(OUTPUT_INTRO_TAG);
        outputIntro.setAttribute(NAME_ATTR, OUTPUT_DATA_LABEL);
        outputIntro.setAttribute("icon", INTRO_OUTPUT_DATA_ICON);
        introspectionCategories.put(OUTPUT_INTRO_TAG, outputIntro);
        mainElement.appendChild(outputIntro);
        // Both the input and output parameter categories are registered now and attached later by
        // getInputParameters and getOutputParameters.
        Element inputParameters = introDocument.createElement(INPUT_INTRO_PARAMETER_TAG);
        inputParameters.setAttribute(NAME_ATTR, INPUT_PARAMETERS_LABEL);
        inputParameters.setAttribute("icon", INTRO_INPUT_PARAMETERS_CATEGORY_ICON);
        introspectionCategories.put(INPUT_INTRO_PARAMETER_TAG, inputParameters);
        Element outputParameters = introDocument.createElement(OUTPUT_INTRO_PARAMETER_TAG);
        outputParameters.setAttribute(NAME_ATTR, OUTPUT_PARAMETERS_LABEL);
        outputParameters.setAttribute("icon", INTRO_OUTPUT_PARAMETERS_CATEGORY_ICON);
        introspectionCategories.put(OUTPUT_INTRO_PARAMETER_TAG, outputParameters);
        Element inAttachments = introDocument.createElement(INPUT_ATTACHMENT_TAG);
        inAttachments.setAttribute(NAME_ATTR, INPUT_ATTACHMENTS_LABEL);
        inAttachments.setAttribute("icon", INTRO_INPUT_ATTACHMENT_CATEGORY);
        introspectionCategories.put(INPUT_ATTACHMENT_TAG, inAttachments);
        Element outAttachments = introDocument.createElement(OUTPUT_ATTACHMENT_TAG);
        outAttachments.setAttribute(NAME_ATTR, OUTPUT_ATTACHMENTS_LABEL);
        outAttachments.setAttribute("icon", INTRO_OUTPUT_ATTACHMENT_CATEGORY);
        introspectionCategories.put(OUTPUT_ATTACHMENT_TAG, outAttachments);
    }

    /**
     * Adds one "file" leaf per workflow node that implements InputFileInterface. The category is
     * attached to the input intro only if at least one leaf was added.
     */
    private void getInputAttachmentFileParameters(Element inputIntro) {
        //Input attachments
        Element inAttachments = introspectionCategories.get(INPUT_ATTACHMENT_TAG);
        ArrayList<Node> inputNodes = workflowGeometry.getNodesFromInterface(InputFileInterface.class);
        for (Node node : inputNodes) {
            // The cast assumes every node returned for InputFileInterface is a FileNode.
            FileNode defNode = (FileNode) node;
            // Attachment leaves have no database, so dbKey is null; createParameter then writes an
            // empty data_source. The VALUE text is only the first of the node's file names.
            Element nodeElem =
                createParameter(
                    defNode.getName(),
                    null,
                    defNode.getName(),
                    LAST_PROP,
                    "file",
                    String.valueOf(defNode.getFileNames()[0]),
                    InputFileInterface.class.getName(),
                    INTRO_ATTACHMENT_LEAF_ICON);
            inAttachments.appendChild(nodeElem);
        }
        // An empty attachment category is left detached, so workflows without input file nodes
        // show no attachment entry.
        if (inAttachments.hasChildNodes()) {
            inputIntro.appendChild(inAttachments);
        }
    }

    /**
     * Mirrors the input attachment step for nodes implementing OutputFileInterface: one "file"
     * leaf per node, holding the node's first file name, under a category attached only when it
     * has leaves.
     */
    private void getOutputAttachmentFileParameters(Element outputIntro) {
        //Output attachments
        Element outAttachments = introspectionCategories.get(OUTPUT_ATTACHMENT_TAG);
        ArrayList<Node> outputNodes = workflowGeometry.getNodesFromInterface(OutputFileInterface.class);
        for (Node node : outputNodes) {
            FileNode defNode = (FileNode) node;
            Element nodeElem =
                createParameter(
                    defNode.getName(),
                    null,
                    defNode.getName(),
                    LAST_PROP,
                    "file",
                    String.valueOf(defNode.getFileNames()[0]),
                    OutputFileInterface.class.getName(),
                    INTRO_ATTACHMENT_LEAF_ICON);
            outAttachments.appendChild(nodeElem);
        }
        if (outAttachments.hasChildNodes()) {
            outputIntro.appendChild(outAttachments);
        }
    }

    /**
     * Adds one leaf per InputParameterNode, choosing datatype, value text and icon from the node's
     * data type. Double, double[], double[][], String and FrontierDesignDB are recognised; a node
     * of any other type adds no leaf.
     */
    private void getInputParameters(Element inputIntro) {
        ArrayList<Node> inputNodes = workflowGeometry.getNodesFromSuperclass(InputParameterNode.class);
        Element parameterIntro = introspectionCategories.get(INPUT_INTRO_PARAMETER_TAG);
        // The category is attached whenever any parameter node exists, even if none of them has a
        // recognised data type.
        if (inputNodes.size() != 0) {
            inputIntro.appendChild(parameterIntro);
        }
        for (Node node : inputNodes) {
            InputParameterNode defNode = (InputParameterNode) node;
            //Scalar
            if (defNode.getDataType() == Double.class) {
                // For a scalar node the VALUE text is the default value's toString, for example
                // "2.5".
                Element nodeElem =
                    createParameter(
                        defNode.getName(),
                        null,
                        defNode.getName(),
                        LAST_PROP,
                        "scalar",
                        defNode.getDefaultValue().toString(),
                        defNode.getClass().getName(),
                        INTRO_SCALAR_ICON);
                parameterIntro.appendChild(nodeElem);
            }
            //Array of Scalar
            else if (defNode.getDataType() == double[].class) {
                // Vectors are written with Arrays.toString, so a default of {1.0, 2.0} becomes
                // "[1.0, 2.0]".
                Element nodeElem =
                    createParameter(
                        defNode.getName(),
                        null,
                        defNode.getName(),
                        LAST_PROP,
                        "vector",
                        Arrays.toString((double[]) defNode.getDefaultValue()),
                        defNode.getClass().getName(),
                        INTRO_ARRAY_ICON);
                parameterIntro.appendChild(nodeElem);
            }
            //Matrix of Scalar
            else if (defNode.getDataType() == double[][].class) {
                // Matrices are serialized by StringUtils.serializeMatrix; readers of the VALUE
                // text must use the matching format.
                Element nodeElem =
                    createParameter(
                        defNode.getName(),
                        null,
                        defNode.getName(),
                        LAST_PROP,
                        "matrix",
                        StringUtils.serializeMatrix((double[][]) defNode.getDefaultValue()),
                        defNode.getClass().getName(),
                        INTRO_MATRIX_ICON);
                parameterIntro.appendChild(nodeElem);
            }
            //string
            else if (defNode.getDataType() == String.class) {
                // String.valueOf turns a null default into the text "null", not an empty value.
                Element nodeElem =
                    createParameter(
                        defNode.getName(),
                        null,
                        defNode.getName(),
                        LAST_PROP,
                        "string",
                        String.valueOf(defNode.getDefaultValue()),
                        defNode.getClass().getName(),
                        INTRO_STRING_ICON);
                parameterIntro.appendChild(nodeElem);
            }
            //DesignDB
            else if (defNode.getDataType() == FrontierDesignDB.class) {
                // Design-database parameters carry an empty VALUE text, because no default value
                // is written for them.
                Element nodeElem =
                    createParameter(
                        defNode.getName(),
                        null,
                        defNode.getName(),
                        LAST_PROP,
                        "designdb",
                        "",
                        defNode.getClass().getName(),
                        INTRO_DESIGNDB_ICON);
                parameterIntro.appendChild(nodeElem);
            }
        }
    }

    /**
     * Same data-type dispatch as getInputParameters, for OutputParameterNode nodes with the output
     * icons; the category is attached whenever output nodes exist.
     */
    private void getOutputParameters(Element outputIntro) {
        ArrayList<Node> outputNodes = workflowGeometry.getNodesFromSuperclass(OutputParameterNode.class);
        Element outputParameterCat = introspectionCategories.get(OUTPUT_INTRO_PARAMETER_TAG);
        if (outputNodes.size() != 0) {
            outputIntro.appendChild(outputParameterCat);
        }
        for (Node node : outputNodes) {
            OutputParameterNode defNode = (OutputParameterNode) node;
            //Scalar
            if (defNode.getDataType() == Double.class) {
                // Output parameters never carry a value in the tree, so every branch writes an
                // empty VALUE text.
                Element nodeElem =
                    createParameter(
                        defNode.getName(),
                        null,
                        defNode.getName(),
                        LAST_PROP,
                        "scalar",
                        "",
                        defNode.getClass().getName(),
                        OUT_INTRO_SCALAR_ICON);
                outputParameterCat.appendChild(nodeElem);
            }
            //Array of Scalar
            else if (defNode.getDataType() == double[].class) {
                Element nodeElem =
                    createParameter(
                        defNode.getName(),
                        null,
                        defNode.getName(),
                        LAST_PROP,
                        "vector",
                        "",
                        defNode.getClass().getName(),
                        OUT_INTRO_ARRAY_ICON);
                outputParameterCat.appendChild(nodeElem);
            }
            //Matrix of Scalar
            else if (defNode.getDataType() == double[][].class) {
                Element nodeElem =
                    createParameter(
                        defNode.getName(),
                        null,
                        defNode.getName(),
                        LAST_PROP,
                        "matrix",
                        "",
                        defNode.getClass().getName(),
                        OUT_INTRO_MATRIX_ICON);
                outputParameterCat.appendChild(nodeElem);
            }
            //string
            else if (defNode.getDataType() == String.class) {
                Element nodeElem =
                    createParameter(
                        defNode.getName(),
                        null,
                        defNode.getName(),
                        LAST_PROP,
                        "string",
                        "",
                        defNode.getClass().getName(),
                        OUT_INTRO_STRING_ICON);
                outputParameterCat.appendChild(nodeElem);
            }
            //DesignDB
            else if (defNode.getDataType() == FrontierDesignDB.class) {
                Element nodeElem =
                    createParameter(
                        defNode.getName(),
                        null,
                        defNode.getName(),
                        LAST_PROP,
                        "designdb",
                        "",
                        defNode.getClass().getName(),
                        OUT_INTRO_DESIGNDB_ICON);
                outputParameterCat.appendChild(nodeElem);
            }
        }
    }

    /**
     * Turns each collected vector into one ELEMENT named by its base name. Its component elements
     * come first, followed by either lbs/ubs leaves (input tree) or last/all leaves (value tree).
     * The finished element is appended to the given category.
     */
    private void addVectorElementsToIntrospection(Element inputIntro, VectorMap inVectors, boolean isInputTree, String dbKey) {
        // VectorMap is a HashMap, so the order of vectors in the XML is not sorted; only the
        // components inside each vector are ordered.
        for (String elem : inVectors.keySet()) {
            Element vectorElem = introDocument.createElement(ELEMENT_TAG);
            vectorElem.setAttribute(NAME_ATTR, elem);
            // The vector icon comes from the map's own isInput flag, not from the isInputTree
            // argument, so every vector from addInputVariables gets the input icon even on the
            // output side.
            vectorElem.setAttribute("icon", inVectors.isInput ? INTRO_INPUT_VECTOR_NODE : INTRO_OUTPUT_VECTOR_NODE);
            //ordinate by element natural order
            Map<String, Element> treeMap = new TreeMap<>(inVectors.get(elem).getElemList());
            // TreeMap orders the components by their names as strings, so x[10] sorts before x[2]
            // because '1' is less than '2'.
            for (String singleEleName : treeMap.keySet()) {
                vectorElem.appendChild(treeMap.get(singleEleName));
            }
            // Input-tree vectors get lower-bound and upper-bound vector leaves whose VALUE element
            // records the number of components.
            if (isInputTree) {
                Element lowerBounds =
                    createParameter(
                        LOWERBOUNDS_LABEL,
                        dbKey,
                        elem,
                        LBS_PROP,
                        "vector",
                        null,
                        inVectors.get(elem).getClassName(),
                        INTRO_ARRAY_LEAF_ICON);
                vectorElem.appendChild(lowerBounds);
                Element value = (Element) lowerBounds.getElementsByTagName(VALUE_TAG).item(0);
                // The dimensions attribute is the count of distinct component names; for x[0],
                // x[1] and x[2] it is "3".
                value.setAttribute(DIMENSIONS_ATTR, String.valueOf(inVectors.get(elem).size()));
                lowerBounds.appendChild(value);
                Element upperBounds =
                    createParameter(
                        UPPERBOUNDS_LABEL,
                        dbKey,
                        elem,
                        UBS_PROP,
                        "vector",
                        null,
                        inVectors.get(elem).getClassName(),
                        INTRO_ARRAY_LEAF_ICON);
                vectorElem.appendChild(upperBounds);
                Element upperValue = (Element) upperBounds.getElementsByTagName(VALUE_TAG).item(0);
                upperValue.setAttribute(DIMENSIONS_ATTR, String.valueOf(inVectors.get(elem).size()));
                upperBounds.appendChild(upperValue);
            } else {
                // Value-tree vectors get a last-value vector leaf and an all-values leaf typed as
                // a matrix, one row per design.
                Element lastVector =
                    createParameter(
                        LAST_VALUE_LABEL,
                        dbKey,
                        elem,
                        LAST_PROP,
                        "vector",
                        null,
                        inVectors.get(elem).getClassName(),
                        INTRO_ARRAY_LEAF_ICON);
                vectorElem.appendChild(lastVector);
                Element allVector =
                    createParameter(
                        ALL_VARIABLE_VALUES_LABEL,
                        dbKey,
                        elem,
                        ALL_PROP,
                        "matrix",
                        null,
                        inVectors.get(elem).getClassName(),
                        INTRO_MATRIX_ICON);
                vectorElem.appendChild(allVector);
            }
            // Appended only after all leaves are attached, so the vector element enters the tree
            // complete.
            inputIntro.appendChild(vectorElem);
        }
    }

    /**
     * Files one component of an array-style input variable under its vector. The variable's name
     * must contain "[", which addInputVariables checks before calling. The component gets last/all
     * leaves when isInput is false. Otherwise a CONSTANT gets a value leaf, EXPRESSION and
     * VARIABLE get bound and base leaves, and any other kind gets no leaves.
     */
    private void createInputVectorElement(
        HashMap<String, VectorElement> vectors, DesignVariable variable, String className, DesignInputVariable.Kind kind, boolean isInput, String dbKey) {
        // The base name is everything before the first "[", so "pos[3]" is filed under "pos".
        int startIndex = variable.getName().indexOf("[");
        String vetName = variable.getName().substring(0, startIndex);
        String elemValue = String.valueOf(variable.getValue());
        VectorElement vectorElem;
        // The first component seen creates the vector and fixes its class name; later components
        // with a different class name do not change it.
        if (vectors.get(vetName) != null) {
            vectorElem = vectors.get(vetName);
        } else {
            vectorElem = new VectorElement(vetName, className);
            vectors.put(vetName, vectorElem);
        }
        // The component element is registered in the vector before its leaves are added, so it is
        // placed in the tree only later, by addVectorElementsToIntrospection.
        Element singleItem = introDocument.createElement(ELEMENT_TAG);
        singleItem.setAttribute(NAME_ATTR, variable.getName());
        singleItem.setAttribute("icon", INTRO_INPUT_NODE);
        vectorElem.add(variable.getName(), singleItem);
        // When isInput is false, last/all leaves are added for every kind, EXPRESSION included.
        if (!isInput) {
            Element lastValue =
                createParameter(
                    LAST_VALUE_LABEL,
                    dbKey,
                    variable.getName(),
                    LAST_PROP,
                    "scalar",
                    String.valueOf(Double.NaN),
                    className,
                    INTRO_SCALAR_LEAF_ICON);
            singleItem.appendChild(lastValue);
            Element allValues =
                createParameter(
                    ALL_VARIABLE_VALUES_LABEL, dbKey, variable.getName(), ALL_PROP, "vector", null, className, INTRO_ARRAY_LEAF_ICON);
            singleItem.appendChild(allValues);
        } else if (kind == DesignInputVariable.Kind.CONSTANT) {
            // A constant component shows its defined value.
            Element value = createParameter(VALUE_LABEL, dbKey, variable.getName(), VALUE_PROP, "scalar", elemValue, className, "scalar.intro.node");
            singleItem.appendChild(value);
        } else if (kind == DesignInputVariable.Kind.EXPRESSION || kind == DesignInputVariable.Kind.VARIABLE) {
            // Bounds and base are read from the variable cast to DesignInputVariable, which holds
            // for every caller here.
            Element lowerBound =
                createParameter(
                    LOWERBOUND_LABEL,
                    dbKey,
                    variable.getName(),
                    LB_PROP,
                    "scalar",
                    String.valueOf(((DesignInputVariable) variable).getLowerBound()),
                    className,
                    INTRO_LOWER_BOUND_ICON);
            singleItem.appendChild(lowerBound);
            Element upperBound =
                createParameter(
                    UPPERBOUND_LABEL,
                    dbKey,
                    variable.getName(),
                    UB_PROP,
                    "scalar",
                    String.valueOf(((DesignInputVariable) variable).getUpperBound()),
                    className,
                    INTRO_UPPER_BOUND_ICON);
            singleItem.appendChild(upperBound);
            Element base =
                createParameter(
                    BASE_LABEL,
                    dbKey,
                    variable.getName(),
                    BASE_PROP,
                    "scalar",
                    String.valueOf(((DesignInputVariable) variable).getBase()),
                    className,
                    INTRO_BASE_ICON);
            singleItem.appendChild(base);
        }
    }

    /**
     * Files one component of an array-style output variable under its vector, split at the first
     * "[" as for inputs. Each component gets the six value and ID leaves of
     * addValuesAndIdsParametersTo.
     */
    private void createOutputVectorElement(HashMap<String, VectorElement> vectors, DesignVariable variable, String className, String dbKey) {
        int startIndex = variable.getName().indexOf("[");
        String vetName = variable.getName().substring(0, startIndex);
        VectorElement vectorElem;
        if (vectors.get(vetName) != null) {
            vectorElem = vectors.get(vetName);
        } else {
            vectorElem = new VectorElement(vetName, className);
            vectors.put(vetName, vectorElem);
        }
        Element singleItem = introDocument.createElement(ELEMENT_TAG);
        singleItem.setAttribute(NAME_ATTR, variable.getName());
        singleItem.setAttribute("icon", INTRO_OUTPUT_NODE);
        vectorElem.add(variable.getName(), singleItem);
        // Output components get the same value and ID leaves as scalar outputs and objectives,
        // keyed by the full component name such as "f[1]".
        addValuesAndIdsParametersTo(singleItem, dbKey, variable.getName(), className);
    }

    /**
     * Lists a database's input variables under the given element and returns their vector
     * components for the caller to add. Scalars are appended directly, except EXPRESSION
     * variables. With isInput true a scalar shows its value (CONSTANT) or its bounds and base
     * (other kinds); with false it shows last/all values.
     */
    private VectorMap addInputVariables(String dbKey, Element inputIntro, boolean isInput) {
        ArrayList<DesignInputVariable> elements = getDBFromKey(dbKey).getGoals().getInputVars();
        VectorMap inVectors = new VectorMap();
        // The flag is true in both modes, which is why every input vector later gets the input
        // vector icon.
        inVectors.setInput(true);
        for (DesignInputVariable variable : elements) {
            String className = variable.getClass().getName();
            DesignInputVariable.Kind kind = variable.getKind();
            // Any "[" in the name routes the variable to the vector path; everything else is
            // handled as a scalar.
            if (variable.getName().contains("[")) {
                createInputVectorElement(inVectors, variable, className, kind, isInput, dbKey);
            } else {
                Element element = introDocument.createElement(ELEMENT_TAG);
                String nodeName = variable.getName();
                element.setAttribute(NAME_ATTR, nodeName);
                String nodeClass = variable.getClass().getName();
                // Scalar elements record the variable's runtime class in node_category; vector
                // component elements built elsewhere do not have this attribute.
                element.setAttribute("node_category", nodeClass);
                //Append children: values, or value, or lower bound, upper bound and base
                if (!isInput) {
                    // Last value starts as "NaN" and the all-values leaf has an empty VALUE,
                    // because no design values are read here.
                    Element lastValue =
                        createParameter(
                            LAST_VALUE_LABEL, dbKey, nodeName, LAST_PROP, "scalar", String.valueOf(Double.NaN), nodeClass, INTRO_SCALAR_LEAF_ICON);
                    element.appendChild(lastValue);
                    Element allValues =
                        createParameter(ALL_VARIABLE_VALUES_LABEL, dbKey, nodeName, ALL_PROP, "vector", null, nodeClass, INTRO_ARRAY_LEAF_ICON);
                    element.appendChild(allValues);
                } else if (kind == DesignInputVariable.Kind.CONSTANT) {
                    // *********** VALUE *********************
                    Element value =
                        createParameter(
                            VALUE_LABEL, dbKey, nodeName, VALUE_PROP, "scalar", String.valueOf(variable.getValue()), nodeClass, INTRO_INPUT_NODE);
                    element.appendChild(value);
                } else {
                    // *********** LOWER BOUND *********************
                    Element lowerBound =
                        createParameter(
                            LOWERBOUND_LABEL,
                            dbKey,
                            nodeName,
                            LB_PROP,
                            "scalar",
                            String.valueOf(variable.getLowerBound()),
                            nodeClass,
                            INTRO_LOWER_BOUND_ICON);
                    // Any kind that is not CONSTANT reaches this branch, so EXPRESSION scalars
                    // also get bounds and base, although they are discarded below.
                    element.appendChild(lowerBound);
                    // *********** UPPER BOUND *********************
                    Element upperBound =
                        createParameter(
                            UPPERBOUND_LABEL,
                            dbKey,
                            nodeName,
                            UB_PROP,
                            "scalar",
                            String.valueOf(variable.getUpperBound()),
                            nodeClass,
                            INTRO_UPPER_BOUND_ICON);
                    element.appendChild(upperBound);
                    Element base =
                        createParameter(BASE_LABEL, dbKey, nodeName, BASE_PROP, "scalar", String.valueOf(variable.getBase()), nodeClass, INTRO_BASE_ICON);
                    element.appendChild(base);
                }
                // Expression scalars are built in full but only non-expression ones are appended;
                // the check applies in both modes.
                element.setAttribute("icon", INTRO_INPUT_NODE);
                if (kind != DesignInputVariable.Kind.EXPRESSION) { //Expressions are not input parameters, so they are not added
                    inputIntro.appendChild(element);
                }
            }
        }
        return inVectors;
    }

    /*
     * Adds the scalar output variables to the given element; vector components are
     * collected in the returned map.
     */
    private VectorMap addOutputVariables(String dbKey, Element outputIntro) {
        // Unlike inputs there is no per-kind branching: every scalar output gets the same six
        // leaves.
        ArrayList<DesignOutputVariable> elements = getDBFromKey(dbKey).getGoals().getOutputVars();
        VectorMap outVectors = new VectorMap();
        // False makes addVectorElementsToIntrospection give output vectors the output vector icon.
        outVectors.setInput(false);
        for (DesignOutputVariable variable : elements) {
            String className = variable.getClass().getName();
            // Components are collected in the returned map and added as vectors by the caller,
            // while scalars are appended here one by one.
            if (variable.getName().contains("[")) {
                createOutputVectorElement(outVectors, variable, className, dbKey);
            } else {
                Element element = introDocument.createElement(ELEMENT_TAG);
                String nodeName = variable.getName();
                element.setAttribute(NAME_ATTR, nodeName);
                String parentClass = variable.getClass().getName();
                element.setAttribute("node_category", parentClass);
                // Leaves are added before the icon attribute is set; the order of attributes does
                // not affect the XML meaning.
                addValuesAndIdsParametersTo(element, dbKey, nodeName, parentClass);
                element.setAttribute("icon", INTRO_OUTPUT_NODE);
                outputIntro.appendChild(element);
            }
        }
        return outVectors;
    }

    /**
     * Appends the six leaves used for any value that has a history in the database: last, all,
     * min, max, min ID and max ID. Every leaf except all starts with the text "NaN".
     */
    private void addValuesAndIdsParametersTo(Element element, String dbKey, String nodeName, String parentClass) {
        // *********** LAST VALUE *************************
        Element value =
            createParameter(LAST_VALUE_LABEL, dbKey, nodeName, LAST_PROP, "scalar", String.valueOf(Double.NaN), parentClass, INTRO_SCALAR_LEAF_ICON);
        element.appendChild(value);
        Element all_values =
            createParameter(ALL_VARIABLE_VALUES_LABEL, dbKey, nodeName, ALL_PROP, "vector", "[1,2,3]", parentClass, INTRO_ARRAY_LEAF_ICON);
        element.appendChild(all_values);
        // Min and max reuse the constraint limit icons, minor for min and greater for max.
        Element min_value =
            createParameter(
                MIN_VALUE_LABEL,
                dbKey,
                nodeName,
                MIN_PROP,
                "scalar",
                String.valueOf(Double.NaN),
                parentClass,
                CONSTRAINT_MINOR_LIMIT_LEAF_ICON);
        element.appendChild(min_value);
        Element max_value =
            createParameter(
                MAX_VALUE_LABEL,
                dbKey,
                nodeName,
                MAX_PROP,
                "scalar",
                String.valueOf(Double.NaN),
                parentClass,
                CONSTRAINT_GREATER_LIMIT_LEAF_ICON);
        element.appendChild(max_value);
        // ID leaves are typed scalar and use the shared database ID icon.
        Element min_id =
            createParameter(MIN_ID_LABEL, dbKey, nodeName, MIN_ID_PROP, "scalar", String.valueOf(Double.NaN), parentClass, ID_ELEMENT_ICON);
        element.appendChild(min_id);
        Element max_id =
            createParameter(MAX_ID_LABEL, dbKey, nodeName, MAX_ID_PROP, "scalar", String.valueOf(Double.NaN), parentClass, ID_ELEMENT_ICON);
        element.appendChild(max_id);
    }

    /**
     * Adds the whole-database parameter and an IDs element with last-ID and all-IDs leaves under
     * the given DATABASE element. In these leaves the database key is used both as data_source and
     * as node name.
     */
    private void addDefaultOutputParameters(String dbKey, Element outputIntro) {
        // The leaf copies the icon already set on the parent, which populateCategoryWithDb sets
        // from getDBIconFromKey, so the leaf and its database share one icon.
        Element designDB =
            createParameter(
                ENTIRE_LABEL + " " + getDBNameFromKey(dbKey),
                dbKey,
                dbKey,
                "all",
                "designdb",
                null,
                FrontierDesignDB.class.getName(),
                outputIntro.getAttribute("icon"));
        outputIntro.appendChild(designDB);
        // A plain ELEMENT groups the ID leaves; it is not a parameter itself.
        Element idItem = introDocument.createElement(ELEMENT_TAG);
        idItem.setAttribute(NAME_ATTR, ID_ELEMENT_LABEL);
        idItem.setAttribute("icon", ID_ELEMENT_ICON);
        outputIntro.appendChild(idItem);
        // Both ID leaves carry an empty VALUE, because createParameter receives null as the
        // default.
        Element lastID = createParameter(LAST_ID_LABEL, dbKey, dbKey, LAST_ID_PROP, "scalar", null, FrontierDesignDB.class.getName(), "scalar.intro.node");
        idItem.appendChild(lastID);
        Element allIds = createParameter(ALL_IDS_LABEL, dbKey, dbKey, ALL_ID_PROP, "vector", null, FrontierDesignDB.class.getName(), "array.intro.node");
        idItem.appendChild(allIds);
    }

    /**
     * Adds one whole-database parameter, labelled with the entire-database label followed by the
     * database name and using the database's icon, to the shared database category.
     */
    private void addDefaultInputParameters(String dbKey, Element inputIntro) {
        Element doeDB = createParameter(ENTIRE_LABEL + " " + getDBNameFromKey(dbKey), dbKey, dbKey, "all", "designdb", null, FrontierDesignDB.class.getName(), getDBIconFromKey(dbKey));
        inputIntro.appendChild(doeDB);
    }

    /**
     * Builds one detached PARAMETER element with a VALUE child; the caller must append it.
     */
    private Element createParameter(String label, String dbKey, String nodeName, String nodeParameter, String dataType, String defaultValue,
        String nodeCategory, String iconName) {
        // Returns null when node name, parameter name, data type or category is missing, so a
        // caller that appends the result must pass all four.
        if (nodeName == null || nodeParameter == null || dataType == null || nodeCategory == null) {
            return null;
        }
        // Attachment and workflow parameters pass no database; the empty key becomes an empty
        // data_source and matches none of the name lookups below.
        if (dbKey == null) {
            dbKey = "";
        }
        // The unique name joins the database label, node name and parameter name with slashes, for
        // example "/<design label>/x/ub". With an empty key getDBNameFromKey returns null, which
        // string concatenation writes as the text "null".
        String uniqueName = "/" + getDBNameFromKey(dbKey) + "/" + nodeName + "/" + nodeParameter;
        // Without a label the node name is shown instead.
        if (label == null) {
            label = nodeName;
        }
        Element paramElement = introDocument.createElement(PARAMETER_TAG);
        paramElement.setAttribute(NAME_ATTR, uniqueName);
        paramElement.setAttribute("label", label);
        paramElement.setAttribute(DATA_TYPE_ATTR, dataType);
        paramElement.setAttribute("icon", iconName);
        // Consumers can recover the database key, node name, parameter name and class from these
        // attributes without parsing the unique name.
        paramElement.setAttribute("data_source", dbKey);
        paramElement.setAttribute("node_name", nodeName);
        paramElement.setAttribute("parameter_name", nodeParameter);
        paramElement.setAttribute("node_category", nodeCategory);
        // A null default leaves the VALUE element without text, since setTextContent(null) removes
        // all children.
        Element valueElem = introDocument.createElement(VALUE_TAG);
        valueElem.setTextContent(defaultValue);
        paramElement.appendChild(valueElem);
        return paramElement;
    }

    /**
     * Collects the component elements of one array-style variable under its base name, together
     * with the class name of the first component seen.
     */
    class VectorElement {
        /**
         * Keyed by full component name, so a repeated name replaces the earlier element instead of
         * adding a second one.
         */
        HashMap<String, Element> elemList = new HashMap<>();
        private final String name;
        private final String className;

        public VectorElement(String name, String className) {
            this.name = name;
            this.className = className;
        }

        public void add(String elemName, Element singleElem) {
            elemList.put(elemName, singleElem);
        }

        /**
         * Counts distinct component names; this count becomes the dimensions attribute of the
         * bound vectors.
         */
        public int size() {
            return elemList.size();
        }

        public String getClassName() {
            return className;
        }

        public String getName() {
            return name;
        }

        public HashMap<String, Element> getElemList() {
            return elemList;
        }
    }

    /**
     * Maps a database key to its display label; any other key, including the empty one, returns
     * null.
     */
    private String getDBNameFromKey(String key) {
        if (key.equals(DOE_DB_KEY)) {
            return DOEDB_LABEL;
        } else if (key.equals(DESIGN_DB_KEY)) {
            return DESIGNDB_LABEL;
        } else if (key.equals(ROBUST_DB_KEY)) {
            return ROBUSTDB_LABEL;
        } else if (key.equals(PARETO_DB_KEY)) {
            return PARETODB_LABEL;
        }
        return null;
    }

    /**
     * Maps a database key to its icon key; any other key returns null.
     */
    private String getDBIconFromKey(String key) {
        if (key.equals(DOE_DB_KEY)) {
            return DOE_DESIGN_DB_ICON;
        } else if (key.equals(DESIGN_DB_KEY)) {
            return DESIGN_DB_CATEGORY_ICON;
        } else if (key.equals(ROBUST_DB_KEY)) {
            return OUTPUT_ROBUST_DESIGN_DB_ICON;
        } else if (key.equals(PARETO_DB_KEY)) {
            return PARETO_DB_ICON;
        }
        return null;
    }

    /**
     * Resolves a key to one of the static databases on FrontierDesignDB. Pareto has no database of
     * its own: it uses the robust DB when the design goals are stochastic and the design DB
     * otherwise. Unknown keys return null.
     */
    private FrontierDesignDB getDBFromKey(String key) {
        if (key.equals(DOE_DB_KEY)) {
            return FrontierDesignDB.doeDB;
        } else if (key.equals(DESIGN_DB_KEY)) {
            return FrontierDesignDB.designDB;
        } else if (key.equals(ROBUST_DB_KEY)) {
            return FrontierDesignDB.robustDB;
        } else if (key.equals(PARETO_DB_KEY)) {
            if (FrontierDesignDB.designDB.getGoals().isStochastic()) {
                return FrontierDesignDB.robustDB;
            } else {
                return FrontierDesignDB.designDB;
            }
        }
        return null;
    }

    /**
     * Vectors keyed by base name, plus a flag that decides whether
     * addVectorElementsToIntrospection uses the input or the output vector icon.
     */
    class VectorMap extends HashMap<String, VectorElement> {
        /**
         * Defaults to true; addOutputVariables sets it to false before filling the map.
         */
        boolean isInput = true;

        public void setInput(boolean isInput) {
            this.isInput = isInput;
        }

        public boolean isInput() {
            return isInput;
        }
    }
}
