/*
 * Holds an XMLElement scheduler configuration as a property value and fires a "value" change event
 * whenever it is set. Every instance is given the same shared editor and renderer. The value can
 * be set only as an object, because text input is always rejected.
 */
package it.velrotix.integration.schedulingprj.props;

import it.velrotix.util.props.AbstractProperty;
import it.velrotix.util.props.DefaultStorage;
import it.velrotix.util.props.GetSetStorage;
import it.velrotix.util.props.Storage;

import javax.swing.table.TableCellRenderer;

import nanoxml.XMLElement;

public class SchedulerPropertyImpl extends AbstractProperty implements
        SchedulerProperty {
	
    private final static TableCellRenderer DEFAULT_RENDERER = new SchedulerPropertyRenderer();
    /**
     * Static fields, so one editor and one renderer serve every property of this type.
     */
    private static SchedulerPropertyEditor DEFAULT_EDITOR = new SchedulerPropertyEditor();
    
    private XMLElement value;

    /**   
     * Creates a new instance of SchedulerPropertyImpl
     */
    public SchedulerPropertyImpl(final String id, final Storage storage,
            final String label) {
        super(id, storage, label);
        load(false);
        setEditor(DEFAULT_EDITOR);
        setRenderer(DEFAULT_RENDERER);
    }

	public SchedulerPropertyImpl(String id, Object target, String propertyName,
            String label) {
        this(id, new GetSetStorage(target, propertyName, String.class), label);
    }

    //creates a property without a storage
    public SchedulerPropertyImpl(String id, String label) {
        this(id, (Storage)null, label);
    }

    //creates an editable property with a default value, the value is not saved
    public SchedulerPropertyImpl(String id, String def, String label) {
        this(id, new DefaultStorage(def), label);
    }

    /** 
     * notifies the listeners of a value change without old or new value
     * 
     */
    public void resetStoredPreferences() {
        // PropertyChangeSupport suppresses an event only when old and new values are equal and
        // non-null, so passing two nulls always delivers it.
        propertyChangeSupport.firePropertyChange("value", null, null);
    }

	public XMLElement getValue() {
		return (XMLElement) getValueAsObject();
	}

	public void setValue(XMLElement parameter) {
		setValueAsObject(parameter);
	}

	public Object getValueAsObject() {
		return value;
	}
	
	public String getValueAsText() {
		// A null value reads as an empty string; otherwise the whole XML tree is rendered as text.
		if (value == null) {
			return "";
		} else {
			return value.toTreeString();
		}
	}

	protected void innerSetValueAsObject(Object object) {
		XMLElement oldValue = value;
		// A non-null argument must be an XMLElement, or the cast throws ClassCastException.
		value = (XMLElement) object;
		propertyChangeSupport.firePropertyChange("value", oldValue,
				value);
	}

	protected void innerSetValueAsText(String text) {
		throw new UnsupportedOperationException();
	}

	public boolean isLegalObject(Object object) {
		return true;
	}

	/**
	 * Text never counts as legal, which matches innerSetValueAsText always throwing.
	 */
	public boolean isLegalText(String text) {
		return false;
	}

	public TableCellRenderer getDefaultRenderer() {
		return DEFAULT_RENDERER;
	}

}
