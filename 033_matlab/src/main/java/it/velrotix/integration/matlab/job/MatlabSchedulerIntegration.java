/*
 * Hands an optimization job to a MATLAB session through a "scheduler" proxy. start prepares logs,
 * path and working directory and adds the job's temp directory to the MATLAB path. It then
 * rebuilds the problem definition in the MATLAB workspace as struct arrays: input_variables,
 * output_variables, constraints, objectives, doe and designs. createMFProxy bundles these arrays
 * with the bean's settings into one struct, passes it to mf_set_proxy and clears the
 * intermediates. Only after that does the user script run. The create steps must run before
 * createMFProxy, because its struct expression names every one of those arrays.
 */
package it.velrotix.integration.matlab.job;

import it.velrotix.numeric.optimizers.common.OptimizationDesign;
import it.velrotix.numeric.optimizers.common.OptimizationProblem;
import it.velrotix.util.StringUtils;

public class MatlabSchedulerIntegration extends MatlabIntegration {
	/**
	 * Narrows the inherited bean; the job must be configured with a MatlabSchedulerJobBean,
	 * otherwise this cast throws ClassCastException on first use.
	 */
	@Override
	public MatlabSchedulerJobBean getJobBean() {
		return (MatlabSchedulerJobBean) super.getJobBean();
	}
	@Override
	public int start() throws Exception {
		try	{
			setupLogs();
			setPath();
			changeWorkingDir();	
			// Puts the resolved temp directory on the MATLAB path; the same directory is later
			// handed to the proxy as tmpdir.
			getMatlab().execute("addpath('" + 
					StringUtils.escapeString(resolve(getJobBean().getTempDir()).getAbsolutePath()) + "');");
			createInputVariables();
			createOutputVariables();
			createConstraints();
			createObjectives();
			createInitialDOE();
			createInitialDesigns();						
			createMFProxy();					
			evaluateScript();
			// The exit value is read only after the script has run, so it reflects that run.
			return getExitValue();
		} catch(Exception ex) {
			// The failure goes to the job's error log before being rethrown unchanged to the
			// caller.
			ex.printStackTrace(getLogErrWriter());
			throw ex;
		} finally {
			// cleanUp runs whether start returns or throws.
			cleanUp();					
		}					
	}

	private void createMFProxy() throws Exception {
		// The struct copies the six arrays built earlier, starts lastId at 0 and embeds the
		// escaped temp dir and both prefixes as MATLAB string literals.
		getMatlab().execute(
				"mFproxy=struct(" +	"'input_variables',input_variables," +
				"'output_variables',output_variables," +
				"'constraints',constraints," +
				"'objectives',objectives," +
				"'doe',doe," +
				"'designs',designs," +
				"'lastId',0," +
				"'bridge_mode','','npe'," + getJobBean().getConcurrentEvaluations() + "," + 
				"'tmpdir','" + StringUtils.escapeString(resolve(getJobBean().getTempDir()).toString()) + "'," + 
				"'matlab2mf_prefix','" + StringUtils.escapeString(getJobBean().getMatlab2mf_prefix()) + "'," + 
				"'mf2matlab_prefix','" + StringUtils.escapeString(getJobBean().getMf2matlab_prefix()) + "'" + ");");
		
		getMatlab().execute("mf_set_proxy(mFproxy)");
		// Once mf_set_proxy has received the struct, the workspace copies are cleared so no
		// leftovers remain for the user script.
		getMatlab().execute("clear mFproxy;");
		getMatlab().execute("clear input_variables;");
		getMatlab().execute("clear output_variables;");
		getMatlab().execute("clear constraints;");
		getMatlab().execute("clear objectives;");
		getMatlab().execute("clear doe;");
		getMatlab().execute("clear designs;");
	}		
	
