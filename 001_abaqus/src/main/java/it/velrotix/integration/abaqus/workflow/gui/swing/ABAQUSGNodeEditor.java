/*
 * Swing editor panel for the ABAQUS node. It builds a property table with name, description and
 * ODB file in a main category, and timeout and grid use in a collapsed advanced category. loadData
 * copies node state into these properties, and saveData writes them back. Toolbar actions can open
 * the chosen ODB file through a driver script run in a fresh temp directory, edit the node's
 * driver script in a shared DriverPadDialog, open the parameter chooser, and edit preferences. The
 * editor listens to the ODB property and re-enables the open-ODB and parameter-chooser actions
 * whenever a property event arrives.
 */
package it.velrotix.integration.abaqus.workflow.gui.swing;

import it.velrotix.integration.abaqus.workflow.ABAQUSNode;
import it.velrotix.integration.abaqus.workflow.library.ABAQUSNodeManager;
import it.velrotix.integration.utils.IntegrationNodeEditor;
import it.velrotix.integration.utils.parameterchooser.decorator.ParameterChooserDecorator;
import it.velrotix.util.IOUtils;
import it.velrotix.util.export.FileFormat;
import it.velrotix.util.props.BooleanProperty;
import it.velrotix.util.props.BooleanPropertyImpl;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.IntPropertyImpl;
import it.velrotix.util.props.StringPropertyImpl;
import it.velrotix.util.props.editor.TextPropertyEditor;
import it.velrotix.util.props.gui.swing.CategoryTable;
import it.velrotix.util.swing.DriverPadDialog;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.util.swing.UIComponent;
import it.velrotix.util.system.NativeProcess;
import it.velrotix.util.system.ShellEnvironment;
import it.velrotix.workflow.WorkflowModelVetoException;
import it.velrotix.workflow.gui.swing.GNode;
import it.velrotix.workflow.gui.swing.WorkflowEditor;
import it.velrotix.workflow.gui.swing.properties.nodefileproperty.FileStatus;
import it.velrotix.workflow.gui.swing.properties.nodefileproperty.NodeFileProperty;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JOptionPane;

/**
 * A GUI component for configuring the ABAQUS integration node.
 */
