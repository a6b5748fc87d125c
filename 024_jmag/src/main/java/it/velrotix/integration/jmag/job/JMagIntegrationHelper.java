/*
 * Turns a configured JMag workflow node into a JMagJobBean for job submission, and supplies the
 * labels of the tests offered for this integration. Model and macro URIs pass through the
 * inherited uriHandler.relativize, while the flags, sleep time and variable names are copied
 * unchanged from the node.
 */
package it.velrotix.integration.jmag.job;

import it.velrotix.integration.jmag.workflow.JMagNode;
import it.velrotix.integration.jmag.workflow.library.JMagNodeManager;
import it.velrotix.jobagent.integration.IntegrationJobBean;
import it.velrotix.procint.engine.IntegrationHelper;
import it.velrotix.workflow.fileurihandler.resolvers.BasicFileURIResolver;
import it.velrotix.workflow.fileurihandler.resolvers.RelativeFileURIResolver;

public class JMagIntegrationHelper extends IntegrationHelper<JMagNode> {

    public JMagIntegrationHelper( JMagNode applicationNode ) {
        super( applicationNode );
    }

    public IntegrationJobBean newBean() throws Exception {
        JMagJobBean bean = new JMagJobBean();
        // With introspection on, a relative model URI is first made absolute so that relativize
        // starts from a full path. Otherwise the node's URI is relativized as stored.
        if( introspection && RelativeFileURIResolver.isRelativeURI( applicationNode.getModelFile() ) ) {
            bean.setModel( uriHandler.relativize( BasicFileURIResolver.toAbsolute( applicationNode.getModelFile() ) ) );
        } else {
            bean.setModel( uriHandler.relativize( applicationNode.getModelFile() ) );
        }
        // Macros are optional; null ones stay unset on the bean instead of being passed to
        // relativize.
        if( applicationNode.getMacroAfter() != null ) {
            bean.setMacroAfter( uriHandler.relativize( applicationNode.getMacroAfter() ) );
        }
        if( applicationNode.getMacroBefore() != null ) {
            bean.setMacroBefore( uriHandler.relativize( applicationNode.getMacroBefore() ) );
        }
        bean.setWarningAsError( applicationNode.isWarningAsError() );
        bean.setKillOnExit( applicationNode.isKillOnExit() );
        bean.setSaveRun( applicationNode.isSaveRun() );
        bean.setCwdVar( applicationNode.getCwdVar() );
        bean.setIdVar( applicationNode.getIdVar() );
        bean.setUserVar( applicationNode.getUserVar() );
        bean.setPrjVar( applicationNode.getPrjVar() );
        bean.setExportPNG( applicationNode.isExportPNG() );
        bean.setExportBMP( applicationNode.isExportBMP() );
        bean.setExportJPG( applicationNode.isExportJPG() );
        bean.setSleepSeconds( applicationNode.getSleepSeconds() );
        return bean;
    }
    
    /**
     * Returns two localized labels, version check first and model run second, in a new array on
     * each call.
     */
    public String[] getTestSet() {
    	String[] testSet = {
    			JMagNodeManager.getString( "jmag.test.check.version" ),
    			JMagNodeManager.getString( "jmag.test.run.model" )
    	};
    	return testSet;
    }

}
