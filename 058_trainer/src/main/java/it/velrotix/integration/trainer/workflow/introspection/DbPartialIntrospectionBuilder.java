/*
 * Builds two parallel DOM trees, one under the inherited input category element and one under the
 * output category element, that describe a design database for the parameter chooser. The
 * constructor creates a definitions category and a values category on each side, puts a
 * whole-database parameter first in each values category, then calls parseDB to add inputs,
 * constraints and objectives read from the database goals. Each subtree is built once for the
 * input side, and a deep copy imported into the same introspection document goes to the output
 * side, so the two trees never share a node. An export-files category is then added to the output
 * side only, with one file parameter per export format.
 */
package it.velrotix.integration.trainer.workflow.introspection;

import it.velrotix.frontier.design.DesignConstraint;
import it.velrotix.frontier.design.DesignObjective;
import it.velrotix.frontier.design.FrontierDesignDB;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.parameterchooser.introspector.PartialIntrospectionBuilder;
import it.velrotix.procint.design.DesignInputVariable;
import it.velrotix.util.XMLUtils;
import it.velrotix.util.export.ExportConstants;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;

/**
 * Builds the introspection categories of a design database: variable definitions (inputs, constraints and
 * objectives), variable values and the exported database files.
 */
public class DbPartialIntrospectionBuilder extends PartialIntrospectionBuilder {

    /**
     * Display labels are looked up once, when the class is loaded, through
     * IntegrationUtils.getString; the public ones are readable from outside the class.
     */
    public final static String ENTIRE_DB_LABEL = IntegrationUtils.getString("default.introspector.db.entire.label");
    public final static String ENTIRE_VECTOR_LABEL =
        IntegrationUtils.getString("default.introspector.vector.entire.label");
    public final static String OBJECTIVES_LABEL =
        IntegrationUtils.getString("default.introspector.objectives.category.label");
    public final static String CONSTRAINTS_LABEL =
        IntegrationUtils.getString("default.introspector.constraints.category.label");
    public final static String DB_DEFINITIONS_LABEL =
        IntegrationUtils.getString("default.introspector.db.definition.category.label");
    public final static String DB_VALUES_INTRO_LABEL =
        IntegrationUtils.getString("default.introspector.db.values.category.label");
    public final static String EXPRESSION_LABEL =
        IntegrationUtils.getString("default.introspector.constraint.expression.label");
    public final static String DESIGN_INPUT_LABEL =
        IntegrationUtils.getString("default.introspector.design.input.label");
    public final static String EXPORT_FILES_INTRO_LABEL =
        IntegrationUtils.getString("default.introspector.db.export.files.label");

    // DesignInput related labels
    private static final String LOWER_BOUND_LABEL =
        IntegrationUtils.getString("default.introspector.lower.bound.label");
    private static final String UPPER_BOUND_LABEL =
        IntegrationUtils.getString("default.introspector.upper.bound.label");
    private static final String BASE_LABEL =
        IntegrationUtils.getString("default.introspector.base.label");
    private static final String DEFAULT_VALUE_LABEL =
        IntegrationUtils.getString("default.introspector.default.value.label");
    private static final String TYPE_LABEL =
        IntegrationUtils.getString("default.introspector.type.label");
    private static final String STEP_LABEL =
        IntegrationUtils.getString("default.introspector.step.label");
    private static final String TOLERANCE_LABEL =
        IntegrationUtils.getString("default.introspector.tolerance.label");
    private static final String LIMIT_LABEL =
        IntegrationUtils.getString("default.introspector.limit.label");

    /**
     * Prefix that turns each export format's extension into a file suffix, so every
     * *_FILE_EXTENSION below starts with a dot.
     */
    private static final String DOT = ".";

