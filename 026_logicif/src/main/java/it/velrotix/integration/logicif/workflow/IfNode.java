/*
 * Defines an If workflow node that holds a JavaScript condition and up to four optional names for
 * special variables, and sends the flow to a true or a false process output. Its state is loaded
 * from and saved to XML attributes, checked by validate against the variables the expression
 * reads, and read by the job that evaluates it. The node has a process input, a data input, and
 * two process outputs whose ports are static objects shared by all instances. nodesFromPort maps
 * each of those ports to the nodes connected after the matching output.
 */
package it.velrotix.integration.logicif.workflow;

import it.velrotix.frontier.design.FrontierDesignDB;
import it.velrotix.integration.logicif.workflow.library.IfNodeManager;
import it.velrotix.javascript.JSUtils;
import it.velrotix.procint.workflow.ApplicationNode;
import it.velrotix.procint.workflow.DataNode;
import it.velrotix.workflow.Connector;
import it.velrotix.workflow.ConnectorType;
import it.velrotix.workflow.NamePort;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.Port;
import it.velrotix.workflow.StringPort;
import it.velrotix.workflow.WorkflowGeometry;

import java.util.ArrayList;
import java.util.HashSet;

import javax.swing.ImageIcon;

import nanoxml.XMLElement;

public class IfNode extends ApplicationNode {
    
    /**
     * Labels of the true and false ports, also used as the labels of the two output connectors.
     */
    public static final String TRUE_LABEL =
        IfNodeManager.getString("if.label.true");
    
    public static final String FALSE_LABEL =
        IfNodeManager.getString("if.label.false");
    
    private static final String FALSE_CONNECTOR_NAME =
        IfNodeManager.getString("if.label.false.connector");
    
    private static final String TRUE_CONNECTOR_NAME =
        IfNodeManager.getString("if.label.true.connector");
    
    
    /**
     * XML attribute names under which the optional special-variable names are stored.
     */
    private static final String CWD_VAR_ATTR = "cwd";
    private static final String ID_VAR_ATTR = "idvar";
    private static final String USER_VAR_ATTR = "uservar";
    private static final String PRJ_VAR_ATTR = "prjvar";
    
    public final static ImageIcon ICON16 = IfNodeManager.getIcon("if.icon.16");
    public final static ImageIcon ICON24 = IfNodeManager.getIcon("if.icon.24");
    public final static ImageIcon ICON36 = IfNodeManager.getIcon("if.icon.36");
    public final static ImageIcon ICON48 = IfNodeManager.getIcon("if.icon.48");
    
    
    private static final String MISSING_VAR_NAME =
        IfNodeManager.getString( "if.error.missing.name.iovar" );
    
    private static final String ILLEGAL_VAR_NAME =
        IfNodeManager.getString( "if.error.illegal.name.iovar" );
    
    private static final String UNKNOWN_VAR =
        IfNodeManager.getString( "if.error.unknown.iovar" );
    
    /**
     * Name prefix passed to the base class when a node is created from a position.
     */
    public static final String PREFIX = "If";
    
    private static final String MISSING_IN_VAR =
        IfNodeManager.getString( "if.error.missing.input.variable" );
    
    /**
     * Condition text; it stays empty until it is set or loaded.
     */
    private String expression = "";
    
    /**
     * Names under which IfJob binds the job directory, the design ID, the user name and the
     * project name; null means that variable is not configured.
     */
    private String cwdVar = null;
    private String idVar = null;
    private String userVar = null;
    private String prjVar = null;
    
    /**
     * Static, so every IfNode returns the same two objects, and nodesFromPort can compare ports by
     * identity.
     */
    private static final Port IF_TRUE_PORT = new StringPort( TRUE_LABEL );
    private static final Port IF_FALSE_PORT = new StringPort( FALSE_LABEL );
    
    
    /**
     * Constructs a new IfNode.
     */
    public IfNode( WorkflowGeometry workflowGeometry, int subsystem,
                   int x, int y ) {
        super( workflowGeometry, PREFIX, subsystem, x, y );
    }
    
    public IfNode( WorkflowGeometry workflowGeometry, XMLElement nodeElement )
    throws IllegalArgumentException {
        super( workflowGeometry, nodeElement );
        // A missing expression attribute gives an empty string, while missing special-variable
        // attributes leave those names null, matching toXMLElement, which writes only non-null
        // names.
        expression = nodeElement.getStringAttribute( "expression", "" );          
        cwdVar = nodeElement.getStringAttribute( CWD_VAR_ATTR );
        idVar = nodeElement.getStringAttribute( ID_VAR_ATTR );
        userVar = nodeElement.getStringAttribute( USER_VAR_ATTR );
        prjVar = nodeElement.getStringAttribute( PRJ_VAR_ATTR );
    }
    
