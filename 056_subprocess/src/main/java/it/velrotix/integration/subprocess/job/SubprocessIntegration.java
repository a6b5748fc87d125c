/*
 * Runs a subprocess workflow as an integration job. start reads the loop-condition and feedback
 * expressions from the node's user data directory. initEngine then picks a loop job from the
 * bean's loop type, rejects runs at or beyond the allowed nesting depth, and obtains a parsed
 * workflow geometry. It hands the bean, URI handler, geometry and expressions to the loop job, and
 * start then starts it. The node library and parsed geometries are cached in the session context
 * under class-name keys while a lock on the class is held, so later runs of an unchanged project
 * file skip unzipping and parsing.
 */
package it.velrotix.integration.subprocess.job;

import it.velrotix.integration.subprocess.job.adapter.Expression;
import it.velrotix.integration.subprocess.job.adapter.ExpressionAdapter;
import it.velrotix.integration.subprocess.job.loopjob.SubprocessDoWhileJob;
import it.velrotix.integration.subprocess.job.loopjob.SubprocessForeachJob;
import it.velrotix.integration.subprocess.job.loopjob.SubprocessLoopJob;
import it.velrotix.integration.subprocess.job.loopjob.SubprocessSingleRunJob;
import it.velrotix.integration.subprocess.job.loopjob.SubprocessWhileJob;
import it.velrotix.integration.subprocess.workflow.SubprocessNode;
import it.velrotix.integration.subprocess.workflow.library.SubprocessNodeManager;
import it.velrotix.procint.engine.InternalExecutionJob;
import it.velrotix.util.IOUtils;
import it.velrotix.util.ProductUtils;
import it.velrotix.util.StringTokenizer;
import it.velrotix.workflow.DefaultWorkflowGeometry;
import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.WorkflowProjectManager;
import it.velrotix.workflow.library.ModelerNodeManager;
import it.velrotix.workflow.library.NodeLibrary;
import it.velrotix.workflow.library.NodeManager;

import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import nanoxml.XMLElement;

public class SubprocessIntegration extends InternalExecutionJob<SubprocessBean> {

    /**
     * Message texts are looked up per instance from the subprocess node resources;
     * CANNOT_CREATE_DIR_LOGGER is used as a String.format pattern with the directory as its
     * argument.
     */
    private final String MAX_NESTED_LEVEL_EXCEEDED_EXCEPTION =
            SubprocessNodeManager.getString("subprocess.max.nested.level.error");

    private final String NULL_WORKFLOW_GEOMETRY_EXCEPTION =
            SubprocessNodeManager.getString("subprocess.null.workflow.geometry.error");

    private final String CANNOT_CREATE_DIR_LOGGER =
            SubprocessNodeManager.getString("subprocess.cannot.create.directories");

    /**
     * Created at the start of initEngine; it stays null until then, so dispose and kill check it
     * first.
     */
    private SubprocessLoopJob subprocessLoopJob;

    /**
     * Set by start from the feedback and loop-condition files; initEngine forwards each one only
     * when non-null, so calling initEngine without start skips those setters.
     */
    private Expression postProcessExpression;
    private ExpressionAdapter loopConditionExpression;


    public void initEngine() throws Exception {
        subprocessLoopJob = createSubprocessLoopJob();

        int nestedLevel = getJobBean().getNestedLevel();
        // A level equal to the limit already fails: with an allowed nesting of 3, levels 0 to 2
        // run and level 3 throws.
        if (nestedLevel >= SubprocessNodeManager.getNodePreferences().getAllowedNestingLevels())
            throw new IllegalAccessException(MAX_NESTED_LEVEL_EXCEEDED_EXCEPTION);

        WorkflowGeometry workflowGeometry;
        // initialize library and workflow geometry with synchronization
        synchronized (SubprocessIntegration.class) {
            // load subprocess workflow geometry
            workflowGeometry = initLibraryAndWorkflowCache();
            // A null geometry means parsing failed and the cause was logged at WARNING; throwing
            // here means setup never receives a null geometry.
            if (workflowGeometry == null)
                throw new Exception(NULL_WORKFLOW_GEOMETRY_EXCEPTION);
        }

        // Setup must follow the geometry load and come before the expression setters and before
        // the startEngine call made by start.
        subprocessLoopJob.setup(getJobBean(), getUriHandler(), workflowGeometry);

        if (postProcessExpression != null)
            subprocessLoopJob.setPostProcessExpression(postProcessExpression);

        if (loopConditionExpression != null)
            subprocessLoopJob.setLoopConditionExpression(loopConditionExpression);
    }

