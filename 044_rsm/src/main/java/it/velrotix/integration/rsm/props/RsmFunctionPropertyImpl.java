/*
 * Holds an RsmFunction in memory as a property that can be edited only as an object. Typed
 * getValue and setValue pass through the generic object accessors. Each change is announced as a
 * "value" property change carrying the old and new values. The text form is for display only,
 * because text input is always refused.
 */
package it.velrotix.integration.rsm.props;

import it.velrotix.frontier.rsm.RsmFunction;
import it.velrotix.util.props.AbstractProperty;
import it.velrotix.util.props.DefaultStorage;
import it.velrotix.util.props.GetSetStorage;
import it.velrotix.util.props.Storage;

import javax.swing.table.TableCellRenderer;

public class RsmFunctionPropertyImpl extends AbstractProperty implements RsmFunctionProperty {
    
    /**
     * A single renderer shared by every instance: the constructor installs it, and
     * getDefaultRenderer returns it.
     */
    private static final TableCellRenderer DEFAULT_RENDERER = new RsmFunctionRenderer();
    private RsmFunction value;

    public RsmFunctionPropertyImpl(String id, Storage storage, String label) {
        super(id, storage, label);
        load(false);
        setRenderer(DEFAULT_RENDERER);
    }

    public RsmFunctionPropertyImpl(String id, Object target, String propertyName, String label) {
        // Builds get/set storage for the named property of the target, typed as String.
        this(id, new GetSetStorage(target, propertyName, String.class), label);
    }

    public RsmFunctionPropertyImpl(String id, String label) {
        // The cast picks the Storage constructor, which the (String, String, String) overload
        // would otherwise make ambiguous.
        this(id, (Storage) null, label);
    }

    public RsmFunctionPropertyImpl(String id, String def, String label) {
        this(id, new DefaultStorage(def), label);
    }
    
    public RsmFunction getValue() {
        return (RsmFunction) getValueAsObject();
    }

    public void setValue(RsmFunction parameter) {
        setValueAsObject(parameter);
    }
    
    public Object getValueAsObject() {
        return value;
    }
    
    /**
     * Renders "output variable=function name", for example "y=quad" for output y and function
     * quad, or an empty string when no function is set.
     */
    public String getValueAsText() {
        if (value == null) {
            return "";
        }
        return value.getOutputVariableName() + "=" + value.getName();
    }

    protected void innerSetValueAsObject(Object object) {
        Object oldValue = value;
        // Throws ClassCastException for anything that is not an RsmFunction, although
        // isLegalObject accepts every object.
        value = (RsmFunction) object;
        propertyChangeSupport.firePropertyChange("value", oldValue, value);
    }

    protected void innerSetValueAsText(String text) {
        throw new UnsupportedOperationException();
    }

    public boolean isLegalObject(Object object) {
        return true;
    }

    /**
     * Text is never legal, matching innerSetValueAsText, which throws.
     */
    public boolean isLegalText(String text) {
        return false;
    }
    
    public TableCellRenderer getDefaultRenderer() {
        return DEFAULT_RENDERER;
    }

}