    /**
     * Icon keys are plain strings written as-is into the "icon" attribute of the generated
     * elements; nothing in this class resolves them.
     */
    public static final String DEFAULT_DB_ICON_KEY = "doe.design.intro";
    private static final String DB_DEFINITIONS_CATEGORY_ICON = "definitions.category.icon";
    public static final String DB_VALUES_CATEGORY_ICON = "defs.icons";
    private static final String DESIGN_INPUT_ICON_KEY = "input.var.icon";
    private static final String CONSTRAINT_ICON_KEY = "constraint.icon";
    private static final String OBJECTIVE_ICON_KEY = "objective.icon";
    private static final String TYPE_ICON_KEY = "type.icon";
    private static final String DEFAULT_VALUE_ICON_KEY = "default.value.icon";
    private static final String LOWER_BOUND_ICON_KEY = "lower.bound.icon";
    private static final String UPPER_BOUND_ICON_KEY = "upper.bound.icon";
    private static final String EXPRESSION_ICON_KEY = "expression.icon";
    private static final String BASE_ICON_KEY = "base.icon";
    private static final String STEP_ICON_KEY = "step.icon";
    private static final String TOLERANCE_ICON_KEY = "tolerance.icon";
    private static final String ALL_DB_VALUES_ICON = "all.db.values.icon";
    private static final String ALL_VALUES_INPUT_VAR_ICON = "all.values.icon";


    private static final String EXPORT_FILES_CATEGORY_ICON = "export.files.icon";
    private static final String FILE_EXPORT_ICON = "out.file.icon";


    /**
     * File name used for the export parameters when the database has no name: with a null name and
     * the OBJ format, the value text is "doeDesigner" followed by OBJ_FILE_EXTENSION and the label
     * is "doeDesigner OBJ file".
     */
    public final static String OUTPUT_DB_NAME = "doeDesigner";
    public final static String OBJ_FILE_EXTENSION = DOT + ExportConstants.OBJ_FORMAT.getExtension();
    /**
     * Each file label starts with a space because it is appended directly after the database name.
     */
    public final static String OBJ_FILE_LABEL = " OBJ file";
    public final static String DES_FILE_EXTENSION = DOT + ExportConstants.DES_FORMAT.getExtension();
    public final static String DES_FILE_LABEL = " DES file";
    public final static String DDB_FILE_EXTENSION = DOT + ExportConstants.DDB_FORMAT.getExtension();
    public final static String DDB_FILE_LABEL = " DDB file";

    /**
     * Source of every entry: its goals supply the input variables, constraints and objectives, its
     * name the export file names, and its goals' XML the hidden data model.
     */
    private final FrontierDesignDB frontierDesignDB;

    /**
     * Definitions and values each have one category under the input tree and a separate one under
     * the output tree, so that the same content can be placed on both sides.
     */
    private final Element inputDbVariablePropertiesCategory;
    private final Element outputDbVariablePropertiesCategory;
    private final Element inputDbValuesCategory;
    private final Element outputDbValuesCategory;

    /**
     * Exists only on the output side and must be assigned before
     * addParameterChildToExportFilesElement runs, because that method appends to it.
     */
    private final Element exportFiles;

    /**
     * The order of steps matters: the four categories must exist before parseDB appends into them,
     * and the whole-database parameter is appended before parseDB, so it comes first in each
     * values category.
     */
    public DbPartialIntrospectionBuilder(
        final FrontierDesignDB newFrontierDesignDB,
        final String newNodeName,
        final String newIconKey) {
        super(newNodeName, newIconKey);

        this.frontierDesignDB = newFrontierDesignDB;

        // The same label is passed for both of createCategory's first two arguments, and the same
        // pattern is repeated for each category below.
        this.inputDbVariablePropertiesCategory = this.createCategory(DB_DEFINITIONS_LABEL, DB_DEFINITIONS_LABEL,
                                                                     DB_DEFINITIONS_CATEGORY_ICON);
        this.appendElement(this.inputDbVariablePropertiesCategory, this.inputCategoryElement);

        this.outputDbVariablePropertiesCategory = this.createCategory(DB_DEFINITIONS_LABEL, DB_DEFINITIONS_LABEL,
                                                                      DB_DEFINITIONS_CATEGORY_ICON);
        this.appendElement(this.outputDbVariablePropertiesCategory, this.outputCategoryElement);

        this.inputDbValuesCategory = this.createCategory(DB_VALUES_INTRO_LABEL, DB_VALUES_INTRO_LABEL,
                                                         DB_VALUES_CATEGORY_ICON);
        this.appendElement(this.inputDbValuesCategory, this.inputCategoryElement);

        this.outputDbValuesCategory = this.createCategory(DB_VALUES_INTRO_LABEL, DB_VALUES_INTRO_LABEL,
                                                          DB_VALUES_CATEGORY_ICON);
        this.appendElement(this.outputDbValuesCategory, this.outputCategoryElement);

        //Append Design DB Parameter to Variable Values category
        this.appendElement(this.createDesignDbElement(ALL_DB_VALUES_ICON), this.inputDbValuesCategory);
        this.appendElement(this.createDesignDbElement(ALL_DB_VALUES_ICON), this.outputDbValuesCategory);
        //Append each parameter to the categories
        this.parseDB();

        this.exportFiles = this.createCategory(EXPORT_FILES_INTRO_LABEL, EXPORT_FILES_INTRO_LABEL,
                                               EXPORT_FILES_CATEGORY_ICON);
        this.appendElement(this.exportFiles, this.outputCategoryElement);

        // One file parameter for each export format, in the order OBJ, DES, DDB, all under the
        // output-only export category.
        this.addParameterChildToExportFilesElement(FILE_EXPORT_ICON, OBJ_FILE_EXTENSION);
        this.addParameterChildToExportFilesElement(FILE_EXPORT_ICON, DES_FILE_EXTENSION);
        this.addParameterChildToExportFilesElement(FILE_EXPORT_ICON, DDB_FILE_EXTENSION);

    }

