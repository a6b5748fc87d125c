package it.velrotix.integration.catia.remote.adapters;

import it.velrotix.integration.catia.job.CatiaJobBean;
import it.velrotix.integration.catia.remote.CatiaScript;
import it.velrotix.integration.catia.workflow.library.CatiaNodeManager;
import it.velrotix.jobagent.dispatcher.lock.ForkProcessKeyLock;
import it.velrotix.jobagent.integration.IntegrationJob;
import it.velrotix.util.XMLUtils;
import it.velrotix.workflow.DataPort;

import java.io.File;
import java.net.URI;
import java.util.HashMap;
import java.util.UUID;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The base of the two ways the CATIA job drives CATIA (COM automation, a CATScript run in batch mode): what both take
 * from the job (its bean, its ports, its URI resolver, lock service and temp dir) and the introspection's last step,
 * which turns the <code>catiaparameters</code> list of the document's parameters into the parameter chooser's tree.
 */
public abstract class CatiaIntegrationAdapter {

    /** The test part, a class-path resource, and its name in the job directory. */
    public static final String TEST_FILE = "it/velrotix/integration/catia/resources/TestPart.CATPart";
    public static final String TEST_FILE_NAME = "TestPart.CATPart";

    public static final String NOT_SUPPORTED_VERSION = CatiaNodeManager.getString("catia.test.error.version");
    public static final String CHECK_VERSION_ERROR = CatiaNodeManager.getString("catia.test.error.check.version");

    /** The CATIA type names whose values are text: a parameter of any other type is a number. */
    private static final String[] TEXT_TYPES = { "Parameter", "EnumParam", "ListParameter", "StrParam", "BoolParam" };

    protected CatiaJobBean jobBean;
    protected HashMap<DataPort, Object> inputPorts;
    protected HashMap<DataPort, Object> outputPorts;
    protected IntegrationJob.URIHandler uriResolver;
    protected CatiaScript catiaScript;

    private IntegrationJob<CatiaJobBean> job;

    /**
     * Joins the adapter to the job it works for.
     */
    public void setJob(IntegrationJob<CatiaJobBean> job) {
        this.job = job;
        this.uriResolver = job.getUriHandler();
    }

    /**
     * Takes the job's bean and ports; called once the job has its bean.
     */
    public void init(UUID sessionID) throws Exception {
        jobBean = job.getJobBean();
        inputPorts = jobBean.getInputPorts();
        outputPorts = jobBean.getOutputPorts();
        catiaScript = new CatiaScript();
    }

    protected ForkProcessKeyLock getLockService() {
        return job.getLockService();
    }

    protected File getTempDir() {
        return job.getTempDir();
    }

    /**
     * @return the parameter chooser's tree of the <code>catiaparameters</code> file that an introspection script wrote
     */
    protected Document transformIntrospection(File results) throws Exception {
        return transformIntrospection(XMLUtils.read(results));
    }

    /**
     * @return the parameter chooser's tree of a <code>catiaparameters</code> list: every parameter is an output, those
     * neither read-only nor computed by a relation are inputs too; a parameter of a text type is a string, any other a
     * scalar
     */
    protected Document transformIntrospection(Document parameters) throws Exception {
        Element list = parameters.getDocumentElement();
        Document document = XMLUtils.safeNewDocument();
        Element root = document.createElement("INTROSPECTION");
        root.setAttribute("name", jobBean.getDocument() == null ? "CATIA" : new File(jobBean.getDocument().getPath()).getName());
        root.setAttribute("icon", "commonroot");
        root.setAttribute("signature", list.getAttribute("signature"));
        document.appendChild(root);
        Element inputs = document.createElement("INPUT_INTRO");
        inputs.setAttribute("name", root.getAttribute("name"));
        root.appendChild(inputs);
        Element outputs = document.createElement("OUTPUT_INTRO");
        outputs.setAttribute("name", root.getAttribute("name"));
        root.appendChild(outputs);
        NodeList elements = list.getElementsByTagName("parameter");
        for (int i = 0; i < elements.getLength(); i++) {
            Element element = (Element) elements.item(i);
            String typename = element.getAttribute("typename");
            boolean text = false;
            for (String type : TEXT_TYPES) {
                text |= type.equals(typename);
            }
            Element parameter = document.createElement("PARAMETER");
            parameter.setAttribute("name", element.getAttribute("name"));
            parameter.setAttribute("typename", typename);
            parameter.setAttribute("datatype", text ? "string" : "scalar");
            outputs.appendChild(parameter);
            if (!"true".equalsIgnoreCase(element.getAttribute("readonly")) && element.getAttribute("optionalrelation").isEmpty()) {
                inputs.appendChild(parameter.cloneNode(true));
            }
        }
        return document;
    }

    /** Runs the job. @return its exit status */
    public abstract int startIntegration() throws Exception;

    public abstract boolean isIntegrationAlive();

    public abstract void dispose() throws Exception;

    public abstract void kill();

    /** Writes the parameter chooser's tree of the job's document to resultURI. @return the exit status */
    public abstract int createIntrospectionXML(URI resultURI) throws Exception;

    /** Runs test step number step. @return the step's result */
    public abstract String performTest(int step) throws Exception;
}
