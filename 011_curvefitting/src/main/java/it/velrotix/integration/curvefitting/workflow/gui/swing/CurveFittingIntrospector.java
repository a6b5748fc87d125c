/*
 * Builds a fixed XML tree that describes the ports a curve-fitting node offers: input curve
 * parameters, target curve parameters, and output values from a set of fitting measures.
 * getXMLIntrospection creates one document and hands it to three private factory classes in turn
 * (input, target, output). Each factory returns a folder element, and the root collects the three
 * folders. Folder elements carry a display name and an icon. Leaf PARAMETER elements carry a port
 * type, curve or output-method keys, and a datatype of vector or scalar. The input and target
 * factories share BezierElement, which picks its labels and icons from the port type it is given,
 * and the tree is built from constants alone without reading the wrapped node.
 */
package it.velrotix.integration.curvefitting.workflow.gui.swing;

import it.velrotix.integration.curvefitting.methods.CurveMethodFactory.CurveMethodKey;
import it.velrotix.integration.curvefitting.methods.OutputMethodFactory.OutputMethodKey;
import it.velrotix.integration.curvefitting.methods.OutputMethodFactory.OutputMethodValueKey;
import it.velrotix.integration.curvefitting.methods.input.BezierCurveMethod.BezierCurveMethodKey;
import it.velrotix.integration.curvefitting.methods.input.DirectCurveMethod.DirectCurveMethodKey;
import it.velrotix.integration.curvefitting.methods.output.advanced.CorridorAbsoluteMethod.CorridorAbsoluteAttribute;
import it.velrotix.integration.curvefitting.methods.output.advanced.CorridorPercentileMethod.CorridorPercentileAttribute;
import it.velrotix.integration.curvefitting.workflow.CurveFittingNode;
import it.velrotix.integration.curvefitting.workflow.library.CurveFittingNodeManager;
import it.velrotix.integration.utils.Introspector;
import it.velrotix.util.XMLUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The node goes to the Introspector superclass constructor and is not read again anywhere in this
 * class.
 */
public class CurveFittingIntrospector extends Introspector<CurveFittingNode> {
    /**
     * Tag names of the three top-level folders under the INTROSPECTION root, one folder per port
     * type.
     */
    public static final String TARGET_METHOD_TAG = "TARGET_METHOD";
    public static final String INPUT_METHOD_TAG = "INPUT_METHOD";
    public static final String OUTPUT_METHOD_TAG = "OUTPUT_METHOD";
    /**
     * GROUP_ATTR separates the target's direct Y leaf (group 0) from the Bezier leaves (group 1).
     * On the input side, only the Bezier leaves carry a group at all.
     */
    public static final String GROUP_ATTR = "group";
    public static final String TYPE_ATTR = "type";
    /**
     * METHOD_KEY_ATTR and OUTPUT_KEY_ATTR appear only on OUTPUT leaves. CURVE_KEY_ATTR and
     * PARAMETER_KEY_ATTR appear only on INPUT and TARGET leaves.
     */
    public static final String METHOD_KEY_ATTR = "method";
    public static final String CURVE_KEY_ATTR = "curve";
    public static final String PARAMETER_KEY_ATTR = "parameter";
    public static final String OUTPUT_KEY_ATTR ="output";
    /**
     * Icon names by colour: green marks input, red marks target, and blue marks output. Chart
     * icons go on leaves and folder icons go on folders.
     */
    private static final String CHART_RED_ICON = "chart_red";
    private static final String CHART_GREEN_ICON = "chart_green";
    private static final String CHART_BLUE_ICON = "chart_blue";
    private static final String FOLDER_BLUE_ICON = "folder_blue";
    private static final String FOLDER_RED_ICON = "folder_red";
    private static final String FOLDER_GREEN_ICON = "folder_green";

    /**
     * Labels that the CurveFittingPortType constants take as their toString text. Each is looked
     * up by key through CurveFittingNodeManager.getString once, when the class is initialised.
     */
    public static final String INPUT_LABEL = CurveFittingNodeManager.getString("curvefitting.intro.element.label.input_curve_type");
    public static final String TARGET_LABEL = CurveFittingNodeManager.getString("curvefitting.intro.element.label.target_curve_type");
    public static final String OUTPUT_LABEL = CurveFittingNodeManager.getString("curvefitting.intro.element.label.output_method_type");

