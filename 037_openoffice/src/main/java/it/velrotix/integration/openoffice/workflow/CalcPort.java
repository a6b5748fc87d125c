package it.velrotix.integration.openoffice.workflow;

import it.velrotix.integration.utils.props.IntegrationPort;
import it.velrotix.util.props.SpreadsheetAddress;

import javax.management.MalformedObjectNameException;
import javax.management.openmbean.OpenDataException;

import nanoxml.XMLElement;

import org.w3c.dom.Element;

/**
 * Class for representing a single port (ie an entry or an exit)
 * for a Calc node. Some functionalities are inherited from the
 * base class <code>IntegrationPort</code>.
 *
 */

public class CalcPort extends IntegrationPort {

    public static final String SPREADSHEET_ATTR = "spreadsheet";

    private final SpreadsheetAddress spreadsheet;

    /**
     *
     * @param dataClass the class to be exchanged
     * @param value the SpreadsheetAddress to be initialized to
     */
    public CalcPort(Class dataClass, SpreadsheetAddress value) {
        // The port name is the address text, so value must not be null.
        super(dataClass, value.getAddress());
        this.spreadsheet = value;
    }

    /**
     * A port read from an XML element; its name is used as the spreadsheet address.
     * @param element the xml element to read the port from
     */
    public CalcPort(Element element) throws OpenDataException, MalformedObjectNameException, ClassNotFoundException {
        super(element);
        // No separate address is stored in this form, so the address is derived from the port
        // name.
        this.spreadsheet = new SpreadsheetAddress(1, getName());
    }

    public CalcPort(XMLElement xml) throws Exception {
        super(xml);
        // A missing attribute yields an address over the empty string, never null.
        String value = xml.getStringAttribute(SPREADSHEET_ATTR, "");
        this.spreadsheet = new SpreadsheetAddress(1, value);
    }

    public XMLElement toXMLElement() {
        XMLElement xml = super.toXMLElement();
        xml.setStringAttribute(SPREADSHEET_ATTR, spreadsheet.getAddress());
        return xml;
    }

    /**
     *
     * @return the SpreadsheetAddress instance inside the port
     */
    public SpreadsheetAddress getSpreadsheetAddress() {
        return spreadsheet;
    }

    /**
     * Equality depends on the name alone, against any IntegrationPort; the spreadsheet address is
     * ignored.
     */
    public boolean equals(Object obj) {
        if (obj instanceof IntegrationPort) {
            IntegrationPort objPort = (IntegrationPort) obj;
            return getName().equals(objPort.getName());
        }
        return false;
    }

    /**
     * Hashes the name only, to stay consistent with equals; a null name hashes to 0.
     */
    public int hashCode() {
        if (getName() == null) {
            return 0;
        }
        return getName().hashCode();
    }
}
