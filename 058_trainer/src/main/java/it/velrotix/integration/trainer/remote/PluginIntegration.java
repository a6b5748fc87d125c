package it.velrotix.integration.trainer.remote;

import it.velrotix.frontier.design.DesignDBSaver;
import it.velrotix.frontier.design.FrontierDesign;
import it.velrotix.frontier.design.FrontierDesignDB;
import it.velrotix.frontier.design.OpenSerializedDesignDB;
import it.velrotix.frontier.design.SaveDesignDB;
import it.velrotix.frontier.design.SaveDesignDBObject;
import it.velrotix.frontier.design.SaveSerializedDesignDB;
import it.velrotix.frontier.plugins.ArgField;
import it.velrotix.frontier.plugins.DefaultPlugIn;
import it.velrotix.frontier.plugins.PlugInLibraries;
import it.velrotix.frontier.plugins.PlugInLibrary;
import it.velrotix.frontier.rsm.RSMPlugIn;
import it.velrotix.integration.trainer.job.PluginJobBean;
import it.velrotix.integration.trainer.workflow.PluginNode;
import it.velrotix.integration.trainer.workflow.introspection.DbPartialIntrospectionBuilder;
import it.velrotix.integration.trainer.workflow.introspection.PluginsPartialIntrospectionBuilder;
import it.velrotix.integration.trainer.workflow.introspection.RSMPartialIntrospectionBuilder;
import it.velrotix.integration.trainer.workflow.library.TrainerNodeManager;
import it.velrotix.integration.utils.ExtendedIntegrationPort;
import it.velrotix.integration.utils.parameterchooser.introspector.DefaultIntrospectionBuilder;
import it.velrotix.jobagent.integration.IntegrationJob;
import it.velrotix.util.XMLUtils;
import it.velrotix.workflow.DataPort;
import it.velrotix.workflow.NamePort;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Runs the plug-in selected in a node's preferences on the node's design database: the database is read, the
 * designs of the input databases are appended to it, the plug-in (an RSM or classifier here, a DOE in
 * DoeDesignerIntegration) is set up from its XML and run, and the output ports take the database or the plug-in's
 * values (its trained expression, its arguments). An input port under the PLUGINS path sets the plug-in argument it
 * names. In introspection mode it writes the parameters of the database and of the plug-in instead.
 */
public class PluginIntegration extends IntegrationJob<PluginJobBean> {

    /** The plug-in that runs, once the preferences have selected it. */
    protected DefaultPlugIn defaultPlugIn;
    /** The node's database, with the designs appended. */
    protected FrontierDesignDB defaultDb;
    /** The directory the job runs in. */
    protected File jobDir;

    private PlugInLibrary<RSMPlugIn> rsmLibrary;

    public PluginIntegration() {
    }

    public PluginIntegration(PlugInLibrary<RSMPlugIn> rsmLibrary) {
        this.rsmLibrary = rsmLibrary;
    }

    /**
     * Loads the RSM library, unless one was given, with this class's loader as context loader.
     */
    @Override
    public void init() throws Exception {
        if (rsmLibrary == null) {
            ClassLoader previousLoader = Thread.currentThread().getContextClassLoader();
            Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
            try {
                rsmLibrary = PlugInLibraries.loadRSMLibrary();
            } finally {
                Thread.currentThread().setContextClassLoader(previousLoader);
            }
        }
    }

    @Override
    protected int start() throws Exception {
        prepare();
        if (defaultPlugIn == null) {
            throw new IllegalStateException(TrainerNodeManager.getString("trainer.error.no.plugin"));
        }
        setDatabaseInPlugin(defaultDb);
        for (Map.Entry<DataPort, Object> input : getJobBean().getInputPorts().entrySet()) {
            String[] path = getPath(input.getKey());
            if (input.getValue() instanceof FrontierDesignDB) {
                appendDesignsToDB((FrontierDesignDB) input.getValue());
            } else if (isPluginPath(path)) {
                defaultPlugIn.setArg(path[path.length - 1], String.valueOf(input.getValue()));
            }
        }
        defaultPlugIn.run();
        for (Map.Entry<DataPort, Object> output : getJobBean().getOutputPorts().entrySet()) {
            output.setValue(getOutputValue(output.getKey()));
        }
        if (getJobBean().isSaveToFiles()) {
            saveToFiles();
        }
        return 0;
    }

    /**
     * Writes the parameters of the database and, where one is selected, of the plug-in.
     */
    @Override
    public int introspect() throws Exception {
        prepare();
        DefaultIntrospectionBuilder builder = new DefaultIntrospectionBuilder(getJobBean().getIntrospectionSignature());
        builder.addPartialIntrospector(new DbPartialIntrospectionBuilder(
                defaultDb, PluginNode.DB_NODE_NAME, DbPartialIntrospectionBuilder.DEFAULT_DB_ICON_KEY));
        if (defaultPlugIn instanceof RSMPlugIn) {
            builder.addPartialIntrospector(new RSMPartialIntrospectionBuilder(
                    defaultPlugIn, PluginsPartialIntrospectionBuilder.PLUGINS_ICON_KEY));
        } else if (defaultPlugIn != null) {
            builder.addPartialIntrospector(new PluginsPartialIntrospectionBuilder(
                    defaultPlugIn, PluginsPartialIntrospectionBuilder.PLUGINS_ICON_KEY));
        }
        builder.generateIntro();
        XMLUtils.write(builder.getIntroAsXml(), resolve(getJobBean().getIntrospectionFile()));
        return 0;
    }

