/*
 * Exposes one heat power load of a SolidWorks study through ActiveX calls, both as an XML element
 * tree and as a target for input values addressed by path. createTree reads the current heat power
 * value and, if the load has them, the thermostat cut-off bounds and the temperature and time
 * curves. It turns these into ELEMENT and PARAMETER nodes. setInputParameters writes one value
 * between HeatPowerBeginEdit and HeatPowerEndEdit. When EndEdit returns 0 it reads the value back
 * to report whether it took effect; any other code becomes a SolidWorksException.
 */
package it.velrotix.integration.solidworks.activex.loadrestraint;

import it.velrotix.activex.Variant;
import it.velrotix.integration.solidworks.activex.SolidWorksException;
import it.velrotix.integration.solidworks.workflow.library.SolidWorksNodeManager;

import org.w3c.dom.Element;

/**
 * CONNECTOR WORKFLOW
 * INPUT KEY (SCALAR: heat power,and thermostat;  MATRIX: curves)
 * 
 * HEATPOWER [k]
 * |
 * |
 * ----> HEATPOWER [val_k]
 * |
 * |
 * ----> THERMOSTAT [k]
 * | ----> LOW VALUE [low_k]
 * | ----> UP VALUE [up_k]
 * |
 * |
 * ----> TEMPERATURE CURVE [csv matrix]
 *
 * |
 * |
 * ----> TIME CURVE [csv matrix]
 * 
 * CONNECTOR WORKFLOW
 * OUTPUT KEY (SCALAR: heat power,and thermostat;  MATRIX: curves)
 *  NONE
 */

public class CWHeatPower extends CWLoadsAndRestraints {
    /**
     * Path key for the heat power value itself, and the icon name used for both the tree root and
     * that parameter.
     */
    public static final String HEATPOWER_KEY_PARAM = "heatpower";
    /**
     * Path key for the thermostat group; a path naming it needs a fifth step naming one of the two
     * bound keys below.
     */
    private static final String THERMOSTAT_KEY = "heatpower_thermostat";
    private static final String THERMOSTAT_LOW_BOUND_KEY = "heatpower_low_value";
    private static final String THERMOSTAT_UP_BOUND_KEY = "heatpower_up_value";

    /**
     * Path keys for the two curves, whose values are matrices rather than scalars.
     */
    private static final String TEMP_CURVE_KEY = "heatpower_temp_curve";
    private static final String TIME_CURVE_KEY = "heatpower_time_curve";
    
    /**
     * Key of the tree root element, which resolves to "heatpower_k".
     */
    public static final String HEATPOWER_KEY = HEATPOWER_KEY_PARAM + "_k";


    /**
     * Builds this wrapper from an existing loads-and-restraints object by passing it straight to
     * the superclass constructor.
     */
    public CWHeatPower(CWLoadsAndRestraints cwLoadsAndRestraints) throws Exception {
        super(cwLoadsAndRestraints);
    }

    /**
     * Returns the magnitude parameter
     */
    private double getHPValue () throws Exception{
        return getDoubleProperty("HPValue");
    }

    /**
     * sets the magnitude parameter
     * @throws Exception
     */
    private void putHPValue (double value) throws Exception {
        putDoubleProperty("HPValue", value);
    }

    private void heatPowerBeginEdit () throws Exception{
        // HeatPowerBeginEdit's return value is not needed, so the Variant is released at once.
        callMethod("HeatPowerBeginEdit", new Object[0]).safeRelease();
    }

    private int heatPowerEndEdit () throws Exception{
        // The exit code of HeatPowerEndEdit is read as an int, where 0 means success to
        // setInputParameters. The Variant is released in finally even if getInt throws.
        Variant heatPowerEndEditResult = callMethod("HeatPowerEndEdit", new Object[0]);
        try {
            return heatPowerEndEditResult.getInt();
        }finally {
            if (heatPowerEndEditResult != null) {
                heatPowerEndEditResult.safeRelease();
            }
        }
    }

    /**
     * Maps a bound key to its slot in the cut-off temperature array: low is index 0, up is index
     * 1. Matching ignores case. Any other key throws.
     */
    private int getComponentIndexFromKey ( String componentKey) throws Exception{
        if (componentKey.equalsIgnoreCase(THERMOSTAT_LOW_BOUND_KEY)) {
            return 0;
        }
        else if (componentKey.equalsIgnoreCase(THERMOSTAT_UP_BOUND_KEY)) {
            return 1;
        }
        else {
            throw new SolidWorksException(ERROR_PARSING_LOAD_RESTRAINT_PATH+" "+getName()+": "+componentKey);
        }
    }

