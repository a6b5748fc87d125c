package it.velrotix.integration.proengineer;

import it.velrotix.integration.proengineer.workflow.ProEngineerNode;
import it.velrotix.integration.proengineer.workflow.library.ProEngineerNodeManager;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.OSUtils;
import it.velrotix.util.IOUtils;
import it.velrotix.util.Resources;
import it.velrotix.util.export.FileFormat;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.FileProperty;
import it.velrotix.util.props.FilePropertyImpl;
import it.velrotix.util.props.LocalMachineStorage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.Action;
import javax.swing.Icon;

/**
 * ProEngineer preferences (five file properties under PROENGINEER_PATH), plus the launch script,
 * class path and environment built from them.
 */
public class ProEngineerUtils extends IntegrationUtils {
	
	/**
	 * The cscript label
	 */
	public static final String CSCRIPT_LABEL = ProEngineerNodeManager
		.getString("proengineer.process.cscript");
	
	/**
	 * The CSCRIPT file
	 */
	public static final File CSCRIPT = Resources.getGlobalFile(CSCRIPT_LABEL);

	/**
	 * The proengineer label
	 */
	public static final String PROENGINEER_LABEL = ProEngineerNodeManager
		.getString("proe.label.prefs.proengineer");
	
	/**
	 * The general label
	 */
	private static final String GENERAL_LABEL = ProEngineerNodeManager
		.getString("proe.label.prefs.general");

	/**
	 * The external applications label for settings preferences tree
	 */
	private static final String EXTAPPS_LABEL = ProEngineerNodeManager
		.getString("proe.label.prefs.external.apps");
	
	/**
	 * The external applications cad label
	 */
	private static final String CAD_APPS_LABEL = ProEngineerNodeManager
		.getString("proe.label.prefs.external.cad");

	/**
	 * The external applications path
	 */
	public static final String[] EXTEAPPS_PATH = { EXTAPPS_LABEL };
	
	/**
	 * The proengineer path in the PreferenceTree
	 */
	public static final String[] PROENGINEER_PATH = { EXTAPPS_LABEL,
		CAD_APPS_LABEL, PROENGINEER_LABEL };
	
	/**
	 * The proengineer EXE file default properties key and label
	 */
	private static final String PROE_EXE_FILE_KEY = "proengineer.properties.exefile";
	private static final String PROE_PSF_FILE_KEY = "proengineer.properties.psffile";
	private static final String PROE_JAR_FILE_KEY = "proengineer.properties.jarfile";
	private static final String PROE_DLL_FILE_KEY = "proengineer.properties.dllfile";
	private static final String PRO_COMM_MSG_EXE_KEY = "proengineer.properties.procommfile";

	private static final String PROE_EXE_FILE_LABEL = ProEngineerNodeManager
		.getString("proe.label.prefs.exefile");
	private static final String PROE_PSF_FILE_LABEL = ProEngineerNodeManager
		.getString("proe.label.prefs.psffile");
	private static final String PROE_JAR_FILE_LABEL = ProEngineerNodeManager
		.getString("proe.label.prefs.jarfile");
	private static final String PROE_DLL_FILE_LABEL = ProEngineerNodeManager
		.getString("proe.label.prefs.dllfile");
	private static final String PRO_COMM_MSG_EXE_LABEL = ProEngineerNodeManager
		.getString("proe.label.prefs.procommfile");

	/**
	 * error message for missing ProEngineerCAD executable
	 */
	private static final String PROE_MISSING_EXE = ProEngineerNodeManager
		.getString("proe.error.missingexe");
	
	/**
	 * error message for missing ProeEngineerCAD psf file
	 */
	private static final String PROE_MISSING_PSF = ProEngineerNodeManager
		.getString("proe.error.missingpsf");
	
	/**
	 * error message for missing cscript
	 */
	public static final String PROE_MISSING_CSCRIPT = ProEngineerNodeManager
		.getString("proe.error.missing.cscript"); 
	
	/**
	 * error message for the model resource file
	 */
	private static final String PROE_MISSING_MODEL = ProEngineerNodeManager
		.getString("proe.error.model.file");
	
	/**
	 * The proengineer prefs icon
	 */
	private static final Icon ICON_PREF = ProEngineerNodeManager
		.getIcon("proe.icon.prefs.24");
	
	/**
	 * The proE exe file
	 */
	private FileProperty proeEXEFile;
	
	/**
	 * The proE psf file
	 */
	private FileProperty proePSFFile;
	
	/**
	 * The proE jar file
	 */
	private FileProperty proeJARFile;
	
	/**
	 * The proE dll file
	 */
	private FileProperty proeDLLFile;
	
