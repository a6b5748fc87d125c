/*
 * Swing editor for an RSM workflow node. It builds one property category holding a name, a
 * description, a source selector, a file property and a design-space function property, and it
 * shows only one of the last two, depending on the selector. propertyChange keeps that visibility
 * and the cached functionFile, functionName and outputVarName fields in step with user edits.
 * loadData copies node state into the properties, and saveData writes it back: it takes the
 * function from the design-space property or deserializes it from the chosen file, then derives
 * the count of input variables. The parameter chooser button is enabled only while
 * isValidConfiguration holds.
 */
package it.velrotix.integration.rsm.workflow.gui.swing;

import it.velrotix.frontier.plugins.PluginClassResolverObjInputStream;
import it.velrotix.frontier.rsm.RSMUtils;
import it.velrotix.frontier.rsm.RsmFunction;
import it.velrotix.integration.rsm.props.RsmFunctionEditor;
import it.velrotix.integration.rsm.props.RsmFunctionPropertyImpl;
import it.velrotix.integration.rsm.props.RsmFunctionRenderer;
import it.velrotix.integration.rsm.workflow.RsmNode;
import it.velrotix.integration.rsm.workflow.library.RsmNodeManager;
import it.velrotix.integration.utils.IntegrationNodeEditor;
import it.velrotix.plaf.LookAndFeelUtils;
import it.velrotix.util.IOUtils;
import it.velrotix.util.export.FileFormat;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.SelectPropertyImpl;
import it.velrotix.util.props.StringPropertyImpl;
import it.velrotix.util.props.editor.TextPropertyEditor;
import it.velrotix.util.props.gui.swing.CategoryTable;
import it.velrotix.util.swing.UIComponent;
import it.velrotix.workflow.WorkflowModelVetoException;
import it.velrotix.workflow.gui.swing.properties.nodefileproperty.NodeFileProperty;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.net.URI;
import java.util.HashSet;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * Node editor for the RSM application
 */
public class RsmGNodeEditor extends IntegrationNodeEditor<RsmNode> implements PropertyChangeListener {

	/** Label for the help URL */
	private static final String HELP_PAGE = RsmNodeManager.getString( "rsm.help" );

	private static final String NAME_LABEL = RsmNodeManager.getString( "rsm.label.name" );

	private static final String RSM_FILE_LABEL = RsmNodeManager.getString( "rsm.label.filename" );

	private static final String CATEGORY_TITLE = RsmNodeManager.getString( "rsm.label.category.title" );

	private static final String SELECT_RSM_LABEL = RsmNodeManager.getString( "rsm.label.select.rsm" );

    private static final String RSM_FROM_FILE_LABEL = RsmNodeManager.getString( "rsm.label.from.file" );

    private static final String RSM_FROM_DESIGN_SPACE_LABEL = RsmNodeManager.getString( "rsm.label.from.design.space" );

    public static final String RSM_NOT_VALID_LABEL = RsmNodeManager.getString( "rsm.label.rsm.not.valid" );

    public static final String ERROR_TITLE_LABEL = RsmNodeManager.getString( "rsm.label.rsm.error.title" );

	/**
	 * Keys of the source selector. Their order in initJHead makes index 0 the file option and
	 * index 1 the design-space option, and propertyChange and loadData rely on that numbering.
	 */
	private static final String SELECT_PROPERTY_KEY_FILE = "file";

    private static final String SELECT_PROPERTY_KEY_DESIGNSPACE = "designSpace";
    
    private StringPropertyImpl nameProperty;

    private StringPropertyImpl descriptionProperty;

    private NodeFileProperty rsmFileProperty;

    private RsmFunctionPropertyImpl rsmFromDesignSpaceProperty;

    private SelectPropertyImpl selectRsmProperty;

    private CategoryTable propertyPanel;

    private Category category;

    private RsmFunctionEditor rsmFunctionEditor;

    /**
     * Set by propertyChange from the chosen design-space function. saveData treats a non-null
     * functionName as the sign that a design-space function was picked.
     */
    private String outputVarName = null;

    private String functionName = null;

    /**
     * Set when the visible file property changes and cleared when a design-space value changes.
     * saveData deserializes the file only while this is non-null.
     */
    private URI functionFile = null;

    public RsmGNodeEditor() {
        super( HELP_PAGE );
    }

    /*
     * (non-Javadoc)
     *
     * @see it.velrotix.workflow.gui.swing.NodeEditor#getTitle()
     */
    public String getTitle() {
        return CATEGORY_TITLE;
    }

