/*
 * Turns a configured CATIA workflow node into a CatiaJobBean for the job agent. newBean infers the
 * document type from the file's extension and passes the document, driver and macro locations
 * through the inherited URI handler. It copies the capture, export and variable settings across
 * one to one. getTestSet supplies two localized test labels.
 */
package it.velrotix.integration.catia.job;

import it.velrotix.integration.catia.workflow.CatiaNode;
import it.velrotix.integration.catia.workflow.library.CatiaNodeManager;
import it.velrotix.jobagent.integration.IntegrationJobBean;
import it.velrotix.procint.engine.IntegrationHelper;
import it.velrotix.workflow.fileurihandler.resolvers.BasicFileURIResolver;
import it.velrotix.workflow.fileurihandler.resolvers.RelativeFileURIResolver;

public class CatiaIntegrationHelper extends IntegrationHelper<CatiaNode> {

    public CatiaIntegrationHelper(CatiaNode applicationNode) {
        super(applicationNode);
    }

    public IntegrationJobBean newBean() throws Exception {

        // Stays null when the node has no document or the extension matches none of the three
        // below, and the bean then carries a null file type. The match ignores case, so
        // "Wheel.CATPart" lowercases to "wheel.catpart" and selects CATPart.
        CatiaJobBean.CATFileType fileType = null;

        if (applicationNode.getDocumentFile() != null) {

            if (applicationNode.getDocumentFile().toString().toLowerCase().endsWith(".catpart")) {

                fileType = CatiaJobBean.CATFileType.CATPart;
            } else if (applicationNode.getDocumentFile().toString().toLowerCase()
                    .endsWith(".catproduct")) {

                fileType = CatiaJobBean.CATFileType.CATProduct;
            } else if (applicationNode.getDocumentFile().toString().toLowerCase()
                    .endsWith(".catanalysis")) {

                fileType = CatiaJobBean.CATFileType.CATAnalysis;
            }

        }

        final CatiaJobBean bean = new CatiaJobBean();

        bean.setCwdVar(applicationNode.getCwdVar());
        bean.setDebugMode(applicationNode.isDebugMode());

        // During introspection a relative document URI is first made absolute and then relativized
        // by the handler, and otherwise the node's value goes to the handler unchanged.
        if (introspection && RelativeFileURIResolver.isRelativeURI(applicationNode.getDocumentFile()))
            bean.setDocument(uriHandler
                    .relativize(BasicFileURIResolver.toAbsolute(applicationNode.getDocumentFile())));
        else
            bean.setDocument(uriHandler.relativize(applicationNode.getDocumentFile()));

        // The driver file is dereferenced without a null check, so the node must provide one, and
        // its toURI result is relativized like the document.
        bean.setDriverFile(uriHandler.relativize(applicationNode.getDriverFile().toURI()));
        bean.setCaptureBMP(applicationNode.isCaptureBMP());
        bean.setCaptureCGM(applicationNode.isCaptureCGM());
        bean.setCaptureEMF(applicationNode.isCaptureEMF());
        bean.setCaptureJPEG(applicationNode.isCaptureJPEG());
        bean.setCaptureTIFF(applicationNode.isCaptureTIFF());
        bean.setCaptureTIFFGS(applicationNode.isCaptureTIFFGS());

        bean.setExport3DMAP(applicationNode.isExport3DMAP());
        bean.setExportCGR(applicationNode.isExportCGR());
        bean.setExportIGS(applicationNode.isExportIGS());
        bean.setExportModel(applicationNode.isExportModel());
        bean.setExportSession(applicationNode.isExportSession());
        bean.setExportSTL(applicationNode.isExportSTL());
        bean.setExportSTP(applicationNode.isExportSTP());
        bean.setExportTXT(applicationNode.isExportTXT());
        bean.setExportVPS0(applicationNode.isExportVPS0());
        bean.setExportWRL(applicationNode.isExportWRL());
        bean.setFileType(fileType);
        bean.setIdVar(applicationNode.getIdVar());

        // The macro is optional, and without one the bean's macro stays null.
        if (applicationNode.getMacro() != null) {
            bean.setMacro(uriHandler.relativize(applicationNode.getMacro()));
        }

        bean.setPrjVar(applicationNode.getPrjVar());
        bean.setStoreInDir(applicationNode.isStoreInDir());
        // The node's isStructureAnalysis value feeds the bean's setter, which is spelled
        // setStructureAnalisys.
        bean.setStructureAnalisys(applicationNode.isStructureAnalysis());
        bean.setUserVar(applicationNode.getUserVar());
        bean.setAnalysisSequential(applicationNode.isAnalysisSequential());

        return bean;
    }

    /**
     * Returns a new two-element array on each call, holding the strings for keys
     * catia.test.check.version and catia.test.run.document in that order.
     */
    public String[] getTestSet() {
        return new String[] { CatiaNodeManager.getString("catia.test.check.version"),
                CatiaNodeManager.getString("catia.test.run.document") };
    }
}
