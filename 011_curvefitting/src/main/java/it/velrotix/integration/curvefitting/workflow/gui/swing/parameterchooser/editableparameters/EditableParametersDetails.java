/*
 * Shows the editable parameters of the selected variable-tree nodes as editable rows in a
 * CategoryTable and keeps a cache of those parameters for each intro-node/variable-node link. Any
 * tree-model event syncs the cache with the model's links: entries for links that are gone are
 * dropped, parameters for new links are parsed from the intro node's XML, and the table is rebuilt
 * for the current selection. A selection change rebuilds the table from the newly added selected
 * nodes. A value edited in the table is written back into the cached EditableParameter. On the
 * output side only, loadFromPorts fills the cache from CurveFittingPorts and updatePorts pushes it
 * back to them.
 */
package it.velrotix.integration.curvefitting.workflow.gui.swing.parameterchooser.editableparameters;

import it.velrotix.integration.curvefitting.props.CurveFittingPort;
import it.velrotix.integration.utils.parameterchooser.decorator.ParameterChooserDecorator;
import it.velrotix.integration.utils.parameterchooser.treelinker.model.NodesLink;
import it.velrotix.integration.utils.parameterchooser.trees.node.IntroTreeNode;
import it.velrotix.integration.utils.parameterchooser.trees.node.VarTreeNode;
import it.velrotix.plaf.LookAndFeelUtils;
import it.velrotix.util.XMLUtils;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.DoublePropertyImpl;
import it.velrotix.util.props.Property;
import it.velrotix.util.props.gui.swing.CategoryTable;
import it.velrotix.workflow.Port;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.w3c.dom.Element;

/**
 * Represents the details panel of the parameter chooser for editable parameters
 * of intro nodes, represented in a {@link CategoryTable}.
 */


public class EditableParametersDetails extends ParameterChooserDecorator.TreeDetails implements PropertyChangeListener {
    /**
     * The map is keyed by the link between a variable node and its first linked intro node, and
     * each value maps parameter keys to parameters. Lookups build a new NodesLink for the same two
     * nodes, so they depend on NodesLink equality.
     */
    private final HashMap<NodesLink, HashMap<String,EditableParameter>> editableParameters;
    
    private final CategoryTable categoryTable = new CategoryTable();
    
	public EditableParametersDetails(){
		
		editableParameters = new HashMap<NodesLink, HashMap<String,EditableParameter>>();
		
		categoryTable.setExpansionPolicy( CategoryTable.ExpansionPolicy.EXPAND_ALL );
		
		// This placeholder keeps the table from being empty before the first refresh;
		// removeAllCategories clears it on the first refresh.
		Category emptyCategory = new Category(new String[]{ "empty" }, "empty" );//$NON-NLS-1$//$NON-NLS-2$
		categoryTable.addCategory( emptyCategory );
		
		JPanel categoriesPanel = new JPanel( new GridBagLayout() );
		categoriesPanel.add( categoryTable,
				new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH,
						new Insets(0, 0, 0, 0), 0, 0));
		
