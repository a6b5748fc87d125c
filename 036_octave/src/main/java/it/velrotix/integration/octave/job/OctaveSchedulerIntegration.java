/*
 * Builds an Octave workspace that describes an optimization job, then runs the user script against
 * it. start runs a fixed sequence: it sets the path and working directory, adds the temp directory
 * to the Octave path, and builds input_variables, output_variables, constraints, objectives, doe
 * and designs as struct arrays. It then packs these into mFproxy, passes that to mf_set_proxy, and
 * evaluates the script. Each builder stages values in temporary mf_* workspace variables through
 * the add*Value helpers, names them inside an executed Octave statement, and clears them
 * afterwards.
 */
package it.velrotix.integration.octave.job;

import it.velrotix.numeric.optimizers.common.OptimizationDesign;
import it.velrotix.numeric.optimizers.common.OptimizationProblem;

public class OctaveSchedulerIntegration extends OctaveIntegration {

	/**
	 * Narrows the inherited bean; the cast throws ClassCastException if the job carries a bean of
	 * another type.
	 */
	public OctaveSchedulerJobBean getJobBean() {
		return (OctaveSchedulerJobBean) super.getJobBean();
	}

	/**
	 * Returns 0 once the script has run; any exception is printed to the error log and rethrown,
	 * and cleanUp runs in both cases.
	 */
	public int start() throws Exception {
		try {
			setPath();
			changeWorkingDir();
			// Single quotes are doubled because that is how an Octave single-quoted string escapes
			// a quote, so a path /tmp/o'k is sent as '/tmp/o''k'.
			execute("addpath('" + resolve(getJobBean().getTempDir()).getAbsolutePath().replace("'", "''") + "');");
			createInputVariables();
			createOutputVariables();
			createConstraints();
			createObjectives();
			createInitialDOE();
			createInitialDesigns();
			// Must come after the six builders, because the proxy struct reads the variables they
			// create and then clears them.
			createMFProxy();
			evaluateScript();
			return 0;
		} catch (Exception ex) {
			ex.printStackTrace(logErrWriter);
			throw ex;
		} finally {
			cleanUp();
		}
	}

	private void createMFProxy() throws Exception {
		// The prefixes are placed between single quotes, so they must not contain a single
		// quote. lastId starts at 0 and bridge_mode is empty.
		execute("mFproxy=struct(" +
				"'input_variables',input_variables," +
				"'output_variables',output_variables," +
				"'constraints',constraints," +
				"'objectives',objectives," +
				"'doe',doe," +
				"'designs',designs," +
				"'lastId',0," +
				"'bridge_mode','',"+
				"'npe',"+getJobBean().getConcurrentEvaluations()+","+
				"'tmpdir','"+resolve(getJobBean().getTempDir()).toString().replace("'", "''")+"',"+
				"'octave2mf_prefix','"+getJobBean().getOctave2mf_prefix()+"',"+
				"'mf2octave_prefix','"+getJobBean().getMf2octave_prefix()+"');");

		// Once the proxy is registered, the standalone variables it was built from are removed
		// from the workspace.
		execute("mf_set_proxy(mFproxy)");

		clear("mFproxy");
		clear("input_variables");
		clear("output_variables");
		clear("constraints");
		clear("objectives");
		clear("doe");
		clear("designs");
	}

	/**
	 * Fills doe with one design per DOE entry, each carrying only id, description and input
	 * values; an empty DOE gives doe = [] so createMFProxy still finds the name.
	 */
	private void createInitialDOE() throws Exception {
		String inputValuesName = "mf_input_values_var";
		if (getDoe().length == 0) {
			execute("doe = [];");
		}
		// Assignment starts at the highest index, so the struct array reaches its full length on
		// the first pass; with 3 entries the order is doe(3), doe(2), doe(1), using Octave's
		// 1-based indices.
		for (int i = getDoe().length - 1; i > -1; i--) {
			addVectorValue(inputValuesName, getDoe()[i].getInputVariables());
			// String.valueOf turns a null description into the text "null" instead of throwing,
			// and quotes in the description are doubled for the Octave string literal.
			execute("doe(" + (i + 1) + ") = mf_create_design("+getDoe()[i].getId()+",'"+ String.valueOf(getDoe()[i].
					getDescription()).replace("'", "''")+"',"+inputValuesName+");");
		}
		clear(inputValuesName);
	}

	/**
	 * Same scheme as createInitialDOE, but each design also carries output values, objectives and
	 * constraints, staged in four temporary variables that are overwritten on every pass.
	 */
	private void createInitialDesigns() throws Exception {
		String inputValuesName = "mf_input_values_var";
		String outputValuesName = "mf_output_values_var";
		String objectivesName = "mf_objectives_var";
		String constraintsName = "mf_constraints_var";
		if (getDesigns().length == 0) {
			execute("designs = [];");
		}
		for (int i = getDesigns().length - 1; i > -1; i--) {
			addVectorValue(inputValuesName, getDesigns()[i].getInputVariables());
			addVectorValue(outputValuesName, getDesigns()[i].getOutputVariables());
			addVectorValue(objectivesName, getDesigns()[i].getObjectives());
			addVectorValue(constraintsName, getDesigns()[i].getConstraints());
			execute("designs(" + (i + 1) + ") = mf_create_design("+getDesigns()[i].getId()+",'"+ String.valueOf(getDesigns()[i].
					getDescription()).replace("'", "''")+"',"+inputValuesName+","+outputValuesName+","+objectivesName+","+constraintsName+");");
		}
		clear(inputValuesName);
		clear(outputValuesName);
		clear(objectivesName);
		clear(constraintsName);
	}

