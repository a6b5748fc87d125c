package it.velrotix.integration.mpi;

import it.velrotix.integration.mpi.workflow.MPINode;
import it.velrotix.integration.mpi.workflow.library.MPINodeManager;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.OSUtils;
import it.velrotix.util.export.FileFormat;
import it.velrotix.util.props.BooleanPropertyImpl;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.FilePropertyImpl;
import it.velrotix.util.props.LocalMachineStorage;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JFileChooser;

/**
 * This class contains the properties for {@link MPINode} plugin.
 */
public class MPIUtils extends IntegrationUtils implements PropertyChangeListener
{
    // labels and properties names
    public static final String MPI_LABEL = MPINodeManager.getString("mpi.label.prefs.mpi");
    private static final String GENERAL_LABEL = MPINodeManager.getString("mpi.label.prefs.general");
    private static final String ADVANCED_LABEL = MPINodeManager.getString("mpi.label.prefs.advanced");
    private static final String EXTAPPS_LABEL = MPINodeManager.getString("mpi.label.prefs.external.apps");
    private static final String CAE_APPS_LABEL = MPINodeManager.getString("mpi.label.prefs.external.cae");
    
    public static final String MPI_INSTALL_DIR_LABEL = MPINodeManager.getString("mpi.label.prefs.install.dir"); // MPI installation folder
    public static final String MPI_SYNERGY_EXE_LABEL = MPINodeManager.getString("mpi.label.prefs.mpiexe"); // synergy.exe file
    public static final String MPI_PROC_DAT_LABEL = MPINodeManager.getString("mpi.label.prefs.process.dat"); //process.dat file
    public static final String MPI_TSET_DAT_LABEL = MPINodeManager.getString("mpi.label.prefs.tcodeset.dat"); //tcodeset.dat file
    public static final String MPI_TCODES_DAT_LABEL = MPINodeManager.getString("mpi.label.prefs.tcodes.dat"); //tcodes.dat file
    public static final String MPI_JAPANESE_LABEL = MPINodeManager.getString("mpi.label.prefs.japanese"); // special MPI data files for Japanese language
    
    // icon for MPI prefs
    public static final Icon ICON_PREF = MPINodeManager.getIcon("mpi.icon.pref.24");
    /**
     * Single format with extension dat, shared by the process, tcodeset and tcodes properties.
     */
    private static final FileFormat MPI_CODES_FORMAT = new FileFormat(
            MPINodeManager.getString("mpi.file.filter.dat"), "dat", null, false);
    
    // integration path
    public static final String[] EXTEAPPS_PATH = {EXTAPPS_LABEL};
    /**
     * Preferences node path: external apps, then CAE apps, then MPI. Both constructors pass it to
     * the superclass.
     */
    public static final String[] MPI_PATH = {EXTAPPS_LABEL, CAE_APPS_LABEL, MPI_LABEL}; //path used for preferences
    
    //properties keys (to read strings from preferences)
    private static final String MPI_INSTALL_DIR_KEY = "mpi.dir.install";
    /**
     * These keys name the stored values. Renaming one leaves any value saved under the old key
     * unread.
     */
    private static final String MPI_SYNERGY_EXE_KEY = "mpi.synergy.exe";
    private static final String MPI_PROC_DAT_KEY = "mpi.process.dat";
    private static final String MPI_TSET_DAT_KEY = "mpi.tcodeset.dat";
    private static final String MPI_TCODES_DAT_KEY = "mpi.tcodes.dat";
    private static final String MPI_JAPANESE_KEY = "mpi.japanese";
    
    // preference properties
    private FilePropertyImpl mpiInstallDirProperty;
    /**
     * All property fields are assigned only in createPreferences. Until it has run, the getters
     * below throw NullPointerException.
     */
    private FilePropertyImpl synergyFileProperty;
    private FilePropertyImpl procFileProperty;
    private FilePropertyImpl tsetFileProperty;
    private FilePropertyImpl tcodesFileProperty;
    private BooleanPropertyImpl japaneseProperty;
    
    
    /** Creates a new instance of MPIUtils */
    public MPIUtils()
    {
        super(MPI_PATH);
    }
    
    /**
     * Creates an instance for an OS that may differ from the current one.
     * @param os the OS
     * @param x64 true if x64
     */
    public MPIUtils(final OSUtils.OSFamily os, final boolean x64) {
        super(MPI_PATH, os, x64);
    }