    protected int start() throws Exception {
        getUriHandler().setupRelativeResolver(getJobBean().getJobDir());
        getUriHandler().setupEmbeddedResolver(getJobBean().getUserDataDir());
        // Both expression files are read before initEngine because initEngine passes the resulting
        // adapters to the loop job right after setup.
        String loopConditionObj = getStringFromFile("loop.condition.expression.attr");
        String expression = getStringFromFile("feedback.expression.attribute");
        postProcessExpression = new ExpressionAdapter(expression);
        loopConditionExpression = new ExpressionAdapter(loopConditionObj);
        initEngine();
        subprocessLoopJob.startEngine();
        return 0;
    }

    protected void dispose() throws Exception {
        // The loop job is still null if start failed before initEngine created it, for example
        // while reading an expression file.
        if (subprocessLoopJob != null) {
            getIntegrationLogger().log(Level.FINE, "Disposing");
            subprocessLoopJob.disposeEngine();
        }
    }

    protected void kill() throws Exception {
        if (subprocessLoopJob != null)
            subprocessLoopJob.killEngine();
    }

    protected boolean isAlive() {
        return false;
    }

    public SubprocessLoopJob createSubprocessLoopJob() {
        // A conditional loop with the condition before the body gives a while job, and a
        // conditional loop with any other position gives a do-while job. A foreach loop gives a
        // foreach job, and every other loop type runs the subprocess once.
        if (getJobBean().getTypeLoop() == SubprocessNode.CONDITIONAL_LOOP_KEY) {
            if (getJobBean().getLoopConditionPosition() == SubprocessNode.BEFORE_KEY)
                return new SubprocessWhileJob(getJobContext());
            else
                return new SubprocessDoWhileJob(getJobContext());
        } else if (getJobBean().getTypeLoop() == SubprocessNode.FOREACH_LOOP_KEY) {
            return new SubprocessForeachJob(getJobContext());
        } else {
            return new SubprocessSingleRunJob(getJobContext());
        }
    }

    protected String getStringFromFile(String expressionFileName) throws Exception {
        // Both expression files sit directly in the node's user data directory, named by the key
        // passed in.
        File nodePath = resolve(getJobBean().getUserDataDir());
        File loopConditionFile = new File(nodePath, expressionFileName);
        return IOUtils.stringFromFile(loopConditionFile, "");
    }

    @SuppressWarnings("unchecked")
    protected WorkflowGeometry initLibraryAndWorkflowCache() throws Exception {
        // The library and geometry map are shared by every run in the same session; initEngine
        // holds the class lock because this plain HashMap is read and filled here.
        NodeLibrary nodeLibrary = (NodeLibrary) getSessionContext()
                .getAttribute(getClass().getName() + "LIBRARY");

        Map<String, WorkflowGeometry> geometries = (Map<String, WorkflowGeometry>) getSessionContext()
                .getAttribute(getClass().getName() + "GEOMETRIES");

        if (nodeLibrary == null)
            nodeLibrary = loadNodes();

        if (geometries == null)
            geometries = new HashMap<String, WorkflowGeometry>();

        File prcFile = resolve(getJobBean().getProjectFile());
        // The key changes whenever the project file's path, modification time or size changes, so
        // an edited file is reparsed while older entries stay in the map. For example, path
        // /w/a.prc, time 1700 and length 512 give the class name followed by /w/a.prc1700512.
        String geometryKey = getClass().getName() + prcFile.getAbsolutePath() +
                prcFile.lastModified() + prcFile.length();

        WorkflowGeometry workflowGeometry = geometries.get(geometryKey);

        if (workflowGeometry == null) {
            workflowGeometry = getActiveWorkflowGeometryFromXMl(prcFile, resolve(getJobBean().getTempDataDir()),
                    nodeLibrary);
            // Context configuration is applied only on a fresh parse; a cached geometry is
            // returned as it was configured then.
            getJobBean().getWorkflowContextConfigurator().setupGeometry(workflowGeometry);
            geometries.put(geometryKey, workflowGeometry);
        }
        // Written back on every call so a newly loaded library or newly created map is stored on
        // first use.
        getSessionContext().setAttribute(getClass().getName() + "LIBRARY", nodeLibrary);
        getSessionContext().setAttribute(getClass().getName() + "GEOMETRIES", geometries);

        return workflowGeometry;
    }