    /**
     * Display names for folders and leaves, each resolved once by key at class initialisation.
     * Input and target variants of the same Bezier parameter use separate keys, so the two
     * subtrees show different names.
     */
    private static final String TARGET_BEZIER_XC_LABEL = CurveFittingNodeManager.getString("curvefitting.intro.element.label.target_bezier_xc");
    private static final String INPUT_BEZIER_XC_LABEL = CurveFittingNodeManager.getString("curvefitting.intro.element.label.input_bezier_xc");
    private static final String TARGET_BEZIER_YC_LABEL = CurveFittingNodeManager.getString("curvefitting.intro.element.label.target_bezier_yc");
    private static final String INPUT_BEZIER_YC_LABEL = CurveFittingNodeManager.getString("curvefitting.intro.element.label.input_bezier_yc");
    private static final String TARGET_BEZIER_X_LABEL = CurveFittingNodeManager.getString("curvefitting.intro.element.label.target_bezier_x");
    private static final String INPUT_BEZIER_X_LABEL = CurveFittingNodeManager.getString("curvefitting.intro.element.label.input_bezier_x");
    private static final String TARGET_BEZIER_FOLDER_LABEL = CurveFittingNodeManager.getString("curvefitting.intro.element.label.bezier");
    private static final String TARGET_Y_LABEL = CurveFittingNodeManager.getString("curvefitting.intro.element.label.targer_y");
    private static final String TARGET_CURVE_FOLDER_LABEL = CurveFittingNodeManager.getString("curvefitting.intro.element.label.target_curves");
    private static final String ABSOLUTE_RESIDUAL_LABEL = CurveFittingNodeManager.getString("curvefitting.intro.element.label.abs_residual");
    private static final String RELATIVE_RESIDUAL_LABEL = CurveFittingNodeManager.getString("curvefitting.intro.element.label.rel_residual");
    private static final String RESIDUAL_VECTOR_FOLDER_LABEL = CurveFittingNodeManager.getString("curvefitting.intro.element.label.residual_vector");
    private static final String CORRIDOR_PERCENT_ERROR_LABEL = CurveFittingNodeManager.getString("curvefitting.intro.element.label.corridor_perc_err");
    private static final String CORRIDOR_PERCENTILE_FOLDER_LABEL = CurveFittingNodeManager.getString("curvefitting.intro.element.label.corridor_perc");
    private static final String CORRIDOR_ABSOLUTE_ERROR_LABEL = CurveFittingNodeManager.getString("curvefitting.intro.element.label.corridor_abs_err");
    private static final String CORRIDOR_ABSOLUTE_FOLDER_LABEL = CurveFittingNodeManager.getString("curvefitting.intro.element.label.corridor_abs");
    private static final String CORRIDOR_METHOD_LABEL = CurveFittingNodeManager.getString("curvefitting.intro.element.label.corridor");
    private static final String DETERMINATION_ERROR_LABEL = CurveFittingNodeManager.getString("curvefitting.intro.element.label.determination");
    private static final String COEFF_OF_DETERMINATION_FOLDER_LABEL = CurveFittingNodeManager.getString("curvefitting.intro.element.label.determination_coeff");
    private static final String MAX_POINT_Y_LABEL = CurveFittingNodeManager.getString("curvefitting.intro.element.label.max_point_y");
    private static final String MAX_POINT_X_LABEL = CurveFittingNodeManager.getString("curvefitting.intro.element.label.max_point_x");
    private static final String MAX_ERROR_LABEL = CurveFittingNodeManager.getString("curvefitting.intro.element.label.max_error");
    private static final String MAXIMUM_LABEL = CurveFittingNodeManager.getString("curvefitting.intro.element.label.max");
    private static final String MIN_POINT_Y_LABEL = CurveFittingNodeManager.getString("curvefitting.intro.element.label.min_point_y");
    private static final String MIN_POINT_X_LABEL = CurveFittingNodeManager.getString("curvefitting.intro.element.label.min_point_x");
    private static final String MIN_ERROR_LABEL = CurveFittingNodeManager.getString("curvefitting.intro.element.label.min_err");
    private static final String MINIMUM_FOLDER_LABEL = CurveFittingNodeManager.getString("curvefitting.intro.element.label.min");
    private static final String AVG_ERROR_LABEL = CurveFittingNodeManager.getString("curvefitting.intro.element.label.avg_error");
    private static final String AVERAGE_FOLDER_LABEL = CurveFittingNodeManager.getString("curvefitting.intro.element.label.avg");
    private static final String MEAN_SQUARE_ERROR_FOLDER_LABEL = CurveFittingNodeManager.getString("curvefitting.intro.element.label.mse_error");
    private static final String MEAN_SQUARE_FOLDER_LABEL = CurveFittingNodeManager.getString("curvefitting.intro.element.label.mse");
    private static final String OUTPUT_TARGET_Y_AS_OUTPUT_LABEL = CurveFittingNodeManager.getString("curvefitting.intro.element.label.target_y_out");
    private static final String OUTPUT_INPUT_Y_AS_OUTPUT_LABEL = CurveFittingNodeManager.getString("curvefitting.intro.element.label.input_y_out");
    private static final String OUPUT_CURVES_FOLDER_LABEL = CurveFittingNodeManager.getString("curvefitting.intro.element.label.output_curves");
    private static final String BASIC_ALGORITHM__FOLDER_LABEL = CurveFittingNodeManager.getString("curvefitting.intro.element.label.basic_alg");
    private static final String ADVANCED_ALGORITHM_FOLDER_LABEL = CurveFittingNodeManager.getString("curvefitting.intro.element.label.advanced_alg");
    private static final String OUTPUT_FOLDER_LABEL = CurveFittingNodeManager.getString("curvefitting.intro.element.label.output");

    private static final String INPUT_BEZIER_LABEL = CurveFittingNodeManager.getString("curvefitting.intro.element.label.input_bezier");

    private static final String INPUT_Y_LABEL = CurveFittingNodeManager.getString("curvefitting.intro.element.label.input_y");
    private static final String INPUT_CURVE_FOLDER_LABEL = CurveFittingNodeManager.getString("curvefitting.intro.element.label.input_curve");

    /**
     * Only passes the node to the Introspector constructor; the throws clause lets any exception
     * from that constructor propagate to the caller.
     */
    public CurveFittingIntrospector(CurveFittingNode node) throws Exception {
        super(node);
    }

