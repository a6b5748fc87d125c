/*
 * Wraps a bearing load and reads or changes its X and Y direction values through ActiveX property
 * calls inherited from CWLoadsAndRestraints. createTree turns the current state into an XML
 * ELEMENT node. It holds one scalar PARAMETER for the active direction and, when a time curve is
 * in use, a matrix PARAMETER. setInputParameters applies one change, chosen by a path, between
 * BearingLoadBeginEdit and BearingLoadEndEdit, then reads the value back to confirm it. A non-zero
 * end-edit code becomes a SolidWorksException carrying a localized label where one exists.
 */
package it.velrotix.integration.solidworks.activex.loadrestraint;

import it.velrotix.activex.Variant;
import it.velrotix.integration.solidworks.activex.SolidWorksException;
import it.velrotix.integration.solidworks.workflow.library.SolidWorksNodeManager;

import org.w3c.dom.Element;

/** Wrapper over CWBearingLoad ActiveX interface. */
public class CWBearingLoad extends CWLoadsAndRestraints
{
    public static final String BEARINGLOAD_KEY = "bearing";
    private static final String BEARINGLOAD_X_KEY = "bearing_x";
    private static final String BEARINGLOAD_Y_KEY = "bearing_y";
    private static final String TIME_CURVE_KEY = "bearing_time_curve";
    /**
     * Compared with getDirection() in createTree: 1 emits the X parameter and 0 the Y parameter,
     * so any other value emits neither.
     */
    private static final int X_DIRECTION = 1; // applied load on X direction
    private static final int Y_DIRECTION = 0; // applied load on Y direction

    public CWBearingLoad(CWLoadsAndRestraints cwLoadsAndRestraints) throws Exception {
        super(cwLoadsAndRestraints);
    }
    
    private double getXDirectionValue() throws Exception {
        return getDoubleProperty("XDirectionValue");
    }

    private double getYDirectionValue() throws Exception {
        return getDoubleProperty("YDirectionValue");
    }

    private int getDirection() throws Exception {
        return getIntProperty("Direction");
    }

    private void putXDirectionValue(double value) throws Exception {
        putDoubleProperty("XDirectionValue", value);
    }

    private void putYDirectionValue(double value) throws Exception {
        putDoubleProperty("YDirectionValue", value);
    }

    private void bearingLoadBeginEdit() throws Exception {
        // Begin edit returns nothing that is used, so its Variant is released at once.
        callMethod("BearingLoadBeginEdit", new Object[0]).safeRelease();
    }

    /**
     * The int returned by BearingLoadEndEdit is the edit status, where 0 means success; the
     * finally block releases the Variant even when getInt throws.
     */
    private int bearingLoadEndEdit() throws Exception {
        Variant variant=callMethod("BearingLoadEndEdit", new Object[0]);
        try {
            return variant.getInt();
        } finally {
            if(variant!=null)
                variant.safeRelease();
        }
    }


