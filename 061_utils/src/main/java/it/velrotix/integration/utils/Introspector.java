/*
 * Runs and caches the introspection of a grid node's model. A job is set up either in-process or
 * through the job dispatcher and run to produce an XML result. That result is copied into the
 * node's user data directory, with a one-line signature of the model file beside it. The signature
 * is built from the model's path, modification time and size, and decides whether the cached XML
 * is stale. startIntrospectionThread runs the whole sequence on an IntrospectionThread that shows
 * progress in a dialog: it calls refreshIntrospection, which runs initProcess and then
 * performIntrospection, and it always ends with disposeAll.
 */
package it.velrotix.integration.utils;

import it.velrotix.grid.GridApplicationNode;
import it.velrotix.grid.manager.preferences.GridPreferences;
import it.velrotix.jobagent.JobAgent;
import it.velrotix.jobagent.dispatcher.DefaultSessionService;
import it.velrotix.jobagent.dispatcher.JobDispatcher;
import it.velrotix.jobagent.dispatcher.JobDispatcherRemote;
import it.velrotix.jobagent.dispatcher.lock.ForkProcessKeyLock;
import it.velrotix.jobagent.dispatcher.log.IntegrationLogger;
import it.velrotix.jobagent.dispatcher.log.LoggerForwardingHandler;
import it.velrotix.jobagent.integration.IntegrationJob;
import it.velrotix.jobagent.integration.IntegrationJobBean;
import it.velrotix.jobagent.integration.Introspectable;
import it.velrotix.jobagent.integration.JobDispatcherIntegrationJob;
import it.velrotix.procint.engine.IntegrationHelper;
import it.velrotix.procint.engine.InternalExecutionJob;
import it.velrotix.procint.engine.IntrospectorHelperInterface;
import it.velrotix.procint.workflow.library.JobAgentIntegrationNodeManager;
import it.velrotix.util.IOUtils;
import it.velrotix.util.XMLUtils;
import it.velrotix.util.swing.ATWindow;
import it.velrotix.util.swing.LogHandler;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.workflow.fileurihandler.resolvers.EmbeddedFileURIResolver;
import it.velrotix.workflow.library.IntrospectorInterface;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.rmi.RemoteException;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JOptionPane;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXParseException;

