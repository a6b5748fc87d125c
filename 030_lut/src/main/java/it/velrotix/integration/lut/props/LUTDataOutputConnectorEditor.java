/*
 * Swing editor for the LUT node's output connectors, choosing which design value each connected
 * data node receives. setVariables offers Double nodes three special fields plus every variable,
 * and String nodes only <CATEGORY>. It then refreshes each connected DataNode's select property,
 * picking a same-named variable when nothing is selected. createAccessory and saveAccessory read
 * and write the chosen name as a NamePort in port group 3. The special keys are the literal names
 * LUTJob.lookup tests before it treats a name as a table variable.
 */
package it.velrotix.integration.lut.props;

import it.velrotix.procint.workflow.DataNode;
import it.velrotix.procint.workflow.gui.swing.DataOutputConnectorEditor;
import it.velrotix.util.props.Property;
import it.velrotix.util.props.SelectProperty;
import it.velrotix.util.props.SelectPropertyImpl;
import it.velrotix.workflow.NamePort;
import it.velrotix.workflow.Node;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@SuppressWarnings("serial")
public class LUTDataOutputConnectorEditor extends DataOutputConnectorEditor {

	/**
	 * Fallback for types with no legal list, and for all types before setVariables or after a
	 * clear.
	 */
	private static final String[] NO_KEYS_ARRAY    = new String[] {""};
	private static final String[] NO_OPTIONS_ARRAY = new String[] {"<NOT DEFINED>"};

	/**
	 * Keyed by data class; the key and option arrays for a type are parallel, index for index.
	 */
	private final HashMap<Class<?>, String[]> legalKeys = new HashMap<Class<?>, String[]>();
	private final HashMap<Class<?>, String[]> legalOptions = new HashMap<Class<?>, String[]>();
	

	public LUTDataOutputConnectorEditor() { }

	public void setVariables(String[] variables) {

		// Null or empty input clears both maps, so each connected node gets the NO_ arrays.
		if (variables == null || variables.length == 0) {
			
			legalKeys.clear();
			legalOptions.clear();
			
		} else {

			HashMap<Class<?>, List<String>> legalKeyLists = new HashMap<Class<?>, List<String>>();
			HashMap<Class<?>, List<String>> legalOptionLists = new HashMap<Class<?>, List<String>>();
			List<String> doubleKeyList = new ArrayList<String>();
			List<String> doubleOptionList = new ArrayList<String>();
			
			// The empty key at index 0 means nothing is selected; every other option equals its
			// key.
			doubleKeyList.add("");
			doubleOptionList.add("<NOT DEFINED>");

			// The special entries come before the variables; LUTJob fills them with the best
			// design's category index, id and distance.
			doubleKeyList.add("<CATEGORY INDEX>");
			doubleOptionList.add("<CATEGORY INDEX>");

			doubleKeyList.add("<DESIGN ID>");
			doubleOptionList.add("<DESIGN ID>");			

			doubleKeyList.add("<MATCH_RATIO>");
			doubleOptionList.add("<MATCH_RATIO>");
			
			for (int i = 0; i < variables.length; i++) {
				doubleKeyList.add(variables[i]);
				doubleOptionList.add(variables[i]);
			}
			
			legalKeyLists.put(Double.class, doubleKeyList);
			legalOptionLists.put(Double.class, doubleOptionList);
			
			// String nodes are offered no variables, only the category name.
			List<String> stringKeyList = new ArrayList<String>();
			List<String> stringOptionList = new ArrayList<String>();
			
			stringKeyList.add("");
			stringOptionList.add("<NOT DEFINED>");

			// LUTJob fills it with the name of the best design's category.
			stringKeyList.add("<CATEGORY>");
			stringOptionList.add("<CATEGORY>");
			
			legalKeyLists.put(String.class, stringKeyList);
			legalOptionLists.put(String.class, stringOptionList);
			
			// Turns both the Double and the String lists into the arrays the properties use.
			for (Class<?> type : legalKeyLists.keySet()) {
				List<String> legalKeyList = legalKeyLists.get(type);
				legalKeys.put(type, legalKeyList.toArray(new String[legalKeyList.size()]));
				List<String> legalOptionList = legalOptionLists.get(type);
				legalOptions.put(type, legalOptionList.toArray(new String[legalOptionList.size()]));
			}	
		}

		// Update port keys and options
		for (Node toNode : getConnectedNodes()) {

			if (toNode instanceof DataNode) {
				DataNode dataNode = (DataNode) toNode;
				
				// A Double node gets the full list, a String node only <CATEGORY>, and any other
				// type the fallback.
				String[] legalKeyArray = legalKeys.get(dataNode.getDataType());
				String[] legalOptionArray = legalOptions.get(dataNode.getDataType());
				
				if(legalKeyArray==null) {
					legalKeyArray = NO_KEYS_ARRAY;
					legalOptionArray = NO_OPTIONS_ARRAY;
				}

				@SuppressWarnings("unchecked")
				SelectProperty<String, String> property = (SelectProperty) getAccessory(toNode);
				// Read before setOptions so the earlier choice survives the new option list.
				String key = property.getSelectedKey();
				
				property.setOptions(legalKeyArray, legalOptionArray);
				
				// Nothing selected yet: try a variable matching the node
				if (key.isEmpty() && variables != null)
					property.setSelectedKey(findAGoodKeyAmongConnectedNodes(toNode, variables));
				else 
					property.setSelectedKey(key);
			}	
		}
	}

	// Variable named as the node
	private String findAGoodKeyAmongConnectedNodes(Node fromNode, String[] variables) {
		
		// Exact name match only, with no mean-name check, unlike the input editor; returns "" when
		// nothing matches.
		for (int i = 0; i < variables.length; i++) {
			if (variables[i].equals(fromNode.getName()))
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
			// The option text becomes the port name; it differs from the key only for the empty
			// entry.
			String name = prop.getSelectedOption();
			
			// Port group 3 keyed by the node's id, the same group and id createAccessory reads
			// back.
			getNode().addPort( 3,
							    dataNode.getIdObj(), 
							    new NamePort(dataNode.getDataType(), name));	
		}
	}
	

	@Override
	protected Property createAccessory(Node toNode) {

		Property accessory = null;

		if (toNode instanceof DataNode) {

			DataNode dataNode = (DataNode)toNode;

			NamePort namePort = (NamePort) getNode().getPort( 3, toNode.getIdObj() );

			String[] legalKeyArray = legalKeys.get(dataNode.getDataType());
			String[] legalOptionArray = legalOptions.get(dataNode.getDataType());

			if (legalKeyArray == null) {
				legalKeyArray = NO_KEYS_ARRAY;
				legalOptionArray = NO_OPTIONS_ARRAY;
			}

			// The stored port's name is preselected if there is one, otherwise the node's name;
			// non-DataNode targets fall back to the parent editor.
			accessory = new SelectPropertyImpl(toNode.getName(), legalKeyArray, legalOptionArray, toNode.getName());

			((SelectProperty) accessory).setSelectedKey((namePort == null)? toNode.getName() : namePort.getName());
			
		}	else
			accessory = super.createAccessory(toNode);
				
		return accessory;
	}
}
