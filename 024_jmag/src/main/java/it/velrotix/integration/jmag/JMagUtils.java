/*
 * Registers JMag preferences under a localized External apps › CAE › JMag path and holds the JMag
 * executable path. It also provides helpers that launch JMag through generated scripts.
 * createPreferences builds a file property whose default comes from a designer.exe resolved
 * through Resources, and keeps it in a static field that the static getJMagEXEFile reads later.
 * Preferences must therefore be created before that getter or createJMagEditScriptFile is used.
 * propertyChange ties the inherited pool-size property to the keep-alive state, and setArgs fills
 * a ProcessBuilder to run a script either through a custom driver or through cscript.
 */
package it.velrotix.integration.jmag;

import it.velrotix.integration.jmag.workflow.JMagNode;
import it.velrotix.integration.jmag.workflow.library.JMagNodeManager;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.OSUtils;
import it.velrotix.util.Resources;
import it.velrotix.util.export.FileFormat;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.FileProperty;
import it.velrotix.util.props.FilePropertyImpl;
import it.velrotix.util.props.LocalMachineStorage;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

import javax.swing.Action;
import javax.swing.Icon;

public class JMagUtils extends IntegrationUtils implements PropertyChangeListener {
    
    /**
     * Value that propertyChange pins the inherited pool-size property to while keep-alive is on.
     */
    private static final int COM_POOL_SIZE = 1;
    private static final String GENERAL_LABEL = JMagNodeManager.getString("jmag.label.prefs.general");
    private static final String JMAG_EXE_FILE_KEY = "jmag.properties.exefile";
    private static final String JMAG_EXE_FILE_LABEL = JMagNodeManager.getString("jmag.label.prefs.exefile");
    private static final String PREFERENCES_LABEL = JMagNodeManager.getString("jmag.label.prefs.jmag");
    public static final String CSCRIPT_LABEL = JMagNodeManager.getString("jmag.process.cscript");
    
    private static final String EXTAPPS_LABEL = JMagNodeManager.getString("jmag.label.prefs.external.apps");
    private static final String CAE_APPS_LABEL = JMagNodeManager.getString("jmag.label.prefs.external.cae");
    public static final String JMAG_LABEL = JMagNodeManager.getString("jmag.label.prefs.jmag");
    
    public static final String[] EXTEAPPS_PATH = { EXTAPPS_LABEL };
    public static final String[] JMAG_PATH = { EXTAPPS_LABEL, CAE_APPS_LABEL, JMAG_LABEL };

    public static final Icon ICON_PREF = JMagNodeManager.getIcon("jmag.icon.prefs.24");
	public static final File CSCRIPT = Resources.getGlobalFile(CSCRIPT_LABEL);
    
    /**
     * Static, so it is shared by every JMagUtils instance and replaced each time createPreferences
     * runs.
     */
    private static FileProperty jmagEXEFile;
    
    public JMagUtils() {
        super(JMAG_PATH);
    }
    
    public JMagUtils(OSUtils.OSFamily os, boolean x64) {
        super(JMAG_PATH, os, x64);
    }

    @Override
    protected void createPreferences( Class<?> storageClass, String[] nodePath) {
        super.createPreferences(storageClass, nodePath);
        Category jmagGeneral = new Category(nodePath, GENERAL_LABEL);
        
        File jmagEXEDefault = getJMagEXEDefault();
        
        // When no default executable can be resolved, the storage is given a null default path.
        jmagEXEFile = new FilePropertyImpl(JMAG_EXE_FILE_KEY, 
                new LocalMachineStorage( storageClass, jmagEXEDefault == null ? null : jmagEXEDefault.getAbsolutePath() ),
                JMAG_EXE_FILE_LABEL);
        // A stored path that is null or no longer readable is replaced by the computed default,
        // which may itself be null when no designer.exe resource is found.
        if(jmagEXEFile.getValue() == null || !jmagEXEFile.getValue().canRead()) {
        	jmagEXEFile.setValue(jmagEXEDefault);
        }
        jmagEXEFile.setAcceptedFormats(new FileFormat[] { JMagNodeManager.JMAG_EXE_FILE_FORMAT });
        jmagGeneral.addProperty(jmagEXEFile);
        
        addCategory(jmagGeneral);
        
        putPathClosedIcon(nodePath, JMagNode.ICON16);
        putPathOpenIcon(nodePath, JMagNode.ICON16);
        putPathLeafIcon(nodePath, JMagNode.ICON16);
    }
    
