/*
 * Holds a Switch node's JavaScript expression and the names of four optional built-in variables,
 * stores them as XML attributes, and checks them against the node's incoming data connections.
 * acceptInputData admits the same five data types that SwitchJob can bind, and the node accepts no
 * output data. validate requires a parsable, non-blank expression. It also checks that each
 * connected data port name is set, is not a reserved word and is read by the expression, and that
 * every name the expression reads comes from a port or a built-in variable. The setters turn blank
 * names into null, and null means "not bound" to toXMLElement, validate and SwitchJob alike.
 */
package it.velrotix.integration.logicswitch.workflow;

import it.velrotix.expression.Expression;
import it.velrotix.frontier.design.FrontierDesignDB;
import it.velrotix.integration.logicswitch.workflow.library.SwitchNodeManager;
import it.velrotix.javascript.JSUtils;
import it.velrotix.procint.workflow.ConditionalExitApplicationNode;
import it.velrotix.procint.workflow.DataNode;
import it.velrotix.workflow.Connector;
import it.velrotix.workflow.NamePort;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.logic.LogicValidator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import javax.swing.ImageIcon;

import nanoxml.XMLElement;

import org.mozilla.javascript.RhinoException;

public class SwitchNode extends ConditionalExitApplicationNode {

	/**
	 * getIcon serves these by pixel size.
	 */
	public final static ImageIcon ICON16 = SwitchNodeManager.getIcon("switch.icon.16");
    public final static ImageIcon ICON24 = SwitchNodeManager.getIcon("switch.icon.24");
    public final static ImageIcon ICON36 = SwitchNodeManager.getIcon("switch.icon.36");
    public final static ImageIcon ICON48 = SwitchNodeManager.getIcon("switch.icon.48");
    
    /**
     * These attribute names are shared by the XML constructor and toXMLElement and must match for
     * a saved node to load back.
     */
    private final static String CWD_VAR_ATTR = "cwd";
    private final static String ID_VAR_ATTR = "idvar";
    private final static String USER_VAR_ATTR = "uservar";
    private final static String PRJ_VAR_ATTR = "prjvar";

    private static final String MISSING_EXPRESSION = 
        SwitchNodeManager.getString("switch.error.missing.expression");
    
    private static final String MISSING_VAR_NAME = 
    	SwitchNodeManager.getString("switch.error.missing.name.iovar");
    
    private static final String ILLEGAL_VAR_NAME = 
    	SwitchNodeManager.getString("switch.error.illegal.name.iovar");
    
    private static final String UNKNOWN_VAR = 
    	SwitchNodeManager.getString("switch.error.unknown.iovar");
    
    public static final String PREFIX = "Switch";
    
    private static final String MISSING_IN_VAR = 
        SwitchNodeManager.getString("switch.error.missing.input.variable");
    

    
    /**
     * Starts empty, which validate reports as a missing expression.
     */
    private String expression = "";
    
    /**
     * Null means the variable is not bound; SwitchJob skips binding it and toXMLElement omits its
     * attribute.
     */
    private String cwdVar = null;
    private String idVar = null;
    private String userVar = null;
    private String prjVar = null;
    
    public SwitchNode(WorkflowGeometry workflowGeometry, int subsystem, int x, int y) {
        super(workflowGeometry, PREFIX, subsystem, x, y);
    }

    public SwitchNode(WorkflowGeometry workflowGeometry, XMLElement nodeElement) 
    	throws IllegalArgumentException {
        super(workflowGeometry, nodeElement);
        // The expression falls back to "" when the attribute is absent; the variable names below
        // are stored as read, without the blank-to-null step the setters apply.
        expression = nodeElement.getStringAttribute("expression", "");
        cwdVar = nodeElement.getStringAttribute(CWD_VAR_ATTR);
        idVar = nodeElement.getStringAttribute(ID_VAR_ATTR);
        userVar = nodeElement.getStringAttribute(USER_VAR_ATTR);
        prjVar = nodeElement.getStringAttribute(PRJ_VAR_ATTR);
    }
    
    public void setExpression(String expression) {
        this.expression = expression;
        // invalidate is called after each change.
        invalidate();
    }
    
    public String getExpression() {
        return expression;
    }
    
    public boolean acceptInputData(Class<?> dataType) {
        // Must stay in step with the type branches in SwitchJob.setInputVariables, which throws
        // for any other class.
        return(dataType == Double.class || 
        	   dataType == String.class ||
        	   dataType == double[].class || 
        	   dataType == double[][].class ||
        	   dataType == FrontierDesignDB.class);

    }
    
    public boolean acceptOutputData(Class<?> dataType) {
        return false;    
    }  
    
    public XMLElement toXMLElement() {
        XMLElement nodeElement = super.toXMLElement();
        // The expression is always written; each variable attribute is written only when its name
        // is set.
        nodeElement.setStringAttribute("expression", expression);        
        if(cwdVar != null)
            nodeElement.setStringAttribute(CWD_VAR_ATTR, cwdVar);
        if(idVar != null)
            nodeElement.setStringAttribute(ID_VAR_ATTR, idVar);
        if(userVar != null)
            nodeElement.setStringAttribute(USER_VAR_ATTR, userVar);
        if(prjVar != null)
            nodeElement.setStringAttribute(PRJ_VAR_ATTR, prjVar);
        return nodeElement;
    }
    
