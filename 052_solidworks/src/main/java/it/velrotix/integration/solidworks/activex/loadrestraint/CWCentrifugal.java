/*
 * Wraps a centrifugal load and exposes its angular velocity and angular acceleration through
 * ActiveX property calls inherited from CWLoadsAndRestraints. createTree always emits both values
 * as scalar PARAMETER children of an ELEMENT node, and adds a matrix PARAMETER when a time curve
 * is in use. setInputParameters changes one value, selected by the path, between CFForceBeginEdit
 * and CFForceEndEdit, then reads it back to check it. A non-zero end-edit code becomes a
 * SolidWorksException with a localized label where one is available.
 */
package it.velrotix.integration.solidworks.activex.loadrestraint;

import it.velrotix.activex.Variant;
import it.velrotix.integration.solidworks.activex.SolidWorksException;
import it.velrotix.integration.solidworks.workflow.library.SolidWorksNodeManager;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Wrapper over CWCentrifugal ActiveX interface. */
public class CWCentrifugal extends CWLoadsAndRestraints
{
    public static final String CENTRIFUGAL_KEY = "centrifugal";
    private static final String CENTRIFUGAL_ANGVEL_KEY = "centrifugal_angvel";
    private static final String CENTRIFUGAL_ANGACC_KEY = "centrifugal_angacc";
    private static final String TIME_CURVE_KEY = "centrifugal_time_curve";
    /**
     * Assigned from getDocument() at the start of each createTree call and read only inside that
     * method.
     */
    private Document document;

    public CWCentrifugal(CWLoadsAndRestraints cwLoadsAndRestraints) throws Exception {
        super(cwLoadsAndRestraints);
    }

    public double getAngularAcceleration() throws Exception
    {
        return getDoubleProperty("AngularAcceleration");
    }

    public double getAngularVelocity() throws Exception
    {
        return getDoubleProperty("AngularVelocity");
    }

    private void putAngularAcceleration(double value) throws Exception
    {
        putDoubleProperty("AngularAcceleration", value);
    }

    private void putAngularVelocity(Double value) throws Exception
    {
        putDoubleProperty("AngularVelocity", value);
    }

    @Override
    public Element createTree() throws Exception {
        document = getDocument();
        Element centrifugalTree = document.createElement("ELEMENT");
        centrifugalTree.setAttribute("name", getName());
        centrifugalTree.setAttribute("label", getName());
        centrifugalTree.setAttribute("key", CENTRIFUGAL_KEY);
        centrifugalTree.setAttribute("icon", CENTRIFUGAL_KEY);


        // Acceleration is read first and velocity second, so the two children appear in that order
        // in the tree.
        Double angularAcceleration = getAngularAcceleration();

        String labelKey = "solidworks.label.parameter." + CENTRIFUGAL_ANGACC_KEY.toLowerCase();
        String tmpname = SolidWorksNodeManager.getString(labelKey.trim());
        Element centrifugalComponent = document.createElement("PARAMETER");
        centrifugalComponent.setAttribute("key", CENTRIFUGAL_ANGACC_KEY);
        // The boxed Double is converted by concatenation, so 0.0 is written as "0.0".
        centrifugalComponent.setAttribute("value", angularAcceleration + "");
        centrifugalComponent.setAttribute("isscalar", "true");
        centrifugalComponent.setAttribute("datatype", "scalar");
        centrifugalComponent.setAttribute("name", tmpname);
        centrifugalComponent.setAttribute("label", tmpname);
        centrifugalComponent.setAttribute("icon", CENTRIFUGAL_ANGACC_KEY);
        // Adds a deep copy owned by the document, made by importNode, rather than the element
        // itself.
        centrifugalTree.appendChild(document.importNode(centrifugalComponent, true));

        Double angularVelocity = getAngularVelocity();

        labelKey = "solidworks.label.parameter." + CENTRIFUGAL_ANGVEL_KEY.toLowerCase();
        tmpname = SolidWorksNodeManager.getString(labelKey.trim());
        centrifugalComponent = document.createElement("PARAMETER");
        centrifugalComponent.setAttribute("key", CENTRIFUGAL_ANGVEL_KEY);
        centrifugalComponent.setAttribute("value", angularVelocity + "");
        centrifugalComponent.setAttribute("isscalar", "true");
        centrifugalComponent.setAttribute("datatype", "scalar");
        centrifugalComponent.setAttribute("name", tmpname);
        centrifugalComponent.setAttribute("label", tmpname);
        centrifugalComponent.setAttribute("icon", CENTRIFUGAL_ANGVEL_KEY);
        centrifugalTree.appendChild(document.importNode(centrifugalComponent, true));

        // The curve parameter has no value attribute; it only signals that a matrix-typed time
        // curve is attached.
        if(useTimeCurve())
        {
            labelKey = "solidworks.label.parameter." + TIME_CURVE_KEY.toLowerCase();
            tmpname = SolidWorksNodeManager.getString(labelKey.trim());
            centrifugalComponent = document.createElement("PARAMETER");

            centrifugalComponent.setAttribute("key", TIME_CURVE_KEY);
            centrifugalComponent.setAttribute("ismatrix", "true");
            centrifugalComponent.setAttribute("datatype", "matrix");
            centrifugalComponent.setAttribute("name", tmpname);
            centrifugalComponent.setAttribute("label", tmpname);
            centrifugalComponent.setAttribute("icon", TIME_CURVE_KEY);
            getTimeCurve();
            centrifugalTree.appendChild(document.importNode(centrifugalComponent, true));
        }
        return centrifugalTree;
    }

