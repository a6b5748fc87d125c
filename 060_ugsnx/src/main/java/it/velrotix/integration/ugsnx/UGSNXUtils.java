/*
 * Builds the preference settings for an NX integration on top of the shared integration utilities,
 * with a pool-size default of one. The settings hold a general category with four jar-location
 * file properties, each stored per local machine and defaulting to a file found through global
 * resources. The getters read those properties, so createPreferences must run before any getter or
 * getClassPath. getClassPath extends the inherited class path with the four jars after checkFiles
 * has confirmed a readable java.exe and readable NXOpen and NXOpenRun jars.
 */
package it.velrotix.integration.ugsnx;

import it.velrotix.integration.ugsnx.workflow.UGSNXNode;
import it.velrotix.integration.ugsnx.workflow.library.UGSNXNodeManager;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.OSUtils;
import it.velrotix.util.Resources;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.FilePropertyImpl;
import it.velrotix.util.props.LocalMachineStorage;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import javax.swing.Action;
import javax.swing.Icon;

public class UGSNXUtils extends IntegrationUtils
{
	public static final String	GENERAL_LABEL			= UGSNXNodeManager.getString( "ugsnx.prefs.label.general" );
	public static final String	UGSNX_LABEL				= UGSNXNodeManager.getString( "ugsnx.prefs.label.ugsnx" );
	public static final String	EXTAPPS_LABEL			= UGSNXNodeManager.getString( "ugsnx.prefs.label.external.apps" );
	public static final String	CAD_APPS_LABEL			= UGSNXNodeManager.getString( "ugsnx.prefs.label.external.cad" );

	private static final String	PREFERENCES_LABEL		= UGSNXNodeManager.getString( "ugsnx.label.preferences" );

	public static final Icon	ICON_PREF				= UGSNXNodeManager.getIcon( "ugsnx.icon.pref.24" );

	private final static String	UGSNX_NXOPEN_JAR_LABEL	= UGSNXNodeManager.getString( "ugsnx.prefs.label.nxopenjar" );
	private static final String UGSNX_NXOPENRUN_JAR_LABEL = UGSNXNodeManager.getString("ugsnx.prefs.label.nxopenrunjar");
	private static final String UGSNX_NXOPENUF_JAR_LABEL = UGSNXNodeManager.getString("ugsnx.prefs.label.nxopenufjar");
	private static final String UGSNX_NXOPENUFRUN_JAR_LABEL = UGSNXNodeManager.getString("ugsnx.prefs.label.nxopenufrunjar");
	/**
	 * Looked up as display text, but parsed as an integer for UGSNX_MAX_INSTANCES_VALUE below.
	 */
	private static final String UGSNX_MAX_INSTANCES_KEY = UGSNXNodeManager.getString( "ugsnx.prefs.label.instances.max" );

	private static final String CANNOT_FIND_FILE_LABEL = UGSNXNodeManager.getString("ugsnx.intro.error.file.find");


	/**
	 * Ordered from the external-apps level to the CAD level to the NX level, and passed to both
	 * superclass constructors.
	 */
	public static final String[] UGSNX_PATH = new String[]
				{ EXTAPPS_LABEL, CAD_APPS_LABEL, UGSNX_LABEL };

	/**
	 * Literal storage keys, while each matching *_LABEL comes from localized resources.
	 */
	private static final String	UGSNX_NXOPEN_JAR_KEY		= "ugsnx.preferences.nxopenjar";
	private static final String UGSNX_NXOPENRUN_JAR_KEY = "ugsnx.preferences.nxopenrunjar";
	private static final String UGSNX_NXOPENUF_JAR_KEY = "ugsnx.preferences.nxopenufjar";
	private static final String UGSNX_NXOPENUFRUN_JAR_KEY = "ugsnx.preferences.nxopenufrunjar";

	private static final int UGSNX_MAX_POOL_SIZE = 1;

	private FilePropertyImpl nxOpenFileProperty;
	private FilePropertyImpl nxOpenRunFileProperty;
	private FilePropertyImpl nxOpenUFFileProperty;
	private FilePropertyImpl nxOpenUFRunFileProperty;

	/**
	 * Parsed when the class loads, so a non-numeric resource value makes Integer.parseInt throw
	 * NumberFormatException and fails class initialization.
	 */
	public static final int UGSNX_MAX_INSTANCES_VALUE = Integer.parseInt( UGSNX_MAX_INSTANCES_KEY );

	public UGSNXUtils()
	{
		super( UGSNX_PATH );
	}

	public UGSNXUtils( OSUtils.OSFamily os, boolean x64 )
	{
		super( UGSNX_PATH, os, x64 );
	}

