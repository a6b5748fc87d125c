/*
 * Turns a SolidWorks flow node's settings into a SolidWorksJobBean for the job agent, and lists
 * the labels of the checks the integration can run. newBean resolves the model path and copies the
 * optional macro. It then copies the storage, variable-name, export and capture flags one by one.
 * getTestSet does not depend on newBean.
 */
package it.velrotix.integration.solidworks.job;

import it.velrotix.integration.solidworks.workflow.SolidWorksFlowNode;
import it.velrotix.integration.solidworks.workflow.library.SolidWorksNodeManager;
import it.velrotix.jobagent.integration.IntegrationJobBean;
import it.velrotix.procint.engine.IntegrationHelper;
import it.velrotix.workflow.fileurihandler.resolvers.BasicFileURIResolver;
import it.velrotix.workflow.fileurihandler.resolvers.RelativeFileURIResolver;

/**
 * Helper class for application integration configuration.
 *
 */
public class SolidWorksFlowIntegrationHelper extends IntegrationHelper<SolidWorksFlowNode> {

    /**
     * Creates a new instance.
     *
     * @param applicationNode
     *            the node used to configure the integration.
     */
    public SolidWorksFlowIntegrationHelper(SolidWorksFlowNode applicationNode) {
        super(applicationNode);
    }

    public IntegrationJobBean newBean() throws Exception {

        SolidWorksJobBean bean = new SolidWorksJobBean();

        // During introspection a relative document URI is first made absolute and then relativized
        // by the URI handler; otherwise the node's URI is relativized as given.
        if (introspection && RelativeFileURIResolver.isRelativeURI(applicationNode.getDocumentFile())) {
            bean.setModelFile(uriHandler.relativize(BasicFileURIResolver.toAbsolute(applicationNode.getDocumentFile())));
        } else {
            bean.setModelFile(uriHandler.relativize(applicationNode.getDocumentFile()));
        }

        // The macro is optional: when the node has none, setMacroBefore is never called. Unlike
        // SolidWorksIntegrationHelper, this helper sets no after-macro, debug mode, unit system or
        // result-saving flag.
        if (applicationNode.getMacro() != null) {
            bean.setMacroBefore(uriHandler.relativize(applicationNode.getMacro()));
        }

        // Each remaining node flag is copied straight to the bean with no checks.
        bean.setStoreDocument(applicationNode.isStoreInDir());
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

    public String[] getTestSet() {
        // The preferences check comes first and the API check second, the same order as steps 0
        // and 1 in SolidWorksFlowIntegration.performTest, which rejects any other step.
        String[] testSet = {
            SolidWorksNodeManager.getString("solidworks.test.check.prefences"),
            SolidWorksNodeManager.getString("solidworks.test.check.api") };

        return testSet;
    }
}