    /**
     * Returns false on every call. getXMLIntrospection builds the same tree from constants each
     * time, so no node state can change what it would produce.
     */
    public boolean introspectionNeedsRefresh() {
        return false;
    }

    /**
     * Builds a new tree on every call: a new document, new factory instances, and the three
     * folders appended in input, target, output order, which is the order they appear under the
     * root. The tree holds 23 PARAMETER leaves in all: four input, four target and fifteen output.
     */
    public Element getXMLIntrospection() {
        // Every element below is created by this one document, so all nodes share an owner
        // document and can be appended to one another without importing.
        Document document = XMLUtils.safeNewDocument();
        Element root = document.createElement("INTROSPECTION");

        InputCurveElementFactory inputFactory = new InputCurveElementFactory();
        TargetCurveElementFactory targetFactory = new TargetCurveElementFactory();
        OutputMethodsElementFactory outputFactory = new OutputMethodsElementFactory();

        root.appendChild(inputFactory.getElement(document));
        root.appendChild(targetFactory.getElement(document));
        root.appendChild(outputFactory.getElement(document));

        return root;
    }


    /**
     * Makes the three Bezier parameter leaves for one port type. The caller must call setPortType
     * first, because each getter reads the type for the label, the icon and the type attribute. If
     * the type is never set, isInput returns false, so the target labels and red icon are used and
     * the type attribute is given null.
     */
    private class BezierElement{
        /**
         * Port type for the leaves this instance makes; null until setPortType runs.
         */
        private CurveFittingPortType type;

        /**
         * Leaf for the Bezier X vector, keyed by curve BEZIER and parameter X, with group 1. For
         * example, INPUT gives INPUT_BEZIER_X_LABEL with the green chart icon, while TARGET gives
         * TARGET_BEZIER_X_LABEL with the red chart icon.
         */
        public Element getBezierX(Document document){
            Element bezier_x = document.createElement("PARAMETER");
            XMLUtils.setStringAttribute(bezier_x,"name",isInput() ? INPUT_BEZIER_X_LABEL : TARGET_BEZIER_X_LABEL);
            XMLUtils.setStringAttribute(bezier_x,"datatype","vector");
            XMLUtils.setEnumAttribute(bezier_x,TYPE_ATTR,type);
            XMLUtils.setEnumAttribute(bezier_x,CURVE_KEY_ATTR, CurveMethodKey.BEZIER);
            XMLUtils.setEnumAttribute(bezier_x,PARAMETER_KEY_ATTR, BezierCurveMethodKey.X);
            XMLUtils.setIntAttribute(bezier_x,GROUP_ATTR,1);
            XMLUtils.setStringAttribute(bezier_x, "icon",isInput() ? CHART_GREEN_ICON : CHART_RED_ICON);

            return bezier_x;
        }

        public void setPortType(CurveFittingPortType type){
            this.type = type;
        }

        /**
         * Same shape as getBezierX, keyed YC; only the label and the parameter key differ. The
         * attributes are set in a different order, which does not change the element's attribute
         * set.
         */
        public Element getBezierYC(Document document){
            Element bezier_yc = document.createElement("PARAMETER");
            XMLUtils.setStringAttribute(bezier_yc,"name",isInput() ? INPUT_BEZIER_YC_LABEL : TARGET_BEZIER_YC_LABEL);
            XMLUtils.setStringAttribute(bezier_yc, "datatype","vector");
            XMLUtils.setEnumAttribute(bezier_yc, TYPE_ATTR,type);
            XMLUtils.setEnumAttribute(bezier_yc,CURVE_KEY_ATTR, CurveMethodKey.BEZIER);
            XMLUtils.setEnumAttribute(bezier_yc,PARAMETER_KEY_ATTR,BezierCurveMethodKey.YC);
            XMLUtils.setStringAttribute(bezier_yc,"icon",isInput() ? CHART_GREEN_ICON : CHART_RED_ICON);
            XMLUtils.setIntAttribute(bezier_yc, GROUP_ATTR,1);
            return bezier_yc;
        }

        /**
         * Leaf keyed XC. Both factories append this one first, then YC, then X, so every Bezier
         * folder lists its children in that order.
         */
        public Element getBezierXC(Document document){
            Element bezier_xc = document.createElement("PARAMETER");
            XMLUtils.setStringAttribute(bezier_xc,"name",isInput() ? INPUT_BEZIER_XC_LABEL : TARGET_BEZIER_XC_LABEL);
            XMLUtils.setStringAttribute(bezier_xc, "datatype","vector");
            XMLUtils.setIntAttribute(bezier_xc, GROUP_ATTR,1);
            XMLUtils.setEnumAttribute(bezier_xc, TYPE_ATTR,type);
            XMLUtils.setEnumAttribute(bezier_xc,CURVE_KEY_ATTR,CurveMethodKey.BEZIER);
            XMLUtils.setEnumAttribute(bezier_xc,PARAMETER_KEY_ATTR,BezierCurveMethodKey.XC);
            XMLUtils.setStringAttribute(bezier_xc,"icon",isInput() ? CHART_GREEN_ICON : CHART_RED_ICON);

            return bezier_xc;
        }

        /**
         * Compares by identity, which is exact for enum constants. Any other value, null included,
         * counts as non-input and so selects the target labels and red icons.
         */
        private boolean isInput() {
            return type == CurveFittingPortType.INPUT;
        }
    }

