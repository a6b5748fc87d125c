/*
 * Prepares the interpreter for an optimizer script and then runs it. start first runs the proxy
 * library script. It then defines six workspace arrays (input_variables, output_variables,
 * constraints, objectives, doe, designs) from the job bean's OptimizationProblem and design
 * arrays, bundles them into an mFproxy struct and registers it with mf_set_proxy. Only after that
 * does it run the user's script. The order matters, because createMFProxy refers to all six arrays
 * by name. Each builder passes values through temporary mf_* workspace variables and clears them
 * before the next builder runs.
 */
package it.velrotix.integration.scilab.job;

import it.velrotix.numeric.optimizers.common.OptimizationDesign;
import it.velrotix.numeric.optimizers.common.OptimizationProblem;

public class ScilabSchedulerIntegration extends ScilabIntegration {

    /**
     * Returns the jobBean.
     * 
     * @return ScilabSchedulerJobBean
     */
    @Override
    public ScilabSchedulerJobBean getJobBean() {
        // The cast requires the bean handed to this integration to be a ScilabSchedulerJobBean;
        // any other bean type throws ClassCastException here.
        return (ScilabSchedulerJobBean) super.getJobBean();
    }

    /**
     * Returns 0 whenever every step succeeds; any exception from a step propagates to the caller,
     * but only after cleanUp has run.
     */
    @Override
    public int start() throws Exception {
        try {
            initMFProxyLibrary();
            createInputVariables();
            createOutputVariables();
            createConstraints();
            createObjectives();
            createInitialDOE();
            createInitialDesigns();
            createMFProxy();

            // execute the optimizer script
            executeScript(resolve(getJobBean().getScript()), true);
        } finally {
            // Runs even when library loading, struct building or the script throws, so cleanup is
            // never skipped on a partial setup.
            cleanUp();
        }

        return 0;
    }

    public OptimizationProblem getOptimizationProblem() {
        return getJobBean().getOptimizationProblem();
    }

    public OptimizationDesign[] getDoe() {
        return getJobBean().getDoe();
    }

    public OptimizationDesign[] getDesigns() {
        return getJobBean().getDesigns();
    }

    /**
     * Inits the MFProxy library.
     */
    private void initMFProxyLibrary() throws Exception {
        // read the mFproxy library
        executeScript(resolve(getJobBean().getMfProxyLibrayFile()), false);
    }

    /**
     * Creates the input variables.
     */
    private void createInputVariables() throws Exception {
        // Each value is pushed into a fixed-name workspace variable, and the struct command only
        // names those variables, so numbers and strings are never formatted into the command text;
        // every iteration overwrites the same five variables.
        String inputVarName = "mf_input_var";
        String lboundVarName = "mf_lbound_var";
        String uboundVarName = "mf_ubound_var";
        String baseVarName = "mf_base_var";
        String valueVarName = "mf_value_var";

        // create input variables structs
        for (int i = 0; i < getOptimizationProblem().getInputVarsCount(); i++) {
            String name = getOptimizationProblem().getInputVarAt(i).getName();
            double lbound = getOptimizationProblem().getInputVarAt(i)
                    .getLowerBound();
            double ubound = getOptimizationProblem().getInputVarAt(i)
                    .getUpperBound();
            int base = getOptimizationProblem().getInputVarAt(i).getBase();
            double value = getOptimizationProblem().getInputVarAt(i).getValue();

            // Scilab arrays start at 1, so Java index i=0 produces input_variables(1) =
            // struct('name',mf_input_var,...); base is an int and is stored through setDouble as a
            // double.
            setString(inputVarName, name);
            setDouble(lboundVarName, lbound);
            setDouble(uboundVarName, ubound);
            setDouble(baseVarName, base);
            setDouble(valueVarName, value);

            // makes a new record
            execute("input_variables(" + (i + 1) + ") = " + "struct('name',"
                    + inputVarName + "," + "'lbound'," + lboundVarName + ","
                    + "'ubound'," + uboundVarName + "," + "'base',"
                    + baseVarName + "," + "'value'," + valueVarName + ");");
        }
        // Cleared once after the loop, so the last variable's values don't remain in the
        // workspace; if there are no input variables, these names are cleared without ever having
        // been set.
        clear(inputVarName);
        clear(lboundVarName);
        clear(uboundVarName);
        clear(baseVarName);
        clear(valueVarName);
    }

    /**
     * Creates the output variables.
     */
    private void createOutputVariables() throws Exception {
        String outputVarName = "mf_output_var";

        // create output variables structs
        if (getOptimizationProblem().getOutputVarsCount() == 0) {
            // With zero outputs the loop below never runs, so output_variables is set to an empty
            // matrix to give createMFProxy a variable to reference.
            execute("output_variables = [];");
        }
        for (int i = 0; i < getOptimizationProblem().getOutputVarsCount(); i++) {
            String name = getOptimizationProblem().getOutputVarAt(i).getName();
            setString(outputVarName, name);
            // make a new record
            execute("output_variables(" + (i + 1) + ") = " + "struct('name',"
                    + outputVarName + ")");
        }
        clear(outputVarName);
    }