public class Introspector<N extends GridApplicationNode>
		implements
			IntrospectorHelperInterface,
			IntrospectorInterface {

	/**
	 * Names of the elements, attributes and property values used in the introspection XML;
	 * INTROSPECTION_TAG must be the root tag or introspectionNeedsRefresh reports the cached
	 * result as stale.
	 */
	public final static String PARAMETER_TAG = "PARAMETER";

	public final static String ELEMENT_TAG = "ELEMENT";

	public final static String INTROSPECTION_TAG = "INTROSPECTION";

	public final static String INPUT_INTRO_TAG = "INPUT_INTRO";

	public final static String OUTPUT_INTRO_TAG = "OUTPUT_INTRO";

	public final static String VALUE_TAG = "VALUE";

	public final static String DATA_MODEL_TAG = "DATA_MODEL";

	public final static String ID_ATTR = "id";

	public final static String NAME_ATTR = "name";

	public final static String LABEL_ATTR = "label";

	public final static String ICON_ATTR = "icon";

	public final static String BINARY_ICON_ATTR = "binaryicon";

	public final static String SIGNATURE_ATTR = "signature";

	public final static String DATA_TYPE_ATTR = "datatype";

	public final static String BINARY_CONTENT_ATTR = "binary";

	public final static String DIMENSIONS_ATTR = "dimensions";

	public final static String HIDDEN_INTRO_ATTR = "hidden_intro";

	public final static String NODE_NAME_ATTR = "node_name";

	public final static String TYPE_ATTR = "type";

	/**
	 * Name of the result file, both inside the introspection directory and, as the cached copy, in
	 * the node's user data directory.
	 */
	public final static String INTRO_FILE_NAME = "introspection.xml";

	public final static String UNKNOWN_LABEL = "unknown";

	public final static String PROPERTY_ATTR = "property";

	public final static String KIND_ATTR = "kind";

	public final static String LAST_PROP = "last";

	public final static String ALL_PROP = "all";

	public final static String VALUE_PROP = "value";

	public final static String LB_PROP = "lb";

	public final static String UB_PROP = "ub";

	public final static String BASE_PROP = "base";

	public final static String LOWERBOUND_ATTR = "lbs";

	public final static String UPPERBOUND_ATTR = "ubs";

	public final static String LIMIT_PROP = "limit";

	public final static String TOLERANCE_PROP = "tolerance";

	public final static String STEP_PROP = "step";

	public final static String LAST_ID_PROP = "last_id";

	public final static String MAX_PROP = "max";

	public final static String MIN_PROP = "min";

	public final static String MAX_ID_PROP = "max_id";

	public final static String MIN_ID_PROP = "min_id";

	public final static String ALL_ID_PROP = "all_ids";

	public final static String EXPRESSION_PROP = "expression";

	public final static String TYPE_PROP = "type";

	/**
	 * Localized messages for log lines and errors, looked up once when the class is initialized.
	 */
	protected static final String INTROSPECTION_MODEL_LABEL = IntegrationUtils.INTRO_RESOURCES.getString("integration.intro.message.model");

	protected static final String INTROSPECTION_DIR_LABEL = IntegrationUtils.INTRO_RESOURCES.getString("integration.intro.message.dir");

	protected static final String INTROSPECTION_EXIT_VALUE_LABEL = IntegrationUtils.INTRO_RESOURCES.getString("integration.intro.message.exitvalue");

	protected static final String CANNOT_DELETE_INTRO_FILE_LABEL = IntegrationUtils.INTRO_RESOURCES.getString("integration.intro.error.file.delete");

	protected static final String COPYING_EMBEDDED_FILES_LABEL = IntegrationUtils.INTRO_RESOURCES.getString("integration.intro.copy.embedded.files");

	protected static final String STARTING_PROCESS_LABEL = IntegrationUtils.INTRO_RESOURCES.getString("integration.intro.message.process.start");

	protected static final String SETTING_UP_INTROSPECTION_LABEL = IntegrationUtils.INTRO_RESOURCES.getString("integration.intro.message.process.setup");

	protected static final String CREATING_INTROSPECTION_LABEL = IntegrationUtils.INTRO_RESOURCES.getString("integration.intro.message.intro.create");

	protected static final String SAVING_INTROSPECTION_LABEL = IntegrationUtils.INTRO_RESOURCES.getString("integration.intro.message.intro.save");

	protected static final String CHECK_PREFERENCES_LABEL = IntegrationUtils.INTRO_RESOURCES.getString("integration.intro.warning.check");

	protected static final String PROCESS_START_ERROR = IntegrationUtils.INTRO_RESOURCES.getString("integration.intro.error.process.start");

	protected static final String SET_UP_INTROSPECTION_ERROR = IntegrationUtils.INTRO_RESOURCES.getString("integration.intro.error.process.setup");

	protected static final String CREATE_INTROSPECTION_ERROR = IntegrationUtils.INTRO_RESOURCES.getString("integration.intro.error.intro.create");

	protected static final String SAVE_INTROSPECTION_ERROR = IntegrationUtils.INTRO_RESOURCES.getString("integration.intro.error.intro.save");

	private static final String INTROSPECTION_INTERRUPTED = IntegrationUtils.INTRO_RESOURCES.getString("integration.intro.error.interrupted");

	private static final String CANNOT_READ_INTRO_FILE_LABEL = IntegrationUtils.INTRO_RESOURCES.getString("integration.intro.error.read");

	private static final String INTROSPECTION_IS_EMPTY_LABEL = IntegrationUtils.INTRO_RESOURCES.getString("integration.intro.error.empty");

	private static final String INTROSPECTION_PERFORM_LABEL = IntegrationUtils.INTRO_RESOURCES.getString("integration.intro.message.perform");

	private static final String INTROSPECTION_TERMINATED = IntegrationUtils.INTRO_RESOURCES.getString("integration.intro.message.terminated");

	private static final String INTROSPECTION_START_LABEL = IntegrationUtils.INTRO_RESOURCES.getString("integration.intro.message.start");

	private static final String SIGNATURE_FILE_NAME = "introspection.sig";

	/**
	 * Holds the model signature as it was when the cached introspection was written;
	 * isIntrospectionUpToDate compares its first line with a freshly computed one.
	 */
	private final File signatureFile;

	/**
	 * Replaced by startIntrospectionThread, so notifyMessage and interruptProcess log through the
	 * logger that feeds the dialog.
	 */
	private Logger logger = Logger.getLogger(getClass().getName());

	private File introspectionDir;

	/**
	 * Volatile because interruptProcess reads it on the aborting thread while initProcess sets it
	 * on the introspection thread; it stays null on the in-process path.
	 */
	private volatile JobDispatcherRemote jobDispatcher;

	private String sessionId;

	private DefaultSessionService sessionService;

	/**
	 * The running job; interruptProcess kills it under synchronized(this), and on the dispatcher
	 * path it is also assigned under that monitor.
	 */
	protected IntegrationJob process;

	private final IntegrationJobBean bean;
	
	private File introspectionLogDir;
	
	private File introspectionTempDir;

	/** relative/absolute URI of the model file */
	private URI modelFileUri;

	/** model abstract file path */
	protected File modelFile;

	protected IntegrationHelper helper;
	
	/**
	 * Identifies the dispatcher's wait for a process so interruptProcess can cancel it; it is set
	 * only on the dispatcher path, before the process is requested.
	 */
	private volatile String waitID;

	private boolean forceRefresh;

	protected N node;

	/**
	 * Makes the status update in IntrospectionThread.run's catch block and interrupt's call to
	 * interruptProcess exclusive.
	 */
	private final ReentrantLock lock = new ReentrantLock();

	/**
	 * Root element of the parsed introspection, or null when nothing is cached, parsing failed or
	 * a refresh is under way.
	 */
	protected Element xmlIntrospection;

	protected File introspectionFile;

	protected int port;
	
	/**
	 * Passed to the progress dialog to allow or forbid its abort action.
	 */
	protected boolean abortEnabled = true;

	public Introspector(N node) throws Exception {
		// The node's manager must be a JobAgentIntegrationNodeManager, or this cast fails before
		// anything is set.
		this(node, ((JobAgentIntegrationNodeManager) node.getNodeManager()).getIntegrationHelper(node));
	}

	public Introspector(N node, IntegrationHelper hlpr)
			throws Exception {

		modelFile = null;
		this.node = node;
		helper = hlpr;
		helper.setIntrospector(this);
		bean = helper.getBean();
		// Both files sit in the node's user data directory, apart from the temporary introspection
		// directory where the job writes its output.
		signatureFile = new File(node.getUsrDataDir(), SIGNATURE_FILE_NAME);
		introspectionFile = new File(node.getUsrDataDir(), INTRO_FILE_NAME);

		// Must run after bean and node are set, since it reads the bean's annotated getter and
		// resolves through the node's URI handler.
		processIntrospectableAnnotation();

	}

	public N getNode() {
		return node;
	}

	public File getModelFile() {
		return modelFile;
	}



	public Element getXMLIntrospection() {
		return xmlIntrospection;
	}

	/**
	 * True whenever the cached copy exists, whether or not it matches the current model.
	 */
	public boolean hasCachedIntrospection() {
		return introspectionFile.exists();
	}

	/**
	 * Compares the first line of the signature file with a newly computed signature; an unreadable
	 * file or an IOException yields false. For example, a stored line "/m/a.dat_5000_12" matches
	 * only while the model keeps that path, modification time 5000 and length 12.
	 */
	public boolean isIntrospectionUpToDate() {
		if (signatureFile.canRead()) {
			FileReader fileReader = null;
			BufferedReader bufferedReader = null;
			try {
				fileReader = new FileReader(signatureFile);
				bufferedReader = new BufferedReader(fileReader);
				String oldSignature = bufferedReader.readLine();
				String newSignature = computeSignature();
				if (newSignature.equals(oldSignature)) {
					return true;
				}
			} catch (IOException e) {
				Logger.getLogger(this.getClass().getName()).log(
						Level.SEVERE, e.getMessage(), e);
			} finally {
				IOUtils.safeClose(bufferedReader);
				IOUtils.safeClose(fileReader);
			}
		}
		return false;
	}

	private void processIntrospectableAnnotation() {
		try {
			Field[] fields = bean.getClass().getDeclaredFields();
			for (Field field : fields) {
				if (field.isAnnotationPresent(Introspectable.class)) {
					String fieldName = field.getName();
					String methodName = "get"
							+ fieldName.substring(0, 1).toUpperCase()
							+ fieldName.substring(1);
					Method getter = bean.getClass().getMethod(methodName);
					modelFileUri = (URI) getter.invoke(bean);
					break;
				}
			}
			modelFile = node.getUriHandler().resolve(modelFileUri);
		} catch (Exception e) {
			Logger.getLogger(Introspector.class.getName()).log(
					Level.FINE, e.getMessage(), e);
		}

	}

	
	public String computeSignature() {
		return computeSignature(modelFileUri);
	}

	/**
	 * Builds name_lastModified_length, where name is the URI text for embedded files and the
	 * canonical path otherwise: a model at /m/a.dat, modified at 5000 with 12 bytes, gives
	 * "/m/a.dat_5000_12". Any exception, such as an unresolvable URI, gives
	 * IOUtils.UNKNOWN_SIGNATURE instead.
	 */
	protected final String computeSignature(URI uri) {
		try {
			File file = node.getUriHandler().resolve(uri);
			String name;

			if (EmbeddedFileURIResolver.isEmbeddedURI(uri)) {
				name = uri.toString();
			} else {
				name = file.getCanonicalPath();
			}
			return name + "_" + file.lastModified() + "_" + file.length();
		} catch (Exception ex) {
			return IOUtils.UNKNOWN_SIGNATURE;
		}
	}

	/**
	 * Interrupts the dispatcher wait first, which is only set on the dispatcher path, then kills
	 * whichever job exists.
	 */
	protected void interruptProcess() {
		if (waitID!=null && jobDispatcher != null) {
			try {
				jobDispatcher.interrupt(waitID);
			} catch (RemoteException e) {
				logger.severe(e.getMessage());
			}
		}
		synchronized (this) {
			if (process != null) {
				try {
					process.killJob();
				} catch (Exception e) {
					logger.severe(e.getMessage());
				}
			}
		}

	}

	/**
	 * Clears the parsed and cached result, refuses to run outside grid mode when the node manager
	 * rejects the current OS, then builds the job and runs it. It also resets the log directory
	 * field to the log subdirectory of the introspection directory.
	 */
	protected void refreshIntrospection(Logger logger) throws Exception {

		introspectionLogDir = new File(getIntrospectionDir(), "log");
		
				xmlIntrospection = null;

				// A failed delete only produces a warning, and the run continues.
				if (introspectionFile.canRead()) {
					boolean deleteSuccess = introspectionFile.delete();
					if (!deleteSuccess && logger != null) {
						logger.warning("");
						logger
								.warning(CANNOT_DELETE_INTRO_FILE_LABEL
										+ introspectionFile.getAbsolutePath());
						logger.warning("");
					}
				}

				if (helper.getExecutionMode() != JobDispatcher.ExecutionMode.GRID_MODE && !getNode().getNodeManager().isCurrentOSValid()) {
					if(logger!=null)
					logger.severe("Unsupported OS");
					throw new Exception("Unsupported OS");
				}
				
				initProcess(logger);

				performIntrospection(logger);

	}

	/**
	 * Runs the job; postIntrospection sees every exit value first. Only exit value 0 copies the
	 * result from the introspection directory to the cached file, writes a matching signature and
	 * parses it. A non-zero value leaves xmlIntrospection null, as refreshIntrospection left it,
	 * and throws nothing.
	 */
	protected void performIntrospection(Logger logger) throws Exception {
		int exitValue = process.introspectJob();
		logger.info(INTROSPECTION_EXIT_VALUE_LABEL + ": " + exitValue);
		postIntrospection(exitValue);
		if (exitValue == 0) {
			IOUtils.copyFile(getIntrospectionResultFile(), introspectionFile);
			// The signature is written before parsing, so a cached file that later fails to parse
			// still has a signature beside it.
			createSignatureFile();
			xmlIntrospection = XMLUtils.read(introspectionFile)
					.getDocumentElement();
		} else {
			logger.severe("can not introspect");
		}
	}

	/**
	 * Write failures are logged, not thrown, so a successful introspection can end without a
	 * signature file; isIntrospectionUpToDate then returns false.
	 */
	protected void createSignatureFile() {
		BufferedWriter bufferedWriter = null;
		FileWriter fileWriter = null;
		try {
			fileWriter = new FileWriter(signatureFile);
			bufferedWriter = new BufferedWriter(fileWriter);
			String signature = computeSignature();
			bufferedWriter.write(signature);
			bufferedWriter.flush();
		} catch (IOException e) {
			Logger.getLogger(this.getClass().getName()).log(
					Level.SEVERE, e.getMessage(), e);
		} finally {
			IOUtils.safeClose(bufferedWriter);
			IOUtils.safeClose(fileWriter);
		}
	}

	/**
	 * Hook for subclasses, called with the raw exit value before the result is copied; it does
	 * nothing here.
	 */
	protected void postIntrospection(int exitValue) throws Exception {
	}

	/**
	 * Builds and prepares the job on one of two paths. A job class that is an
	 * InternalExecutionJob, or any class in fork mode, is instantiated directly with its own UUID,
	 * log forwarding and key lock. Otherwise a session is opened with the job dispatcher, which
	 * supplies the process. Both paths then configure the bean, copy embedded files for grid runs
	 * and call setupJob.
	 */
	protected void initProcess(Logger logger) throws Exception {
		// Forwards the job's log records into the given logger on both paths.
		LoggerForwardingHandler loggerForwardingHandler = new LoggerForwardingHandler(
				logger);

		helper.initBean(bean);

		Class<? extends IntegrationJob<?>> integrationClass = ((JobAgentIntegrationNodeManager) node.getNodeManager()).getIntegrationClass();

		if (integrationClass != null
				&& (InternalExecutionJob.class.isAssignableFrom(integrationClass) || helper
						.getExecutionMode() == JobDispatcher.ExecutionMode.FORK_MODE)) {
			// initLogger, initLockService and initJob run in this order, before setupJob, and the
			// lock and the job share the same UUID.
			process = integrationClass.newInstance();
			UUID uuid = UUID.randomUUID();
			process
					.initLogger(new IntegrationLogger() {

						public void log(Level level, String message) {
							loggerForwardingHandler.publish(new LogRecord(
									level, message));
						}
					});
			process.initLockService(new ForkProcessKeyLock(uuid,
					(Class) integrationClass));
			process.initJob(uuid);
		} else {
			// The session service is registered with the dispatcher under a fresh session id,
			// which the helper also keeps.
			jobDispatcher = JobAgent.getJobDispatcher();
			sessionService = new DefaultSessionService();
			sessionService.exportLoopback(0);
			sessionId = jobDispatcher.newID();
			jobDispatcher.initializeSession(sessionId, sessionService);
			helper.setSessionId(sessionId);
			
			// Set before the process is requested, so that interruptProcess can cancel a wait
			// inside getProcess.
			waitID = jobDispatcher.newID();
			
			// interruptProcess's kill waits for this monitor, so once the block ends it finds the
			// assigned process; a wait inside getProcess is cancelled through waitID instead.
			synchronized (this) {
				// An interrupt that came before waitID was set found nothing to cancel.
				if (Thread.currentThread().isInterrupted())
					throw new InterruptedException();
				UUID uuid = jobDispatcher.getProcess(waitID,
						sessionId, helper.getNodeManagerKey(), helper
								.getExecutionMode());
				process = new JobDispatcherIntegrationJob(jobDispatcher, uuid);
				// The OS type of the dispatcher's host is set on the helper before configureBean
				// runs.
				helper.setOSType(jobDispatcher.getHostInfo(uuid).getOsType());
			}
			// Remote log records reach the logger through the session handler registered under the
			// job's UUID; disposeAll removes that handler.
			sessionService.addLogHandler(process.getUuid(),
					loggerForwardingHandler);

		}

		helper.configureBean(bean);
		
		//manages embedded files
		copyFiles(bean, logger);
		
		// setupJob comes last, after copyFiles has set the bean's user data directory where that
		// applies.
		process.setupJob(bean);

	}

	/**
	 * Acts only for an embedded model in grid mode. It copies the node's whole user data directory
	 * into node_usrdata under the introspection directory and points the bean at that copy by a
	 * path relativized through the helper. In every other case the bean's user data directory is
	 * left as configured.
	 */
	private void copyFiles(IntegrationJobBean bean, Logger logger) throws Exception {
		if (modelFileUri !=null && EmbeddedFileURIResolver.isEmbeddedURI(modelFileUri) && (helper.getExecutionMode()==JobDispatcher.ExecutionMode.GRID_MODE)) {
			logger.info(COPYING_EMBEDDED_FILES_LABEL);
			File introDataDir = new File(getIntrospectionDir(), "node_usrdata");
			introDataDir.mkdirs();
			bean.setUserDataDir(helper.relativize(introDataDir));
			IOUtils.copyDirectory(getNode().getUsrDataDir(), introDataDir);
		}
	}

	/**
	 * A SAXParseException clears xmlIntrospection, so a malformed file needs a refresh, while
	 * other exceptions reach the caller.
	 */
	protected void parseXMLIntro() throws Exception {
		try {
			innerParseXMLIntro();
		} catch (SAXParseException e) {
			xmlIntrospection = null;
		}
	}

	/**
	 * Releases what initProcess created: it disposes the job, detaches the session log handler,
	 * then disposes the dispatcher session and the RMI service. Each of the first two steps
	 * catches its own exception, so the later steps still run. On the in-process path
	 * jobDispatcher is null and only the job is disposed.
	 */
	protected void disposeAll() {
		try {
			if (process != null) {
				process.disposeAndClean();
			}
		} catch (Exception e) {
			logger.severe(e.getMessage());
		}
		try {
			if (sessionService != null && process != null)
				sessionService.removeLogHandler(process.getUuid());
		} catch (Exception e) {
			Logger.getLogger(Introspector.class.getName()).log(
					Level.WARNING, e.getMessage(), e);
		}
		if (jobDispatcher != null) {
			try {
				jobDispatcher.disposeSession(sessionId, true);
			} catch (RemoteException e) {
				logger.severe(e.getMessage());
			}
			sessionService.disposeRMIService();
		}
	}

	/**
	 * A root element whose tag is not INTROSPECTION forces a refresh; otherwise the signature
	 * stored in the root decides. With nothing loaded the signature is null, so this returns true.
	 */
	public boolean introspectionNeedsRefresh() {
		if (xmlIntrospection != null
				&& !xmlIntrospection.getTagName().equals(
						INTROSPECTION_TAG)) {
			return true;
		}
		return isSignatureNotValid();
	}

	/**
	 * Reads the signature attribute of the parsed root, not the signature file; a missing
	 * attribute, the unknown label or any mismatch with the current model signature counts as
	 * invalid.
	 */
	private boolean isSignatureNotValid() {
		String signature = null;
		if (xmlIntrospection != null) {
			signature = XMLUtils.getStringAttribute(
					xmlIntrospection, SIGNATURE_ATTR);
		}
		return signature == null || signature.equals(UNKNOWN_LABEL)
				|| !signature.equals(computeSignature());
	}

	/**
	 * Only builds a File object and creates nothing on disk; refreshIntrospection resets the field
	 * to the same path.
	 */
	public File getIntrospectionLogDir() {
		if (introspectionLogDir == null) {
			introspectionLogDir = new File(getIntrospectionDir(), "log");
		} 
		return introspectionLogDir;
	}

	protected boolean introspectionOverGrid() {
		return helper.getExecutionMode() == JobDispatcher.ExecutionMode.GRID_MODE;
	}

	/**
	 * performIntrospection copies the cached result from this path.
	 */
	public File getIntrospectionResultFile() {
		// cases: - introspection over grid --> use INTRO_FILE_NAME
		// - introspection local --> introspectionFile must be
		// INTRO_FILE_NAME

			return new File(getIntrospectionDir(), INTRO_FILE_NAME);


	}

	/**
	 * A non-embedded model is introspected next to its own file; an embedded model, or no model,
	 * uses the shared directory from the grid preferences.
	 */
	protected File getGridIntrospectionDir() {
		File tmpDir;
		if (modelFile != null && !EmbeddedFileURIResolver.isEmbeddedURI(modelFileUri)) {
			tmpDir = modelFile.getParentFile(); 
		} else {
			tmpDir = GridPreferences.getInstance().getSharedDir();
		}
		return tmpDir;
	}

	
	/**
	 * Computed once, as the tmp subdirectory of the introspection directory; nothing is created on
	 * disk here.
	 */
	public File getIntrospectionTempDir() {
		if (introspectionTempDir == null) {
			introspectionTempDir = new File(getIntrospectionDir(), "tmp");
		} 
		return introspectionTempDir;
	}
	

	/**
	 * The node's temp directory for local runs, or the grid directory when the execution mode is
	 * grid.
	 */
	private File getBaseDir() {
		File tmpDir = node.getTempDir();
		if (introspectionOverGrid()) {
			tmpDir = getGridIntrospectionDir();
		}
		return tmpDir;
	}

	/**
	 * Created through IOUtils.createTempDir under the base directory on the first call, then kept
	 * for the life of this object, so a later change of execution mode does not move it.
	 */
	public File getIntrospectionDir() {
		if (introspectionDir == null) {
			introspectionDir = IOUtils.createTempDir(
					getBaseDir(), 
					"intro",
					false);
		}
		return introspectionDir;
	}

	
	public void startIntrospectionThread(final Component parent) {
		startIntrospectionThread(parent, true);
	}
	
	/**
	 * Shows a progress dialog, routes this class's logger into it and runs the introspection on an
	 * IntrospectionThread. The logger is set to ALL and stops passing records to parent handlers,
	 * so messages go only to the handlers added here.
	 */
	public void startIntrospectionThread(final Component parent, boolean keepLogOnEnd) {

		final ATWindow dialog = new ATWindow(parent,
				INTROSPECTION_PERFORM_LABEL,
				node.getIcon(24), getIntrospectionDir()) {

			@Override
			protected void customizeButton(JButton button) {
				super.customizeButton(button);
				if (button == closeButton) {
					button.setText(SwingUtils.OK_LABEL);
				}
			}

		};
		dialog.setKeepLogOnEnd(keepLogOnEnd);

		logger = Logger.getLogger(this.getClass().getName());
		// start introspection
		dialog.reset();
		LogHandler handler = dialog.getHandler();
		logger.setLevel(Level.ALL);
		logger.setUseParentHandlers(false);
		logger.addHandler(handler);
		// A WARNING or higher record makes the dialog keep its log at the end, even if
		// keepLogOnEnd was passed as false.
		Handler keepLogHandler = new Handler() {

			@Override
			public void publish(LogRecord record) {
				if (!dialog.getKeepLogOnEnd()
						&& record.getLevel().intValue() >= Level.WARNING
								.intValue()) {
					dialog.setKeepLogOnEnd(true);
				}
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() throws SecurityException {
			}

		};
		logger.addHandler(keepLogHandler);
		// A new Thread inherits the creating thread's context class loader, so setting it before
		// construction gives IntrospectionThread this class's loader.
		Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
		Thread thread = new IntrospectionThread(dialog, logger);
		// Gives the dialog the thread whose interrupt override also cancels the dispatcher wait
		// and kills the job.
		dialog.setInterruptableThread(thread);
		dialog.setAbortEnabled(abortEnabled);
		thread.start();
		dialog.show();

		// The handlers are detached once show returns, so a later run does not log into this
		// dialog.
		logger.removeHandler(handler);
		logger.removeHandler(keepLogHandler);
	}

	/**
	 * Loads the cached result into xmlIntrospection. A malformed file ends with null and no
	 * exception, because parseXMLIntro swallows SAXParseException. An empty file or another read
	 * error is rethrown, wrapped with the read-failure message. Without a readable file, the
	 * parent directory is created and the result cleared.
	 */
	public void loadIntroFile() throws Exception {
		if (introspectionFile.canRead()) {
			try {
				parseXMLIntro();
			} catch (Exception e) {
				introspectionFile.getParentFile().mkdirs();
				xmlIntrospection = null;
				throw new Exception(CANNOT_READ_INTRO_FILE_LABEL,
						e);
			}
		} else {
			introspectionFile.getParentFile().mkdirs();
			xmlIntrospection = null;
		}
	}

	/**
	 * Rejects a missing root or a root without child elements as empty. An OutOfMemoryError while
	 * reading is shown in a message dialog and turned into an ordinary Exception, which
	 * loadIntroFile wraps.
	 */
	private void innerParseXMLIntro() throws Exception {
		try {
			Document document = XMLUtils.read(introspectionFile);
			xmlIntrospection = document.getDocumentElement();
			// xmlIntrospection may be null if file is empty
			if (xmlIntrospection == null
					|| XMLUtils.countChildElements(xmlIntrospection) == 0) {
				throw new Exception(INTROSPECTION_IS_EMPTY_LABEL);
			}
		} catch (OutOfMemoryError ex) {
			JOptionPane.showMessageDialog(null, ex.getMessage() + "\n"
					+ "Please increase heap size");
			throw new Exception("Please increase heap size");
		}
	}

	/**
	 * Logs through whichever logger startIntrospectionThread last installed.
	 */
	public void notifyMessage(String message, Level messageType) {
		logger.log(messageType, message);
	}

	/**
	 * Hooks that refresh calls before the old result is deleted; they do nothing here, and an
	 * exception from either ends the run before any file is touched.
	 */
	protected void checkSystem(Logger logger) throws Exception {
	}

	protected void checkFiles(Logger logger) throws FileNotFoundException {
	}

	public boolean isForceRefresh() {
		return forceRefresh;
	}

	public void setForceRefresh(boolean forceRefresh) {
		this.forceRefresh = forceRefresh;
	}

	/**
	 * Runs refresh off the calling thread and reports the outcome in the dialog's progress bar;
	 * whatever the outcome, it ends the dialog event and disposes the job resources.
	 */
	class IntrospectionThread extends Thread {

		private final ATWindow dialog;

		private final Logger logger;

		public IntrospectionThread(ATWindow dialog, Logger logger) {
			this.dialog = dialog;
			this.logger = logger;
		}

		@Override
		public void run() {
			dialog.startEvent();
			try {
				dialog.getStatusProgressBar().setIndeterminate(true);
				refresh(logger);
				dialog.getStatusProgressBar().setIndeterminate(false);
				dialog.getStatusProgressBar().setString(INTROSPECTION_TERMINATED);
			} catch (Exception ex) {
				// The lock waits out an interrupt that is still inside interruptProcess. Because
				// interrupt sets the flag before taking the lock, isInterrupted then tells a user
				// abort apart from an ordinary failure.
				lock.lock();
				if (isInterrupted()) {
					logger.severe(INTROSPECTION_INTERRUPTED);
					dialog.getStatusProgressBar().setIndeterminate(false);
					dialog.getStatusProgressBar().setString(INTROSPECTION_INTERRUPTED);
				} else {
					dialog.getStatusProgressBar().setIndeterminate(false);
					dialog.getStatusProgressBar().setString(INTROSPECTION_TERMINATED);
					logger.log(Level.SEVERE, ex.toString(), ex);
				}
				lock.unlock();
			} finally {
				dialog.endEvent();
				// disposeAll runs after success, failure and abort alike.
				disposeAll();
			}

		}

		/**
		 * Logs the introspection and model locations as links, runs the check hooks, clears the
		 * old result, then runs the job and parses the new cached file.
		 */
		private void refresh(Logger logger) throws Exception {
			if (logger != null) {
				logger.config(INTROSPECTION_DIR_LABEL
						+ " "
						+ LogHandler.LogFormatter.getHTMLAnchor(getIntrospectionDir(),
								true));
				if (getModelFile() != null) {
					logger.config(INTROSPECTION_MODEL_LABEL
							+ " "
							+ LogHandler.LogFormatter.getHTMLAnchor(getModelFile(), true));
				}
				logger.config("");
			}
			checkSystem(logger);
			checkFiles(logger);

			deleteIntrospection();
			if (logger != null) {
				logger.info(INTROSPECTION_START_LABEL);
			}
			refreshIntrospection(logger);
			parseXMLIntro();

			if (logger != null) {
				logger.info(INTROSPECTION_TERMINATED);
			}
		}

		/**
		 * Clears both the parsed root and the cached file; a failed delete only logs a warning.
		 */
		private void deleteIntrospection() {
			xmlIntrospection = null;
			if (introspectionFile != null && introspectionFile.exists()) {
				boolean deleteSuccess = introspectionFile.delete();
				if (!deleteSuccess && logger != null) {
					logger.info("");
					logger.warning(CANNOT_DELETE_INTRO_FILE_LABEL
							+ introspectionFile);
					logger.info("");
				}
			}
		}

		@Override
		public void interrupt() {
			super.interrupt();
			lock.lock();
			interruptProcess();
			lock.unlock();
		}

	}

}