    /**
     * Builds the TARGET_METHOD folder, with a direct Y leaf followed by a Bezier subfolder; the
     * append order fixes that child order.
     */
    private class TargetCurveElementFactory{
        public Element getElement(Document document) {
            Element target = document.createElement(TARGET_METHOD_TAG);
            XMLUtils.setStringAttribute(target, "name",TARGET_CURVE_FOLDER_LABEL);
            XMLUtils.setStringAttribute(target, "icon",FOLDER_RED_ICON);

            target.appendChild(getTargetDirectElement(document));
            target.appendChild(getTargetBezierElement(document));
            return target;
        }

        /**
         * Target Y vector keyed DIRECT/Y with group 0, which sets it apart from the group-1 Bezier
         * leaves next to it. The input counterpart has no group attribute.
         */
        private Element getTargetDirectElement(Document document) {
            Element y_values = document.createElement("PARAMETER");
            XMLUtils.setStringAttribute(y_values, "name",TARGET_Y_LABEL);
            XMLUtils.setIntAttribute(y_values,GROUP_ATTR,0);
            XMLUtils.setEnumAttribute(y_values, TYPE_ATTR,CurveFittingPortType.TARGET);
            XMLUtils.setEnumAttribute(y_values,CURVE_KEY_ATTR,CurveMethodKey.DIRECT);
            XMLUtils.setEnumAttribute(y_values,PARAMETER_KEY_ATTR,DirectCurveMethodKey.Y);
            XMLUtils.setStringAttribute(y_values,"datatype","vector");
            XMLUtils.setStringAttribute(y_values,"icon",CHART_RED_ICON);

            return y_values;
        }

        /**
         * A fresh BezierElement is set to TARGET before any getter runs, so all three leaves get
         * target labels, red icons and the TARGET type.
         */
        private Element getTargetBezierElement(Document document) {
            Element bezierElement = document.createElement("ELEMENT");
            XMLUtils.setStringAttribute(bezierElement,"name",TARGET_BEZIER_FOLDER_LABEL);
            XMLUtils.setStringAttribute(bezierElement,"icon",FOLDER_RED_ICON);

            BezierElement bezier = new BezierElement();
            bezier.setPortType(CurveFittingPortType.TARGET);
            bezierElement.appendChild(bezier.getBezierXC(document));
            bezierElement.appendChild(bezier.getBezierYC(document));
            bezierElement.appendChild(bezier.getBezierX(document));
            return bezierElement;
        }
    }

    /**
     * Builds the OUTPUT_METHOD folder with three subfolders: forwarded curves, basic measures and
     * advanced measures. Each leaf is typed OUTPUT, names its output method in METHOD_KEY_ATTR,
     * and names which value of that method it carries in OUTPUT_KEY_ATTR.
     */
    private class OutputMethodsElementFactory {
        public Element getElement(Document document) {
            Element output = document.createElement(OUTPUT_METHOD_TAG);
            XMLUtils.setStringAttribute(output, "name",OUTPUT_FOLDER_LABEL);
            XMLUtils.setStringAttribute(output,"icon",FOLDER_BLUE_ICON);

            output.appendChild(createOutputCurvesElement(document));
            output.appendChild(createBasicMethodsElement(document));
            output.appendChild(createAdvancedMethodsElement(document));

            return output;
        }

        /**
         * Holds only the corridor subtree, which is the one part of the output tree whose leaves
         * carry EDITABLE children.
         */
        private Element createAdvancedMethodsElement(Document document) {
            Element advanced = document.createElement("ELEMENT");
            XMLUtils.setStringAttribute(advanced,"name",ADVANCED_ALGORITHM_FOLDER_LABEL);
            XMLUtils.setStringAttribute(advanced,"icon",FOLDER_BLUE_ICON);


            advanced.appendChild(getCorridorTree(document));

            return advanced;
        }

        /**
         * Appends the six basic subtrees in this order: MSE, average, minimum, maximum,
         * coefficient of determination, and residuals. The folder shows them in the same order.
         */
        private Element createBasicMethodsElement(Document document) {
            Element basic = document.createElement("ELEMENT");
            XMLUtils.setStringAttribute(basic,"name",BASIC_ALGORITHM__FOLDER_LABEL);
            XMLUtils.setStringAttribute(basic,"icon",FOLDER_BLUE_ICON);

            basic.appendChild(getMeanSquareErrorTree(document));
            basic.appendChild(getAverageErrorTree(document));
            basic.appendChild(getMinErrorTree(document));
            basic.appendChild(getMaxErrorTree(document));
            basic.appendChild(getRSquaredErrorTree(document));
            basic.appendChild(getResidualElement(document));

            return basic;
        }

        /**
         * Folder for the two curve-forwarding leaves, with the input curve first and the target
         * curve second.
         */
        private Element createOutputCurvesElement(Document document) {
            Element curves = document.createElement("ELEMENT");
            XMLUtils.setStringAttribute(curves, "name",OUPUT_CURVES_FOLDER_LABEL);
            XMLUtils.setStringAttribute(curves, "icon",FOLDER_BLUE_ICON);

            curves.appendChild(createOutputCurvesYElement(document));
            curves.appendChild(createOutputCurvesTargetElement(document));

            return curves;
        }