    /**
     * Adds one category for each goal list that is not empty, so an empty list leaves no empty
     * category node. The element is appended to the input side first, and then a deep copy is made
     * with importNode for the output side. Appending the same node twice would move it out of the
     * input tree, because a DOM node has only one parent. Only input variables also get an entry
     * in the values categories.
     */
    private void parseDB() {
        if (!this.frontierDesignDB.getGoals().getInputVars().isEmpty()) {
            final Element inputCategory = this.getInputVars();
            this.appendElement(inputCategory, this.inputDbVariablePropertiesCategory);
            // importNode with deep set to true copies the whole subtree, including the VALUE
            // children, into the introspection document.
            this.appendElement((Element) this.introspection.importNode(inputCategory, true),
                               this.outputDbVariablePropertiesCategory);

            final Element inputValues = this.getInputValues();
            this.appendElement(inputValues, this.inputDbValuesCategory);
            this.appendElement((Element) this.introspection.importNode(inputValues, true),
                               this.outputDbValuesCategory);
        }
        if (!this.frontierDesignDB.getGoals().getConstraints().isEmpty()) {
            final Element constraintCategory = this.getConstraints();
            this.appendElement(constraintCategory, this.inputDbVariablePropertiesCategory);
            this.appendElement((Element) this.introspection.importNode(constraintCategory, true),
                               this.outputDbVariablePropertiesCategory);
        }
        if (!this.frontierDesignDB.getGoals().getObjectives().isEmpty()) {
            final Element objectiveCategory = this.getObjectives();
            this.appendElement(objectiveCategory, this.inputDbVariablePropertiesCategory);
            this.appendElement((Element) this.introspection.importNode(objectiveCategory, true),
                               this.outputDbVariablePropertiesCategory);
        }
    }

    /**
     * Gives each input variable one ELEMENT holding a single vector PARAMETER named "all", which
     * stands for the variable's entire column of values. Unlike the definition parameters, it
     * carries no VALUE child.
     */
    private Element getInputValues() {

        final Element inputsCategory = this.createCategory(DESIGN_INPUT_LABEL, DESIGN_INPUT_LABEL,
                                                           DESIGN_INPUT_ICON_KEY);

        for (final DesignInputVariable designInput : this.frontierDesignDB.getGoals().getInputVars()) {

            final Element element = this.introspection.createElement("ELEMENT");
            element.setAttribute("name", designInput.getName());
            element.setAttribute("icon", DESIGN_INPUT_ICON_KEY);

            this.appendElement(element, inputsCategory);

            final Element type = this.introspection.createElement("PARAMETER");
            type.setAttribute("icon", ALL_VALUES_INPUT_VAR_ICON);
            type.setAttribute("name", "all");
            type.setAttribute("label", ENTIRE_VECTOR_LABEL);
            type.setAttribute("datatype", "vector");
            this.appendElement(type, element);
        }

        return inputsCategory;
    }