public class ABAQUSGNodeEditor extends IntegrationNodeEditor< ABAQUSNode >
        implements PropertyChangeListener
{
    /**
     * Label translations. 
     */
    private static final String CATEGORY_LABEL =
            ABAQUSNodeManager.getString( "abaqus.label.category.title" );
    /**
     * Title of the second category. initJHead also passes it to collapseCategory, so the advanced
     * category is found by this exact string.
     */
    private static final String ADVANCED_TITLE =
            ABAQUSNodeManager.getString( "abaqus.label.category.advanced" );
    private static final String NAME_LABEL =
            ABAQUSNodeManager.getString( "abaqus.label.name" );
    private static final String ODB_FILE_LABEL =
            ABAQUSNodeManager.getString( "abaqus.label.odb.file.name" );
    private static final String EDIT_DRIVER_LABEL =
            ABAQUSNodeManager.getString( "abaqus.label.edit.driver" );
    private static final String TIMEOUT_LABEL =
            ABAQUSNodeManager.getString( "abaqus.label.timeout" );
    private static final String OPEN_ODB_LABEL =
            ABAQUSNodeManager.getString( "abaqus.label.open.odb" );
    private static final String DRIVER_LABEL =
            ABAQUSNodeManager.getString( "abaqus.label.driver.title" );

    private static final String HELP_PAGE =
            ABAQUSNodeManager.getString( "abaqus.help" );

    private static final String SEVERAL_MINUTES_LABEL = ABAQUSNodeManager.
            getString( "abaqus.label.several.minutes" );
    private static final String CONTINUE_LABEL =
            ABAQUSNodeManager.getString( "abaqus.label.continue" );
    private static final String WARNING_LABEL =
            ABAQUSNodeManager.getString( "abaqus.label.warning" );

    private static final String DRIVER_NOT_VALID_LABEL = ABAQUSNodeManager.
            getString( "abaqus.error.driver.not.valid" );
    private static final String CANNOT_FIND_DRIVER =
            ABAQUSNodeManager.getString( "abaqus.error.cannot.find.driver" );
    private static final String ERROR_DIALOG_TITLE = ABAQUSNodeManager.
            getString( "abaqus.error.dialog.title" );

    /**
     * Names of the output and error log files. setOpenOdbArg resolves them inside the temp
     * directory and passes them as the third and fourth command arguments.
     */
    private static final String ABAQUS_OUT_FILENAME =
            ABAQUSNodeManager.getString( "abaqus.out.name" );
    private static final String ABAQUS_ERR_FILENAME =
            ABAQUSNodeManager.getString( "abaqus.err.name" );

    // action buttons
    public static final Icon ICON_EDIT_ODB = ABAQUSNodeManager.
            getIcon( "abaqus.icon.edit.odb.24" );
    public static final Icon ICON_EDIT_DRIVER = ABAQUSNodeManager.
            getIcon( "abaqus.icon.edit.driver.24" );

    // properties
    private StringPropertyImpl nameProperty;
    private StringPropertyImpl descriptionProperty;
    private NodeFileProperty odbProperty;
    private IntPropertyImpl timeoutProperty;
    /**
     * This initial instance is replaced in initJHead by one that defaults to true, so loadData and
     * saveData always use the replacement.
     */
    private BooleanProperty useGridProperty =
            new BooleanPropertyImpl( "usegrid",
                    IntegrationNodeEditor.USE_GRID_LABEL );

    // properties table.
    private CategoryTable propertyPanel;
    /**
     * Created lazily by EditDriverAction on first use, then reused. Its title, charset and line
     * separator are therefore taken from the node as it was at that first use.
     */
    private DriverPadDialog driverPadDialog;

    // actions
    private Action openOdbAction;
    private Action editDriverAction;
    private Action editPrefsAction;

    /**
     * Class constructor.
     * 
     */
    public ABAQUSGNodeEditor()
    {
        // HELP_PAGE is a key resolved through the node manager and handed to the base editor.
        super( HELP_PAGE );
    }

    /**
     * Gets the editor panel title.
     * 
     * @return The panel title.
     */
    public String getTitle()
    {
        return CATEGORY_LABEL;
    }

    /**
     * Creates the actions before initJHead adds them to the toolbar. It also runs before the ODB
     * property gets this listener, so propertyChange never sees a null action.
     */
    protected void initActions()
    {
        openOdbAction = new OpenOdbAction();
        // Starts disabled. Only propertyChange enables it, after the ODB property reports a
        // readable regular file.
        openOdbAction.setEnabled( false );

        editDriverAction = new EditDriverAction();
        editDriverAction.setEnabled( true );

        // Reuses the preferences action owned by the node manager's preferences rather than
        // creating one for this editor.
        editPrefsAction =
                ABAQUSNodeManager.getNodePreferences().getPreferencesAction();
        editPrefsAction.setEnabled( true );
    }

    public void propertyChange( final PropertyChangeEvent evt )
    {
        // Only a change of the ODB property's value resets its file status. Events from other
        // sources, or for other property names, skip this step.
        if ( odbProperty == evt.getSource() && "value".equals(
                evt.getPropertyName() ) )
        {
            // Each new ODB value puts the property back to the RELATIVE status with the flag
            // false, whatever status the old value had.
            odbProperty.setCurrentStatus( FileStatus.RELATIVE, false );
        }

        // Runs for every event received, so both buttons track the current ODB file. This depends
        // on isOpenOdbButtonEnabled reading the live property value.
        openOdbAction.setEnabled( isOpenOdbButtonEnabled() );
        getParameterChooserAction().setEnabled(
                isParameterChooserButtonEnabled() );
    }

    /**
     * Opens the abaqus model.
     * 
     * @param parent the parent graphical component.
     * @throws Exception       
     */
    private void openOdb( final Component parent ) throws Exception
    {
        // create the temp directory
        final File tempDir =
                IOUtils.createTempDir( getNode().
                        getTempDir(), "edit", true );

        // Prepare the process launcher
        final ProcessBuilder pb = new ProcessBuilder();
        // target directory
        pb.directory( tempDir );

        // Fills the builder's command list. It throws if no driver script can be placed in
        // tempDir, so the NativeProcess below is never built without a command.
        setOpenOdbArg( parent, pb, tempDir );

        // launch the ABAQUS process.
        @SuppressWarnings( "unused" )
        final NativeProcess nativeProcess =
                new NativeProcess( pb, null, null );
    }

    /**
     * Builds the header once: base header, then actions, then properties, then the table, then the
     * toolbar. The toolbar must come after initActions so that non-null actions are added.
     */
    protected void initJHead()
    {
        super.initJHead();
        // The header uses GridBagLayout because UIComponent.constrain below places the table with
        // grid-bag constraints.
        getHead().setLayout( new GridBagLayout() );

        initActions();

        // building the category
        final String[] path = { ABAQUSNode.PREFIX + "Node" };
        // Both categories share the same path array, built from the node prefix plus "Node", so
        // they sit under one branch of the table.
        final Category category = new Category( path, CATEGORY_LABEL );
        nameProperty = new StringPropertyImpl( "name", NAME_LABEL );
        descriptionProperty =
                new StringPropertyImpl( "description", DESCRIPTION_LABEL );
        descriptionProperty.setEditor( new TextPropertyEditor() );
        descriptionProperty.setRenderer(
                StringPropertyImpl.getTextRenderer() );

        // The ODB property is keyed by the same attribute name that ABAQUSNode uses for its XML
        // odbfile attribute.
        odbProperty = new NodeFileProperty( this, ABAQUSNode.ODB_FILE_ATTR,
                ODB_FILE_LABEL, true );
        // Registering this editor is what drives propertyChange and therefore enables the open-ODB
        // and parameter-chooser buttons.
        odbProperty.addPropertyChangeListener( this );

        descriptionProperty.setEditor( new TextPropertyEditor() );
        descriptionProperty.setRenderer(
                StringPropertyImpl.getTextRenderer() );

        // Limits file selection to the node manager's ODB format.
        odbProperty.setAcceptedFormats( new FileFormat[] {
                ABAQUSNodeManager.ODB_FORMAT
            } );

        category.addProperty( nameProperty );
        category.addProperty( descriptionProperty );
        category.addProperty( odbProperty );

        // advanced properties
        final Category categoryAdvanced = new Category( path, ADVANCED_TITLE );

        // The timeout accepts 0 up to Integer.MAX_VALUE, so negative values are rejected by the
        // property's range.
        timeoutProperty =
                new IntPropertyImpl( "timeout", 0, Integer.MAX_VALUE,
                        TIMEOUT_LABEL );

        // use grid property, default use grid
        useGridProperty =
                new BooleanPropertyImpl( "usegrid", true, USE_GRID_LABEL );

        categoryAdvanced.addProperty( timeoutProperty );
        categoryAdvanced.addProperty( useGridProperty );

        propertyPanel = new CategoryTable();
        // EXPAND_ALL opens every category, and the collapseCategory call after the categories are
        // added closes only the advanced one. The panel therefore starts with name, description
        // and ODB file visible.
        propertyPanel.setExpansionPolicy(
        		CategoryTable.ExpansionPolicy.EXPAND_ALL );
        propertyPanel.addCategory( category );
        propertyPanel.addCategory( categoryAdvanced );

        propertyPanel.collapseCategory( ADVANCED_TITLE );

        UIComponent.constrain( getHead(), propertyPanel, 0, 1, 1, 1,
                1, 1, 1, 10,
                8 );

        // Toolbar order is open ODB, edit driver, parameter chooser, preferences. getActions
        // returns the same set without the parameter chooser.
        addActionToToolbar( openOdbAction );
        addActionToToolbar( editDriverAction );
        addActionToToolbar( getParameterChooserAction() );
        addActionToToolbar( editPrefsAction );
    }

    /**
     * Runs the base load first, then overwrites each property from the node. The timeout and grid
     * flag come from base-node getters, and the ODB URI is converted by the file property.
     */
    protected void loadData()
    {
        super.loadData();
        final ABAQUSNode node = getNode();
        nameProperty.setValue( node.getName() );
        odbProperty.setValueFromURI( node.getOdbFile() );
        descriptionProperty.setValue( node.getDescription() );
        timeoutProperty.setValue( node.getTimeout() );
        useGridProperty.setValue(
                getNode().useGrid() );
    }

    /**
     * Mirror of loadData. The base save runs first, then these values are pushed onto the node.
     */
    protected void saveData() throws WorkflowModelVetoException
    {
        super.saveData();
        final ABAQUSNode node = getNode();

        // stop property table editing before reading the values
        propertyPanel.stopEditing();

        // Values are read only after stopEditing, so text still being typed in a cell is committed
        // rather than lost.
        final String name = nameProperty.getValue();
        final URI odbFile = odbProperty.getURI();
        final String description = descriptionProperty.getValue();
        final int timeout = timeoutProperty.getValue();

        node.setName( name );
        node.setDescription( description );
        node.setTimeout( timeout );
        // ABAQUSNode.setOdbFile always calls invalidate, so every save invalidates the node even
        // when the ODB file is unchanged.
        node.setOdbFile( odbFile );
        node.setUseGrid( useGridProperty.getValue() );

    }

    /**
     * Edits the script driver using the provided <code>DriverPadDialog</code>
     * instance.
     */
    protected void editDriver( final Component parent ) throws
            OutOfMemoryError, Throwable
    {

        // The driver lives in the node's user data directory, named abaqusdriver.sh on Unix or
        // abaqusdriver.bat otherwise, and on Unix getDriverFile also marks it executable.
        final ABAQUSNode node = getNode();
        // Captured before any default is copied. A driver created by this call therefore counts as
        // non-custom when the result codes are handled below.
        final boolean isCustomDriver = node.getDriverFile().canRead();
        // copy the default driver when no custom driver exists
        try
        {
            // A missing or unreadable driver is seeded from a class-loader resource. The resource
            // path is the string held in the node's driver label constant.
            if ( !node.getDriverFile().canRead() )
            {
                if ( ShellEnvironment.isUnixSystem() )
                {

                    IOUtils.asciiFileFromInputStream(
                            ABAQUSNodeManager.CLASS_LOADER.
                                    getResourceAsStream(
                                    ABAQUSNode.DRIVER_UNIX_LABEL ),
                            node.getDriverFile() );
                }
                else
                {
                    IOUtils.asciiFileFromInputStream(
                            ABAQUSNodeManager.CLASS_LOADER.
                                    getResourceAsStream(
                                    ABAQUSNode.DRIVER_WIN_LABEL ),
                            node.getDriverFile() );

                }
            }

        }
        catch ( final IOException ex )
        {
            // A failed copy is reported but does not stop the method, so the dialog may still open
            // on a file that was not written.
            JOptionPane.showMessageDialog( parent,
                    DRIVER_NOT_VALID_LABEL,
                    ERROR_DIALOG_TITLE, JOptionPane.ERROR_MESSAGE );
        }
        // The caller creates the dialog before calling this method, so the file is loaded into it
        // with the node's current charset.
        if ( driverPadDialog != null )
        {
            driverPadDialog.openFile( this, node.getDriverFile(),
                    Charset.forName( node.getCharset() ) );
        }

        // The integer result selects what happens next: 1 saves, 3 deletes, and 2 deletes only a
        // default copy made in this call.
        final int result = driverPadDialog.showDialog( parent );

        // Result 1 writes the file with the charset and separator chosen in the dialog. Both are
        // then stored on the node; setCharset throws IllegalArgumentException if the charset name
        // is not supported.
        if ( result == 1 )
        {
            driverPadDialog.saveFile( this,
                    node.getDriverFile(),
                    driverPadDialog.getCharset(),
                    driverPadDialog.getLineSeparator() );

            // The charset is stored by display name, the same form the XML constructor reads back
            // through the default-charset fallback.
            node.setCharset( driverPadDialog.getCharset().displayName() );
            node.setTermination( driverPadDialog.getLineSeparator() );

        }
        // Result 3 removes the driver whenever it is readable, custom or not. The next edit will
        // then re-seed it from the default resource.
        if ( result == 3 &&
                node.getDriverFile().canRead() )
        {
            node.getDriverFile().delete();
        }
        // Result 2 removes the file only when it did not exist before this call. A default copied
        // just for this edit is discarded, while an existing custom driver is kept.
        if ( result == 2 &&
                ( !isCustomDriver ) && node.getDriverFile().canRead() )
        {
            node.getDriverFile().delete();
        }
    }

    /**
     * Set the open ODB command.
     *
     * @param parent the parent graphical component.
     * @param pb
     *        the <code>ProcessBuilder</code> instance.
     * @param tempDir
     *        the temporary directory.
     * @throws Exception 
     */
    private void setOpenOdbArg( final Component parent,
            final ProcessBuilder pb,
            final File tempDir ) throws Exception
    {
        // the driver script that opens the ODB file
        File abaqusDriver = null;
        // Picks the Windows or Unix open-ODB script by platform and copies it from the class
        // loader into tempDir only if it is not already readable there.
        try
        {
            if ( !ShellEnvironment.isUnixSystem() )
            {

                // The script is always written into the per-call temp directory, never into the
                // node's data directory.
                abaqusDriver = new File( tempDir,
                        ABAQUSNode.OPEN_ODB_FILE_NAME_WIN );
                // Since openOdb creates a fresh temp directory each time, this copy normally runs
                // on every open.
                if ( !abaqusDriver.canRead() )
                {
                    IOUtils.asciiFileFromInputStream( this.getClass().
                            getClassLoader().getResourceAsStream(
                                    ABAQUSNode.OPEN_ODB_DRIVER_WIN_LABEL ),
                            abaqusDriver );
                }
            }
            else
            {
                abaqusDriver = new File( tempDir,
                        ABAQUSNode.OPEN_ODB_FILE_NAME_UNIX );
                if ( !abaqusDriver.canRead() )
                {
                    IOUtils.asciiFileFromInputStream( this.getClass().
                            getClassLoader().getResourceAsStream(
                                    ABAQUSNode.OPEN_ODB_DRIVER_UNIX_LABEL ),
                            abaqusDriver );
                }
            }

            // set the executable property of the abaqus driver
            abaqusDriver.setExecutable( true );

        }
        catch ( final IOException ex )
        {
            // An IOException is only shown to the user. The existence check below then decides
            // whether to continue or throw.
            JOptionPane.showMessageDialog( parent,
                    DRIVER_NOT_VALID_LABEL,
                    ERROR_DIALOG_TITLE, JOptionPane.ERROR_MESSAGE );
        }
        // The command becomes four arguments: driver path, ODB path, output log path, error log
        // path. For example, driver, model.odb, then the two log files, all inside or resolved
        // against tempDir except the ODB file.
        if ( abaqusDriver != null && abaqusDriver.exists() )
        {

            // add the driver file to the command line
            pb.command().add( abaqusDriver.getAbsolutePath() );
            // set abaqus model to open
            pb.command().add( odbProperty.getValue().getAbsolutePath() );

            // set abaqus logs
            pb.command().add( new File( tempDir, ABAQUS_OUT_FILENAME ).
                    getAbsolutePath() );
            // The log paths are passed as arguments only; the files themselves are created, if at
            // all, by the launched script.
            pb.command().add( new File( tempDir, ABAQUS_ERR_FILENAME ).
                    getAbsolutePath() );
        }
        else
        {
            // Thrown when no script exists after the copy attempt. OpenOdbAction catches it and
            // shows its text.
            throw new IllegalArgumentException(
                    ABAQUSGNodeEditor.CANNOT_FIND_DRIVER );
        }

    }

    /**
     * Checks if the open ODB button must be enabled on not.
     *
     * @return <code>true</code> if the open ODB button must be enabled.
     */
    private boolean isOpenOdbButtonEnabled()
    {
        // Null, missing, directory and unreadable files all yield false, so both buttons are
        // enabled only for an existing readable regular file.
        final File file = odbProperty.getValue();
        return file != null && file.exists() &&
                !file.isDirectory() && file.canRead();

    }

    /**
     * Toolbar action that asks for confirmation, because opening may take several minutes, and
     * then launches the ODB opener.
     */
    private class OpenOdbAction extends AbstractAction
    {
        public OpenOdbAction()
        {
            super( OPEN_ODB_LABEL, ICON_EDIT_ODB );
        }

        public void actionPerformed( final ActionEvent evt )
        {
            try
            {
                // Only YES_OPTION proceeds; NO or closing the dialog leaves nothing started.
                final int result = JOptionPane.showConfirmDialog( SwingUtils.
                        actionEventInvoker( evt ),
                        SEVERAL_MINUTES_LABEL + "\n" + CONTINUE_LABEL,
                        WARNING_LABEL,
                        JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE );
                if ( result == JOptionPane.YES_OPTION )
                {
                    openOdb( SwingUtils.actionEventInvoker( evt ) );
                }
            }
            catch ( final Exception ex )
            {
                // Any Exception from openOdb, including the missing-driver
                // IllegalArgumentException, is shown with its toString text under a fixed "ERROR"
                // title.
                JOptionPane.showMessageDialog( SwingUtils.actionEventInvoker(
                        evt ),
                        ex.toString(), "ERROR", JOptionPane.ERROR_MESSAGE );
            }
        }

    }

    /**
     * Gets the actions to add to this node's editor panel.
     *
     * @return The actions array.
     */
    public Action[] getActions( final WorkflowEditor workflowEditor,
            final GNode gnode )
    {
        // Configures the editor for the given workflow editor and graphic node before returning
        // the actions, which initActions created during header setup.
        configureEditor( workflowEditor, gnode );
        return new Action[] {
            openOdbAction,
            editDriverAction,
            editPrefsAction
        };
    }

    /*
     * Edit Driver Action
     */

    private class EditDriverAction extends AbstractAction
    {
        /**
         * Toolbar action that saves the editor state into the node, creates the driver dialog on
         * first use, and then runs editDriver.
         */
        public EditDriverAction()
        {
            super( EDIT_DRIVER_LABEL, ICON_EDIT_DRIVER );
        }

        public void actionPerformed( final ActionEvent evt )
        {
            try
            {
                // Saving first makes the node's name, charset and termination current before the
                // dialog is created from them. A veto exception ends the action in the Throwable
                // handler.
                saveData();
                if ( driverPadDialog == null )
                {
                    final ABAQUSNode node = getNode();
                    driverPadDialog =
                            new DriverPadDialog(
                                    ABAQUSGNodeEditor.DRIVER_LABEL +
                                            node.getName(),
                                    node.getCharset(),
                                    node.getTermination() );
                }
                editDriver( SwingUtils.actionEventInvoker( evt ) );
            }
            catch ( final OutOfMemoryError ex )
            {
                // An OutOfMemoryError is shown without logging; every other Throwable is logged at
                // SEVERE and then shown.
                JOptionPane.showMessageDialog( SwingUtils.
                        actionEventInvoker( evt ),
                        ex.toString(),
                        ABAQUSGNodeEditor.ERROR_DIALOG_TITLE,
                        JOptionPane.ERROR_MESSAGE );

            }
            catch ( final Throwable ex )
            {
                Logger.getLogger( this.getClass().getName() ).
                        log( Level.SEVERE, "Error editing driver", ex );
                JOptionPane.showMessageDialog( SwingUtils.
                        actionEventInvoker( evt ),
                        ex.toString(),
                        ABAQUSGNodeEditor.ERROR_DIALOG_TITLE,
                        JOptionPane.ERROR_MESSAGE );
            }
        }
    }

    /**
     * The parameter chooser needs the same readable ODB file as the open action, so it reuses that
     * check.
     */
    public boolean isParameterChooserButtonEnabled()
    {
        return isOpenOdbButtonEnabled();
    }

    /**
     * Empty body: nothing in this editor is refreshed after introspection.
     */
    public void refreshAfterIntrospection()
    {

    }

    /**
     * A new chooser decorator is returned on each call, so none of its state is kept between
     * calls.
     */
    public ParameterChooserDecorator getDecorator()
    {
        return new ABAQUSParameterChooser();
    }

}
