/*
 * Stores the input and target curves passed to calculate and hands either one back when asked by
 * key. It also reports when an input curve and an output curve differ in size. calculate must run
 * before getOutputMethodValue; until then both fields are null and a valid key returns null.
 */
package it.velrotix.integration.curvefitting.methods.output.curves;

import it.velrotix.integration.curvefitting.methods.OutputMethodFactory;
import it.velrotix.integration.curvefitting.methods.output.DefaultOutputMethod;
import it.velrotix.integration.curvefitting.workflow.library.CurveFittingNodeManager;

import java.util.ArrayList;

public class CurveAsOutputMethod extends DefaultOutputMethod {

    private static final String ERROR_TYPE_NOT_DEFINED = CurveFittingNodeManager.getString("curvefitting.label.output.curve.error");
    private static final String ERROR_MISMATCH_SIZE_INPUT_CURVE_OUTPUT_CURVE = CurveFittingNodeManager.getString("curvefitting.label.output.curve.size.error"); //$NON-NLS-1$

    private double[] inputCurve;
    private double[] targetCurve;

    @Override
    public void calculate(double[] inputCurveVector, double[] targetCurveVector)
            throws Exception {
        // Only the array references are kept, so later changes the caller makes to these arrays
        // show through in the returned values.
        this.inputCurve = inputCurveVector;
        this.targetCurve = targetCurveVector;
    }

    @Override
    public Object getOutputMethodValue(OutputMethodFactory.OutputMethodValueKey output) throws Exception {
        if (output == OutputMethodFactory.OutputMethodValueKey.INPUT_CURVE) {
            return inputCurve;
        } else if (output == OutputMethodFactory.OutputMethodValueKey.TARGET_CURVE) {
            return targetCurve;
        } else {
            // Any other key, including null, fails with the localized message followed by the key,
            // for example the message then " null".
            throw new Exception(ERROR_TYPE_NOT_DEFINED+" "+output);
        }
    }

    @Override
    public void checkOutputSize(int inputSize, int outputSize,
            ArrayList<String> errorMessages, String outputName) {
        // A size of -1 on either side skips the comparison. For example, 10 and 12 add one
        // message, while 10 and -1 add nothing.
        if (inputSize!=-1 && outputSize!=-1 && inputSize!=outputSize) {
            errorMessages.add(ERROR_MISMATCH_SIZE_INPUT_CURVE_OUTPUT_CURVE+": "+outputName); //$NON-NLS-1$
        }
    }

}