    /**
     * Gives each input variable one ELEMENT with eight parameters in fixed order: type, value, lb,
     * ub, expression, base, step, tolerance. Each has a single VALUE child whose text is the
     * variable's current setting. Numeric getters pass through String.valueOf, and the type goes
     * through the variable's own encodeType.
     */
    private Element getInputVars() {

        final Element inputsCategory = this.createCategory(DESIGN_INPUT_LABEL, DESIGN_INPUT_LABEL,
                                                           DESIGN_INPUT_ICON_KEY);

        for (final DesignInputVariable designInput : this.frontierDesignDB.getGoals().getInputVars()) {

            final Element element = this.introspection.createElement("ELEMENT");
            element.setAttribute("name", designInput.getName());
            element.setAttribute("icon", DESIGN_INPUT_ICON_KEY);

            this.appendElement(element, inputsCategory);

            final Element type = this.introspection.createElement("PARAMETER");
            type.setAttribute("icon", TYPE_ICON_KEY);
            type.setAttribute("name", "type");
            type.setAttribute("label", TYPE_LABEL);
            type.setAttribute("datatype", "scalar");
            final Element valueType = this.introspection.createElement("VALUE");
            // The type is written in the variable's encoded form from encodeType, not as the raw
            // value of getType.
            valueType.setTextContent(designInput.encodeType(designInput.getType()));
            type.appendChild(valueType);
            this.appendElement(type, element);

            final Element defaultValue = this.introspection.createElement("PARAMETER");
            defaultValue.setAttribute("icon", DEFAULT_VALUE_ICON_KEY);
            defaultValue.setAttribute("name", "value");
            defaultValue.setAttribute("label", DEFAULT_VALUE_LABEL);
            defaultValue.setAttribute("datatype", "scalar");
            final Element valueElem = this.introspection.createElement("VALUE");
            valueElem.setTextContent(String.valueOf(designInput.getValue()));
            defaultValue.appendChild(valueElem);
            this.appendElement(defaultValue, element);

            final Element lbExpression = this.introspection.createElement("PARAMETER");
            lbExpression.setAttribute("icon", LOWER_BOUND_ICON_KEY);
            lbExpression.setAttribute("name", "lb");
            lbExpression.setAttribute("label", LOWER_BOUND_LABEL);
            lbExpression.setAttribute("datatype", "scalar");
            final Element lbElemValue = this.introspection.createElement("VALUE");
            lbElemValue.setTextContent(String.valueOf(designInput.getLowerBound()));
            lbExpression.appendChild(lbElemValue);
            this.appendElement(lbExpression, element);

            final Element ubExpression = this.introspection.createElement("PARAMETER");
            ubExpression.setAttribute("icon", UPPER_BOUND_ICON_KEY);
            ubExpression.setAttribute("name", "ub");
            ubExpression.setAttribute("label", UPPER_BOUND_LABEL);
            ubExpression.setAttribute("datatype", "scalar");
            final Element ubValueElem = this.introspection.createElement("VALUE");
            ubValueElem.setTextContent(String.valueOf(designInput.getUpperBound()));
            ubExpression.appendChild(ubValueElem);
            this.appendElement(ubExpression, element);

            // The expression is the only input parameter with datatype "string"; all the others
            // are "scalar".
            final Element expression = this.introspection.createElement("PARAMETER");
            expression.setAttribute("icon", EXPRESSION_ICON_KEY);
            expression.setAttribute("name", "expression");
            expression.setAttribute("label", EXPRESSION_LABEL);
            expression.setAttribute("datatype", "string");
            final Element expressionValue = this.introspection.createElement("VALUE");
            expressionValue.setTextContent(designInput.getExpStr());
            expression.appendChild(expressionValue);
            this.appendElement(expression, element);

            final Element base = this.introspection.createElement("PARAMETER");
            base.setAttribute("icon", BASE_ICON_KEY);
            base.setAttribute("name", "base");
            base.setAttribute("label", BASE_LABEL);
            base.setAttribute("datatype", "scalar");
            final Element baseValue = this.introspection.createElement("VALUE");
            baseValue.setTextContent(String.valueOf(designInput.getBase()));
            base.appendChild(baseValue);
            this.appendElement(base, element);

            final Element step = this.introspection.createElement("PARAMETER");
            step.setAttribute("icon", STEP_ICON_KEY);
            step.setAttribute("name", "step");
            step.setAttribute("label", STEP_LABEL);
            step.setAttribute("datatype", "scalar");
            final Element stepValue = this.introspection.createElement("VALUE");
            stepValue.setTextContent(String.valueOf(designInput.getStep()));
            step.appendChild(stepValue);
            this.appendElement(step, element);

            final Element tolerance = this.introspection.createElement("PARAMETER");
            tolerance.setAttribute("icon", TOLERANCE_ICON_KEY);
            tolerance.setAttribute("name", "tolerance");
            tolerance.setAttribute("label", TOLERANCE_LABEL);
            tolerance.setAttribute("datatype", "scalar");
            final Element toleranceValue = this.introspection.createElement("VALUE");
            toleranceValue.setTextContent(String.valueOf(designInput.getTolerance()));
            tolerance.appendChild(toleranceValue);
            this.appendElement(tolerance, element);
        }
        return inputsCategory;
    }