    /**
     * Reads the node's database and sets up the plug-ins of its preferences.
     */
    private void prepare() throws Exception {
        jobDir = resolve(getJobBean().getJobDir());
        defaultDb = new OpenSerializedDesignDB(resolve(getJobBean().getDatabase()), null).opendSerializedDesignDB();
        File preferences = resolve(getJobBean().getDatabasePreferencesFile());
        if (preferences.isFile()) {
            for (Element plugin : XMLUtils.getChildElements(XMLUtils.read(preferences).getDocumentElement())) {
                updateDpiPluginWith(plugin, defaultDb);
            }
        }
    }

    /**
     * Makes the plug-in that the XML names the one that runs, when the XML marks it selected, with the settings
     * of the XML.
     */
    protected void updateDpiPluginWith(Node dpiXml, FrontierDesignDB db) throws Exception {
        String className = dpiXml.getAttributes().getNamedItem("class").getNodeValue();
        Node selected = dpiXml.getAttributes().getNamedItem("selected");
        if (selected != null && Boolean.parseBoolean(selected.getNodeValue())) {
            PlugInLibrary<RSMPlugIn> library = rsmLibrary.getPlugInProviderByClassName(className) != null ? rsmLibrary
                    : PlugInLibraries.loadClassifiersLibrary();
            defaultPlugIn = library.newInstance(className);
            defaultPlugIn.setProcDir(jobDir);
            defaultPlugIn.fromDOMXMLElement(dpiXml);
        }
    }

    /**
     * Hands the database to the plug-in; an RSM plug-in is trained for the first output variable.
     */
    protected void setDatabaseInPlugin(FrontierDesignDB db) {
        defaultPlugIn.setDesignDB(db);
        if (defaultPlugIn instanceof RSMPlugIn && db.getGoals().getOutputVarsCount() > 0) {
            ((RSMPlugIn) defaultPlugIn).setOutVarName(db.getGoals().getOutputVars().get(0).getName());
        }
    }

    /**
     * Appends each design of the source database to the node's database, its values taken by variable name (NaN
     * where the source has no such variable).
     */
    protected void appendDesignsToDB(FrontierDesignDB sourceDB) {
        int inputs = defaultDb.getGoals().getInputVarsCount();
        int count = inputs + defaultDb.getGoals().getOutputVarsCount();
        for (FrontierDesign design : sourceDB.getFrontierDesigns()) {
            double[] values = new double[count];
            for (int i = 0; i < count; i++) {
                int index = sourceDB.getGoals().getAbsoluteIndexOf(defaultDb.getGoals().getAbsoluteNameAt(i));
                values[i] = index < 0 ? Double.NaN : design.getAbsoluteDesignVarValueAt(index);
            }
            FrontierDesign copy = new FrontierDesign(design.getId(), 0, Arrays.copyOf(values, inputs),
                    Arrays.copyOfRange(values, inputs, count));
            copy.setFormerlyError(design.isFormerlyError());
            defaultDb.add(copy);
        }
    }

    /**
     * @return the value of an output port: the database for a database port, else the plug-in value its path
     *         names (the trained expression, or an argument)
     */
    private Object getOutputValue(DataPort port) {
        String[] path = getPath(port);
        if (port.getDataClass() == FrontierDesignDB.class) {
            return defaultDb;
        }
        if (isPluginPath(path) && "expression".equals(path[path.length - 1]) && defaultPlugIn instanceof RSMPlugIn) {
            return ((RSMPlugIn) defaultPlugIn).getExpression();
        }
        ArgField field = isPluginPath(path) ? defaultPlugIn.getArgField(path[path.length - 1]) : null;
        if (field == null) {
            throw new IllegalArgumentException(String.format(TrainerNodeManager.getString("trainer.error.unknown.output"),
                    ((NamePort) port).getName()));
        }
        return port.getDataClass() == String.class ? String.valueOf(field.getArg()) : field.getArg();
    }

    private static String[] getPath(DataPort port) {
        return port instanceof ExtendedIntegrationPort && ((ExtendedIntegrationPort) port).getParameterPath() != null
                ? ((ExtendedIntegrationPort) port).getParameterPath() : new String[0];
    }

    private static boolean isPluginPath(String[] path) {
        List<String> segments = Arrays.asList(path);
        return segments.contains(PluginsPartialIntrospectionBuilder.PLUGINS_CATEGORY_NAME)
                && segments.indexOf(PluginsPartialIntrospectionBuilder.PLUGINS_CATEGORY_NAME) < path.length - 2;
    }

    /**
     * Writes the database to the job directory as OBJ, DES and DDB files, named as the introspection names them.
     */
    private void saveToFiles() throws Exception {
        String name = defaultDb.getName() == null ? DbPartialIntrospectionBuilder.OUTPUT_DB_NAME : defaultDb.getName();
        DesignDBSaver[] savers = { new SaveSerializedDesignDB(), new SaveDesignDB(), new SaveDesignDBObject() };
        String[] extensions = { DbPartialIntrospectionBuilder.OBJ_FILE_EXTENSION, DbPartialIntrospectionBuilder.DES_FILE_EXTENSION,
                DbPartialIntrospectionBuilder.DDB_FILE_EXTENSION };
        for (int i = 0; i < savers.length; i++) {
            savers[i].setFile(new File(jobDir, name + extensions[i]));
            try {
                savers[i].write(defaultDb);
            } finally {
                savers[i].close();
            }
        }
    }

    @Override
    protected void kill() throws Exception {
    }

    @Override
    protected void dispose() throws Exception {
        if (defaultPlugIn != null && defaultPlugIn.getEventExecutor() != null) {
            defaultPlugIn.getEventExecutor().shutdown();
        }
    }

    @Override
    protected boolean isAlive() throws Exception {
        return false;
    }
}