    /**
     * @param storageClass the class used for the preferences storage
     * @param nodePath the path to MPI in Preferences
     */
    public void createPreferences(final Class<?> storageClass, final String[] nodePath)
    {
        super.createPreferences(storageClass, nodePath);
        Category mpiGeneral = new Category(nodePath, GENERAL_LABEL);
        Category mpiAdvanced = new Category(nodePath, ADVANCED_LABEL);
        
        // create the properties
        mpiInstallDirProperty = new FilePropertyImpl(MPI_INSTALL_DIR_KEY, new LocalMachineStorage(storageClass, ""), MPI_INSTALL_DIR_LABEL);
        // The install property points at a folder, and the other four paths are derived from it.
        mpiInstallDirProperty.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        synergyFileProperty = new FilePropertyImpl(MPI_SYNERGY_EXE_KEY, new LocalMachineStorage(storageClass, ""), MPI_SYNERGY_EXE_LABEL);
        procFileProperty = new FilePropertyImpl(MPI_PROC_DAT_KEY, new LocalMachineStorage(storageClass, ""), MPI_PROC_DAT_LABEL);
        tsetFileProperty = new FilePropertyImpl(MPI_TSET_DAT_KEY, new LocalMachineStorage(storageClass, ""), MPI_TSET_DAT_LABEL);
        tcodesFileProperty = new FilePropertyImpl(MPI_TCODES_DAT_KEY, new LocalMachineStorage(storageClass, ""), MPI_TCODES_DAT_LABEL);
        japaneseProperty = new BooleanPropertyImpl(MPI_JAPANESE_KEY, new LocalMachineStorage(storageClass, ""), MPI_JAPANESE_LABEL);
        
        // set default file formats
        procFileProperty.setAcceptedFormats(new FileFormat[]{MPI_CODES_FORMAT});
        tsetFileProperty.setAcceptedFormats(new FileFormat[]{MPI_CODES_FORMAT});
        tcodesFileProperty.setAcceptedFormats(new FileFormat[]{MPI_CODES_FORMAT});
        
        // set default values of properties, if not already setted
        if(mpiInstallDirProperty.getValue() != null &&
                mpiInstallDirProperty.getValue().canRead())
        {
            // Each default is filled only when its current value is missing or unreadable. The
            // defaults are derived only from a readable install dir, so they are never bare
            // relative paths. These defaults never use the jpn subfolder, whatever the Japanese
            // flag says.
            if (synergyFileProperty.getValue() == null || !synergyFileProperty.getValue().canRead()) {
                synergyFileProperty.setValue(new File(mpiInstallDirProperty.getValue(), "bin\\synergy.exe"));
            }
            if (procFileProperty.getValue() == null || !procFileProperty.getValue().canRead()) {
                procFileProperty.setValue(new File(mpiInstallDirProperty.getValue(), "data\\dat\\process.dat"));
            }
            if (tsetFileProperty.getValue() == null || !tsetFileProperty.getValue().canRead()) {
                tsetFileProperty.setValue(new File(mpiInstallDirProperty.getValue(), "data\\dat\\tcodeset.dat"));
            }
            if (tcodesFileProperty.getValue() == null || !tcodesFileProperty.getValue().canRead()) {
                tcodesFileProperty.setValue(new File(mpiInstallDirProperty.getValue(), "data\\dat\\tcodes.dat"));
            }
        }
        
        // Listeners go only on the install dir and the Japanese flag, and only after the defaults
        // above, so setting those defaults fires nothing here. This class puts no listener on the
        // four file properties, so propertyChange writing them cannot recurse.
        mpiInstallDirProperty.addPropertyChangeListener(this);
        japaneseProperty.addPropertyChangeListener(this);
        
        // build the categories
        mpiGeneral.addProperty(mpiInstallDirProperty);
        mpiAdvanced.addProperty(synergyFileProperty);
        mpiAdvanced.addProperty(procFileProperty);
        mpiAdvanced.addProperty(tsetFileProperty);
        mpiAdvanced.addProperty(tcodesFileProperty);
        mpiAdvanced.addProperty(japaneseProperty);
        
        addCategory(mpiGeneral);
        addCategory(mpiAdvanced);
        
        // the pool size is fixed, so its property is hidden
        this.getProcessCategory().removeProperty(this.getMaximumPoolSizeProp());
        
        // Set the icons for preferences tree
        putPathClosedIcon(nodePath, MPINode.ICON16);
        // The same MPINode.ICON16 is used for the closed, open and leaf states of the node.
        putPathOpenIcon(nodePath, MPINode.ICON16);
        putPathLeafIcon(nodePath, MPINode.ICON16);
    }
    
    /**
     * @return The pool size. In MPI integration, just one instance per node
     * can be executed at one time.
     */
    public int getMaximumPoolSize()
    {
        // Fixed at 1, which is why createPreferences removes the pool size property from the
        // process category.
        return 1;
    }
    
    //---------------------------------------------------------------------------
    public File getMPIInstallDir()
    {
        return mpiInstallDirProperty.getValue();
    }
    
    // return the synergy executable
    public File getSynergyFile()
    {
        return synergyFileProperty.getValue();
    }
    
    public boolean isJapanese()
    {
        return japaneseProperty.getValue();
    }
    
    public File getPROCFile()
    {
        return procFileProperty.getValue();
    }
    
    public File getTSETFile()
    {
        return tsetFileProperty.getValue();
    }
    
    public File getTCODFile()
    {
        return tcodesFileProperty.getValue();
    }
    
    /**
     * Reacts to preferences changes to update dependencies.
     */
    public void propertyChange(final PropertyChangeEvent evt)
    {
        // Paths are re-derived only when "value" really changes to a non-null value. A change to
        // either listened property rewrites all four paths, which overwrites any path edited by
        // hand in the advanced category. Example: install dir C:\MPI with Japanese on gives
        // C:\MPI\data\dat\jpn\process.dat, while synergy.exe never takes the jpn folder.
        if( (evt.getPropertyName().equals("value")) &&
                (evt.getNewValue() != null) &&
                (!evt.getNewValue().equals(evt.getOldValue())) )
        {
            // any property changed, so I update synergy path, PROC, TSET and TCOD paths
            synergyFileProperty.setValue(new File(getMPIInstallDir(), "bin\\synergy.exe"));
            // Separators are literal backslashes, so these paths follow the Windows layout.
            procFileProperty.setValue(new File(getMPIInstallDir(), "data\\dat\\" + (isJapanese()?"jpn\\":"") + "process.dat"));
            tsetFileProperty.setValue(new File(getMPIInstallDir(), "data\\dat\\" + (isJapanese()?"jpn\\":"") + "tcodeset.dat"));
            tcodesFileProperty.setValue(new File(getMPIInstallDir(), "data\\dat\\" + (isJapanese()?"jpn\\":"") + "tcodes.dat"));
        }
    }
    
    // returns a new preferences action each time
	public Action getPreferencesAction()
    {
        // A fresh action is built on every call, so callers do not share action state.
        return new PreferencesAction(this, MPI_LABEL, ICON_PREF);
    }
    
}
