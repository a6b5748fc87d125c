/*
 * Builds a SolidWorksJobBean from a SolidWorksNode, the non-flow counterpart of
 * SolidWorksFlowIntegrationHelper. newBean resolves the model path and copies the before and after
 * macros when they are present. It then copies the debug, storage, simulation-result, unit-system,
 * variable-name, export and capture settings from the node unchanged.
 */
package it.velrotix.integration.solidworks.job;

import it.velrotix.integration.solidworks.workflow.SolidWorksNode;
import it.velrotix.jobagent.integration.IntegrationJobBean;
import it.velrotix.procint.engine.IntegrationHelper;
import it.velrotix.workflow.fileurihandler.resolvers.BasicFileURIResolver;
import it.velrotix.workflow.fileurihandler.resolvers.RelativeFileURIResolver;

/**
 * Helper class for application integration configuration.
 *
 */
public class SolidWorksIntegrationHelper extends IntegrationHelper<SolidWorksNode> {
	
    /**
     * Creates a new instance.
     *
     * @param applicationNode the node used to configure the integration.
     */
    public SolidWorksIntegrationHelper(SolidWorksNode applicationNode) {
        super(applicationNode);
    }

    public IntegrationJobBean newBean() throws Exception {
        SolidWorksJobBean bean = new SolidWorksJobBean();

        // In introspection mode a relative document URI is turned absolute before the URI handler
        // relativizes it; in every other case the node's URI goes to the handler directly.
        if (introspection && RelativeFileURIResolver.isRelativeURI(applicationNode.getDocumentFile())) {
            bean.setModelFile(uriHandler.relativize(BasicFileURIResolver.toAbsolute(applicationNode.getDocumentFile())));
        } else {
            bean.setModelFile(uriHandler.relativize(applicationNode.getDocumentFile()));
        }

        // Each macro is optional and checked separately, so a job may have a before macro, an
        // after macro, both or neither; a null macro means its setter is never called.
        if (applicationNode.getMacroBefore() != null) {
            bean.setMacroBefore(uriHandler.relativize(applicationNode.getMacroBefore()));
        }

        if (applicationNode.getMacroAfter() != null) {
            bean.setMacroAfter(uriHandler.relativize(applicationNode.getMacroAfter()));
        }
        // Only this helper sets these values; the flow helper never sets debug mode, result saving
        // or the unit system.
        bean.setDebugMode(applicationNode.isDebugMode());
        bean.setStoreDocument(applicationNode.isStoreInDir());
        bean.setSaveSimulationResult(applicationNode.isSaveSimulationResultToFile());
        bean.setUnitSystem(applicationNode.getUnitSystem());
        // The variable names and the export and capture flags are copied the same way as in the
        // flow helper.
        bean.setCwdVar(applicationNode.getCwdVar());
        bean.setIdVar(applicationNode.getIdVar());
        bean.setUserVar(applicationNode.getUserVar());
        bean.setPrjVar(applicationNode.getPrjVar());
        bean.setSwpart(applicationNode.isExportSwPart());
        bean.setExportIGS(applicationNode.isExportIGS());
        bean.setExportSTEP(applicationNode.isExportStep());
        bean.setExportACIS(applicationNode.isExportAcis());
        bean.setExportVDAFS(applicationNode.isExportVDAFS());
        bean.setExportEDrawings(applicationNode.isExportEDrawings());
        bean.setExportCatiaGraphics(applicationNode.isExportCatiaGraphics());
        bean.setExportProePart(applicationNode.isExportProePart());
        bean.setExportParTemplate(applicationNode.isExportPartTemplate());
        bean.setExportSTL(applicationNode.isExportSTL());
        bean.setExportParasolid(applicationNode.isExportParasolid());
        bean.setExportParasolidBinary(applicationNode.isExportParasolidBinary());
        bean.setExportVRML(applicationNode.isExportVRML());
        bean.setCaptureTIF(applicationNode.isCaptureTIF());
        bean.setCaptureHCG(applicationNode.isCaptureHCG());
        bean.setCaptureHOOPSHSF(applicationNode.isCaptureHOOPSHS());
        bean.setCaptureJPEG(applicationNode.isCaptureJPEG());

        return bean;
    }
}