    public void setExpression( String expression ) {
        this.expression = expression;
        invalidate();
    }
    
    public String getExpression() {
        return expression;
    }
    
    public Port getTruePort() {
        return IF_TRUE_PORT;
    }
    
    public Port getFalsePort() {
        return IF_FALSE_PORT;
    }
    
    /**
     * These five types match the branches of IfJob's input binding; the job fails on any other
     * type.
     */
    public boolean acceptInputData( Class<?> dataType ) {
    	 return  dataType == Double.class ||	        
	        dataType == String.class ||
		    dataType == double[].class ||
		    dataType == double[][].class || 
        	dataType == FrontierDesignDB.class;
    }
    
    /**
     * The node has no data outputs; its only result is the choice of process output.
     */
    public boolean acceptOutputData( Class<?> dataType ) {
        return false;
    }
    
    /**
     * Null special-variable names are left out, so reloading the XML gives null again.
     */
    public XMLElement toXMLElement() {
        XMLElement nodeElement = super.toXMLElement();
        nodeElement.setStringAttribute( "expression", expression );
        if (cwdVar != null) {
            nodeElement.setStringAttribute(CWD_VAR_ATTR, cwdVar);
        }
        
        if (idVar != null) {
            nodeElement.setStringAttribute(ID_VAR_ATTR, idVar);
        }
        
        if (userVar != null) {
            nodeElement.setStringAttribute(USER_VAR_ATTR, userVar);
        }
        
        if (prjVar != null) {
            nodeElement.setStringAttribute(PRJ_VAR_ATTR, prjVar);
        }
       
        return nodeElement;
    }
    
      /**
       * Works in three passes. First the expression is parsed to collect the variables it reads
       * (inVars) and assigns (outVars); a parse error becomes a logic error with Rhino's details
       * and position, and the later checks still run. Then each wired data node is checked, and
       * finally each read variable must come from a wired port or from one of the four special
       * names.
       */
      public void validate( it.velrotix.workflow.logic.LogicValidator validator ) {
        super.validate( validator );
        ArrayList<String> inVars = new ArrayList<String>();
        ArrayList<String> outVars = new ArrayList<String>();
        // Validate script
        try {
            it.velrotix.expression.Expression.getIOVariables( expression, inVars, outVars );
        }
        catch (org.mozilla.javascript.RhinoException ex) {
            String message = " " + 
                             ex.details() + ": " +
                             ex.sourceName() + ", line=" +
                             ex.lineNumber() + ", column=" +
                             ex.columnNumber();
            validator.addLogicError( message, this );
        }
        catch (Exception e) {
            String message = " " +
                             e.getCause() + ", column=" +
                             e.getMessage();
            validator.addLogicError( message, this );
        }
        
        // Validate assignments
        HashSet<String> vars = new HashSet<String>();
        // For each data node wired to the data input, its port under number 1 must have a
        // non-blank name. A reserved word is an error, a name the expression never reads is only a
        // warning, and an accepted name is recorded in vars. Example: with expression x > y and
        // ports named x and z, x is recorded and z gets a warning.
        for (Node node : getInNodes( getOtherInputConnector() )) {
            if( node instanceof DataNode ) {
                NamePort stringPort = (NamePort) getPort( 1, node.getIdObj() );
                if ( stringPort == null ||
                     stringPort.getName().trim().length() == 0 ) {
                    validator.addLogicError( MISSING_VAR_NAME + ": " + node.getName(),
                                             this );
                } else {
                    if ( JSUtils.RESERVED_WORDS.contains( stringPort.getName() ) ) {
                        validator.addLogicError( ILLEGAL_VAR_NAME + ": " + stringPort.getName(),
                                                 this );
                    }
                    else if ( !inVars.contains( stringPort.getName().trim() ) ) {
                        validator.addLogicWarning( MISSING_IN_VAR + ": " + stringPort.getName().trim(),
                                                 this );
                    }
                    else {
                        vars.add( stringPort.getName().trim() );
                    }
                }
            }
        }
        // Check input variables
        for (String name : inVars) {
            // Continuing the example, y is neither wired nor a special name, so it gets the
            // unknown-variable warning; the equals tests are false for special names that are
            // null.
            if (!vars.contains( name ) &&
            	!name.equals( cwdVar ) &&
            	!name.equals( idVar )  &&
            	!name.equals( userVar ) &&
            	!name.equals( prjVar )) {
                validator.addLogicWarning( UNKNOWN_VAR + ": " + name, this );
            }
        } 
        // Check reserved name (for advanced parameters)
        if (cwdVar != null && JSUtils.RESERVED_WORDS.contains( cwdVar )) {
            validator.addLogicError(ILLEGAL_VAR_NAME + ": " + cwdVar, this);
        }     
        if (idVar != null && JSUtils.RESERVED_WORDS.contains( idVar )) {
            validator.addLogicError(ILLEGAL_VAR_NAME + ": " + idVar, this);
        }
        if (userVar != null && JSUtils.RESERVED_WORDS.contains( userVar )) {
            validator.addLogicError(ILLEGAL_VAR_NAME + ": " + userVar, this);
        }
        if (prjVar != null && JSUtils.RESERVED_WORDS.contains( prjVar )) {
            validator.addLogicError(ILLEGAL_VAR_NAME + ": " + prjVar, this);
        }
    }
   