	/**
	 * Builds one struct per input variable with name, lower and upper bound, base and current
	 * value, in the problem's order at indices 1..n.
	 */
	private void createInputVariables() throws Exception {
		String inputVarName = "mf_input_var";
		String lboundVarName = "mf_lbound_var";
		String uboundVarName = "mf_ubound_var";
		String baseVarName = "mf_base_var";
		String valueVarName = "mf_value_var";
		for (int i = 0; i < getOptimizationProblem().getInputVarsCount(); i++) {
			String name = getOptimizationProblem().getInputVarAt(i).getName();
			double lbound = getOptimizationProblem().getInputVarAt(i).getLowerBound();
			double ubound = getOptimizationProblem().getInputVarAt(i).getUpperBound();
			int base = getOptimizationProblem().getInputVarAt(i).getBase();
			double value = getOptimizationProblem().getInputVarAt(i).getValue();
			addStringValue(inputVarName, name);
			addDoubleValue(lboundVarName, lbound);
			addDoubleValue(uboundVarName, ubound);
			addIntegerValue(baseVarName, base);
			addDoubleValue(valueVarName, value);
			execute("input_variables(" + (i + 1) + ") = " +
					"struct('name'," +inputVarName+","+
					"'lbound',"+lboundVarName+","+
					"'ubound',"+uboundVarName+","+
					"'base',"+baseVarName+","+
					"'value',"+valueVarName+")");
		}
		clear(inputVarName);
		clear(lboundVarName);
		clear(uboundVarName);
		clear(baseVarName);
		clear(valueVarName);
	}

	private void createOutputVariables() throws Exception {
		String outputVarName = "mf_output_var";
		// The empty case assigns [] so the name exists when createMFProxy packs it.
		if (getOptimizationProblem().getOutputVarsCount() == 0) {
			execute("output_variables = [];");
		}
		for (int i = 0; i < getOptimizationProblem().getOutputVarsCount(); i++) {
			String name = getOptimizationProblem().getOutputVarAt(i).getName();
			addStringValue(outputVarName, name);
			execute("output_variables(" + (i + 1) + ") = " +
					"struct('name'," + outputVarName + ");");
		}
		clear(outputVarName);
	}

	private void createConstraints() throws Exception {
		String constraintVarName = "mf_constraint_var";
		String typeVarName = "mf_type_var";
		String toleranceVarName = "mf_tolerance_var";
		if(getOptimizationProblem().getConstraintsCount() == 0){
			execute("constraints = []");
		}
		for (int i = 0; i < getOptimizationProblem().getConstraintsCount(); i++) {
			String name = getOptimizationProblem().getConstraintAt(i).getName();
			int type = getOptimizationProblem().getConstraintAt(i).getType();
			double tolerance = getOptimizationProblem().getConstraintAt(i).getTolerance();
			addStringValue(constraintVarName, name);
			// type 0 is an equality constraint
			if (type == 0) {
				addStringValue(typeVarName, "EQUALITY_TYPE");
			} else {
				// Every nonzero type, whatever its value, is sent as GREATERTHAN_TYPE.
				addStringValue(typeVarName, "GREATERTHAN_TYPE");
			}
			addDoubleValue(toleranceVarName, tolerance);
			execute("constraints(" + (i + 1) + ") = " +
					"struct('name'," +constraintVarName+","+
					"'type'," +typeVarName+","+
					"'tolerance'," +toleranceVarName+")");
		}
		clear(constraintVarName);
		clear(typeVarName);
		clear(toleranceVarName);
	}

	/**
	 * Only the name is read from each objective; the type is fixed to MINIMIZATION_TYPE for all of
	 * them.
	 */
	private void createObjectives() throws Exception {
		String objectiveVarName = "mf_objective_var";
		String typeVarName = "mf_type_var";
		if(getOptimizationProblem().getObjectivesCount() == 0){
			execute("objectives = []");
		}
		for (int i = 0; i < getOptimizationProblem().getObjectivesCount(); i++) {
			String name = getOptimizationProblem().getObjectiveAt(i).getName();
			addStringValue(objectiveVarName, name);
			addStringValue(typeVarName, "MINIMIZATION_TYPE");
			execute("objectives(" + (i + 1) + ") = " +
					"struct('name'," +objectiveVarName+","+
					"'type'," +typeVarName+")");
		}
		clear(objectiveVarName);
		clear(typeVarName);
	}

	/**
	 * These accessors go to the job bean on every call, so they reflect the bean's current
	 * contents.
	 */
	public OptimizationProblem getOptimizationProblem() {
		return getJobBean().getOptimizationProblem();
	}
	public OptimizationDesign[] getDoe() {
		return getJobBean().getDoe();
	}
	public OptimizationDesign[] getDesigns() {
		return getJobBean().getDesigns();
	}
}