        /**
         * Forwards the input curve as an output, using method CURVE_FORWARD with value
         * INPUT_CURVE. It is a vector, unlike the scalar measures.
         */
        private Element createOutputCurvesYElement(Document document) {
            Element inputY = document.createElement("PARAMETER");
            XMLUtils.setStringAttribute(inputY, "name",OUTPUT_INPUT_Y_AS_OUTPUT_LABEL);
            XMLUtils.setEnumAttribute(inputY, OUTPUT_KEY_ATTR, OutputMethodValueKey.INPUT_CURVE);
            XMLUtils.setEnumAttribute(inputY, TYPE_ATTR,CurveFittingPortType.OUTPUT);
            XMLUtils.setEnumAttribute(inputY, METHOD_KEY_ATTR, OutputMethodKey.CURVE_FORWARD);
            XMLUtils.setStringAttribute(inputY, "datatype","vector");
            XMLUtils.setStringAttribute(inputY, "icon",CHART_BLUE_ICON);

            return inputY;
        }

        /**
         * Same as the input-curve leaf except for its name and the output key TARGET_CURVE; both
         * share method CURVE_FORWARD.
         */
        private Element createOutputCurvesTargetElement(Document document) {
            Element targetY = document.createElement("PARAMETER");
            XMLUtils.setStringAttribute(targetY, "name",OUTPUT_TARGET_Y_AS_OUTPUT_LABEL);
            XMLUtils.setEnumAttribute(targetY, OUTPUT_KEY_ATTR, OutputMethodValueKey.TARGET_CURVE);
            XMLUtils.setEnumAttribute(targetY, TYPE_ATTR,CurveFittingPortType.OUTPUT);
            XMLUtils.setEnumAttribute(targetY, METHOD_KEY_ATTR, OutputMethodKey.CURVE_FORWARD);
            XMLUtils.setStringAttribute(targetY, "datatype","vector");
            XMLUtils.setStringAttribute(targetY, "icon",CHART_BLUE_ICON);

            return targetY;
        }

        /**
         * Folder holding one scalar leaf with method MSE and value ERROR. The folder's name is set
         * after the leaf is created; both are complete before the leaf is appended, so this order
         * changes nothing.
         */
        private Element getMeanSquareErrorTree(Document document) {
            Element element = document.createElement("ELEMENT");
            XMLUtils.setStringAttribute(element, "icon",FOLDER_BLUE_ICON);
            Element error = document.createElement("PARAMETER");

            XMLUtils.setStringAttribute(element, "name",MEAN_SQUARE_FOLDER_LABEL);
            XMLUtils.setStringAttribute(error,"name",MEAN_SQUARE_ERROR_FOLDER_LABEL);
            XMLUtils.setEnumAttribute(error,OUTPUT_KEY_ATTR,OutputMethodValueKey.ERROR);
            XMLUtils.setEnumAttribute(error, TYPE_ATTR,CurveFittingPortType.OUTPUT);
            XMLUtils.setEnumAttribute(error, METHOD_KEY_ATTR, OutputMethodKey.MSE);
            XMLUtils.setStringAttribute(error, "datatype","scalar");
            XMLUtils.setStringAttribute(error,"icon", CHART_BLUE_ICON);

            element.appendChild(error);
            return element;
        }

        /**
         * Same layout as the MSE tree, with method AVG and the average labels.
         */
        private Element getAverageErrorTree(Document document) {
            Element element = document.createElement("ELEMENT");
            XMLUtils.setStringAttribute(element,"icon",FOLDER_BLUE_ICON);
            XMLUtils.setStringAttribute(element,"name",AVERAGE_FOLDER_LABEL);
            Element error = document.createElement("PARAMETER");

            XMLUtils.setStringAttribute(error,"name",AVG_ERROR_LABEL);
            XMLUtils.setEnumAttribute(error, OUTPUT_KEY_ATTR,OutputMethodValueKey.ERROR);
            XMLUtils.setEnumAttribute(error, TYPE_ATTR,CurveFittingPortType.OUTPUT);
            XMLUtils.setEnumAttribute(error, METHOD_KEY_ATTR, OutputMethodKey.AVG);
            XMLUtils.setStringAttribute(error, "datatype","scalar");
            XMLUtils.setStringAttribute(error, "icon",CHART_BLUE_ICON);

            element.appendChild(error);
            return element;
        }