    @Override
    public Element createTree() throws Exception {
        // The node's name and label both come from getName(), and the constant key doubles as the
        // icon id.
        Element bearingLoadTree = getDocument().createElement("ELEMENT");
        bearingLoadTree.setAttribute("name", getName());
        bearingLoadTree.setAttribute("label", getName());
        bearingLoadTree.setAttribute("key", BEARINGLOAD_KEY);
        bearingLoadTree.setAttribute("icon", BEARINGLOAD_KEY);


        // applied load on X direction
        if(getDirection()==X_DIRECTION)
        {
            // The lookup key becomes "solidworks.label.parameter.bearing_x", whose localized text
            // is used as both name and label.
            String labelKey = "solidworks.label.parameter." + BEARINGLOAD_X_KEY.toLowerCase();
            String tmpname = SolidWorksNodeManager.getString(labelKey.trim());
            Element bearingloadComponent = getDocument().createElement("PARAMETER");
            // The double is turned into text by concatenation, so 12.5 is written as "12.5".
            bearingloadComponent.setAttribute("value", getXDirectionValue() + "");
            bearingloadComponent.setAttribute("key", BEARINGLOAD_X_KEY);
            bearingloadComponent.setAttribute("isscalar", "true");
            bearingloadComponent.setAttribute("datatype", "scalar");
            bearingloadComponent.setAttribute("name", tmpname);
            bearingloadComponent.setAttribute("label", tmpname);
            bearingloadComponent.setAttribute("icon", BEARINGLOAD_X_KEY);
            // importNode with deep=true builds a copy owned by getDocument(), and it is that copy
            // that gets appended.
            bearingLoadTree.appendChild(getDocument().importNode(bearingloadComponent, true));
        }

        // applied load on Y direction
        if(getDirection()==Y_DIRECTION)
        {

            String labelKey = "solidworks.label.parameter." + BEARINGLOAD_Y_KEY.toLowerCase();
            String tmpname = SolidWorksNodeManager.getString(labelKey.trim());
            Element bearingloadComponent = getDocument().createElement("PARAMETER");
            bearingloadComponent.setAttribute("value", getYDirectionValue() + "");
            bearingloadComponent.setAttribute("key", BEARINGLOAD_Y_KEY);
            bearingloadComponent.setAttribute("isscalar", "true");
            bearingloadComponent.setAttribute("datatype", "scalar");
            bearingloadComponent.setAttribute("name", tmpname);
            bearingloadComponent.setAttribute("label", tmpname);
            bearingloadComponent.setAttribute("icon", BEARINGLOAD_Y_KEY);
            bearingLoadTree.appendChild(getDocument().importNode(bearingloadComponent, true));
        }

        // This parameter carries no value attribute; it only marks that a matrix-typed time curve
        // is attached.
        if(useTimeCurve())
        {
            String labelKey = "solidworks.label.parameter." + TIME_CURVE_KEY.toLowerCase();
            String tmpname = SolidWorksNodeManager.getString(labelKey.trim());
            Element bearingloadComponent = getDocument().createElement("PARAMETER");
            getTimeCurve();
            bearingloadComponent.setAttribute("key", TIME_CURVE_KEY);
            bearingloadComponent.setAttribute("ismatrix", "true");
            bearingloadComponent.setAttribute("datatype", "matrix");
            bearingloadComponent.setAttribute("name", tmpname);
            bearingloadComponent.setAttribute("label", tmpname);
            bearingloadComponent.setAttribute("icon", TIME_CURVE_KEY);
            bearingLoadTree.appendChild(getDocument().importNode(bearingloadComponent, true));
        }

        return bearingLoadTree;
    }

