/*
 * Keeps the send-mail address-book defaults, built once and held in static fields: one category,
 * placed under the address-book and send-mail labels, with three address-book properties for the
 * server account, the sender and the recipient. getAddressBookDefaults builds the PropertiesInfo
 * and the three property fields together on the first call; every later call returns the same
 * object. The three getters use a null propertyInfo to tell that nothing has been built yet, build
 * it in that case, and then return the value currently stored for their property as an XMLElement.
 */
package it.velrotix.integration.sendmail;

import it.velrotix.integration.sendmail.workflow.library.SendMailNodeManager;
import it.velrotix.util.props.AddressBookPropertyImpl;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.LocalMachineStorage;
import it.velrotix.util.props.PropertiesInfo;
import it.velrotix.util.props.gui.swing.AddressesDatabase;

import nanoxml.XMLElement;

public class SendMailUtils
{
	private static final String SENDMAIL_LABEL = SendMailNodeManager
			.getString("sendmail.label");
	private static final String ADDRESSBOOK_LABEL = AddressesDatabase.ADDRESSBOOK_PREFERENCES_LABEL;
	/**
	 * Two-level category path. The address-book preferences label comes first and the send-mail
	 * label second, so these defaults appear nested under the address book.
	 */
	public static final String[] SENDMAIL_PATH = new String[] {
			SendMailUtils.ADDRESSBOOK_LABEL, SendMailUtils.SENDMAIL_LABEL };
	private static final String ACCOUNT_PROP_KEY = "sendmail.serveraccount";
	private static final String FROM_PROP_KEY = "sendmail.fromaddress";
	private static final String TO_PROP_KEY = "sendmail.toaddress";

	public static final String ACCOUNT_LABEL = SendMailNodeManager
			.getString("sendmail.server.account");
	public static final String FROM_LABEL = SendMailNodeManager
			.getString("sendmail.address.from");
	public static final String TO_LABEL = SendMailNodeManager
			.getString("sendmail.address.to");

	/**
	 * Stays null until the first build. The getters take a non-null value to mean that the three
	 * property fields below are also set.
	 */
	private static PropertiesInfo propertyInfo = null;
	private static AddressBookPropertyImpl accountProperty = null;
	private static AddressBookPropertyImpl fromProperty = null;
	private static AddressBookPropertyImpl toProperty = null;

	/**
	 * Builds the whole structure only on the first call and then returns the cached instance. Each
	 * property gets its own LocalMachineStorage bound to this class, and its renderer is set to
	 * its own default renderer before it is added to the category.
	 */
	public static PropertiesInfo getAddressBookDefaults()
	{
		if (SendMailUtils.propertyInfo == null)
		{

			SendMailUtils.propertyInfo = new PropertiesInfo();
			Category addressBookDefaults = new Category(
					SendMailUtils.SENDMAIL_PATH, "");
			// Only the account property passes "mailserveraddress" as its fourth argument; the
			// sender and recipient properties both pass "contactaddress".
			SendMailUtils.accountProperty = new AddressBookPropertyImpl(
					SendMailUtils.ACCOUNT_PROP_KEY,
					new LocalMachineStorage(SendMailUtils.class, 0),
					SendMailUtils.ACCOUNT_LABEL, "mailserveraddress");
			SendMailUtils.accountProperty
					.setRenderer(SendMailUtils.accountProperty
							.getDefaultRenderer());
			SendMailUtils.fromProperty = new AddressBookPropertyImpl(
					SendMailUtils.FROM_PROP_KEY, new LocalMachineStorage(
							SendMailUtils.class, 0), SendMailUtils.FROM_LABEL,
					"contactaddress");
			SendMailUtils.fromProperty
					.setRenderer(SendMailUtils.fromProperty
							.getDefaultRenderer());
			SendMailUtils.toProperty = new AddressBookPropertyImpl(
					SendMailUtils.TO_PROP_KEY, new LocalMachineStorage(
							SendMailUtils.class, 0), SendMailUtils.TO_LABEL,
					"contactaddress");
			SendMailUtils.toProperty.setRenderer(SendMailUtils.toProperty
					.getDefaultRenderer());

			addressBookDefaults.addProperty(SendMailUtils.accountProperty);
			addressBookDefaults.addProperty(SendMailUtils.fromProperty);
			addressBookDefaults.addProperty(SendMailUtils.toProperty);

			SendMailUtils.propertyInfo.addCategory(addressBookDefaults);

		}
		return SendMailUtils.propertyInfo;
	}

	/**
	 * Builds the defaults if needed so that accountProperty is not null, then returns its stored
	 * value. getFromContact and getToContact below follow the same pattern for their own
	 * properties.
	 */
	public static XMLElement getServerAccount()
	{
		if (SendMailUtils.propertyInfo == null)
		{
			SendMailUtils.getAddressBookDefaults();
		}
		return SendMailUtils.accountProperty.getValue();
	}

	public static XMLElement getFromContact()
	{
		if (SendMailUtils.propertyInfo == null)
		{
			SendMailUtils.getAddressBookDefaults();
		}
		return SendMailUtils.fromProperty.getValue();
	}

	public static XMLElement getToContact()
	{
		if (SendMailUtils.propertyInfo == null)
		{
			SendMailUtils.getAddressBookDefaults();
		}
		return SendMailUtils.toProperty.getValue();
	}

}