    /**
     * creates a tree containing all the secondary parameters related to magnitude
     * @throws Exception
     */
    @Override
    public Element createTree() throws Exception {
        // The root ELEMENT uses the load's name as both name and label, so the tree always has
        // this root plus the heat power PARAMETER. The thermostat and curve children are added
        // only when their flags are set.
        Element heatPowerTree = getDocument().createElement("ELEMENT");
        heatPowerTree.setAttribute("name", getName());
        heatPowerTree.setAttribute("label", getName());
        heatPowerTree.setAttribute("key", HEATPOWER_KEY);
        heatPowerTree.setAttribute("icon", HEATPOWER_KEY_PARAM);

        Element hpValue = getDocument().createElement("PARAMETER");
        // The display label comes from the node manager's string table under
        // "solidworks.label.parameter." plus the lowercase key, and the same pattern is used for
        // every child below.
        String labelKey = "solidworks.label.parameter." + HEATPOWER_KEY_PARAM.toLowerCase();
        String tmpname = SolidWorksNodeManager.getString(labelKey.trim());
        hpValue.setAttribute("key", HEATPOWER_KEY_PARAM);
        // The scalar is stored as its Java string form, e.g. 1500.0 becomes "1500.0".
        hpValue.setAttribute("value", getHPValue()+"");
        hpValue.setAttribute("isscalar", "true");
        hpValue.setAttribute("datatype", "scalar");
        hpValue.setAttribute("name", tmpname);
        hpValue.setAttribute("label", tmpname);
        hpValue.setAttribute ( "icon", HEATPOWER_KEY_PARAM);
        // importNode makes a deep copy, so the copy is appended and hpValue can be reused as a
        // variable for the next child.
        heatPowerTree.appendChild(getDocument().importNode(hpValue, true));

        if (includeThermostat()) {
            labelKey = "solidworks.label.parameter." + THERMOSTAT_KEY.toLowerCase();
            tmpname = SolidWorksNodeManager.getString(labelKey.trim());

            hpValue = getDocument().createElement("ELEMENT");
            hpValue.setAttribute("key", THERMOSTAT_KEY);
            hpValue.setAttribute("name", tmpname);
            hpValue.setAttribute("label", tmpname);
            hpValue.setAttribute ( "icon", THERMOSTAT_KEY);

            // The cut-off temperatures are read once, and index 0 is the low bound and index 1 the
            // up bound, the same order getComponentIndexFromKey uses.
            double[] bounds = getCutOffTemperatures();

            labelKey = "solidworks.label.parameter." + THERMOSTAT_LOW_BOUND_KEY.toLowerCase();
            tmpname = SolidWorksNodeManager.getString(labelKey.trim());

            Element lowBound = getDocument().createElement("PARAMETER");
            lowBound.setAttribute("key", THERMOSTAT_LOW_BOUND_KEY);
            lowBound.setAttribute("value", bounds[0] + "");
            lowBound.setAttribute("isscalar", "true");
            lowBound.setAttribute("datatype", "scalar");
            lowBound.setAttribute("name", tmpname);
            lowBound.setAttribute("label", tmpname);
            lowBound.setAttribute ( "icon", THERMOSTAT_LOW_BOUND_KEY);
            // The bounds are children of the thermostat ELEMENT, not of the root, so their path is
            // heatpower_thermostat then the bound key.
            hpValue.appendChild(getDocument().importNode(lowBound, true));

            labelKey = "solidworks.label.parameter." + THERMOSTAT_UP_BOUND_KEY.toLowerCase();
            tmpname = SolidWorksNodeManager.getString(labelKey.trim());

            lowBound = getDocument().createElement("PARAMETER");
            lowBound.setAttribute("key", THERMOSTAT_UP_BOUND_KEY);
            lowBound.setAttribute("value", bounds[1] + "");
            lowBound.setAttribute("isscalar", "true");
            lowBound.setAttribute("datatype", "scalar");
            lowBound.setAttribute("name", tmpname);
            lowBound.setAttribute("label", tmpname);
            lowBound.setAttribute ( "icon", THERMOSTAT_UP_BOUND_KEY);
            hpValue.appendChild(getDocument().importNode(lowBound, true));

            heatPowerTree.appendChild(getDocument().importNode(hpValue, true));
        }

        // Curve parameters carry ismatrix and datatype but no value attribute.
        if (useTemperatureCurve()) {
            labelKey = "solidworks.label.parameter." + TEMP_CURVE_KEY.toLowerCase();
            tmpname = SolidWorksNodeManager.getString(labelKey.trim());

            hpValue = getDocument().createElement("PARAMETER");
            hpValue.setAttribute("key", TEMP_CURVE_KEY);

            getTemperatureCurve();
            hpValue.setAttribute("ismatrix", "true");
            hpValue.setAttribute("datatype", "matrix");
            hpValue.setAttribute("name", tmpname);
            hpValue.setAttribute("label", tmpname);
            hpValue.setAttribute ( "icon", TEMP_CURVE_KEY);
            heatPowerTree.appendChild(getDocument().importNode(hpValue, true));
        }

        if (useTimeCurve()) {
            labelKey = "solidworks.label.parameter." + TIME_CURVE_KEY.toLowerCase();
            tmpname = SolidWorksNodeManager.getString(labelKey.trim());

            hpValue = getDocument().createElement("PARAMETER");
            hpValue.setAttribute("key", TIME_CURVE_KEY);
            getTimeCurve();
            hpValue.setAttribute("ismatrix", "true");
            hpValue.setAttribute("datatype", "matrix");
            hpValue.setAttribute("name", tmpname);
            hpValue.setAttribute("label", tmpname);
            hpValue.setAttribute ( "icon", TIME_CURVE_KEY);
            heatPowerTree.appendChild(getDocument().importNode(hpValue, true));
        }

        return heatPowerTree;
    }