	private void createInitialDOE() throws Exception {		
		String inputValuesName="mf_input_values_var";
		// With no DOE entries the loop never runs, so an explicit empty array keeps doe defined
		// for createMFProxy.
		if (getDoe().length == 0)
			getMatlab().execute("doe" + " = [];");
		
		// Filling from the last index down makes the first assignment size the MATLAB struct array
		// to its final length; i+1 converts to MATLAB's 1-based indexing.
		for (int i=getDoe().length-1; i>-1; i--) {			
			
			// Each design's inputs are staged under a scratch workspace name, which the
			// mf_create_design call then references.
			addVectorValue(inputValuesName, getDoe()[i].getInputVariables());
			
			getMatlab().execute("doe" + "(" + (i+1) + ")" + " = mf_create_design(" +
					getDoe()[i].getId() + "," +
					"'" + StringUtils.escapeString(getDoe()[i].getDescription()) + "'," +
					inputValuesName + ");");
		}		
		// The scratch name is shared with createInitialDesigns, so it is cleared here before that
		// method reuses it.
		getMatlab().execute("clear " + inputValuesName + ";");
	}
	private void createInitialDesigns() throws Exception {		
		String inputValuesName="mf_input_values_var";
		String outputValuesName="mf_output_values_var";
		String objectivesName="mf_objectives_var";
		String constraintsName="mf_constraints_var";
		if (getDesigns().length == 0)
			getMatlab().execute("designs" + " = [];");
			
		// Same backward fill as the DOE, but each design also carries outputs, objectives and
		// constraints, staged under four scratch names.
		for (int i=getDesigns().length-1; i>-1; i--) {
			
			addVectorValue(inputValuesName, getDesigns()[i].getInputVariables());
			addVectorValue(outputValuesName, getDesigns()[i].getOutputVariables());
			addVectorValue(objectivesName, getDesigns()[i].getObjectives());
			addVectorValue(constraintsName, getDesigns()[i].getConstraints());
			
			getMatlab().execute("designs" + "(" + (i+1) + ")" + " = mf_create_design(" +
					getDesigns()[i].getId() + "," +
					"'" + StringUtils.escapeString(getDesigns()[i].getDescription()) + "'," +
					inputValuesName + "," +
					outputValuesName + "," +
					objectivesName + "," +
					constraintsName + ");");
		}
		getMatlab().execute("clear " + inputValuesName + ";");
		getMatlab().execute("clear " + outputValuesName + ";");
		getMatlab().execute("clear " + objectivesName + ";");
		getMatlab().execute("clear " + constraintsName + ";");
	}
	private void createInputVariables() throws Exception {
		String inputVarName="mf_input_var";
		String lboundVarName="mf_lbound_var";
		String uboundVarName="mf_ubound_var";
		String baseVarName="mf_base_var";
		String valueVarName="mf_value_var";
		
		// Unlike the other create methods, there is no empty-array branch here; each element is a
		// struct of name, bounds, base and value.
		for (int i=0;i<getOptimizationProblem().getInputVarsCount();i++) {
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

			getMatlab().execute(
				"input_variables" + "(" + (i+1) + ") = " +
				"struct(" +
					"'name'," + inputVarName + "," +
					"'lbound'," + lboundVarName + "," + 
					"'ubound'," + uboundVarName + "," +
					"'base'," + baseVarName + "," +
					"'value'," + valueVarName +
				");");
		}
		getMatlab().execute("clear " + inputVarName + ";");
		getMatlab().execute("clear " + lboundVarName + ";");
		getMatlab().execute("clear " + uboundVarName + ";");
		getMatlab().execute("clear " + baseVarName + ";");
		getMatlab().execute("clear " + valueVarName + ";");
	}
	private void createOutputVariables() throws Exception {
		String outputVarName="mf_output_var";
		
		// An explicit empty array keeps output_variables defined when the problem has no outputs.
		if (getOptimizationProblem().getOutputVarsCount() == 0)
			getMatlab().execute("output_variables" + " = [];");
		
		for (int i=0;i<getOptimizationProblem().getOutputVarsCount();i++) {
			String name = getOptimizationProblem().getOutputVarAt(i).getName();
			addStringValue(outputVarName, name);

			getMatlab().execute(
				"output_variables" + "(" + (i+1) + ") = " +
				"struct(" +
					"'name'," + outputVarName +
				");");
		}
		getMatlab().execute("clear " + outputVarName + ";");
	}
	private void createConstraints() throws Exception {
		String constraintVarName="mf_constraint_var";
		String typeVarName="mf_type_var";
		String toleranceVarName="mf_tolerance_var";
		
		if (getOptimizationProblem().getConstraintsCount() == 0)
			getMatlab().execute("constraints" + " = [];");
		
		for (int i=0;i<getOptimizationProblem().getConstraintsCount();i++) {
			String name = getOptimizationProblem().getConstraintAt(i).getName();
			int type = getOptimizationProblem().getConstraintAt(i).getType();
			double tolerance = getOptimizationProblem().getConstraintAt(i).getTolerance();
			
			addStringValue(constraintVarName, name);
			// Type 0 maps to EQUALITY_TYPE; any other value maps to GREATERTHAN_TYPE.
			if (type==0)
				addStringValue(typeVarName, "EQUALITY_TYPE");
			else
				addStringValue(typeVarName, "GREATERTHAN_TYPE");
			addDoubleValue(toleranceVarName, tolerance);

			getMatlab().execute(
				"constraints" + "(" + (i+1) + ") = " +
				"struct(" +
					"'name'," + constraintVarName + "," +
					"'type'," + typeVarName + "," + 
					"'tolerance'," + toleranceVarName +
				");");
		}
		getMatlab().execute("clear " + constraintVarName + ";");
		getMatlab().execute("clear " + typeVarName + ";");
		getMatlab().execute("clear " + toleranceVarName + ";");		
	}
	private void createObjectives() throws Exception {
		String objectiveVarName="mf_objective_var";
		// This scratch name is also used by createConstraints; each method clears it when it
		// finishes.
		String typeVarName="mf_type_var";
		
		if (getOptimizationProblem().getObjectivesCount() == 0)
			getMatlab().execute("objectives" + " = [];");
			
		for (int i=0;i<getOptimizationProblem().getObjectivesCount();i++) {
			String name = getOptimizationProblem().getObjectiveAt(i).getName();
			
			addStringValue(objectiveVarName, name);
			// Every objective is labelled MINIMIZATION_TYPE; no other type is emitted.
			addStringValue(typeVarName, "MINIMIZATION_TYPE");

			getMatlab().execute(
				"objectives" + "(" + (i+1) + ") = " +
				"struct(" +
					"'name'," + objectiveVarName + "," +
					"'type'," + typeVarName + 
				");");
		}
		getMatlab().execute("clear " + objectiveVarName + ";");
		getMatlab().execute("clear " + typeVarName + ";");
	}
	/**
	 * All three accessors delegate to the job bean, so the create methods always read the bean's
	 * current values.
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
