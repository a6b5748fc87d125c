/*
 * Holds a workflow NamePort as a property value for tables. The port lives in this class's own
 * field rather than in the storage passed to the superclass, its text form is the port's XML, and
 * text input is not parsed back. Every constructor chains to the storage-based one, which loads
 * and then installs the renderer.
 */
package it.velrotix.integration.easydriver.prop;

import it.velrotix.util.props.AbstractProperty;
import it.velrotix.util.props.DefaultStorage;
import it.velrotix.util.props.GetSetStorage;
import it.velrotix.util.props.Property;
import it.velrotix.util.props.Storage;
import it.velrotix.workflow.NamePort;
import it.velrotix.workflow.Node;

import javax.swing.table.TableCellRenderer;

public class EasyDriverProperty extends AbstractProperty implements Property 
{
    /**
     * An instance field, so each property gets its own renderer object, which getDefaultRenderer
     * also returns.
     */
    private EasyDriverRenderer DEFAULT_RENDERER = new EasyDriverRenderer();
    private NamePort          value;

    public EasyDriverProperty(String id, Storage store, String name) {
        super(id, store, name);
        load(false);
        setRenderer(DEFAULT_RENDERER);
    }

    public EasyDriverProperty(Node node) {
        this(node.getName(), node.getName());
    }

    public EasyDriverProperty(Node node, String name) {
        this(node.getName(), name);
    }

    public EasyDriverProperty(String id, Object object, String string,
            String name) {
        this(id, new GetSetStorage(object, string, String.class), name);
    }

    public EasyDriverProperty(String id, String name) {
        // The cast to String selects the String-storage constructor over the Storage one, leaving
        // the storage initialised with null.
        this(id, (String)null, name);
    }

    public EasyDriverProperty(String id, String string, String name) {
        this(id, new DefaultStorage(string), name);
    }

    public NamePort getValue() {
        return (NamePort) getValueAsObject();
    }

    public void setValue(NamePort p) {
        setValueAsObject(p);
    }

    /**
     * @see Property#getValueAsObject()
     */
    public Object getValueAsObject() {
        return value;
    }

    public String getValueAsText() {
        // With no port set, the text is empty rather than null.
        String returnValue = ""; 
        if (this.value!=null){
        	returnValue =value.toXMLElement().toString(); 
        }
        return returnValue;
    }

    protected void innerSetValueAsObject(Object value) {
        // A non-null object that is not a NamePort raises ClassCastException here; null clears the
        // port.
        this.value = (NamePort) value;
    }

    protected void innerSetValueAsText(String string) {
    }

    public boolean isLegalObject(Object object) {
        return true;
    }

    public boolean isLegalText(String string) {
        return true;
    }

    public TableCellRenderer getDefaultRenderer() {
        return DEFAULT_RENDERER;
    }

}