	/**
	 * Covers the raw (Class) casts handed to each LocalMachineStorage.
	 */
	@SuppressWarnings( "unchecked" )
	@Override
	public void createPreferences( final Class<?> storageClass, final String[] nodePath )
	{

		// Set before the inherited createPreferences runs, so the default of one is already in
		// place during that call.
		setMaximumPoolSizeDefault( UGSNX_MAX_POOL_SIZE );

		super.createPreferences( storageClass, nodePath );

		Category ugsnxGeneral = new Category( nodePath, GENERAL_LABEL );

		File defNXOpenJar = getDefaultNXOpenJar();
		File defNXOpenRunJar = getDefaultNXOpenRunJar();
		File defNXOpenUFJar = getDefaultNXOpenUFJar();
		File defNXOpenUFRunJar = getDefaultNXOpenUFRunJar();


		// Each property pairs a fixed key, local-machine storage tied to the caller's storage
		// class with its resource default, and a localized label.
		nxOpenFileProperty = new FilePropertyImpl(
			UGSNX_NXOPEN_JAR_KEY,
			new LocalMachineStorage( (Class) storageClass, defNXOpenJar ),
			UGSNX_NXOPEN_JAR_LABEL );
		ugsnxGeneral.addProperty( nxOpenFileProperty );

		nxOpenRunFileProperty = new FilePropertyImpl(
			UGSNX_NXOPENRUN_JAR_KEY,
			new LocalMachineStorage( (Class) storageClass, defNXOpenRunJar ),
			UGSNX_NXOPENRUN_JAR_LABEL );
		ugsnxGeneral.addProperty( nxOpenRunFileProperty );

		nxOpenUFFileProperty = new FilePropertyImpl(
			UGSNX_NXOPENUF_JAR_KEY,
			new LocalMachineStorage( (Class) storageClass, defNXOpenUFJar ),
			UGSNX_NXOPENUF_JAR_LABEL );
		ugsnxGeneral.addProperty( nxOpenUFFileProperty );

		nxOpenUFRunFileProperty = new FilePropertyImpl(
			UGSNX_NXOPENUFRUN_JAR_KEY,
			new LocalMachineStorage( (Class) storageClass, defNXOpenUFRunJar ),
			UGSNX_NXOPENUFRUN_JAR_LABEL );
		ugsnxGeneral.addProperty( nxOpenUFRunFileProperty );


		// Registered only after all four properties have been added.
		addCategory( ugsnxGeneral );

		// The same 16-pixel node icon serves the closed, open and leaf states of this path.
		putPathClosedIcon( nodePath, UGSNXNode.ICON16 );
		putPathOpenIcon( nodePath, UGSNXNode.ICON16 );
		putPathLeafIcon( nodePath, UGSNXNode.ICON16 );
	}

	/**
	 * Throws NullPointerException if createPreferences has not yet assigned the property, and the
	 * same holds for the three getters below.
	 */
	public File getNXOpenFile()
	{
		return nxOpenFileProperty.getValue();
	}

	public File getNXOpenRunFile()
	{
		return nxOpenRunFileProperty.getValue();
	}
	public File getNXOpenUFFile()
	{
		return nxOpenUFFileProperty.getValue();
	}

	public File getNXOpenUFRunFile()
	{
		return nxOpenUFRunFileProperty.getValue();
	}

	/**
	 * Each default is resolved by bare jar name through Resources.getGlobalFile.
	 */
	private File getDefaultNXOpenJar()
	{
		return Resources.getGlobalFile( "NXOpen.jar" );
	}

	private File getDefaultNXOpenRunJar()
	{
		return Resources.getGlobalFile( "NXOpenRun.jar" );
	}

	private File getDefaultNXOpenUFJar()
	{
		return Resources.getGlobalFile("NXOpenUF.jar" );
	}

	private File getDefaultNXOpenUFRunJar()
	{
		return Resources.getGlobalFile("NXOpenUFRun.jar" );
	}

	@Override
	public Action getPreferencesAction()
	{
		return new IntegrationUtils.PreferencesAction( this, PREFERENCES_LABEL, ICON_PREF );
	}

	/**
	 * Checks run in a fixed order: java.home, then bin/java.exe, then NXOpen.jar, then
	 * NXOpenRun.jar, and the first failure throws FileNotFoundException. The two UF jars are not
	 * checked here.
	 */
	private static void checkFiles() throws Exception{
		String javaPath = System.getProperty( "java.home" );
		if( javaPath != null && !javaPath.trim().equals( "" ) )
		{
			File javaEXE = new File(new File(System.getProperty("java.home"), "bin"),"java.exe");
			if( !javaEXE.canRead() )
				throw new FileNotFoundException( CANNOT_FIND_FILE_LABEL + " java" );
		}
		else
		{
			throw new FileNotFoundException( CANNOT_FIND_FILE_LABEL + "java home" );
		}
		// Reads the files from UGSNXNodeManager.getNodePreferences() rather than from this
		// instance. The null test comes first so canRead is never called on null, and else-if
		// reports at most one missing jar.
		if ( UGSNXNodeManager.getNodePreferences().getNXOpenFile() == null || ! UGSNXNodeManager.getNodePreferences().getNXOpenFile().canRead() ){
			throw new FileNotFoundException( CANNOT_FIND_FILE_LABEL + " NXOpen.jar" );
		}else if ( UGSNXNodeManager.getNodePreferences().getNXOpenRunFile() == null || ! UGSNXNodeManager.getNodePreferences().getNXOpenRunFile().canRead() ){
			throw new FileNotFoundException( CANNOT_FIND_FILE_LABEL + " NXOpenRun.jar" );
		}
	}

	@Override
	public ArrayList<File> getClassPath() throws Exception
	{
		// Inherited entries and their failures come first, and the NX checks run only after
		// super.getClassPath returns.
		ArrayList<File> classPath =  super.getClassPath();
		checkFiles();
		// Appended in a fixed order: NXOpen, NXOpenRun, NXOpenUF, NXOpenUFRun. The UF jars are
		// added without any readability check.
		classPath.add( getNXOpenFile() );
		classPath.add( getNXOpenRunFile() );
		classPath.add( getNXOpenUFFile() );
		classPath.add( getNXOpenUFRunFile() );
		return classPath;
	}
}