    private void cfForceBeginEdit() throws Exception
    {
        // The begin-edit result is not needed, so the Variant is released at once.
        callMethod("CFForceBeginEdit", new Object[0]).safeRelease();
    }

    private int cfForceEndEdit() throws Exception
    {
      // Returns the edit status, where 0 means success; the finally block releases the Variant
      // whether or not getInt succeeds.
      Variant variant=callMethod("CFForceEndEdit", new Object[0]);
        try {
            return variant.getInt();
        } finally {
            if(variant!=null)
                variant.safeRelease();
        }
    }

    /**
     * Will throw an exception if some parameter is out of range or of a different type.
     * @param pathSteps Path representation.
     * @param value Parameter value. Check data type according to parameter type.
     */
    @Override
    public boolean setInputParameters(String[] pathSteps, Object value) throws Exception
    {
        // The path must have at least four entries: the study at 1, the load name at 2 and the
        // parameter key at 3.
        String studyName = pathSteps[1];
        String loadRestraintName = pathSteps[2];

        // This must never occur
        if (!loadRestraintName.equals(getName())) {
            throw new SolidWorksException(INPUTPARAMETER_ERROR_WRONG_NAME + " " + loadRestraintName + ", " + getName());
        }
        // Begin edit runs before the try, so if it throws, no end edit is attempted.
        cfForceBeginEdit();
        try {
        if(pathSteps[3].equalsIgnoreCase(CENTRIFUGAL_ANGACC_KEY))
        {
            if (verbose)
            {
                System.err.println(studyName + ", " + CENTRIFUGAL_ANGACC_KEY + ", value before set up: " + getAngularAcceleration());
            }

            // value must be a Double; a different type throws ClassCastException inside the try
            // and ends the edit.
            putAngularAcceleration((Double

                    ) value);
        }
        else if(pathSteps[3].equalsIgnoreCase(CENTRIFUGAL_ANGVEL_KEY))
        {
            if (verbose)
            {
                System.err.println(studyName + ", " + CENTRIFUGAL_ANGVEL_KEY + ", value before set up: " + getAngularVelocity());
            }

            putAngularVelocity((Double

                    ) value);
        }
        else if(pathSteps[3].equalsIgnoreCase(TIME_CURVE_KEY))
        {
            if (verbose)
            {
                System.err.println(studyName + ", " + TIME_CURVE_KEY + " value before set up");
                double[] curve = getTimeCurve();
                printCurve(curve);                
            }

            // The matrix is converted by mergeMatrixPointToVector before setTimeCurve, and a false
            // result aborts with an exception naming the curve label and the load.
            double[] vector = mergeMatrixPointToVector((double[][]) value);
            boolean result = setTimeCurve(vector);
            if ( !result )
            {
                throw new SolidWorksException(INPUTPARAMETER_ERROR_CANNOT_SET_CURVE + " " +
                        labelFromKey(TIME_CURVE_KEY) + ": " + getName());
            }
        }
        else
        {
            throw new SolidWorksException(INPUTPARAMETER_ERROR + " " + pathSteps[3]);
        }
        } catch (Exception e) {
            // Any failure while ending the edit is swallowed, so the exception rethrown is always
            // the original one from the dispatch.
            try { cfForceEndEdit(); } catch (Exception ignored) { }
            throw e;
        }

        // The status is read only after a successful change, and the value checks below run only
        // when it is 0.
        int errorCode = cfForceEndEdit();
        if ( errorCode == 0 )
        {
            if(pathSteps[3].equalsIgnoreCase(CENTRIFUGAL_ANGACC_KEY))
            {
                if (verbose)
                {
                    System.err.println(studyName + ", " + CENTRIFUGAL_ANGACC_KEY + ", value after set up: " + getAngularAcceleration());
                }

                // The check is exact double equality against the requested value, so a stored
                // value that differs even slightly returns false.
                return getAngularAcceleration()==((Double) value).doubleValue();
            }
            else if(pathSteps[3].equalsIgnoreCase(CENTRIFUGAL_ANGVEL_KEY))
            {
                if (verbose)
                {
                    System.err.println(studyName + ", " + CENTRIFUGAL_ANGVEL_KEY + ", value after set up: " + getAngularVelocity());
                }

                return getAngularVelocity()==((Double) value).doubleValue();
            }
            else if(pathSteps[3].equalsIgnoreCase(TIME_CURVE_KEY))
            {
                if (verbose)
                {
                    System.err.println(studyName + ", " + TIME_CURVE_KEY + ", value after set up: ");
                    printCurve(getTimeCurve());                    
                }

                // The read-back curve is compared with the request after both pass through the
                // same vector form.
                return areSameArrays( getTimeCurve(), mergeMatrixPointToVector((double[][]) value) );
            }
            else
            {
                throw new SolidWorksException(ERROR_PARSING_LOAD_RESTRAINT_PATH + " " + getName() + ": " + pathSteps[3]);
            }
        } else
        {
            String exitCodeLabel;
            try
            {
                // The label key is built from the code, e.g. 2 gives
                // "solidworks.label.centrifugal_exitcode.2"; if the lookup throws, the plain
                // number is used.
                exitCodeLabel=SolidWorksNodeManager.getString("solidworks.label.centrifugal_exitcode."+String.valueOf(errorCode));
            } catch (Exception e)
            {
                exitCodeLabel = String.valueOf(errorCode);
            }
            // The message joins the load name with the exit-code label, so the caller sees which
            // load rejected the edit.
            throw new SolidWorksException(INPUTPARAMETER_ERROR + " " + getName() + " "+
                                          INPUTPARAMETER_EXIT_CODE + exitCodeLabel);
        }
    }

}