    /**
     * Will throw an exception if some parameter is out of range or of a different type.
     * @param pathSteps Path representation.
     * @param value Parameter value. Check data type according to parameter type.
     */
    @Override
    public boolean setInputParameters(String[] pathSteps, Object value) throws Exception
    {
        // Index 1 holds the study, 2 the load name and 3 the parameter key, so the path needs at
        // least four entries; index 0 is not read here.
        String studyName = pathSteps[1];
        String loadRestraintName = pathSteps[2];

        // This must never occur
        if (!loadRestraintName.equals(getName())) {
            throw new SolidWorksException(INPUTPARAMETER_ERROR_WRONG_NAME + " " + loadRestraintName + ", " + getName());
        }

        // The -1 is only a placeholder, because the end-edit result always overwrites it before it
        // is read.
        int errorCode = -1;

        // changes are applied between begin edit and end edit
        bearingLoadBeginEdit();
        // The whole dispatch sits inside the try, so a cast failure, a rejected curve or an
        // unknown key still reaches the end-edit call in the catch.
        try {
        if(pathSteps[3].equalsIgnoreCase(BEARINGLOAD_X_KEY))
        {
            if (verbose)
            {
                System.err.println(studyName + ", " + BEARINGLOAD_X_KEY + ", value before set up: " + getXDirectionValue());
            }

            // value must be a Double; any other type throws ClassCastException, which the catch
            // handles by ending the edit and rethrowing.
            putXDirectionValue((Double

                    ) value);
        }
        else if(pathSteps[3].equalsIgnoreCase(BEARINGLOAD_Y_KEY))
        {
            if (verbose)
            {
                System.err.println(studyName + ", " + BEARINGLOAD_Y_KEY + ", value before set up: " + getYDirectionValue());
            }

            putYDirectionValue((Double

                    ) value);
        }
        else if(pathSteps[3].equalsIgnoreCase(TIME_CURVE_KEY))
        {
            if (verbose)
            {
                // The verbose dump reads mat[0], so the matrix needs at least one row here.
                double[][] mat = (double[][]) value;
                System.err.println("curve: " + mat.length + " x " + mat[0].length);
                printCurve(getTimeCurve());
            }

            // The matrix is converted by mergeMatrixPointToVector and handed to setTimeCurve; a
            // false return raises an exception that goes through the catch below.
            double[] vector = mergeMatrixPointToVector((double[][]) value);
            boolean result=setTimeCurve(vector);
            if ( !result )
            {
                throw new SolidWorksException(INPUTPARAMETER_ERROR_CANNOT_SET_CURVE
                                              +
                                              labelFromKey(TIME_CURVE_KEY)
                    );
            }

        }
        else
        {
            throw new SolidWorksException(ERROR_PARSING_LOAD_RESTRAINT_PATH + " " + getName() + ": " + pathSteps[3]);
        }
        } catch (Exception e) {
            // Ends the edit before rethrowing so that each begin edit is matched by an end edit;
            // the status code is ignored on this path.
            bearingLoadEndEdit();
            throw e;
        }

        // The value is only confirmed after the edit has been closed, so the checks below read the
        // stored state.
        errorCode = bearingLoadEndEdit();

        // On success the stored value is read back and compared with the request; the comparison
        // is exact, so any value the load stores differently yields false rather than an
        // exception.
        if (errorCode == 0)
        {
            if(pathSteps[3].equalsIgnoreCase(BEARINGLOAD_Y_KEY))
            {
                if (verbose)
                {
                    System.err.println(studyName + ", " + BEARINGLOAD_Y_KEY + ", value after set up: " + getYDirectionValue());
                }

                // The comparison is exact double equality: 1.0 requested and 1.0 stored returns
                // true, while 1.0000001 stored returns false.
                return getYDirectionValue()==((Double) value).doubleValue();
            }
            else if(pathSteps[3].equalsIgnoreCase(BEARINGLOAD_X_KEY))
            {
                if (verbose)
                {
                    System.err.println(studyName + ", " + BEARINGLOAD_X_KEY + ", value after set up: " + getXDirectionValue());
                }

                return getXDirectionValue()==((Double) value).doubleValue();
            }
            else if(pathSteps[3].equalsIgnoreCase(TIME_CURVE_KEY))
            {
                if (verbose)
                {
                    System.err.println(studyName + ", " + TIME_CURVE_KEY + ", value after set up: ");
                    printCurve(getTimeCurve());                    
                }

                // The read-back curve is compared with the requested matrix after it passes
                // through the same vector conversion used for setting it.
                return areSameArrays( getTimeCurve(), mergeMatrixPointToVector((double[][]) value) );
            }
            else {
                throw new SolidWorksException(ERROR_PARSING_LOAD_RESTRAINT_PATH + " " + getName() + ": " + pathSteps[3]);
            }

        } else
        {
            String exitCodeLabel;
            try
            {
                // The lookup key is built from the code, e.g. 3 gives
                // "solidworks.label.bearing_exitcode.3"; if the lookup throws, the bare number is
                // used instead.
                exitCodeLabel=SolidWorksNodeManager.getString("solidworks.label.bearing_exitcode."+String.valueOf(errorCode));
            } catch (Exception e)
            {
                exitCodeLabel=String.valueOf(errorCode);
            }
            throw new SolidWorksException(INPUTPARAMETER_ERROR + " " + getName() + " " +
                                          INPUTPARAMETER_EXIT_CODE + exitCodeLabel);
        }

    }

}