    /**
     * sets the parameters related to heat power,  thermostat, and curves
     * @throws Exception
     */
    @Override
    public boolean setInputParameters(String[] pathSteps, Object value) throws Exception {
        // Path layout: step 1 is the study name, step 2 the load name, step 3 the parameter key
        // and, for the thermostat only, step 4 the bound key. Key matching ignores case, but the
        // load name must match exactly.
        final String studyName = pathSteps[1];
        String loadRestraintName = pathSteps[2];
        if (!loadRestraintName.equals(getName())){
            throw new SolidWorksException(INPUTPARAMETER_ERROR_WRONG_NAME+" "+loadRestraintName+", "+getName());
        }

        boolean visible = true;

        // Every change below happens between HeatPowerBeginEdit and HeatPowerEndEdit. An exception
        // thrown before EndEdit still calls it before leaving this method.
        heatPowerBeginEdit();
        try {

        // value must be a Double here, or the cast throws a ClassCastException, which goes through
        // the catch below and still ends the edit.
        if (pathSteps[3].equalsIgnoreCase(HEATPOWER_KEY_PARAM)) {
            putHPValue((double)value);
        }
        else if (pathSteps[3].equalsIgnoreCase(THERMOSTAT_KEY)) {
            // A thermostat path with any other fifth step writes nothing here, but after EndEdit
            // succeeds the read-back branch throws for it.
            if (pathSteps[4].equalsIgnoreCase(THERMOSTAT_LOW_BOUND_KEY) ||
                    pathSteps[4].equalsIgnoreCase(THERMOSTAT_UP_BOUND_KEY)) {

                if (verbose) {
                    System.err.println ( "thermostat bounds before set up: ");
                    double[] result = getCutOffTemperatures();
                    System.err.print("[ ");
                    for (int i = 0; i < result.length; i++) {
                        System.err.print (" " + result[i]);
                    }
                    System.err.println(" ]");
                }
                // Only one bound changes per call, at index 0 for the low key or 1 for the up key.
                setCutOffTemperatures((double) value, getComponentIndexFromKey(pathSteps[4]));
            }
        }
        else if (pathSteps[3].equalsIgnoreCase(TEMP_CURVE_KEY)) {
            // The matrix value is turned into the vector form the setter takes, and the same
            // conversion is repeated later for the read-back comparison.
            double[] vector = mergeMatrixPointToVector((double[][])value);
            if (verbose) {
                double[] curve = getTemperatureCurve();
                printCurve ( curve);
                System.err.println(studyName+", "+TEMP_CURVE_KEY+" value before set up");
            }
            // A false return from the setter aborts with an error that names the curve by its
            // label, and the catch still closes the edit.
            if (!setTemperatureCurve(vector)) {
                throw new SolidWorksException(INPUTPARAMETER_ERROR_CANNOT_SET_CURVE + labelFromKey(TEMP_CURVE_KEY));
            }
        }
        else if (pathSteps[3].equalsIgnoreCase(TIME_CURVE_KEY)) {
            double[] vector = mergeMatrixPointToVector((double[][])value);
            if (verbose) {
                double[] curve = getTimeCurve();
                printCurve ( curve);
                System.err.println(studyName+", "+TIME_CURVE_KEY+" value before set up");
            }
            if (!setTimeCurve(vector)) {
                throw new SolidWorksException(INPUTPARAMETER_ERROR_CANNOT_SET_CURVE + labelFromKey(TIME_CURVE_KEY));
            }
        }
        else {
            // Unknown parameter keys are rejected inside the edit, so EndEdit still runs before
            // the error leaves.
            throw new SolidWorksException(ERROR_PARSING_LOAD_RESTRAINT_PATH+" "+getName()+": "+pathSteps[3]);
        }
        } catch (Exception e) {
            // If EndEdit itself fails, its error is attached as suppressed, so the original cause
            // is the one rethrown.
            try {
                heatPowerEndEdit();
            } catch (Exception endEditError) {
                e.addSuppressed(endEditError);
            }
            throw e;
        }

        // EndEdit is called here only on the success path, since the catch already ended the edit
        // on failure, which keeps it to one call per begin.
        int heatPowerEndEditResult = heatPowerEndEdit();
        String exitCodeLabel;
        // Only a zero exit code leads to a read-back, and visible then reports whether SolidWorks
        // kept the exact value written.
        if(heatPowerEndEditResult == 0){
            if (pathSteps[3].equalsIgnoreCase(HEATPOWER_KEY_PARAM)) {
                if (verbose) {
                    System.err.println (studyName+", "+HEATPOWER_KEY_PARAM+", value after set up: "+getHPValue());
                }
                // The comparison is exact double equality, so a value stored with any rounding
                // gives false rather than an error.
                visible = getHPValue() == (Double) value;
            }
            else if (pathSteps[3].equalsIgnoreCase(THERMOSTAT_KEY)) {
                if (verbose) {
                    System.err.println ( "thermostat bounds after set up: ");
                    double[] result = getCutOffTemperatures();
                    System.err.print("[ ");
                    for (int i = 0; i < result.length; i++) {
                        System.err.print (" "+result[i]);
                    }
                    System.err.println(" ]");
                }
                if (pathSteps[4].equalsIgnoreCase(THERMOSTAT_LOW_BOUND_KEY)) {
                    // Only the bound that was written is compared, by its array index.
                    visible = getCutOffTemperatures()[0] == (Double) value;
                }
                else if (pathSteps[4].equalsIgnoreCase(THERMOSTAT_UP_BOUND_KEY)) {
                    visible = getCutOffTemperatures()[1] == (Double) value;
                }
                else {
                    throw new SolidWorksException(ERROR_PARSING_LOAD_RESTRAINT_PATH+" "+getName()+": "+pathSteps[4]);
                }
            }
            else if (pathSteps[3].equalsIgnoreCase(TIME_CURVE_KEY)) {
                if (verbose) {
                    System.err.println (studyName+", "+TIME_CURVE_KEY+", value after set up: ");
                    printCurve (getTimeCurve());
                }
                // The written curve is compared with the value read back after conversion to the
                // same vector form; areSameArrays decides the match.
                visible = areSameArrays(getTimeCurve(), mergeMatrixPointToVector((double[][]) value));
            }
            else if (pathSteps[3].equalsIgnoreCase(TEMP_CURVE_KEY)) {
                if (verbose) {
                    System.err.println (studyName+", "+TEMP_CURVE_KEY+", value after set up: ");
                    printCurve(getTemperatureCurve());
                }
                visible = areSameArrays(getTemperatureCurve(), mergeMatrixPointToVector((double[][]) value));
            }
            else {
                throw new SolidWorksException(ERROR_PARSING_LOAD_RESTRAINT_PATH+" "+getName()+": "+pathSteps[3]);
            }
        }
        else{
            // A nonzero code is turned into a label via "solidworks.label.heatpower_exitcode."
            // plus the code, e.g. ".2" for 2.
            try{
                exitCodeLabel = SolidWorksNodeManager.getString("solidworks.label.heatpower_exitcode." + String.valueOf(heatPowerEndEditResult));
            }
            catch (Exception ignored){
                // If no label can be found, the bare number is used, so the error message always
                // names the code.
                exitCodeLabel = String.valueOf(heatPowerEndEditResult);
            }
            throw new SolidWorksException(INPUTPARAMETER_ERROR+" "+getName()+" "+INPUTPARAMETER_EXIT_CODE+exitCodeLabel);
        }

        // True means the value read back matched; false means EndEdit succeeded but the stored
        // value differs.
        return visible;
    }
}
