/*
 * Panel below the variable tree showing an Indexer table for each link of each selected variable,
 * with one integer per element on the path to the linked intro node. It stores those integers in
 * the XML as slash-separated text. valueChanged clears the panel and calls addIndexer for each
 * link. addIndexer finds or creates the SELINDEXER child keyed by the variable name and seeds the
 * values from its text, and table edits go through propertyChange back into that text.
 */
package it.velrotix.integration.webservice.workflow.gui.swing.parameterchooser.details;

import it.velrotix.integration.utils.parameterchooser.decorator.ParameterChooserDecorator;
import it.velrotix.integration.utils.parameterchooser.trees.node.IntroTreeNode;
import it.velrotix.integration.utils.parameterchooser.trees.node.VarTreeNode;
import it.velrotix.plaf.LookAndFeelUtils;
import it.velrotix.util.XMLUtils;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.IntPropertyImpl;
import it.velrotix.util.props.gui.swing.CategoryTable;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.tree.DefaultMutableTreeNode;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WebServiceVarTreeDetails extends ParameterChooserDecorator.TreeDetails implements PropertyChangeListener {

	private CategoryTable categoryTable;
	/**
	 * Values of the indexer being edited, one per path element in path order. That order decides
	 * the order of the stored text.
	 */
	LinkedHashMap<String, Integer> intValues = new LinkedHashMap<String, Integer>();
	/**
	 * The SELINDEXER element the values are written to. When several indexers are shown, it points
	 * at the last one added until a property listener switches it back.
	 */
	private Element currentIndexerElement;

	
	public WebServiceVarTreeDetails() {

		super();

		this.categoryTable = new CategoryTable();
		categoryTable.setExpansionPolicy( CategoryTable.ExpansionPolicy.EXPAND_ALL );
		
		String[] val = new String[1];	
		val[0] = "empty";
		
		// Placeholder category shown until the first selection; removeIndexer removes it along
		// with the rest.
		Category defaultCategory = new Category(val, "empty");
		
		
		categoryTable.addCategory(defaultCategory);
		

		JPanel categoriesPanel = new JPanel( new GridBagLayout() );
		categoriesPanel.add( categoryTable, new GridBagConstraints( 0, 0, 1, 1, 1, 1, GridBagConstraints.NORTH, GridBagConstraints.BOTH,
		                                                           new Insets( 0, 0, 0, 0 ), 0, 0 ) );
		JScrollPane categoryJScroll = new JScrollPane( categoriesPanel );
		categoryJScroll.setBorder( BorderFactory.createEmptyBorder() );

		//imposto il bordo superiore
		this.setBorder(BorderFactory.createMatteBorder(1,0,0,0, LookAndFeelUtils.CONTROL_SHADOW_COLOR));

		add( categoryJScroll, new GridBagConstraints( 0, 1, 1, 1, 1, 1, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(
		   4, 0, 4, 0 ), 0, 0 ) );

		setPreferredSize( new Dimension( 100, 160 ) );
		
		
	}
	
	public void addIndexer(Object[] userObjectPath, IntroTreeNode introTreeNode, VarTreeNode varTreeNode) {		

		String categoryName = "Indexer";
		Category indexer = new Category(new String[]{categoryName},
                categoryName);
		
		String oldName = "ROOT";
		
		currentIndexerElement = getIndexerElement(introTreeNode.getXMLElement(),varTreeNode.getName());
		intValues = new LinkedHashMap<String, Integer>();
		final Element indexerElement = currentIndexerElement;
		final LinkedHashMap<String, Integer> indexerValues = intValues;
		String xmlIndexer = currentIndexerElement.getTextContent();
		
		String[] xmlIndexerValues = null;
		if(xmlIndexer!=null && !xmlIndexer.isEmpty())
			xmlIndexerValues = xmlIndexer.split("/");
		
		// Stored values are matched to path elements by position, so text 2/1 on a three-element
		// path gives 2, 1 and then the default 1.
		int xmlIndex = 0;
		
		for (Object obj : userObjectPath) {
		
			// Path entries without a user object are skipped and use no index slot.
			if (obj==null) continue;
			
			IntroTreeNode node = (IntroTreeNode)obj;
			Element element = node.getXMLElement();
			String name = element.getAttribute("name");
			
			// An unnamed element is named after the last named element above it on the path, plus
			// its tag and its id. For example, it becomes order_SEQUENCE_2 under an element named
			// order, or starts with ROOT when nothing is named yet.
			if(name!=null && !name.isEmpty()){
				oldName  = name;
			}else{
				name = oldName +"_" +element.getTagName()+"_"+element.getAttribute("id");
			}
			
			String str_min = element.getAttribute("minOccurrence");
			String str_max = element.getAttribute("maxOccurrence");
			
			// A missing minOccurrence or maxOccurrence defaults to 1, and unbounded maps to
			// Integer.MAX_VALUE; these set the range of the property.
			int min;
			
			if(str_min!=null && !str_min.isEmpty()){
				min = Integer.parseInt(str_min);
			}else{
				min= 1;
			}
			
			int max;
			if(str_max!=null && !str_max.isEmpty()){
				
				if(str_max.equalsIgnoreCase("unbounded")){
					max = Integer.MAX_VALUE;
				}else{
					max = Integer.parseInt(str_max);
				}
				
			}else{
				max=1;
			}

			String key = name+element.getTagName();
			
			IntPropertyImpl values = new IntPropertyImpl(key ,min,max, name);
			
			
			
				int val = 1;
				if(xmlIndexerValues != null){
					if(xmlIndexerValues.length>= xmlIndex+1){
						val = Integer.parseInt(xmlIndexerValues[xmlIndex++]);
					}
				}
				intValues.put(key, val);
				
				values.setValue(val);
				
			indexer.addProperty(values);
			
			// Only an element that may occur more than once can have its index changed.
			if (max==1){
				values.setEditable(false);
			}else{
				values.setEditable(true);
			}
			
			// Restores the element and map captured for this indexer before delegating. An edit in
			// one table is then written to its own SELINDEXER even after later addIndexer calls
			// have moved the fields on.
			values.addPropertyChangeListener(new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent evt) {
					currentIndexerElement = indexerElement;
					intValues = indexerValues;
					WebServiceVarTreeDetails.this.propertyChange(evt);
				}
			});
		}

		// Writes the seeded values back at once, so a newly created SELINDEXER gets its text
		// straight away.
		updateIndexerXMLContent();
		
		categoryTable.addCategory(indexer);
		
	}
	

	/**
	 * Returns the SELINDEXER child keyed by indexerKey, or appends a new empty one to the intro
	 * element, so opening the panel can add to the document.
	 */
	private Element getIndexerElement(Element element, String indexerKey) {
		
		List<Element> elements = XMLUtils.getChildElementsByTagName(element, "SELINDEXER");
		for(Element el : elements)
			if (el.getAttribute("key").equals(indexerKey)) return el;
		
		Document doc = element.getOwnerDocument();
		Element newElement = doc.createElement("SELINDEXER");
		newElement.setAttribute("key", indexerKey);
		element.appendChild(newElement);
		return newElement;
	}


	public void removeIndexer() {
		categoryTable.removeAllCategories();
		intValues.clear();
		currentIndexerElement = null;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {

		// Only value changes of the indexer properties are handled, and other events are ignored.
		if (!(evt.getSource() instanceof IntPropertyImpl))	return;
		
		if (!evt.getPropertyName().equals("value")) return;
		
		intValues.put(((IntPropertyImpl) evt.getSource()).getKey(), (Integer) evt.getNewValue());
		updateIndexerXMLContent();
	}

	private void updateIndexerXMLContent() {

		String textVal = "";
		for(String key : intValues.keySet()){
			textVal += intValues.get(key)+"/";
		}
		// Drops the trailing slash, so values 2 and 1 give 2/1. The map needs at least one entry
		// here.
		textVal = textVal.substring(0, textVal.length()-1);
		
		currentIndexerElement.setTextContent(textVal);
		
	}

	public void valueChanged(TreeSelectionEvent arg0) {
	
		// The event argument is not used, so the model can call this with null after adding links.
		LinkedList<DefaultMutableTreeNode> selectedNodes = getPCTree().getSelectionNodes();

		removeIndexer();
		
		for (DefaultMutableTreeNode treeNode : selectedNodes) {

			VarTreeNode node = (VarTreeNode) treeNode.getUserObject();

			if (node == null) continue;

			if (node.isLinked()){

				for(DefaultMutableTreeNode introTreeNode : node.getLinkedIntroNodeList()){
					
					Object[] userObjectPath = introTreeNode.getUserObjectPath();
					IntroTreeNode intro = (IntroTreeNode)introTreeNode.getUserObject();
					addIndexer(userObjectPath,intro,node);
				}
			}
		}
	}

}
