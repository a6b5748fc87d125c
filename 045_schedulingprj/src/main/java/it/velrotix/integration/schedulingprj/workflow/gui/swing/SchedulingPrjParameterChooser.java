/*
 * Parameter-chooser decorator for scheduling-project nodes: it supplies this integration's
 * strings, icons and port class, and it builds the variable names shown for introspected
 * parameters. getVariableNameFromIntroNode reads three attributes from the node's XML element and
 * prefixes the inherited base name according to the kind of parameter.
 */
package it.velrotix.integration.schedulingprj.workflow.gui.swing;

import it.velrotix.integration.schedulingprj.workflow.SchedulingPrjPort;
import it.velrotix.integration.schedulingprj.workflow.library.SchedulingPrjNodeManager;
import it.velrotix.integration.utils.parameterchooser.decorator.DefaultDecorator;
import it.velrotix.integration.utils.parameterchooser.trees.node.IntroTreeNode;
import it.velrotix.integration.utils.props.IntegrationPort;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

import org.w3c.dom.Element;

public class SchedulingPrjParameterChooser extends DefaultDecorator{
	
	public boolean supportsFileNodes() {
		return true;
	}
	
	public String getStringFromResource(String string) {
		return SchedulingPrjNodeManager.getString(string);
	}

	public Icon getIconFromResource(String string) {
		return SchedulingPrjNodeManager.getIcon(string);
	}
	
	public Class<? extends IntegrationPort> getIntegrationPortClass() {
		return SchedulingPrjPort.class;
	}
	
    @Override 
    public String getVariableNameFromIntroNode(DefaultMutableTreeNode introNode){
    	// The cast is outside the try, so a user object that is not an IntroTreeNode raises
    	// ClassCastException to the caller and gets no fallback.
    	IntroTreeNode introTreeNode = (IntroTreeNode)introNode.getUserObject();
    	try {
    		Element element = introTreeNode.getXMLElement();
    		String parameterName = element.getAttribute("parameter_name"); //$NON-NLS-1$
    		String dataSource = element.getAttribute("data_source"); //$NON-NLS-1$
    		String nodeName = element.getAttribute("node_name"); //$NON-NLS-1$
	    	// For summary parameters the name gets the data source in upper case and the node
	    	// name, e.g. "max" from source "db" on node "x1" with base "V" gives "DB_x1_V"; "all"
	    	// whose source equals the node name keeps just "V".
	    	if(parameterName != null && dataSource != null && nodeName != null &&
	    			(("last".equals(parameterName) || //$NON-NLS-1$
	    			"all".equals(parameterName) || //$NON-NLS-1$
	    			"max".equals(parameterName) ||  //$NON-NLS-1$
	    			"min".equals(parameterName) || //$NON-NLS-1$
	    			"max_id".equals(parameterName) ||  //$NON-NLS-1$
	    			"min_id".equals(parameterName)))){ //$NON-NLS-1$
	    		if("all".equals(parameterName) && dataSource.equals(nodeName)) //$NON-NLS-1$
	    			return super.getVariableNameFromIntroNode(introNode);
	    		return dataSource.toUpperCase()+"_"+nodeName+"_"+super.getVariableNameFromIntroNode(introNode); //$NON-NLS-1$ //$NON-NLS-2$
	    	}
	    	else if(parameterName != null && nodeName != null &&
	    			(("value".equals(parameterName) || //$NON-NLS-1$
	    			"lb".equals(parameterName) || "ub".equals(parameterName) || //$NON-NLS-1$ //$NON-NLS-2$
	    			"lbs".equals(parameterName) || "ubs".equals(parameterName)
	    			|| "base".equals(parameterName) || "limit".equals(parameterName) || "tolerance".equals(parameterName)))) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ 
	    			return nodeName + "_" + super.getVariableNameFromIntroNode(introNode);  //$NON-NLS-1$ 
	    	else if(parameterName != null && dataSource != null &&
	    			(("last_id".equals(parameterName) || //$NON-NLS-1$
	    			"all_ids".equals(parameterName)))){ //$NON-NLS-1$
	    		return dataSource.toUpperCase()+"_"+super.getVariableNameFromIntroNode(introNode); //$NON-NLS-1$ 
	    	}
	    }catch (Exception e) {
	    	// Failures reading the element are logged at FINE and the base name is returned.
	    	Logger.getLogger(SchedulingPrjParameterChooser.class.getName()).log(Level.FINE,e.getMessage(),e);
	    }
    	return super.getVariableNameFromIntroNode(introNode);
    }
}
