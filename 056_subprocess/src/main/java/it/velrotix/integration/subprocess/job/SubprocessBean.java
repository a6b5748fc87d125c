/*
 * Carries the settings of one subprocess job on top of IntegrationJobBean: a nesting level, loop
 * type, loop condition position, loop limit and counter name, the project file as a URI, a
 * WorkflowContextConfigurator, a design number, a user-defined exit port name and a string array
 * of counter-assigned nodes. Each of the ten fields is private and has one getter and one setter.
 * Nothing here checks or derives a value.
 */
package it.velrotix.integration.subprocess.job;

import it.velrotix.jobagent.integration.IntegrationJobBean;
import it.velrotix.procint.workflow.specialbehaviour.WorkflowContextConfigurator;

import java.net.URI;

public class SubprocessBean extends IntegrationJobBean {
    
    /**
     * Int fields read as 0 and references as null until set. No setter validates its argument, so
     * a negative nesting level or loop limit is stored as given.
     */
    private int nestedLevel;
    private int typeLoop;
    private int loopConditionPosition;
    private URI projectFile;
    private WorkflowContextConfigurator workflowContextConfigurator;
    private int design;
    private int maxLoopLimit;
    private String loopCounterName;
    private String userDefinedExitPort;
    private String[] counterAssignedNodes;

    public int getNestedLevel() {
        return nestedLevel;
    }

    public void setNestedLevel(int nestedLevel) {
        this.nestedLevel = nestedLevel;
    } 
    public int getTypeLoop() {
        return typeLoop;
    }

    public void setTypeLoop(int typeLoop) {
        this.typeLoop = typeLoop;
    }

    public int getLoopConditionPosition() {
        return loopConditionPosition;
    }

    public void setLoopConditionPosition(int loopConditionPosition) {
        this.loopConditionPosition = loopConditionPosition;
    }

    public URI getProjectFile() {
        return projectFile;
    }

    public void setProjectFile(URI projectFile) {
        this.projectFile = projectFile;
    }

    public void setWorkflowContextConfigurator(
            WorkflowContextConfigurator workflowContextConfigurator) {
        this.workflowContextConfigurator = workflowContextConfigurator;
    }

    public WorkflowContextConfigurator getWorkflowContextConfigurator() {
        return workflowContextConfigurator;
    }

    public int getDesign() {
        return design;
    }

    public void setDesign(int design) {
        this.design = design;
    }

    public void setMaxLoopLimit(int maxLoopLimit) {
        this.maxLoopLimit = maxLoopLimit;
    }

    public int getMaxLoopLimit() {
        return maxLoopLimit;
    }

    public String getLoopCounterName() {
        return loopCounterName;
    }

    public void setLoopCounterName(String loopCounterName) {
        this.loopCounterName = loopCounterName;
    }

    public String getUserDefinedExitPort() {
        return userDefinedExitPort;
    }

    public void setUserDefinedExitPort(String userDefinedExitPort) {
        this.userDefinedExitPort = userDefinedExitPort;
    }


    /**
     * Stores the caller's array itself, not a copy, so later changes to that array show through
     * getCounterAssignedNodes.
     */
    public void setCounterAssignedNodes(String[] counterAssignedNodes) {
        this.counterAssignedNodes = counterAssignedNodes;
    }


    /**
     * Returns the stored array reference, so a caller that changes its elements changes what this
     * bean holds.
     */
    public String[] getCounterAssignedNodes() {
        return counterAssignedNodes;
    }

}