	/**
	 * The proE comm msg exe
	 */
	private FilePropertyImpl proCommMsgFile;
	
	/**
	 * The default class constructor.
	 */
	public ProEngineerUtils() {
		super(PROENGINEER_PATH);
	}
	
	/**
	 * Same preference path as the default constructor, with the OS family and x64 flag forwarded
	 * to IntegrationUtils.
	 */
	public ProEngineerUtils(final OSUtils.OSFamily os, final boolean x64) {
		super(PROENGINEER_PATH, os, x64);
	}
	
	/**
	 * Creates the ProEngineerCAD preferences
	 * 
	 * @param storageClass the class used for the preference storage
	 * @param nodePath the path of the node in the preference tree
	 */
	@Override
	public void createPreferences(Class<?> storageClass,
			String[] nodePath) {
		
		/*
		 *  preference tree structure:
		 * 		THIS_NODE
		 *       |-- ProEngineerCAD (Category for proengineer)
		 *           |-- ProEngineerCAD General (General preferences)
		 * 				 |-- exe_file : File
		 *               |-- psf_file; :File
		 *               |-- jar_file : File
		 *               |-- dll_file : File
		 *               |-- pro_comm_msg_file : File
		 */
		
		super.createPreferences(storageClass, nodePath);
		
		// The General category sits directly under nodePath and receives all five file properties.
		Category proeGeneral = new Category (
				nodePath,GENERAL_LABEL);
		
		// All defaults derive from where proe.exe is found among the globals; each is null when it
		// is not found, and the storage default is then null.
		File proeEXEDefault = getProEngineerEXEDefault();
		File proePSFDefault = getProEngineerPSFDefault();
		File proeJARDefault = getProEngineerJARDefault();
		File proeDLLDefault = getProEngineerDLLDefault();
		File proCommMsgDefault = getProCommMsgDefault();
		
		/*
		 * filling the property object...
		 */
		proeEXEFile = new FilePropertyImpl(
				PROE_EXE_FILE_KEY,
				new LocalMachineStorage(storageClass,
						(proeEXEDefault == null) ? null : proeEXEDefault
								.getAbsolutePath()), 
								PROE_EXE_FILE_LABEL);
		
		proePSFFile = new FilePropertyImpl(
				PROE_PSF_FILE_KEY,
				new LocalMachineStorage(storageClass,
						(proePSFDefault == null) ? null : proePSFDefault
								.getAbsolutePath()), 
								PROE_PSF_FILE_LABEL);
		
		proeJARFile = new FilePropertyImpl(
				PROE_JAR_FILE_KEY,
				new LocalMachineStorage(storageClass,
						(proeJARDefault == null) ? null : proeJARDefault
								.getAbsolutePath()), 
								PROE_JAR_FILE_LABEL);

		proeDLLFile = new FilePropertyImpl(
				PROE_DLL_FILE_KEY,
				new LocalMachineStorage(storageClass,
						(proeDLLDefault == null) ? null : proeDLLDefault
								.getAbsolutePath()), 
								PROE_DLL_FILE_LABEL);
		
		proCommMsgFile = new FilePropertyImpl(
				PRO_COMM_MSG_EXE_KEY,
				new LocalMachineStorage(storageClass,
						(proeJARDefault == null) ? null : proCommMsgDefault
								.getAbsolutePath()), 
								PRO_COMM_MSG_EXE_LABEL);
		
		proeEXEFile.setAcceptedFormats(new FileFormat[] {
				ProEngineerNodeManager.PROE_EXE_FILE_FORMAT
		});
		
		proePSFFile.setAcceptedFormats(new FileFormat[] {
				ProEngineerNodeManager.PROE_PSFILE_FILE_FORMAT
		});
		
		proeJARFile.setAcceptedFormats(new FileFormat[] {
				ProEngineerNodeManager.PROE_JAR_FILE_FORMAT
		});
		
		proeDLLFile.setAcceptedFormats(new FileFormat[] {
				ProEngineerNodeManager.PROE_DLL_FILE_FORMAT
		});
		
		proCommMsgFile.setAcceptedFormats(new FileFormat[] {
				ProEngineerNodeManager.PROE_PROCOMM_FILE_FORMAT
		});
		
		proeGeneral.addProperty(proeEXEFile);
		proeGeneral.addProperty(proePSFFile);
		proeGeneral.addProperty(proeJARFile);
		proeGeneral.addProperty(proeDLLFile);
		proeGeneral.addProperty(proCommMsgFile);
		
		// Added only after every property has been created and given its accepted format.
		addCategory(proeGeneral);
		
		// The same 16-pixel icon is used for the closed, open and leaf states of the node.
		putPathClosedIcon(nodePath, ProEngineerNode.ICON16);
		putPathOpenIcon(nodePath, ProEngineerNode.ICON16);
		putPathLeafIcon(nodePath, ProEngineerNode.ICON16);
	}
	