        /**
         * Minimum folder with three scalar leaves that share method MIN and differ only in value
         * key and label. The keys are ERROR, then POINT_X, then POINT_Y, which is also their child
         * order.
         */
        private Element getMinErrorTree(Document document) {
            Element element = document.createElement("ELEMENT");
            XMLUtils.setStringAttribute(element,"name",MINIMUM_FOLDER_LABEL);
            XMLUtils.setStringAttribute(element, "icon",FOLDER_BLUE_ICON);
            Element error = document.createElement("PARAMETER");
            Element point_x = document.createElement("PARAMETER");
            Element point_y = document.createElement("PARAMETER");


            XMLUtils.setStringAttribute(error,"name",MIN_ERROR_LABEL);
            XMLUtils.setEnumAttribute(error, OUTPUT_KEY_ATTR,OutputMethodValueKey.ERROR);
            XMLUtils.setStringAttribute(error, "datatype","scalar");
            XMLUtils.setEnumAttribute(error, TYPE_ATTR,CurveFittingPortType.OUTPUT);
            XMLUtils.setEnumAttribute(error, METHOD_KEY_ATTR, OutputMethodKey.MIN);
            XMLUtils.setStringAttribute(error, "icon",CHART_BLUE_ICON);

            XMLUtils.setStringAttribute(point_x,"name",MIN_POINT_X_LABEL);
            XMLUtils.setEnumAttribute(point_x, OUTPUT_KEY_ATTR,OutputMethodValueKey.POINT_X);
            XMLUtils.setStringAttribute(point_x, "datatype","scalar");
            XMLUtils.setEnumAttribute(point_x, TYPE_ATTR,CurveFittingPortType.OUTPUT);
            XMLUtils.setEnumAttribute(point_x, METHOD_KEY_ATTR, OutputMethodKey.MIN);
            XMLUtils.setStringAttribute(point_x, "icon",CHART_BLUE_ICON);

            XMLUtils.setStringAttribute(point_y,"name",MIN_POINT_Y_LABEL);
            XMLUtils.setEnumAttribute(point_y, OUTPUT_KEY_ATTR,OutputMethodValueKey.POINT_Y);
            XMLUtils.setStringAttribute(point_y, "datatype","scalar");
            XMLUtils.setEnumAttribute(point_y, TYPE_ATTR,CurveFittingPortType.OUTPUT);
            XMLUtils.setEnumAttribute(point_y, METHOD_KEY_ATTR, OutputMethodKey.MIN);
            XMLUtils.setStringAttribute(point_y, "icon",CHART_BLUE_ICON);

            element.appendChild(error);
            element.appendChild(point_x);
            element.appendChild(point_y);
            return element;
        }

        /**
         * Mirrors getMinErrorTree with method MAX and the max labels, keeping the same child
         * order: error, x, y.
         */
        private Element getMaxErrorTree(Document document) {
            Element element = document.createElement("ELEMENT");
            XMLUtils.setStringAttribute(element,"name",MAXIMUM_LABEL);
            XMLUtils.setStringAttribute(element, "icon",FOLDER_BLUE_ICON);

            Element error = document.createElement("PARAMETER");
            Element point_x = document.createElement("PARAMETER");
            Element point_y = document.createElement("PARAMETER");

            XMLUtils.setStringAttribute(error,"name",MAX_ERROR_LABEL);
            XMLUtils.setEnumAttribute(error, OUTPUT_KEY_ATTR,OutputMethodValueKey.ERROR);
            XMLUtils.setStringAttribute(error, "datatype","scalar");
            XMLUtils.setEnumAttribute(error, TYPE_ATTR,CurveFittingPortType.OUTPUT);
            XMLUtils.setEnumAttribute(error, METHOD_KEY_ATTR, OutputMethodKey.MAX);
            XMLUtils.setStringAttribute(error, "icon",CHART_BLUE_ICON);

            XMLUtils.setStringAttribute(point_x,"name",MAX_POINT_X_LABEL);
            XMLUtils.setEnumAttribute(point_x, OUTPUT_KEY_ATTR,OutputMethodValueKey.POINT_X);
            XMLUtils.setStringAttribute(point_x, "datatype","scalar");
            XMLUtils.setEnumAttribute(point_x, TYPE_ATTR,CurveFittingPortType.OUTPUT);
            XMLUtils.setEnumAttribute(point_x, METHOD_KEY_ATTR, OutputMethodKey.MAX);
            XMLUtils.setStringAttribute(point_x, "icon",CHART_BLUE_ICON);

            XMLUtils.setStringAttribute(point_y,"name",MAX_POINT_Y_LABEL);
            XMLUtils.setEnumAttribute(point_y,OUTPUT_KEY_ATTR,OutputMethodValueKey.POINT_Y);
            XMLUtils.setStringAttribute(point_y, "datatype","scalar");
            XMLUtils.setEnumAttribute(point_y, TYPE_ATTR,CurveFittingPortType.OUTPUT);
            XMLUtils.setEnumAttribute(point_y, METHOD_KEY_ATTR, OutputMethodKey.MAX);
            XMLUtils.setStringAttribute(point_y, "icon",CHART_BLUE_ICON);

            element.appendChild(error);
            element.appendChild(point_x);
            element.appendChild(point_y);
            return element;
        }

        /**
         * Folder with one scalar leaf using method COEFFICIENT_DETERMINATION and value ERROR, the
         * same value key the other single-leaf measures use.
         */
        private Element getRSquaredErrorTree(Document document) {
            Element element = document.createElement("ELEMENT");

            XMLUtils.setStringAttribute(element,"name",COEFF_OF_DETERMINATION_FOLDER_LABEL);
            XMLUtils.setStringAttribute(element, "icon",FOLDER_BLUE_ICON);
            Element error = document.createElement("PARAMETER");

            XMLUtils.setStringAttribute(error,"name",DETERMINATION_ERROR_LABEL);
            XMLUtils.setEnumAttribute(error,OUTPUT_KEY_ATTR,OutputMethodValueKey.ERROR);
            XMLUtils.setEnumAttribute(error, TYPE_ATTR,CurveFittingPortType.OUTPUT);
            XMLUtils.setEnumAttribute(error, METHOD_KEY_ATTR, OutputMethodKey.COEFFICIENT_DETERMINATION);
            XMLUtils.setStringAttribute(error, "datatype","scalar");
            XMLUtils.setStringAttribute(error,"icon", CHART_BLUE_ICON);

            element.appendChild(error);
            return element;
        }

