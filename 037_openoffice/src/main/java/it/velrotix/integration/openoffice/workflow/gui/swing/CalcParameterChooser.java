/*
 * Adds the application node's CalcPorts to the parameter chooser's introspection XML. After the
 * superclass builds the tree, ports in group 1 go under INPUT_INTRO and ports in group 3 under
 * OUTPUT_INTRO. A port with a non-empty address is placed under the single WORKBOOK element when
 * its worksheet is empty, or else under a SHEET element named after its worksheet. It then gets
 * one PARAMETER child keyed by that address. Matching elements are reused, so loading again adds
 * no duplicates.
 */
package it.velrotix.integration.openoffice.workflow.gui.swing;

import it.velrotix.grid.GridApplicationNode;
import it.velrotix.integration.openoffice.workflow.CalcPort;
import it.velrotix.integration.utils.parameterchooser.DefaultParameterChooser;
import it.velrotix.integration.utils.parameterchooser.decorator.ParameterChooserDecorator;
import it.velrotix.util.XMLUtils;
import it.velrotix.util.props.SpreadsheetAddress;
import it.velrotix.workflow.Port;
import it.velrotix.workflow.gui.swing.WorkflowEditor;

import org.w3c.dom.Element;

public class CalcParameterChooser extends DefaultParameterChooser {
	public static final String SHEET_ATTR = "sheet";
	public static final String RANGE_ATTR = "range";

	public CalcParameterChooser(ParameterChooserDecorator decorator, GridApplicationNode applicationNode, WorkflowEditor parent) {
		super(decorator, applicationNode, parent);
	}

	@Override
	protected Element loadIntrospection(boolean forceRefresh) {
		// The superclass tree is changed in place and returned, so callers see it together with
		// the Calc entries.
		Element element = super.loadIntrospection(forceRefresh);

		Element inputIntro = XMLUtils.getChildElementByTagName(element, "INPUT_INTRO");
		Element outputIntro = XMLUtils.getChildElementByTagName(element, "OUTPUT_INTRO");

		for (Port port : getApplicationNode().getPorts(1)) {
			portToIntroElement(inputIntro, port);
		}
		for (Port port : getApplicationNode().getPorts(3)) {
			portToIntroElement(outputIntro, port);
		}

		return element;
	}
	
	private void portToIntroElement(Element parentElement, Port port){
		if(port instanceof CalcPort){
			CalcPort calcPort = (CalcPort) port;
			SpreadsheetAddress spreadsheetAddress = calcPort.getSpreadsheetAddress();
			String sheet = spreadsheetAddress.getWorksheet();
			String address = spreadsheetAddress.getAddress();
			// Ports with a null or empty address are skipped, so no WORKBOOK or SHEET element is
			// created for them.
			if(address != null && !address.isEmpty()){
				Element element = null;
				if(sheet.isEmpty()){
					//feed the workbook
					//there is only 1 workbook value type element and name and icon are fixed
					element = XMLUtils.getChildElementByTagName(parentElement, "WORKBOOK");
					if(element == null){
						element = parentElement.getOwnerDocument().createElement("WORKBOOK");
						element.setAttribute("name", "Workbook");
						element.setAttribute("icon","workbook");
						parentElement.appendChild(element);
					}
				}else{
					//feed the sheets
					//there are more worksheet value type elements and they must have a name
					element = XMLUtils.getChildElementByAttributeValue(parentElement, "SHEET", "name", sheet);
					if(element == null){
						element = parentElement.getOwnerDocument().createElement("SHEET");
						element.setAttribute("name", sheet);
						element.setAttribute("icon","sheet");
						parentElement.appendChild(element);
					}
				}	

				// Lookup is by name, so two ports with the same address in the same sheet share
				// one PARAMETER, and the first port's label and data type are the ones kept.
				Element paramElement =  XMLUtils.getChildElementByAttributeValue(element, "PARAMETER", "name", address);
				if (paramElement == null) { 
					paramElement = parentElement.getOwnerDocument().createElement("PARAMETER");
					paramElement.setAttribute("name", address);
					paramElement.setAttribute("label", calcPort.getSpreadsheetAddress().getCell());
					paramElement.setAttribute("datatype", calcPort.getDataClassString());
					String iconType;
					// The icon prefix follows the parent tag. For a data class string "double",
					// INPUT_INTRO gives "input.double" and any other parent gives "output.double".
					if("INPUT_INTRO".equals(parentElement.getTagName()))
						iconType="input.";
					else
						iconType="output.";
					paramElement.setAttribute("icon", iconType + calcPort.getDataClassString());
					element.appendChild(paramElement);
				}
			}
		}
		
	}

	

}
