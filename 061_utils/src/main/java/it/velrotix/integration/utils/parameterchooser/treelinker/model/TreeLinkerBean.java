/*
 * Mutable holder carrying a DOM element together with an input flag and the icon and labels for a
 * tab and a variable tree. Every field starts as null or false and changes only through its
 * setter, so readers must handle unset values.
 */
package it.velrotix.integration.utils.parameterchooser.treelinker.model;

import javax.swing.Icon;

import org.w3c.dom.Element;

public class TreeLinkerBean {
	
	private Element element;
	private boolean isInput;
	private Icon icon;
	private String tabLabel;
	private String varTreeLabel;
	
	public TreeLinkerBean() {}
	
	public Element getElement() {
		return element;
	}
	
	public void setElement(Element element) {
		this.element = element;
	}
	
	public boolean isInput() {
		return isInput;
	}
	
	public void setInput(boolean isInput) {
		this.isInput = isInput;
	}
	
	public Icon getTabIcon() {
		return icon;
	}
	
	public void setTabIcon(Icon icon) {
		this.icon = icon;
	}
	
	public String getTabLabel() {
		return tabLabel;
	}
	
	public void setTabLabel(String tabLabel) {
		this.tabLabel = tabLabel;
	}
	
	public String getVarTreeLabel() {
		return varTreeLabel;
	}
	
	public void setVarTreeLabel(String varTreeLabel) {
		this.varTreeLabel = varTreeLabel;
	}
}