        /**
         * The absolute subtree is built first but appended second, so the folder lists percentile
         * before absolute. Append order, not creation order, sets the child order.
         */
        private Element getCorridorTree(Document document){
            Element element = document.createElement("ELEMENT");
            XMLUtils.setStringAttribute(element, "name",CORRIDOR_METHOD_LABEL);
            XMLUtils.setStringAttribute(element,"icon",FOLDER_BLUE_ICON);

            Element absolute = getCorridorAbsoluteElement(document);
            Element percentile = getCorridorPercentileElement(document);
            element.appendChild(percentile);

            element.appendChild(absolute);
            return element;
        }

        /**
         * Unlike the basic measure leaves, this scalar leaf has a child: an EDITABLE element
         * carrying the corridor's adjustable absolute value.
         */
        private Element getCorridorAbsoluteElement(Document document) {
            Element absolute = document.createElement("ELEMENT");
            XMLUtils.setStringAttribute(absolute,"icon",FOLDER_BLUE_ICON);
            Element absolute_error = document.createElement("PARAMETER");

            XMLUtils.setStringAttribute(absolute,"name",CORRIDOR_ABSOLUTE_FOLDER_LABEL);
            XMLUtils.setStringAttribute(absolute_error,"name",CORRIDOR_ABSOLUTE_ERROR_LABEL);
            XMLUtils.setEnumAttribute(absolute_error,OUTPUT_KEY_ATTR,OutputMethodValueKey.ERROR);
            XMLUtils.setStringAttribute(absolute_error, "datatype","scalar");
            XMLUtils.setEnumAttribute(absolute_error, TYPE_ATTR,CurveFittingPortType.OUTPUT);
            XMLUtils.setEnumAttribute(absolute_error, METHOD_KEY_ATTR, OutputMethodKey.CORRIDOR_ABS);
            XMLUtils.setStringAttribute(absolute_error,"icon", CHART_BLUE_ICON);

            absolute_error.appendChild(getCorridorAbsoluteEditableValue(document));
            absolute.appendChild(absolute_error);
            return absolute;
        }

        /**
         * Editable absolute value with a default of 5.0, a minimum of 0.0 and no maximum
         * attribute. hidden_intro is set to true, and the key comes from the absolute corridor
         * method's attribute enum.
         */
        private Element getCorridorAbsoluteEditableValue(Document document){
            Element editableParameter = document.createElement("EDITABLE");
            XMLUtils.setBooleanAttribute(editableParameter,"hidden_intro",true);
            XMLUtils.setEnumAttribute(editableParameter, "key",CorridorAbsoluteAttribute.ABSOLUTE_VALUE);
            XMLUtils.setDoubleAttribute(editableParameter, "value",5.0);
            XMLUtils.setDoubleAttribute(editableParameter, "minimum",0.0);
            XMLUtils.setStringAttribute(editableParameter, "datatype","scalar");
            return editableParameter;
        }

        /**
         * Editable percentile with a default of 5.0 and bounds of 0.0 and 100.0. For example, 5.0
         * lies within that range and 120 would not. The percentile attribute adds the maximum that
         * the absolute one lacks.
         */
        private Element getCorridorPercentileEditableValue(Document document){
            Element editableParameter = document.createElement("EDITABLE");
            XMLUtils.setBooleanAttribute(editableParameter,"hidden_intro",true);
            XMLUtils.setEnumAttribute(editableParameter, "key",CorridorPercentileAttribute.PERCENTILE_VALUE);
            XMLUtils.setDoubleAttribute(editableParameter, "value",5.0);
            XMLUtils.setDoubleAttribute(editableParameter, "minimum",0.0);
            XMLUtils.setDoubleAttribute(editableParameter,"maximum",100.0);
            XMLUtils.setStringAttribute(editableParameter, "datatype","scalar");
            return editableParameter;
        }

        /**
         * Percentile folder holding one scalar leaf with method CORRIDOR_PERC. Its EDITABLE child
         * is attached before the leaf goes into the folder.
         */
        private Element getCorridorPercentileElement(Document document) {
            Element percentile = document.createElement("ELEMENT");
            XMLUtils.setStringAttribute(percentile,"name",CORRIDOR_PERCENTILE_FOLDER_LABEL);
            XMLUtils.setStringAttribute(percentile,"icon",FOLDER_BLUE_ICON);

            Element percentile_error = document.createElement("PARAMETER");

            XMLUtils.setStringAttribute(percentile_error,"name",CORRIDOR_PERCENT_ERROR_LABEL);
            XMLUtils.setEnumAttribute(percentile_error,OUTPUT_KEY_ATTR,OutputMethodValueKey.ERROR);
            XMLUtils.setStringAttribute(percentile_error, "datatype","scalar");
            XMLUtils.setEnumAttribute(percentile_error, TYPE_ATTR,CurveFittingPortType.OUTPUT);
            XMLUtils.setEnumAttribute(percentile_error, METHOD_KEY_ATTR, OutputMethodKey.CORRIDOR_PERC);
            XMLUtils.setStringAttribute(percentile_error,"icon", CHART_BLUE_ICON);

            percentile_error.appendChild(getCorridorPercentileEditableValue(document));
            percentile.appendChild(percentile_error);
            return percentile;
        }