    /**
     * Gives each objective one ELEMENT with two parameters, expression and then type, each holding
     * one VALUE child. The order is the reverse of the input variables, where type comes first.
     */
    private Element getObjectives() {
        final Element objectiveCategory = this.createCategory(OBJECTIVES_LABEL, OBJECTIVES_LABEL,
                                                              OBJECTIVE_ICON_KEY);

        for (final DesignObjective designObjective : this.frontierDesignDB.getGoals().getObjectives()) {

            final Element element = this.introspection.createElement("ELEMENT");
            element.setAttribute("name", designObjective.getName());
            element.setAttribute("icon", OBJECTIVE_ICON_KEY);

            this.appendElement(element, objectiveCategory);

            final Element expression = this.introspection.createElement("PARAMETER");
            expression.setAttribute("icon", EXPRESSION_ICON_KEY);
            expression.setAttribute("name", "expression");
            expression.setAttribute("label", EXPRESSION_LABEL);
            expression.setAttribute("datatype", "string");
            final Element expressionValue = this.introspection.createElement("VALUE");
            expressionValue.setTextContent(designObjective.getExpStr());
            expression.appendChild(expressionValue);
            this.appendElement(expression, element);

            final Element type = this.introspection.createElement("PARAMETER");
            type.setAttribute("icon", TYPE_ICON_KEY);
            type.setAttribute("name", "type");
            type.setAttribute("label", TYPE_LABEL);
            type.setAttribute("datatype", "scalar");
            final Element typeValue = this.introspection.createElement("VALUE");
            typeValue.setTextContent(designObjective.encodeType(designObjective.getType()));
            type.appendChild(typeValue);
            this.appendElement(type, element);
        }
        return objectiveCategory;
    }

    /**
     * Gives each constraint one ELEMENT with expression, type, limit and tolerance parameters, in
     * that order, each with one VALUE child.
     */
    private Element getConstraints() {
        final Element constraintCategory = this.createCategory(CONSTRAINTS_LABEL, CONSTRAINTS_LABEL,
                                                               CONSTRAINT_ICON_KEY);

        for (final DesignConstraint designConstraint : this.frontierDesignDB.getGoals().getConstraints()) {

            final Element element = this.introspection.createElement("ELEMENT");
            element.setAttribute("name", designConstraint.getName());
            element.setAttribute("icon", CONSTRAINT_ICON_KEY);

            this.appendElement(element, constraintCategory);

            final Element expression = this.introspection.createElement("PARAMETER");
            expression.setAttribute("icon", EXPRESSION_ICON_KEY);
            expression.setAttribute("name", "expression");
            expression.setAttribute("label", EXPRESSION_LABEL);
            expression.setAttribute("datatype", "string");
            final Element expressionValue = this.introspection.createElement("VALUE");
            expressionValue.setTextContent(designConstraint.getExpStr());
            expression.appendChild(expressionValue);
            this.appendElement(expression, element);

            final Element type = this.introspection.createElement("PARAMETER");
            type.setAttribute("icon", TYPE_ICON_KEY);
            type.setAttribute("name", "type");
            type.setAttribute("label", TYPE_LABEL);
            type.setAttribute("datatype", "scalar");
            final Element typeValue = this.introspection.createElement("VALUE");
            typeValue.setTextContent(designConstraint.encodeType(designConstraint.getType()));
            type.appendChild(typeValue);
            this.appendElement(type, element);

            final Element limit = this.introspection.createElement("PARAMETER");
            // The limit reuses the upper-bound icon key; no separate icon key for limits is
            // declared in this class.
            limit.setAttribute("icon", UPPER_BOUND_ICON_KEY);
            limit.setAttribute("name", "limit");
            limit.setAttribute("label", LIMIT_LABEL);
            limit.setAttribute("datatype", "scalar");
            final Element limitValue = this.introspection.createElement("VALUE");
            limitValue.setTextContent(String.valueOf(designConstraint.getLimit()));
            limit.appendChild(limitValue);
            this.appendElement(limit, element);

            final Element tolerance = this.introspection.createElement("PARAMETER");
            tolerance.setAttribute("icon", TOLERANCE_ICON_KEY);
            tolerance.setAttribute("name", "tolerance");
            tolerance.setAttribute("label", TOLERANCE_LABEL);
            tolerance.setAttribute("datatype", "scalar");
            final Element toleranceValue = this.introspection.createElement("VALUE");
            toleranceValue.setTextContent(String.valueOf(designConstraint.getTolerance()));
            tolerance.appendChild(toleranceValue);
            this.appendElement(tolerance, element);
        }
        return constraintCategory;
    }