    public ImageIcon getIcon( int iconSize ) {
        switch( iconSize ) {
        case 16:
            return ICON16;
        case 24:
            return ICON24;
        case 36:
            return ICON36;
        case 48:
            return ICON48;
        }
        // Sizes other than 16, 24, 36 and 48 fall back to the 24-pixel icon.
        return ICON24;
    }
    
    public ArrayList<Node> nodesFromPort( Port port ) {
        // The true port leads to the nodes after the main output connector and the false port to
        // those after the other output connector; any other port gives null.
        if( port == IF_TRUE_PORT ) {
            return getOutNodes( getMainOutputConnector() );
        }
        else if( port == IF_FALSE_PORT ) { 
            return getOutNodes( getOtherOutputConnector() );
        }
        else {
            return null;
        }
    }
    
    
    protected Connector createOtherInputConnector() {
        // Numbered 1, the number that validate passes to getPort when it reads data port names.
        return new Connector( this, true, 1, 0, Integer.MAX_VALUE,
                              DATA_INPUT_LABEL, "", ConnectorType.DATA_TYPE );
    }
    
    protected Connector createOtherOutputConnector() {
        // False output, numbered 3; the true output below is numbered 2.
        return new Connector( this, false, 3, 1, 1,
                      FALSE_CONNECTOR_NAME, FALSE_LABEL, ConnectorType.PROCESS_TYPE );
    }
   
    protected Connector createMainInputConnector() {
        return new Connector( this, true, 0, 1, Integer.MAX_VALUE,
                              PROCESS_INPUT_LABEL, "", ConnectorType.PROCESS_TYPE );
    }
    
    protected Connector createMainOutputConnector() {
        return new Connector( this, false, 2, 1, 1,
                      TRUE_CONNECTOR_NAME, TRUE_LABEL, ConnectorType.PROCESS_TYPE );
    }
  
    public void setCwdVar(String cwdVar) {
    	// A null, empty or whitespace-only name is stored as null, meaning the variable is not
    	// configured; other names are stored as given, untrimmed. The other three setters follow
    	// the same rule.
    	if (cwdVar == null || cwdVar.trim().equals("")) {
            this.cwdVar = null;
         }else {
    	 this.cwdVar = cwdVar;
    	 }
    }
    
    public void setIdVar(String idVar) {
    	if (idVar == null || idVar.trim().equals("")) {
            this.idVar = null;
         }else {
        	 this.idVar = idVar;
    	 }
  
    }
    
    public void setUserVar(String userVar) {
    	if (userVar == null || userVar.trim().equals("")) {
            this.userVar = null;
         }else {
        	 this.userVar = userVar;
    	 }
    }
    
    public void setPrjVar(String prjVar) {
    	if (prjVar == null || prjVar.trim().equals("")) {
            this.prjVar = null;
         }else {
        	 this.prjVar = prjVar;
    	 }
    }
    
     public String getCwdVar() {
    	return cwdVar;
    }
    
    public String getIdVar() {
    	return idVar;
    }
    
     public String getUserVar() {
    	return userVar;
    }
    
     public String getPrjVar() {
    	return prjVar;
    }
  

}
