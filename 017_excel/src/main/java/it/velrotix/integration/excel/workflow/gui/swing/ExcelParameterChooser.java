/*
 * Adds spreadsheet cells from the node's Excel ports to the introspection XML of a parameter
 * chooser. loadIntrospection takes the superclass result, finds its INPUT_INTRO and OUTPUT_INTRO
 * children, and passes each input and output port to portToIntroElement. That method files each
 * cell as a PARAMETER under a WORKBOOK element (no sheet) or a SHEET element matched by name.
 * Missing groups and parameters are created for plain addresses, while named addresses are only
 * filed under groups that already exist.
 */
package it.velrotix.integration.excel.workflow.gui.swing;

import it.velrotix.grid.GridApplicationNode;
import it.velrotix.integration.excel.workflow.ExcelPort;
import it.velrotix.integration.utils.parameterchooser.DefaultParameterChooser;
import it.velrotix.integration.utils.parameterchooser.decorator.ParameterChooserDecorator;
import it.velrotix.util.XMLUtils;
import it.velrotix.util.props.SpreadsheetAddress;
import it.velrotix.workflow.Port;
import it.velrotix.workflow.gui.swing.WorkflowEditor;

import org.w3c.dom.Element;

public class ExcelParameterChooser extends DefaultParameterChooser {

    private static final long serialVersionUID = 2200294942160491750L;
    public static final String SHEET_ATTR = "sheet";
    public static final String RANGE_ATTR = "range";
    
    public ExcelParameterChooser(ParameterChooserDecorator parChoDecorator, 
        GridApplicationNode applicationNode, WorkflowEditor parent) {

        super(parChoDecorator, applicationNode, parent);
        
    }
    
    /**
     * Returns the element built by the superclass after changing it in place, with forceRefresh
     * passed on unchanged.
     */
    @Override
    protected Element loadIntrospection(boolean forceRefresh) {
        final Element result = super.loadIntrospection(forceRefresh);
        final Element inputIntro = XMLUtils.getChildElementByTagName(result, "INPUT_INTRO");
        final Element outputIntro = XMLUtils.getChildElementByTagName(result, "OUTPUT_INTRO");

        // 1 = input ports, 3 = output ports
        for (final Port iport : getApplicationNode().getPorts(1)) {
            portToIntroElement(inputIntro, iport);
        }
        for (final Port oport : getApplicationNode().getPorts(3)) {
            portToIntroElement(outputIntro, oport);
        }
        
        return result;
    }

    /**
     * Ports that are not ExcelPort, and ports whose address is null or empty, add nothing. Lookups
     * by name run before any creation, so two ports with the same sheet and address share one
     * PARAMETER entry.
     */
    private void portToIntroElement(Element parentElement, Port port) {
        if (port instanceof ExcelPort) {
            ExcelPort excelPort = (ExcelPort) port;
            SpreadsheetAddress spreadsheetAddress = excelPort.getSpreadsheetAddress();
            
            String sheet = spreadsheetAddress.getWorksheet();
            String address = spreadsheetAddress.getAddress();
            
            if(address==null || address.isEmpty()) {
                return;
            }
            
            Element element = null;
            // An empty worksheet name marks a workbook-level address, so all such cells share the
            // single WORKBOOK child.
            if(sheet.isEmpty()) {
                element = XMLUtils.getChildElementByTagName(parentElement, "WORKBOOK");
                // For a named address (isName true) no group is created, and element stays null
                // when none exists yet.
                if(element==null && !spreadsheetAddress.isName()) {
                    element = parentElement.getOwnerDocument().createElement("WORKBOOK");
                    element.setAttribute("name", "Workbook");
                    element.setAttribute("icon", "workbook");
                    parentElement.appendChild(element);
                }
            } else {
                element = XMLUtils.getChildElementByAttributeValue(parentElement, "SHEET", "name", sheet);
                if(element==null && !spreadsheetAddress.isName()) {
                    element = parentElement.getOwnerDocument().createElement("SHEET");
                    element.setAttribute("name", sheet);
                    element.setAttribute("icon", "sheet");
                    parentElement.appendChild(element);
                }
            }
            
            // element is null only in the named-address case above, and then the port is skipped.
            if(element!=null) {
                Element paramElement = XMLUtils.getChildElementByAttributeValue(element, "PARAMETER", "name", address);
                if(paramElement==null && !spreadsheetAddress.isName()) {
                    paramElement = parentElement.getOwnerDocument().createElement("PARAMETER");
                    paramElement.setAttribute("name", address);
                    paramElement.setAttribute("label", excelPort.getSpreadsheetAddress().getAddress());
                    paramElement.setAttribute("datatype", excelPort.getDataClassString());
                    String iconType;
                    // The icon prefix follows the parent tag, so an input port whose data class
                    // string is D gets the icon "input.D".
                    if ("INPUT_INTRO".equals(parentElement.getTagName())) {
                        iconType = "input.";
                    } else {
                        iconType = "output.";
                    }
                    paramElement.setAttribute("icon", iconType + excelPort.getDataClassString());
                    element.appendChild(paramElement);
                }
            }
        }
    }
        
}
