/*
 * Swing editor for the LUT node's input connectors: for each connected data node, it lets the user
 * choose which table variable that node feeds. setVariables rebuilds legal keys and options per
 * data type, with only Double getting the variables. It then refreshes the select property of each
 * connected DataNode and picks a matching variable by name when nothing is selected.
 * createAccessory builds a select property from the port already stored, and saveAccessory writes
 * the chosen name back as a NamePort in port group 1. Both methods read whatever setVariables last
 * stored in the two maps.
 */
package it.velrotix.integration.lut.props;

import it.velrotix.procint.design.DesignVariable;
import it.velrotix.procint.workflow.DataNode;
import it.velrotix.procint.workflow.gui.swing.DataInputConnectorEditor;
import it.velrotix.util.props.Property;
import it.velrotix.util.props.SelectProperty;
import it.velrotix.util.props.SelectPropertyImpl;
import it.velrotix.workflow.NamePort;
import it.velrotix.workflow.Node;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@SuppressWarnings("serial")
public class LUTDataInputConnectorEditor extends DataInputConnectorEditor {

	/**
	 * Single-entry fallback for data types with no legal list, and for all types before
	 * setVariables or after it clears the maps.
	 */
	private static final String[] NO_KEYS_ARRAY    = new String[] {""};
	private static final String[] NO_OPTIONS_ARRAY = new String[] {"<NOT DEFINED>"};

	/**
	 * Keyed by data class; the key and option arrays for a type are parallel, index for index.
	 */
	private final HashMap<Class<?>, String[]> legalKeys = new HashMap<Class<?>, String[]>();
	private final HashMap<Class<?>, String[]> legalOptions = new HashMap<Class<?>, String[]>();
	

	public LUTDataInputConnectorEditor() { }

	public void setVariables(String[] variables) {

		// Null or empty input clears both maps, so each connected node falls back to the NO_
		// arrays.
		if (variables == null || variables.length == 0) {
			
			legalKeys.clear();
			legalOptions.clear();
			
		} else {

			HashMap<Class<?>, List<String>> legalKeyLists = new HashMap<Class<?>, List<String>>();
			HashMap<Class<?>, List<String>> legalOptionLists = new HashMap<Class<?>, List<String>>();
			List<String> doubleKeyList = new ArrayList<String>();
			List<String> doubleOptionList = new ArrayList<String>();
			
			// Index 0 is the empty key, meaning nothing is selected; its option text differs,
			// while every other option equals its key.
			doubleKeyList.add("");
			doubleOptionList.add("<NOT DEFINED>");
			
			for (int i = 0; i < variables.length; i++) {
				doubleKeyList.add(variables[i]);
				doubleOptionList.add(variables[i]);
			}
			
			legalKeyLists.put(Double.class, doubleKeyList);
			legalOptionLists.put(Double.class, doubleOptionList);
			
			// Only Double is filled here, so nodes of any other data type get the fallback arrays.
			for (Class<?> type : legalKeyLists.keySet()) {
				List<String> legalKeyList = legalKeyLists.get(type);
				legalKeys.put(type, legalKeyList.toArray(new String[legalKeyList.size()]));
				List<String> legalOptionList = legalOptionLists.get(type);
				legalOptions.put(type, legalOptionList.toArray(new String[legalOptionList.size()]));
			}	
		}

		// Update port keys and options
		for (Node fromNode : getConnectedNodes()) {

			if (fromNode instanceof DataNode) {
				DataNode dataNode = (DataNode) fromNode;
				
				String[] legalKeyArray = legalKeys.get(dataNode.getDataType());
				String[] legalOptionArray = legalOptions.get(dataNode.getDataType());
				
				if(legalKeyArray==null) {
					legalKeyArray = NO_KEYS_ARRAY;
					legalOptionArray = NO_OPTIONS_ARRAY;
				}
				
				@SuppressWarnings("unchecked")
				SelectProperty<String, String> property = (SelectProperty) getAccessory(fromNode);
				// Read before setOptions replaces the choices, so the earlier selection can be
				// restored afterwards.
				String key = property.getSelectedKey();
				
				property.setOptions(legalKeyArray, legalOptionArray);
				
				// Nothing selected yet: try a variable matching the node
				if (key.isEmpty() && variables != null)
					property.setSelectedKey(findAGoodKeyAmongConnectedNodes(fromNode, variables));
				else 
					property.setSelectedKey(key);
			}	
		}
	}

	// Variable named as the node, or as the mean of the node's name
	private String findAGoodKeyAmongConnectedNodes(Node fromNode, String[] variables) {
		
		// Checks each variable in order, testing the exact node name and then its mean name, and
		// returns the first match; variables ["x", "y"] and node "y" give "y". Returns "" when
		// none match.
		for (int i = 0; i < variables.length; i++) {
			if (variables[i].equals(fromNode.getName()))
				return variables[i];
			else if (variables[i].equals(DesignVariable.getMeanName(fromNode.getName())))
				return variables[i];
		}
		return "";
		
	}

	
	@Override
	protected void saveAccessory(Property accessory, Node sourceNode) {
		
		if (sourceNode instanceof DataNode) {
			
			DataNode dataNode = (DataNode) sourceNode;
		
			@SuppressWarnings("unchecked")
			SelectProperty<String, String> prop = (SelectProperty) accessory;
			// The option text, not the key, becomes the port name; the two differ only for the
			// empty key.
			String name = prop.getSelectedOption();
			
			// Port group 1 keyed by the node's id; createAccessory reads the same group and id to
			// restore the selection.
			getNode().addPort( 1,
							    dataNode.getIdObj(), 
							    new NamePort(dataNode.getDataType(), name));	
		}
	}
	

	@Override
	protected Property createAccessory(Node fromNode) {

		Property accessory = null;

		if (fromNode instanceof DataNode) {

			DataNode dataNode = (DataNode)fromNode;

			NamePort namePort = (NamePort) getNode().getPort( 1, fromNode.getIdObj() );

			String[] legalKeyArray = legalKeys.get(dataNode.getDataType());
			String[] legalOptionArray = legalOptions.get(dataNode.getDataType());

			if (legalKeyArray == null) {
				legalKeyArray = NO_KEYS_ARRAY;
				legalOptionArray = NO_OPTIONS_ARRAY;
			}

			// The stored port's name is preselected if one exists, otherwise the node's own name;
			// non-DataNode sources use the parent editor's accessory.
			accessory = new SelectPropertyImpl(fromNode.getName(), legalKeyArray, legalOptionArray, fromNode.getName());

			((SelectProperty) accessory).setSelectedKey((namePort == null)? fromNode.getName() : namePort.getName());
			
		}	else
			accessory = super.createAccessory(fromNode);
				
		return accessory;
	}
}
