package it.velrotix.integration.excel.workflow;

import it.velrotix.integration.utils.props.IntegrationPort;
import it.velrotix.util.props.SpreadsheetAddress;

import java.lang.reflect.InvocationTargetException;

import javax.management.MalformedObjectNameException;
import javax.management.openmbean.OpenDataException;

import nanoxml.XMLElement;

import org.w3c.dom.Element;

/**
 * Excel specific port
 */
public class ExcelPort extends IntegrationPort {

	/**
	 * XML attribute holding the spreadsheet range of the port
	 */
	public static final String SPREADSHEET_ATTR = "spreadsheet";
	
	/**
	 * Set once in each constructor and never replaced.
	 */
	private final SpreadsheetAddress spreadsheet;
	
	/**
	 * Create an excel port with specified data class and value
	 * @param dataClass class of the data stored in the port
	 * @param value value of the port
	 */
	public ExcelPort(Class dataClass, SpreadsheetAddress value) {
		// The address string becomes the port value. A null address throws NullPointerException.
		super(dataClass, value.getAddress());
		spreadsheet = value;
	}
	/**
	 * Create an excel port from the given element
	 * @param element XML element containing port data
	 * @throws OpenDataException 
	 * @throws MalformedObjectNameException
	 * @throws ClassNotFoundException 
	 */
	public ExcelPort(Element element) throws OpenDataException, MalformedObjectNameException, ClassNotFoundException{
		super(element);
		// When built from a DOM element, the address is rebuilt from the port name.
		spreadsheet = new SpreadsheetAddress(2, getName());		
	}
	
	/**
	 * Create an excel port from the given XML element
	 * @param xml XML element containing port data
	 * @throws Exception if errors occur during reading
	 */
	public ExcelPort(XMLElement xml) throws Exception {
		super(xml);
		// A missing attribute yields an address built from the empty string.
		String value = xml.getStringAttribute(SPREADSHEET_ATTR, "");
	
		spreadsheet = new SpreadsheetAddress(2, value);
	}
	
	public XMLElement toXMLElement() {
		XMLElement xml = super.toXMLElement();
		// Always written, so the XML constructor can read it back.
		xml.setStringAttribute(SPREADSHEET_ATTR, spreadsheet.getAddress());
		return xml;
	}

	/**
	 * @return Spreadsheet address
	 */
	public SpreadsheetAddress getSpreadsheetAddress() {
		return spreadsheet;
	}
	
	/**
	 * Equality rests on the name alone. An ExcelPort can therefore equal any IntegrationPort with
	 * the same name, and hashCode hashes that same name.
	 */
	public boolean equals(final Object obj) {
		if (obj instanceof IntegrationPort){
			IntegrationPort objPort = (IntegrationPort) obj;

			return this.getName().equals(objPort.getName());
		}
		return false;
	}

	public int hashCode() {
		if (getName() == null){
			return 0;
		}
		return getName().hashCode();
	}
	
	public IntegrationPort calculatePort(Element introTreeNode) throws ClassNotFoundException,
			NoSuchMethodException, InstantiationException, IllegalAccessException,
			InvocationTargetException {

		return super.calculatePort(introTreeNode);
	}
}