    /**
     * Results are reported as logic errors or warnings on the validator and are never thrown.
     */
    public void validate(LogicValidator validator) {
        super.validate(validator);

        ArrayList<String> inVars = new ArrayList<String>();
        ArrayList<String> outVars = new ArrayList<String>();
        if (expression == null || expression.trim().length() == 0) 
            validator.addLogicError(MISSING_EXPRESSION, this);             

        // Fills inVars with the names the expression reads. A parse failure is recorded as an
        // error, and the checks below still run with whatever names were collected.
        try {
            Expression.getIOVariables(expression, inVars, outVars);
        } catch (RhinoException ex) {
			// Reports the Rhino detail with the source name, line and column of the parse error.
			String message = " " + ex.details()  
				+ ": " + ex.sourceName() 
				+ ", line=" + ex.lineNumber() 
				+ ", column=" + ex.columnNumber();
			validator.addLogicError(message, this);
        } catch (Exception e) {
        	String message = " " + e.getCause() + ", column=" + e.getMessage();
        	validator.addLogicError(message, this);
        }
 
        
        // check variable names
        HashSet<String> vars = new HashSet<String>();
        // Only DataNode inputs on the other-input connector are checked. The reserved-word test
        // uses the raw port name, while the usage test and vars use the trimmed name, so a port
        // named " x " matches an expression variable x.
        Iterator itIn = this.getInNodes(getOtherInputConnector()).iterator();
        while (itIn.hasNext()) {
			Node node = (Node) itIn.next();
            if(node instanceof DataNode){
                NamePort namePort = (NamePort) getPort(1, node.getIdObj());
            
                if(namePort == null || namePort.getName().trim().length() == 0) 
                    validator.addLogicError(MISSING_VAR_NAME + ": " + node.getName(), this);
                else{               
                    if ( JSUtils.RESERVED_WORDS.contains( namePort.getName() ) ) {
                        validator.addLogicError(ILLEGAL_VAR_NAME + ": "  
                        		+ namePort.getName(), this);
                    } else if(!inVars.contains( namePort.getName().trim() )){
                    	// A connected port the expression never reads is only a warning.
                    	validator.addLogicWarning(MISSING_IN_VAR + ": "  
                    	        + namePort.getName().trim(), this);
                    } else {
                    	vars.add( namePort.getName().trim() );
                    }
                }
            }
        }
        
        // Every name the expression reads must come from an accepted port or a built-in variable.
        // For the expression "a + b > 0" with only port "a" connected and no built-ins, b gets a
        // warning.
        for (String name : inVars) {
         	if (!vars.contains(name) &&
             	!name.equals(cwdVar) && 
             	!name.equals(idVar) &&
             	!name.equals(userVar) &&
             	!name.equals(prjVar)) {
            
         		validator.addLogicWarning(UNKNOWN_VAR + ": " + name, this);
         	}
        }
        
        // Built-in variable names are checked against reserved words only when set.
        if( cwdVar != null && JSUtils.RESERVED_WORDS.contains( cwdVar ) ) {
            validator.addLogicError(ILLEGAL_VAR_NAME + ": " + cwdVar, this);
        }
        
        if( idVar != null && JSUtils.RESERVED_WORDS.contains( idVar ) ) {
            validator.addLogicError(ILLEGAL_VAR_NAME + ": " + idVar, this);
        }
        
        if( userVar != null && JSUtils.RESERVED_WORDS.contains( userVar ) ) {
            validator.addLogicError(ILLEGAL_VAR_NAME + ": " + userVar, this);
        }

        if( prjVar != null && JSUtils.RESERVED_WORDS.contains( prjVar ) ) {
            validator.addLogicError(ILLEGAL_VAR_NAME + ": " + prjVar, this);
        }
    }
    
    public ImageIcon getIcon(int iconSize) {
        switch (iconSize) {
            case 16: return ICON16;
            case 24: return ICON24;
            case 36: return ICON36;
            case 48: return ICON48;
            // Any size other than 16, 24, 36 or 48 falls back to the 24-pixel icon.
            default: 
                return ICON24;
        }
    }
    
    /**
     * The node supplies no other-output connector.
     */
    protected Connector createOtherOutputConnector() {
        return null;
    }
    
    public void setCwdVar(String cwdVar) {
        // A null or all-blank name clears the variable to null; any other name is stored
        // untrimmed.
        if (cwdVar == null || cwdVar.trim().equals("")){
            this.cwdVar = null;
        } else {
            this.cwdVar = cwdVar;
        }
    }
    
    public void setIdVar(String idVar) {
        if (idVar == null || idVar.trim().equals("")){
            this.idVar = null;
        } else {
            this.idVar = idVar;
        }
    }
    
    public void setUserVar(String userVar) {
        if (userVar == null || userVar.trim().equals("")){
            this.userVar = null;
        } else {
            this.userVar = userVar;
        }
    }
    
    public void setPrjVar(String prjVar) {    	
        if (prjVar == null || prjVar.trim().equals("")){
            this.prjVar = null;
        } else {
            this.prjVar = prjVar;
        }    	
    }

    /**
     * Each getter returns null when its variable is not bound.
     */
    public String getCwdVar(){
		return cwdVar;
	}

	public String getIdVar(){
		return idVar;
	}
	
	public String getUserVar(){
		return userVar;
	}
	
	public String getPrjVar(){
		return prjVar;
	}

}
