package it.velrotix.util.props.gui.swing;

/** Host stand-in: AddressesDatabase of the workflow platform, the address book; here only the label of its preferences. */
public class AddressesDatabase
{
	public static final String ADDRESSBOOK_PREFERENCES_LABEL = "Address Book";
}