    /* (non-Javadoc)
    * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
    */
    @Override
    public void propertyChange( PropertyChangeEvent evt ) {

        // Only "value" changes of the selector toggle the two source properties. The hidden one is
        // made invisible before its value is cleared, so any change event that clearing fires
        // fails the isVisible checks below and leaves the cached fields alone.
        if ( evt.getSource() == selectRsmProperty && evt.getPropertyName().equals( "value" ) ) {
            if ( selectRsmProperty.getSelectedIndex() == 0 ) {
                rsmFileProperty.setVisible( true );
                rsmFromDesignSpaceProperty.setVisible( false );
                rsmFromDesignSpaceProperty.setValue( null );
            } else {
                rsmFileProperty.setVisible( false );
                rsmFromDesignSpaceProperty.setVisible( true );
                rsmFileProperty.setValue( null );
            }
        } else if ( evt.getSource() == rsmFileProperty && evt.getPropertyName().equals( "value" ) && rsmFileProperty.isVisible() ) {
            // Picking a file drops the cached design-space names, so saveData takes only the file
            // branch.
            functionName = null;
            outputVarName = null;
            functionFile = rsmFileProperty.getURI();
        } else if ( evt.getSource() == rsmFromDesignSpaceProperty && evt.getPropertyName().equals( "value" ) && rsmFromDesignSpaceProperty.isVisible() ) {
            functionFile = null;
            // When the new value is null, the previous functionName and outputVarName are kept.
            if ( rsmFromDesignSpaceProperty.isVisible() && rsmFromDesignSpaceProperty.getValue() != null ) {
                functionName = rsmFromDesignSpaceProperty.getValue().getName();
                outputVarName = rsmFromDesignSpaceProperty.getValue().getOutputVariableName();
            }
        }
        // Runs after every event, whatever its source, so the actions follow the current
        // configuration.
        refreshActions();
    }

    @Override
    protected void initJHead() {
        super.initJHead();

        // The head is laid out with GridBagLayout so that UIComponent.constrain below can place
        // the property table in it.
        getHead().setLayout( new GridBagLayout() );

        category = new Category( CATEGORY_TITLE );

        nameProperty = new StringPropertyImpl( "name", NAME_LABEL );

        descriptionProperty = new StringPropertyImpl( "description", DESCRIPTION_LABEL );

        // keys and options are parallel arrays, so each key pairs with the label at the same
        // index.
        String[] keys = { SELECT_PROPERTY_KEY_FILE, SELECT_PROPERTY_KEY_DESIGNSPACE };
		String[] options = { RSM_FROM_FILE_LABEL, RSM_FROM_DESIGN_SPACE_LABEL };

		selectRsmProperty = new SelectPropertyImpl( "selectRsm", keys, options, SELECT_RSM_LABEL );
		// The editor listens to its own source properties, and propertyChange dispatches on the
		// event source.
		selectRsmProperty.addPropertyChangeListener( this );

        rsmFileProperty = new NodeFileProperty( this, "model", RSM_FILE_LABEL );
        rsmFileProperty.addPropertyChangeListener( this );

        rsmFromDesignSpaceProperty = new RsmFunctionPropertyImpl( "rsmFromDesignSpace", RSM_FROM_DESIGN_SPACE_LABEL );
        rsmFromDesignSpaceProperty.addPropertyChangeListener( this );

        descriptionProperty.setEditor( new TextPropertyEditor() );
        descriptionProperty.setRenderer( StringPropertyImpl.getTextRenderer() );

        rsmFunctionEditor = new RsmFunctionEditor();
        rsmFromDesignSpaceProperty.setEditor( rsmFunctionEditor );
        rsmFromDesignSpaceProperty.setRenderer( new RsmFunctionRenderer() );

        // Limits the file property to the RSM format, whose extension is "rsm".
        rsmFileProperty.setAcceptedFormats( new FileFormat[] { RsmNodeManager.RSM_FILE_FORMAT } );

        category.addProperty( nameProperty );

        category.addProperty( descriptionProperty );

        category.addProperty( selectRsmProperty );

        category.addProperty( rsmFileProperty );

        category.addProperty( rsmFromDesignSpaceProperty );

        propertyPanel = new CategoryTable();
        propertyPanel.setExpansionPolicy( CategoryTable.ExpansionPolicy.EXPAND_ALL );
        propertyPanel.addCategory( category );

        // Places the property table at grid cell 0,0 with weights of 1 in both directions and BOTH
        // fill, so it takes all the space in the head.
        UIComponent.constrain( getHead(), propertyPanel, 0, // x
                               0, // y
                               1, // width
                               1, // height
                               1, // weightx
                               1, // weighty
                               GridBagConstraints.BOTH, // fill
                               GridBagConstraints.CENTER, // anchor
                               8
        );

        JPanel toolbar = new JPanel( new FlowLayout( FlowLayout.LEFT, 4, 4 ) );
        toolbar.setBorder( BorderFactory.createMatteBorder( 0, 0, 1, 0, LookAndFeelUtils.CONTROL_SHADOW_COLOR ) );

        addActionToToolbar( getParameterChooserAction() );

    }

