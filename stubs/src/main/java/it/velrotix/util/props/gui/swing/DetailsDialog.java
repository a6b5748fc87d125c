package it.velrotix.util.props.gui.swing;

import java.awt.Component;

import nanoxml.XMLElement;

/**
 * Host stand-in: DetailsDialog of the workflow platform, a dialog editing the details of an option
 * kept as one XML element (see BooleanXMLPropertyImpl).
 */
public interface DetailsDialog
{
	/** The title of a details dialog that names none. */
	String DIALOG_TITLE = "Details";

	/** Shows the details of the element (null: the defaults). @return 0 when closed with OK */
	int showDialog(Component parent, XMLElement xml);

	String getDialogTitle();

	/** @return the element as edited, after OK */
	XMLElement getXMLValue();

	XMLElement getXMLDefaultValue();

	/** @param xmlDefault the details shown for no element, null for the dialog's own */
	void setXMLDefaultValue(XMLElement xmlDefault);
}