    /**
     * Creates the constraints.
     */
    private void createConstraints() throws Exception {
        String constraintVarName = "mf_constraint_var";
        // Uses the same workspace name as createObjectives; both methods clear it on exit, so no
        // value carries over between them.
        String typeVarName = "mf_type_var";
        String toleranceVarName = "mf_tolerance_var";

        // create constraints structs
        if (getOptimizationProblem().getConstraintsCount() == 0) {
            // Gives constraints an empty value when there are none, for the same reason as
            // output_variables.
            execute("constraints = [];");
        }
        for (int i = 0; i < getOptimizationProblem().getConstraintsCount(); i++) {
            String name = getOptimizationProblem().getConstraintAt(i).getName();
            int type = getOptimizationProblem().getConstraintAt(i).getType();
            double tolerance = getOptimizationProblem().getConstraintAt(i)
                    .getTolerance();
            setString(constraintVarName, name);
            // type 0 is an equality constraint
            if (type == 0) {
                setString(typeVarName, "EQUALITY_TYPE");
            } else {
                // Any non-zero type, e.g. 1 or -1, is passed to the script as the string
                // GREATERTHAN_TYPE.
                setString(typeVarName, "GREATERTHAN_TYPE");
            }
            setDouble(toleranceVarName, tolerance);

            // make a new record
            execute("constraints(" + (i + 1) + ") = " + "struct('name',"
                    + constraintVarName + "," + "'type'," + typeVarName + ","
                    + "'tolerance'," + toleranceVarName + ");");
        }
        clear(constraintVarName);
        clear(typeVarName);
        clear(toleranceVarName);
    }

    /**
     * Creates the objectives.
     */
    private void createObjectives() throws Exception {
        String objectiveVarName = "mf_objective_var";
        String typeVarName = "mf_type_var";

        // create objectives structs
        if (getOptimizationProblem().getObjectivesCount() == 0) {
            execute("objectives = [];");
        }
        for (int i = 0; i < getOptimizationProblem().getObjectivesCount(); i++) {
            String name = getOptimizationProblem().getObjectiveAt(i).getName();
            setString(objectiveVarName, name);
            // Every objective is marked MINIMIZATION_TYPE; the shown code reads nothing from the
            // objective that could change this.
            setString(typeVarName, "MINIMIZATION_TYPE");

            // make a new record
            execute("objectives(" + (i + 1) + ") = " + "struct('name',"
                    + objectiveVarName + "," + "'type'," + typeVarName + ");");
        }
        clear(objectiveVarName);
        clear(typeVarName);
    }

    /**
     * Creates the initial dOE.
     */
    private void createInitialDOE() throws Exception {
        String inputValuesName = "mf_input_values_var";
        String descriptionName = "mf_description_var";

        // Assigns doe an empty matrix when there are no entries; getDoe() must not be null, since
        // .length is read here.
        if (getDoe().length == 0) {
            execute("doe = [];");
        }

        // Walks from last to first, e.g. for three entries it assigns doe(3), doe(2) and then
        // doe(1); the index is still i+1, so each design ends up at its Java position.
        for (int i = getDoe().length - 1; i > -1; i--) {
            setArray(inputValuesName, getDoe()[i].getInputVariables());
            setString(descriptionName,
                    String.valueOf(getDoe()[i].getDescription()));
            // The design id is written straight into the command text, whereas the description and
            // input values are passed through workspace variables.
            execute("doe(" + (i + 1) + ") = mf_create_design("
                    + getDoe()[i].getId() + "," + descriptionName
                    + "," + inputValuesName + ");");
        }
        clear(inputValuesName);
        clear(descriptionName);
    }

    /**
     * Creates the initial designs.
     */
    private void createInitialDesigns() throws Exception {
        // Reuses the workspace names mf_input_values_var and mf_description_var, which
        // createInitialDOE cleared before this runs.
        String inputValuesName = "mf_input_values_var";
        String outputValuesName = "mf_output_values_var";
        String objectivesName = "mf_objectives_var";
        String constraintsName = "mf_constraints_var";
        String descriptionName = "mf_description_var";

        if (getDesigns().length == 0) {
            execute("designs = [];");
        }

        // Same reverse order as the DOE loop; each design also passes its output, objective and
        // constraint arrays to mf_create_design.
        for (int i = getDesigns().length - 1; i > -1; i--) {
            setArray(inputValuesName, getDesigns()[i].getInputVariables());
            setArray(outputValuesName, getDesigns()[i].getOutputVariables());
            setArray(objectivesName, getDesigns()[i].getObjectives());
            setArray(constraintsName, getDesigns()[i].getConstraints());
            setString(descriptionName,
                    String.valueOf(getDesigns()[i].getDescription()));
            execute("designs(" + (i + 1) + ") = mf_create_design("
                    + getDesigns()[i].getId() + ","
                    + descriptionName + ","
                    + inputValuesName + "," + outputValuesName + ","
                    + objectivesName + "," + constraintsName + ");");
        }
        clear(inputValuesName);
        clear(outputValuesName);
        clear(objectivesName);
        clear(constraintsName);        
        clear(descriptionName);
    }

    /**
     * Create the mFproxy
     */
    private void createMFProxy() throws Exception {
        // create mf proxy struct
        execute("mFproxy=struct('input_variables',input_variables,"
                + "'output_variables',output_variables,"
                + "'constraints',constraints," + "'objectives',objectives,"
                + "'doe',doe," + "'designs',designs,"
                + "'last_id',0,'bridge_mode','',"
                + "'npe'," + getJobBean().getConcurrentEvaluations() + ","
                + "'tmpdir','" + resolve(getJobBean().getTempDir()) + "',"
                + "'scilab2mf_prefix','" + getJobBean().getScilab2mf_prefix()
                + "'," + "'mf2scilab_prefix','"
                + getJobBean().getMf2scilab_prefix() + "')");

        // register the mFproxy:
        execute("mf_set_proxy(mFproxy)");

        // The struct above also sets last_id to 0, bridge_mode to an empty string, npe from
        // concurrentEvaluations, and the temp dir and both prefixes as quoted text. Once it is
        // registered, mFproxy and the six arrays are cleared, so none of them remains a workspace
        // variable when the optimizer script runs.
        clear("mFproxy");
        clear("input_variables");
        clear("output_variables");
        clear("constraints");
        clear("objectives");
        clear("doe");
        clear("designs");
    }

}
