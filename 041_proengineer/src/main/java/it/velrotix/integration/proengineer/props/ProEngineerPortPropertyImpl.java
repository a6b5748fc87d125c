/*
 * Holds one ProEngineerPort as a property value, and its text form is nanoxml XML parsed into a
 * port. Each constructor resolves to the first one, which picks a storage and then calls
 * load(false). The storage is a getter/setter on a target object, a default string, or none.
 * getValue and setValue go through the generic object accessors, while the inner setters write the
 * field directly.
 */
package it.velrotix.integration.proengineer.props;

import it.velrotix.util.props.AbstractProperty;
import it.velrotix.util.props.DefaultStorage;
import it.velrotix.util.props.GetSetStorage;
import it.velrotix.util.props.Storage;

import javax.management.MalformedObjectNameException;
import javax.management.openmbean.OpenDataException;
import javax.swing.table.TableCellRenderer;

import nanoxml.XMLElement;

public class ProEngineerPortPropertyImpl extends AbstractProperty
	implements ProEngineerPortProperty {

	private ProEngineerPort value;

	public ProEngineerPortPropertyImpl(String id, Storage storage, String label) {
		super(id, storage, label);
		load(false);
	}

	public ProEngineerPortPropertyImpl(String id, Object target, String propertyName, String label) {
		// The storage type given for the target's property is String.
		this(id, new GetSetStorage(target, propertyName, String.class), label);
	}

	public ProEngineerPortPropertyImpl(String id, String label) {
		// The cast is needed because a bare null would be ambiguous between the Storage and the
		// String three-argument constructors.
		this(id, (Storage) null, label);
	}

	public ProEngineerPortPropertyImpl(String id, String def, String label) {
		this(id, new DefaultStorage(def), label);
	}

	
	public ProEngineerPort getValue() {
		return (ProEngineerPort) getValueAsObject();
	}

	
	public void setValue(ProEngineerPort value) {
		setValueAsObject(value);
	}

	
	public Object getValueAsObject() {
		return value;
	}

	
	public String getValueAsText() {
		// A null value is shown as empty text, and innerSetValueAsText turns empty text back into
		// null.
		if (value == null) return "";
		return value.toString();
	}

	protected void innerSetValueAsObject(Object object) {
		// A non-null object that is not a ProEngineerPort throws ClassCastException, and null
		// clears the value.
		this.value = (ProEngineerPort) object;
	}

	/**
	 * Null or blank text clears the value. Other text is parsed into a port; when construction
	 * fails, the value becomes null.
	 */
	protected void innerSetValueAsText(String text) {
		ProEngineerPort parsedValue = null;
		if (text != null && text.trim().length() > 0) {
			XMLElement xml = new XMLElement();
			xml.parseString(text);
			try {
				parsedValue = new ProEngineerPort(xml);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (MalformedObjectNameException e) {
				e.printStackTrace();
			} catch (OpenDataException e) {
				e.printStackTrace();
			}
		}
		this.value = parsedValue;
	}

	
	public boolean isLegalObject(Object object) {
		return true;  
	}

	
	public boolean isLegalText(String text) {
		if(text != null && text.trim().length()>0){
			XMLElement xml = new XMLElement();
			xml.parseString(text);
			return true;   
		}
		return true;
	}

	
	public TableCellRenderer getDefaultRenderer() {
		return null;
	}
}