	/**
	 * Returns the ProEngineerCAD executable file from the preferences
	 * 
	 * @return the ProEngineerCAD executable file or null
	 */
	public File getProEngineerEXEFile() {
		// createPreferences must have run first; before that the property field is null and this
		// getter throws NullPointerException. The same holds for the other four getters.
		return proeEXEFile.getValue();
	}
	
	/**
	 * Returns the ProEngineerCAD psf file from the preferences
	 * 
	 * @return the ProEngineerCAD psf file or null
	 */
	public File getProEngineerPSFFile() {
		return proePSFFile.getValue();
	}
	
	/**
	 * Returns the ProEngineerCAD jar file from the preferences
	 * 
	 * @return the ProEngineerCAD jar file or null
	 */
	public File getProEngineerJARFile() {
		return proeJARFile.getValue();
	}
	
	/**
	 * Returns the ProEngineerCAD dll file from the preferences
	 * 
	 * @return the ProEngineerCAD dll file or null
	 */
	public File getProEngineerDLLFile() {
		return proeDLLFile.getValue();
	}
	
	public File getProCommMsgFile() {
		return proCommMsgFile.getValue();
	}
	
	/**
	 * Returns an estimate of the ProEngineerCAD exe file, to be used as
	 * default value for the preferences.
	 * 
	 * @return the ProEngineerCAD exe default file
	 */
	private static File getProEngineerEXEDefault() {
		if (getProEngineerBaseDir() == null) {
			return null;
		}

		// With proe.exe found at <root>\bin\proe.exe, this yields <root>\bin\proe.exe again,
		// resolved from the root.
		return new File(getProEngineerBaseDir(), "bin" + File.separatorChar
				+ "proe.exe");
	}
	
	/**
	 * Returns an estimate of the ProEngineerCAD psf file, to be used as
	 * default value for the preferences.
	 * 
	 * @return the ProEngineerCAD psf default file
	 */
	private static File getProEngineerPSFDefault() {
		if (getProEngineerBaseDir() == null) {
			return null;
		}

		return new File(getProEngineerBaseDir(), "bin" + File.separatorChar
				+ "proe1.psf");
	}
	
	/**
	 * Returns an estimate of the ProEngineerCAD jar file, to be used as
	 * default value for the preferences.
	 * 
	 * @return the ProEngineerCAD jar file default file
	 */
	private static File getProEngineerJARDefault() {
		if (getProEngineerBaseDir() == null) {
			return null;
		}
		
		return new File(getProEngineerBaseDir(), "text" + File.separatorChar + "java" 
				+ File.separatorChar + "pfcasync.jar");
	}
	
	private static File getProCommMsgDefault() {
		if (getProEngineerBaseDir() == null) {
			return null;
		}
		
		// The i486_nt folder name is fixed here regardless of the OS family passed to the
		// constructor.
		return new File(getProEngineerBaseDir(), "i486_nt" + File.separatorChar + "obj" 
				+ File.separatorChar + "pro_comm_msg.exe");
	}
	
	/**
	 * Returns an estimate of the ProEngineerCAD dll file, to be used as
	 * default value for the preferences.
	 * 
	 * @return the ProEngineerCAD dll file default file
	 */
	public static File getProEngineerDLLDefault() {
		if (getProEngineerBaseDir() == null) {
			return null;
		}
		
		return new File(getProEngineerBaseDir(), "i486_nt" + File.separatorChar + "lib" 
				+ File.separatorChar + "pfcasyncmt.dll");
	}
	
	/**
	 * Returns an estimate of the ProEngineerCAD installation root dir.
	 * 
	 * @return the ProEngineerCAD installation root dir or null if proe.exe
	 *         cannot be found in globals
	 */
	private static File getProEngineerBaseDir() {
		File exeFile = Resources
			.getGlobalFile("proe.exe");
		
		if (exeFile == null) {
			return null;
		}

		// Two levels up from the executable: <root>\bin\proe.exe gives <root>.
		return exeFile.getParentFile().getParentFile();
	}
	