    public void createJMagEditScriptFile(File scriptFile, File modelFile) throws Exception {
        StringBuffer sb = new StringBuffer();
        
        sb.append("var args = WScript.Arguments;\n");
        sb.append("var oShell = new ActiveXObject(\"WScript.Shell\");\n");
        // Both paths are wrapped in escaped double quotes so paths with spaces reach Exec as
        // single arguments. parseFileName doubles the backslashes so the JScript string literal
        // reads them back correctly.
        sb.append("var jmagProc = oShell.Exec(\"\\\"" + parseFileName(getJMagEXEFile()) + "\\\" \\\"" + parseFileName(modelFile) + "\\\"\");\n");
            
        PrintWriter pwScriptFile = null;
        
        try {
        	pwScriptFile = new PrintWriter(new FileOutputStream(scriptFile));
        	pwScriptFile.print(sb.toString());
        } finally {
        	if (pwScriptFile != null) {
        		pwScriptFile.close();
        	}
        }    	
    }
    
    /**
     * The regex "\\\\" matches one backslash and the replacement writes two, so C:\m\a.jmag
     * becomes C:\\m\\a.jmag, which a JScript string literal reads back as the original path.
     */
    private String parseFileName( File file ) {
    	return file.getAbsolutePath().replaceAll( "\\\\", "\\\\\\\\" );
    }

    /**
     * Falls back to the computed default when the preference holds null; jmagEXEFile must already
     * have been set by createPreferences.
     */
    public static File getJMagEXEFile() {
    	if( jmagEXEFile.getValue() == null ) {
    		return getJMagEXEDefault();
    	} else {
    		return jmagEXEFile.getValue();
    	}
    }
    
    private static File getJMagEXEDefault() {
        if( getJMagBaseDir() == null ) {
            return null;
        }
        return new File( getJMagBaseDir(), File.separatorChar + "designer.exe" );
    }
    
    /**
     * Climbs three directories above the resolved designer.exe. For X:\a\b\c\d\designer.exe the
     * base is X:\a\b, and getJMagEXEDefault then yields X:\a\b\designer.exe.
     */
    private static File getJMagBaseDir() {
    	File exeFile = Resources.getGlobalFile("designer.exe");
    	if(exeFile == null) return null;
    	return exeFile.getParentFile().getParentFile().getParentFile();
    }
    
    /**
     * Any property change re-evaluates keep-alive. When it is on, the pool size is pinned to 1 and
     * locked; when it is off, the inherited default is restored and editing is re-enabled.
     */
    public void propertyChange( PropertyChangeEvent evt ) {
        if( isKeepAlive() ) {
            maxPoolSizeProperty.setValue( COM_POOL_SIZE );
            maxPoolSizeProperty.setEnabled( false );
        } else {
            maxPoolSizeProperty.setValue( maxPoolSizeDefault );
            maxPoolSizeProperty.setEnabled( true );
        }
    }
    
    public  Action getPreferencesAction() {
        return new IntegrationUtils.PreferencesAction(this, PREFERENCES_LABEL, ICON_PREF);
    }
    
    /**
     * Appends to the builder's existing command list rather than replacing it. A readable custom
     * driver is marked executable and gets the script path as its argument; otherwise the script
     * is run by cscript.
     */
    public static void setArgs(ProcessBuilder pb, File scriptFile, File jmagCustomDriver) throws Exception {
        if(jmagCustomDriver != null && jmagCustomDriver.canRead()) {
            jmagCustomDriver.setExecutable(true);
            pb.command().add(jmagCustomDriver.getAbsolutePath());
            pb.command().add(scriptFile.getAbsolutePath());            
        } else {
            pb.command().add("cscript");
            pb.command().add(scriptFile.getAbsolutePath());
        }
    }

}