    /*
     * (non-Javadoc)
     *
     * @see it.velrotix.workflow.gui.swing.NodeEditor#loadData()
     */
    @Override
    protected void loadData() {
        super.loadData();
        // super.loadData runs first, so getNode returns the node being edited.
        RsmNode node = getNode();

        // Load all data from the node to the GUI
        nameProperty.setValue( node.getName() );

        // A node with no output name yields an empty string, and that string is passed to
        // RSMUtils.getRSMFunction together with the function name to rebuild the design-space
        // function.
        String outVar = "";
        if (node.getOutName() != null)  {
        	outVar = node.getOutName();
        }

        if ( node.isRsmFromDesignSpace() ) {
            String rsmFunctionName = node.getFunctionName();
            selectRsmProperty.setSelectedIndex( 1 );
            rsmFromDesignSpaceProperty.setVisible( true );
            rsmFromDesignSpaceProperty.setValue( RSMUtils.getRSMFunction( outVar,
                                                                          rsmFunctionName ) );
            rsmFileProperty.setVisible( false );
        } else {
            selectRsmProperty.setSelectedIndex( 0 );
            rsmFileProperty.setVisible( true );
            rsmFromDesignSpaceProperty.setVisible( false );
            // With no stored file the file property is not touched, so it keeps whatever value it
            // already had.
            if ( node.getRsmFile() != null ) {
                rsmFileProperty.setValueFromURI( node.getRsmFile() );
            }
        }

        descriptionProperty.setValue( node.getDescription() );



        // Refresh the state of the Actions
        refreshActions();

    }

    /*
     * (non-Javadoc)
     *
     * @see it.velrotix.workflow.gui.swing.NodeEditor#saveData()
     */
    @Override
    protected void saveData()
            throws WorkflowModelVetoException {

        super.saveData();
        RsmNode node = getNode();

        // Stops any cell edit still in progress before the property values below are read.
        propertyPanel.stopEditing();

        node.setName( nameProperty.getValue() );

        node.setDescription( descriptionProperty.getValue() );
        // save all data on node
        node.setRsmFile( rsmFileProperty.getURI() );
        // The design-space flag is taken from which source property is visible, and the file URI
        // is stored in either mode.
        node.setRsmFromDesignSpace( rsmFromDesignSpaceProperty.isVisible() );

        RsmFunction function = null;
        if ( selectRsmProperty.getSelectedKey().equals( SELECT_PROPERTY_KEY_DESIGNSPACE ) ) {
            if ( functionName != null ) {
                function = rsmFromDesignSpaceProperty.getValue();
            }
        } else {
            if ( functionFile != null ) {
                ObjectInputStream in = null;
                FileInputStream fileIn = null;
                try {
                    // The file is read from the property's current value, not from functionFile. A
                    // missing file, an I/O error or a wrong class all end in the catch and leave
                    // function null.
                    fileIn = new FileInputStream( rsmFileProperty.getValue() );
                    in = new PluginClassResolverObjInputStream( fileIn );
                    function = (RsmFunction)in.readObject();
                } catch ( Exception e ) {
                    function = null;
                } finally {
                    // Both streams are closed on success and on failure, the wrapping stream
                    // first.
                    IOUtils.safeClose( in );
                    IOUtils.safeClose( fileIn );
                }
            }
        }

        if ( function != null ) {
        	
            node.setOutName( function.getOutputVariableName() );
            node.setFunctionName( function.getName() );
            node.setRSMClass( function.getPlugInClassName() );
            
            // Input names are counted by base name. For example ["x[0]", "x[1]", "y"] becomes
            // {"x", "y"}, which gives 2 inputs, because each name is split at its first "[".
            String[] varName = function.getInputVariableNames();
            HashSet<String> variablesName = new HashSet<String>();
            
            // vector components ("name[i]") count once, by their vector name
            for (String string : varName) {
				if (string.contains("[")) {
					String vectorName = string.split("\\[")[0];
					variablesName.add(vectorName);
				} else {
					variablesName.add(string);
				}
			}
            
            node.setNumberOfInVars( variablesName.size() );
        } else {
            // With no function, the names and the count are cleared only when the file is not
            // relative. A relative file keeps the values the node already had.
            if ( !rsmFileProperty.isRelative() ) {
            	node.setOutName( null );
            	node.setFunctionName( null );
                node.setNumberOfInVars( 0 );
            }
        }
    }

    public void refreshAfterIntrospection() {
        refreshActions();
    }

    @Override
    public RsmParameterChooserDecorator getDecorator() {
        // Builds a new decorator on every call.
        return new RsmParameterChooserDecorator();
    }

    @SuppressWarnings( "boxing" )
    private boolean isValidConfiguration() {
        // In file mode the file must be set and readable. In design-space mode any non-null
        // function value is enough.
        if ( selectRsmProperty.getSelectedKey().equals( SELECT_PROPERTY_KEY_FILE ) ) {
            File rsmFile = rsmFileProperty.getValue();
            if ( rsmFile != null &&
                    rsmFile.canRead() ) {
                return true;
            }
            return false;
        } else {
            if ( rsmFromDesignSpaceProperty.getValue() == null ) {
                return false;
            }
            return true;
        }
    }

    /*
    * (non-Javadoc)
    * @see it.velrotix.integration.utils.IntegrationNodeEditor#isParameterChooserButtonEnabled()
    */

    public boolean isParameterChooserButtonEnabled() {
        return isValidConfiguration();
    }
}