	/**
	 * Creates the script file to launch ProEngineerCAD server
	 * 
	 * @param scriptFile the script file to write
	 * @param modelFile the model file
	 * @throws Exception 
	 */
	public void createProEngineerEditScriptFile(File scriptFile, File modelFile) 
		throws Exception
	{
		// Builds a Windows Script Host JScript that starts the executable with the psf file and
		// the model file as arguments.
		StringBuilder sb = new StringBuilder();
		
		sb.append("var args = WScript.Arguments;\n");
		
		sb.append("var oShell = new ActiveXObject(\"WScript.Shell\");\n");

		File proEExe = getProEngineerEXEFile();
		File proEPsf = getProEngineerPSFFile();

		// These checks run before anything is written, so a missing setting throws without
		// creating or overwriting the script file.
		if (proEExe == null) {
			throw new Exception(PROE_MISSING_EXE);
		}
		
		if (proEPsf == null) {
			throw new Exception(PROE_MISSING_PSF);
		}
		
		if (modelFile == null) {
			throw new Exception(PROE_MISSING_MODEL);
		}
		
		/*
		 * each path is enclosed in escaped quotes, so paths with spaces
		 * are passed as single arguments
		 */
		sb.append("var proeProc = ")
			.append("oShell.Exec(\"\\\"").append(parseFileName(proEExe))
			.append("\\\"")
			.append(" \\\"").append(parseFileName(proEPsf)).append("\\\"")
			.append(" \\\"").append(parseFileName(modelFile)).append("\\\"\")")
			.append(";\n");
		
		PrintWriter pwScriptFile = null;
		try {
			// FileOutputStream truncates an existing script; text is written in the platform
			// default charset.
			pwScriptFile = new PrintWriter(new FileOutputStream(scriptFile));
			pwScriptFile.print(sb.toString());
			
		} finally {
			IOUtils.safeClose(pwScriptFile);
		}
	}

	/**
	 * Doubles the backslashes of the file path so that it can be written
	 * inside a script string literal.
	 * 
	 * @param file the file
	 * @return the escaped absolute path
	 */
	private String parseFileName(File file)
	{
		// Both arguments are regular expressions: the pattern matches one backslash, and the
		// replacement emits two. Example: C:\ptc\bin becomes C:\\ptc\\bin.
		return file.getAbsolutePath().replaceAll("\\\\", "\\\\\\\\");
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * it.velrotix.integration.utils.IntegrationUtils#getClassPath()
	 */
	@Override
	public ArrayList<File> getClassPath() throws Exception {
		ArrayList<File> classPath = super.getClassPath();

		// The jar itself goes on the class path, but for the DLL only its containing directory is
		// added.
		File proeJAR = getProEngineerJARFile();
		if (proeJAR != null) {
			classPath.add(proeJAR);
		}
		File proeDLL = getProEngineerDLLFile();
		if (proeDLL != null) {
			classPath.add(proeDLL.getParentFile());
		}
		
		return classPath;
	}
	
	/**
	 * Return the environment set for singlePia execution. Currently only 
	 * required for ProE: PATH (that in this (local) environment must comprise
	 * includes the OS path variable AND the shared object path, the dll path).
	 * 
	 * @return the environment variables
	 */
	public HashMap<String, String> getEnvironment()
	{
		// A copy is needed because System.getenv() returns an unmodifiable map.
		HashMap<String, String> env = new HashMap<String, String>();
		
		String pathVar = null;
		String pathKey = null;
		
		/*
		 * copy the system environment (we do not want to
		 * alter the variables)
		 */
		env.putAll(System.getenv());
		/*
		 * find the PATH variable; the case of its name
		 * depends on the operating system
		 */
		for (String key : System.getenv().keySet()) {
			
			// Matched case-insensitively because Windows may report the name as "Path"; the first
			// match is used.
			if(key.equalsIgnoreCase("PATH"))
			{
				pathKey = key;
				pathVar = System.getenv().get(key);
				
				break;
			}
		}
		
		// The DLL directory is prepended so it is searched first. Example: lib dir D:\p\lib and
		// PATH C:\Windows give D:\p\lib;C:\Windows.
		File proeDLL = getProEngineerDLLFile();
		if (proeDLL != null) {
			pathVar = proeDLL.getParent() + File.pathSeparator + pathVar;
			
			// Stored under the key as the system spells it, so it replaces the copied entry instead of
			// adding a second one with different case.
			env.put(pathKey, pathVar);
		}
		File proCommMsg = getProCommMsgFile();
		if (proCommMsg != null) {
			env.put("PRO_COMM_MSG_EXE", proCommMsg.getAbsolutePath());
		}
		
		return env;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * it.velrotix.integration.utils.IntegrationUtils#getPreferencesAction
	 * ()
	 */
	@Override
	public Action getPreferencesAction() 
	{
		// A new action is created on every call.
		PreferencesAction prefsAction = 
			new PreferencesAction(this, PROENGINEER_LABEL, ICON_PREF);
		
		return prefsAction;
	}
}