		JScrollPane categoryJScroll = new JScrollPane( categoriesPanel );
		categoryJScroll.setBorder( BorderFactory.createEmptyBorder() );
		setBorder (BorderFactory.createMatteBorder(1, 0, 0, 0, LookAndFeelUtils.CONTROL_SHADOW_COLOR ));
		add( categoryJScroll,
				new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH,
						new Insets(4, 0, 4, 0), 0, 0));
		setPreferredSize( new Dimension(100, 160) );
    }
    
    
    /**
     * Adds an editable parameter to the list of editable parameters of the 
     * chooser for the intro nodes
     * 
     * @param parameters The parameters to add
     * @param categoryName The name of the associated {@link VarTreeNode} (the category name for the editable
     *  properties panel of this chooser)
     */
    public void addEditableParameters(HashMap< String, EditableParameter> parameters,
                                                      String categoryName){
        // Categories are appended, so when several variable nodes are selected each one shows as
        // its own group.
        final Category category = createEditableCategory( parameters, categoryName );
        categoryTable.addCategory( category );
    }
    
    private Category createEditableCategory( HashMap< String, EditableParameter> parameters,
            final String categoryName ) {
    	
    	String[] pathDetails = new String[]{ categoryName };
		Category detailsCategory =  new Category( pathDetails, categoryName );
		
		// Only Double-typed parameters get a row; others stay in the cache but are not shown.
		// HashMap key order is not defined, so the row order need not follow the order of the XML.
		for( String parameterKey : parameters.keySet() ){
			EditableParameter parameter = parameters.get( parameterKey );
			if( parameter.getDataType().equals( Double.class ) ){
				createDoubleEditableProperty( detailsCategory, parameterKey, parameter );
			}
		}
        return detailsCategory; 
	}


	private void createDoubleEditableProperty( Category detailsCategory,
            String parameterKey,
            EditableParameter parameter ) {
        // The label resource key is built from the lowercased parameter key; for example the key
        // "MaxIter" looks up "curvefitting.editable.label.maxiter".
        String label = getModel().getDecorator().getStringFromResource( "curvefitting.editable.label." + parameterKey.toLowerCase() );//$NON-NLS-1$
        final Double minimum = parameter.getMinimum();
        final Double maximum = parameter.getMaximum();
        final Property property = new DoublePropertyImpl( parameterKey,
                                                           minimum,
                                                           maximum,
                                                           label);
        detailsCategory.addProperty( property );
        property.setEditable( true );
        property.setValueAsObject( parameter.getDataValue() );
        // The listener is added after the starting value has been set, so filling in that value is
        // not reported back to propertyChange.
        property.addPropertyChangeListener( this );
    }


    /**
     * Removes all editable parameter from the chooser
     */
    public void removeEditableProperties(){
        categoryTable.removeAllCategories();
    }


    @Override
    public void propertyChange( PropertyChangeEvent evt ) {
        // Edits are written back through the first selected node: its first linked intro node and
        // the node itself form the link, and the property key picks the parameter in that link's
        // map.
        if( evt.getSource() instanceof DoublePropertyImpl ){
            final DoublePropertyImpl prop = (DoublePropertyImpl) evt.getSource();
            final DefaultMutableTreeNode varNode = getPCTree().getSelectionNodes().get( 0 );
            if( varNode.getUserObject() instanceof VarTreeNode ){
                final VarTreeNode varTreeNode = (VarTreeNode) varNode.getUserObject();
                if( varTreeNode.isLinked() ){
                    DefaultMutableTreeNode introNode = varTreeNode.getLinkedIntroNodeList().get( 0 );
                    NodesLink nodeLink = new NodesLink( introNode, varNode );
                    HashMap< String, EditableParameter> parameters = editableParameters.get( nodeLink );
                    EditableParameter parameter = parameters.get( prop.getKey() );
                    parameter.setDataValue( prop.getValueAsObject() );
                }
            }
        }
    }
    
    /**
     * Creates a map of editable parameters, by key, from a given {@link Element}
     * of a node
     * @param xmlNode
     */
    private static HashMap< String, EditableParameter> getEditableParameters( Element xmlNode ){
        // If any element fails to parse, the exception is printed and the parameters parsed before
        // it are kept; for example, when the second of three elements has an unknown datatype,
        // only the first is returned.
        final HashMap< String, EditableParameter> parametersMap = new HashMap< String, EditableParameter>(); 
        try {
            final ArrayList<Element> editableValues = XMLUtils.getChildElementsByTagName( xmlNode, EditableParameter.EDITABLE_PARAMETER_TAG );
            for( Element editableValue : editableValues ){
                String editableKey = XMLUtils.getStringAttribute( editableValue, EditableParameter.KEY_ATTR );
                final EditableParameter editableParameter = new EditableParameter( editableValue );
                // When two elements share a key, the later one replaces the earlier.
                parametersMap.put( editableKey, editableParameter  );
            }
        } catch ( Exception e ) {
            e.printStackTrace();
        }
        return parametersMap;
        
    }
    
    /**
     * Only the paths this event adds are used, so the table shows the newly selected nodes and not
     * the whole selection.
     */
    public void valueChanged( TreeSelectionEvent e ) {
    	final ArrayList<DefaultMutableTreeNode> selectedVarNodes = getSelectedNodes( e );
    	refreshEditableProperties( selectedVarNodes );
    }


    private void refreshEditableProperties( final List<DefaultMutableTreeNode> varNodes ) {
        // Clearing first means the table shows only the nodes passed in; nodes that are unlinked
        // or not cached add nothing.
        removeEditableProperties();
        for( DefaultMutableTreeNode varNode : varNodes ){
            if( varNode.getUserObject() instanceof VarTreeNode ){
                final VarTreeNode varTreeNode = (VarTreeNode) varNode.getUserObject();
                if( varTreeNode.isLinked() ){
                    final DefaultMutableTreeNode introNode = varTreeNode.getLinkedIntroNodeList().get( 0 );
                    final NodesLink nodeLink = new NodesLink( introNode, varNode );
                    if( editableParameters.containsKey( nodeLink ) ){
                        final HashMap<String, EditableParameter> parameters = editableParameters.get( nodeLink );
                        addEditableParameters( parameters, varTreeNode.getName() );
                    }
                }
            }
        }
        
    }
    

    private ArrayList<DefaultMutableTreeNode> getSelectedNodes( TreeSelectionEvent e ) {
        final ArrayList<DefaultMutableTreeNode> selectedNodes = new ArrayList<DefaultMutableTreeNode>();
        for( TreePath path : e.getPaths() ){
            // A path that is only deselected is skipped, so a pure deselection gives an empty list
            // and leaves the table empty.
            if( e.isAddedPath( path ) ){
                final DefaultMutableTreeNode lastNode = (DefaultMutableTreeNode) path.getLastPathComponent();
                if( !selectedNodes.contains( lastNode ) ){
                    selectedNodes.add( lastNode );
                }
            }
        }
        return selectedNodes;
    }


  
    /**
     * Stale links are removed before new ones are added, and the table is refreshed last, so it
     * reads the cache after the cache is up to date.
     */
    private void updateEditableParameters() {
        removeUnlinkedEditableParameters( getModel().getNodesLinks() );
        addNewlyLinkedEditableParameters( getModel().getNodesLinks() );
        refreshEditableProperties( getPCTree().getSelectionNodes() );
    }


    /**
     * Only links with no entry are parsed from XML, so values already edited for existing links
     * survive later tree events.
     */
    private void addNewlyLinkedEditableParameters( List<NodesLink> nodesLinks ) {  
        for( NodesLink link : nodesLinks ){
            if( !editableParameters.containsKey( link ) ){
                final DefaultMutableTreeNode introNode = link.getIntroNode();
                final IntroTreeNode introTreeNode = (IntroTreeNode) introNode.getUserObject();
                final HashMap<String, EditableParameter> parameters = getEditableParameters( introTreeNode.getXMLElement() );
                editableParameters.put( link, parameters);
            }
        }
    }


    private void removeUnlinkedEditableParameters( List<NodesLink> nodesLinks ) {
        // The keys are collected first and removed in a second loop, because removing from the map
        // while iterating its keySet would throw ConcurrentModificationException.
        final ArrayList<NodesLink> removable = new ArrayList<NodesLink>();
        for( NodesLink key : editableParameters.keySet() ){
            if( !nodesLinks.contains( key ) ){
                removable.add( key );
            }
        }
        for( NodesLink key : removable ){
            editableParameters.remove( key );
        }
    }


	/**
	 * All four tree-model callbacks run the same full sync, whatever part of the tree changed.
	 */
	public void treeNodesChanged( TreeModelEvent e ) {
		updateEditableParameters();
	}
	
	public void treeNodesInserted( TreeModelEvent e ) {
		updateEditableParameters();
	}

	public void treeNodesRemoved( TreeModelEvent e ) {
		updateEditableParameters();
	}

	public void treeStructureChanged( TreeModelEvent e ) {
		updateEditableParameters();
	}

	/**
	 * HashMap.get returns null when the link has no entry. The node's user object must be a
	 * VarTreeNode with at least one linked intro node.
	 */
	public HashMap<String, EditableParameter> getEditableParameters( DefaultMutableTreeNode varNode) {
		VarTreeNode varTreeNode = (VarTreeNode)varNode.getUserObject();
		DefaultMutableTreeNode introNode = varTreeNode.getLinkedIntroNodeList().get( 0 );
		NodesLink nodesLink = new NodesLink( introNode, varNode );
		return editableParameters.get( nodesLink );
	}
	


	/**
	 * Only outputs carry editable parameters here; for inputs this method returns at once.
	 */
	public void loadFromPorts( boolean isInput ) {
		if( isInput ){
			return;
		}
		
		for( DefaultMutableTreeNode varNode : getModel().getLinkedVarNodes() ){
			VarTreeNode varTreeNode = (VarTreeNode) varNode.getUserObject();
			DefaultMutableTreeNode introNode = varTreeNode.getLinkedIntroNodeList().get( 0 );
			// Each variable node takes its map from the first port in its port list, and that map
			// replaces any cached entry for the link.
			CurveFittingPort port = (CurveFittingPort) ( (LinkedList) getModel().getPorts().get( varTreeNode ) ).get( 0 );
			HashMap<String, EditableParameter> editableParameter = port.getEditableParameters();
			NodesLink nodeLink = new NodesLink( introNode, varNode );
			editableParameters.put( nodeLink , editableParameter );
		}
		
	}

	/**
	 * Mirrors loadFromPorts: for outputs, each linked variable node's cached map (possibly null)
	 * is set on the first port of its list in portsMap.
	 */
	public void updatePorts( boolean input, 
						LinkedHashMap<VarTreeNode, LinkedList<Port>> portsMap ) {
		if( input ){
			return;
		}
		for( DefaultMutableTreeNode varNode : getModel().getLinkedVarNodes() ){
			VarTreeNode varTreeNode = (VarTreeNode) varNode.getUserObject();
			HashMap<String, EditableParameter> parameters = getEditableParameters( varNode );
			CurveFittingPort port = (CurveFittingPort) portsMap.get( varTreeNode ).get( 0 );
			port.setEditableParameter( parameters );
		}
		
	}
	
}