    /**
     * Returns the inherited root of the input tree, which the constructor has already filled
     * completely.
     */
    public Element getInputIntroElement() {
        return this.inputCategoryElement;
    }

    /**
     * Returns the inherited root of the output tree, which, unlike the input tree, also contains
     * the export-files category.
     */
    public Element getOutputIntroElement() {
        return this.outputCategoryElement;
    }


    /**
     * Builds a PARAMETER named "all" with datatype "designdb" that wraps a DATA_MODEL marked
     * hidden_intro. That model holds the database goals serialized to XML and converted into a DOM
     * element. If the serialization or conversion throws, the error is logged at SEVERE and
     * execution continues with dbModel still null.
     */
    private Element createDesignDbElement(final String iconKey) {
        final Element designDbElement = this.introspection.createElement("PARAMETER");
        designDbElement.setAttribute("name", "all");
        designDbElement.setAttribute("node_name", "design.db");
        designDbElement.setAttribute("datatype", "designdb");
        designDbElement.setAttribute("icon", iconKey);
        designDbElement.setAttribute("label", ENTIRE_DB_LABEL);

        final Element dbModelElement = this.introspection.createElement("DATA_MODEL");
        dbModelElement.setAttribute("hidden_intro", "true");

        Element dbModel = null;
        try {
            dbModel = XMLUtils.xmlElementToDomElement(this.frontierDesignDB.getGoals().toXMLElement());
        } catch (final Exception e) {
            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, "Error Creating DesignDB Element", e);
        }
        // The converted element belongs to another document, so adoptNode moves it into the
        // introspection document; appendChild would not accept a node owned by a different
        // document.
        final Element parameterElement = (Element) this.introspection.adoptNode(dbModel);

        dbModelElement.appendChild(parameterElement);

        designDbElement.appendChild(dbModelElement);
        return designDbElement;
    }

    /**
     * Computes the path with generatePathFromNode while the file element is still detached, then
     * appends "/" and the extension to form node_path. Only after that is the element attached
     * under exportFiles.
     */
    private void addParameterChildToExportFilesElement(final String iconKey, final String fileExtension) {
        final Element fileElement = this.createDesignDbFileParameter(iconKey, fileExtension);
        final String path = this.generatePathFromNode(fileElement);
        fileElement.setAttribute("node_path", path + "/" + fileExtension);
        this.exportFiles.appendChild(fileElement);
    }

    /**
     * Falls back to OUTPUT_DB_NAME when the database name is null, and picks the label suffix by
     * matching the extension against the three known constants. Any other extension leaves the
     * label as the bare name. For a database named "wing" and DES_FILE_EXTENSION, the label is
     * "wing DES file" and the VALUE text is "wing" followed by that extension.
     */
    private Element createDesignDbFileParameter(final String iconKey, final String fileExtension) {
        String name = this.frontierDesignDB.getName();
        if (name == null) {
            name = OUTPUT_DB_NAME;
        }
        String label = name;
        if (OBJ_FILE_EXTENSION.equals(fileExtension)) {
            label = label + OBJ_FILE_LABEL;
        } else if (DES_FILE_EXTENSION.equals(fileExtension)) {
            label = label + DES_FILE_LABEL;
        } else if (DDB_FILE_EXTENSION.equals(fileExtension)) {
            label = label + DDB_FILE_LABEL;
        }
        final Element designDbElement = this.introspection.createElement("PARAMETER");
        designDbElement.setAttribute("name", name);
        designDbElement.setAttribute("datatype", "file");
        designDbElement.setAttribute("icon", iconKey);
        designDbElement.setAttribute("label", label);

        final Element valueElement = this.introspection.createElement("VALUE");
        valueElement.setAttribute("name", "value");
        valueElement.setTextContent(name + fileExtension);

        this.appendElement(valueElement, designDbElement);
        return designDbElement;
    }

}