        /**
         * Residual folder, with the absolute leaf first and the relative leaf second.
         */
        private Element getResidualElement(Document document) {
            Element residual = document.createElement("ELEMENT");
            XMLUtils.setStringAttribute(residual,"name",RESIDUAL_VECTOR_FOLDER_LABEL);
            XMLUtils.setStringAttribute(residual,"icon",FOLDER_BLUE_ICON);

            residual.appendChild(getResidualAbsoluteElement(document));
            residual.appendChild(getResidualRelativeElement(document));

            return residual;
        }

        /**
         * Declared to return Node rather than Element; appendChild takes a Node, so the caller
         * needs no cast. The leaf is a vector with method RESIDUAL_REL and value ERROR.
         */
        private Node getResidualRelativeElement(Document document) {
            Element relativeResidual = document.createElement("PARAMETER");
            XMLUtils.setStringAttribute(relativeResidual,"name",RELATIVE_RESIDUAL_LABEL);
            XMLUtils.setEnumAttribute(relativeResidual,TYPE_ATTR,CurveFittingPortType.OUTPUT);
            XMLUtils.setEnumAttribute(relativeResidual, OUTPUT_KEY_ATTR, OutputMethodValueKey.ERROR);
            XMLUtils.setStringAttribute(relativeResidual,"datatype","vector");
            XMLUtils.setEnumAttribute(relativeResidual, METHOD_KEY_ATTR, OutputMethodKey.RESIDUAL_REL);
            XMLUtils.setStringAttribute(relativeResidual, "icon",CHART_BLUE_ICON);

            return relativeResidual;
        }

        /**
         * Absolute residual vector with method RESIDUAL_ABS and value ERROR, shaped like the
         * relative one apart from its label and method.
         */
        private Element getResidualAbsoluteElement(Document document) {
            Element absoluteResidual = document.createElement("PARAMETER");
            XMLUtils.setStringAttribute(absoluteResidual,"name",ABSOLUTE_RESIDUAL_LABEL);
            XMLUtils.setEnumAttribute(absoluteResidual,OUTPUT_KEY_ATTR,OutputMethodValueKey.ERROR);
            XMLUtils.setEnumAttribute(absoluteResidual,TYPE_ATTR,CurveFittingPortType.OUTPUT);
            XMLUtils.setStringAttribute(absoluteResidual,"datatype","vector");
            XMLUtils.setEnumAttribute(absoluteResidual, METHOD_KEY_ATTR, OutputMethodKey.RESIDUAL_ABS);
            XMLUtils.setStringAttribute(absoluteResidual,"icon",CHART_BLUE_ICON);

            return absoluteResidual;
        }
    }

    /**
     * Builds the INPUT_METHOD folder, with an input Y leaf followed by an input Bezier subfolder,
     * mirroring the target folder's layout.
     */
    private class InputCurveElementFactory {
        public Element getElement(Document document) {
            Element input = document.createElement(INPUT_METHOD_TAG);
            XMLUtils.setStringAttribute(input,"name",INPUT_CURVE_FOLDER_LABEL);
            XMLUtils.setStringAttribute(input,"icon",FOLDER_GREEN_ICON);

            input.appendChild(getInputCurveYElement(document));
            input.appendChild(getInputBezierElement(document));
            return input;
        }

        /**
         * Input Y vector keyed DIRECT/Y like the target one, but typed INPUT, with a green icon
         * and no group attribute.
         */
        private Element getInputCurveYElement(Document document) {
            Element y_values = document.createElement("PARAMETER");
            XMLUtils.setStringAttribute(y_values, "name",INPUT_Y_LABEL);
            XMLUtils.setEnumAttribute(y_values, TYPE_ATTR,CurveFittingPortType.INPUT);
            XMLUtils.setEnumAttribute(y_values,CURVE_KEY_ATTR,CurveMethodKey.DIRECT);
            XMLUtils.setEnumAttribute(y_values, PARAMETER_KEY_ATTR, DirectCurveMethodKey.Y);
            XMLUtils.setStringAttribute(y_values,"icon",CHART_GREEN_ICON);
            XMLUtils.setStringAttribute(y_values, "datatype","vector");
            return y_values;
        }

        /**
         * Same as the target Bezier folder, but with INPUT set before the getters run, which gives
         * input labels and green icons.
         */
        private Element getInputBezierElement(Document document) {
            Element bezierElement = document.createElement("ELEMENT");
            XMLUtils.setStringAttribute(bezierElement,"name",INPUT_BEZIER_LABEL);
            XMLUtils.setStringAttribute(bezierElement,"icon",FOLDER_GREEN_ICON);

            BezierElement bezier = new BezierElement();
            bezier.setPortType(CurveFittingPortType.INPUT);
            bezierElement.appendChild(bezier.getBezierXC(document));
            bezierElement.appendChild(bezier.getBezierYC(document));
            bezierElement.appendChild(bezier.getBezierX(document));

            return bezierElement;
        }
    }

    /**
     * Port types written into TYPE_ATTR on every leaf. Each constant carries a display label that
     * toString returns in place of the constant name.
     */
    public enum CurveFittingPortType{
        /**
         * The labels are static fields of the enclosing class, read when this enum is initialised.
         */
        INPUT(INPUT_LABEL),TARGET(TARGET_LABEL),OUTPUT(OUTPUT_LABEL);

        private final String label;

        CurveFittingPortType(String label){
            this.label=label;
        }

        @Override
        public String toString(){
            return label;
        }

    }
}