    private NodeLibrary loadNodes() {

        // Node managers are loaded for both the modeler and the generic manager type through the
        // same class loader, then extra node URLs and plugin nodes are added.
        NodeLibrary subprocessNodeLibrary = new NodeLibrary(true);
        subprocessNodeLibrary.loadNodeManagers(ModelerNodeManager.class,
                ModelerNodeManager.class.getClassLoader());
        subprocessNodeLibrary.loadNodeManagers(NodeManager.class,
                ModelerNodeManager.class.getClassLoader());

        // load integration resource bundle
        ResourceBundle bundle = ResourceBundle.getBundle("etc.resources.frontierIntegration");
        String integrationList = bundle.getString("integration.list");
        StringTokenizer st = new StringTokenizer(integrationList);
        while (st.hasMoreTokens()) {
            String integrationClassName = st.nextToken();
            // Each token of integration.list is looked up as a system class-loader resource;
            // tokens with no matching resource are skipped without notice.
            URL url = ClassLoader.getSystemResource(integrationClassName);
            if (url != null) {
                subprocessNodeLibrary.addURL(url);
            }
        }

        // add the plugin nodes found in the product preferences directory
        subprocessNodeLibrary.addPluginNodes(ProductUtils.getProductPrefsDir());

        return subprocessNodeLibrary;
    }

    private WorkflowGeometry getActiveWorkflowGeometryFromXMl(File workflowProject,
                                                              File wfDir,
                                                              NodeLibrary subprocessNodeLibrary) {
        WorkflowGeometry workflowGeometry = null;
        try {
            XMLElement projectXML = extractGeometry(workflowProject, wfDir);
            workflowGeometry = new DefaultWorkflowGeometry(null, subprocessNodeLibrary);
            workflowGeometry.setTempDir(wfDir);
            ArrayList<XMLElement> geometry = projectXML.getChildrenByTagName("GEOMETRY");
            // Only the first GEOMETRY child is parsed; if there is none, get(0) throws and the
            // catch below returns null.
            workflowGeometry.parseGeometryElement(geometry.get(0), null);

        } catch (Exception e) {
            // Any failure, from unzipping to parsing, is logged and reported as a null geometry,
            // which initEngine turns into its own exception.
            Logger.getLogger(SubprocessIntegration.class.getName()).log(Level.WARNING, e.getMessage(), e);
            workflowGeometry = null;
        }
        return workflowGeometry;
    }

    private XMLElement extractGeometry(File workflowProject, File wfDir) throws Exception {
        XMLElement projectXML = null;
        ZipFile input = new ZipFile(workflowProject);
        Enumeration<? extends ZipEntry> entries;
        try {
            // The trailing separator makes the prefix test below match only paths inside wfDir,
            // not sibling directories whose names start with the same text.
            String baseDirPath = wfDir.getCanonicalPath() + File.separator;
            entries = input.entries();
            while (entries.hasMoreElements()) {
                ZipEntry singleElement = entries.nextElement();
                // Only the entry named exactly geometry.xml is parsed, as UTF-8; if several match,
                // the last one read replaces the earlier ones.
                if (singleElement.getName().equals("geometry.xml")) {
                    projectXML = new XMLElement();
                    projectXML.parseFromReader(new InputStreamReader(input.getInputStream(singleElement), "UTF-8"));
                } else if (singleElement.getName().replace("\\", "/").startsWith("workflow/nodes/")) {
                    File file = new File(wfDir, singleElement.getName());
                    // skip entries that would be extracted outside the target directory
                    if (!file.getCanonicalPath().startsWith(baseDirPath))
                        continue;
                    // Entries already present and readable are left alone, so repeated runs
                    // sharing the temp directory do not rewrite node files.
                    if (!(file.exists() && file.canRead())) {
                        if (singleElement.isDirectory()) {
                            // A failed mkdirs is only logged, not thrown, so extraction goes on
                            // with the next entry.
                            if (!file.mkdirs()) {
                                Logger.getLogger(SubprocessIntegration.class.getName())
                                        .severe(String.format(CANNOT_CREATE_DIR_LOGGER, file));
                            }
                        } else {
                            IOUtils.binFileFromInputStream(input.getInputStream(singleElement), file);
                        }
                        // ZipEntry.getTime returns -1 when the entry carries no time, and then the
                        // extracted file keeps its current timestamp.
                        if (singleElement.getTime() != -1)
                            file.setLastModified(singleElement.getTime());
                    }
                }
            }
        } finally {
            // The archive is closed here in all cases, before the parsed XML is decrypted.
            IOUtils.safeClose(input);
        }

        WorkflowProjectManager.WorkflowXMLCrypto workflowXMLCrypto = new WorkflowProjectManager.WorkflowXMLCrypto(projectXML);
        workflowXMLCrypto.decryptGeometry();
        return projectXML;
    }

    /**
     * Returns null until initEngine has run; SubprocessJob reads the loop's exit value through it.
     */
    public SubprocessLoopJob getSubprocessLoopJob() {
        return subprocessLoopJob;
    }
}
