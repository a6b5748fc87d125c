package it.velrotix.integration.cygwin.workflow.gui.swing;

import it.velrotix.procint.workflow.DataNode;
import it.velrotix.procint.workflow.gui.swing.DataInputConnectorEditor;
import it.velrotix.util.props.Property;
import it.velrotix.util.props.StringPropertyImpl;
import it.velrotix.util.props.editor.CaseStringPropertyEditor;
import it.velrotix.workflow.Node;

/**
 * Stores connectors and eventual initial value from
 * the inputs of a {@link CygwinNode}.
 * <p>This editor will modify the default behaviour of its superclass
 * {@link DataInputConnectorEditor} by because the variable will be transformed in uppercase.</p>
 */
public class CygwinDataInputConnectorEditor extends DataInputConnectorEditor {

    private CaseStringPropertyEditor caseEditor;       // A case editor

    /**
     * Create the input value property for the given connector.
     * @param fromNode The connector node
     */
    @Override
    protected Property createAccessory(final Node fromNode) {
        // Only connectors coming from a DataNode are altered; any other source keeps the accessory
        // built by the superclass.
        Property accessory = super.createAccessory(fromNode);
        if (fromNode instanceof DataNode) {
            // For a DataNode source the superclass is expected to return a StringPropertyImpl.
            final StringPropertyImpl stringAccessory = (StringPropertyImpl) accessory;
            final String varName = stringAccessory.getValue().toUpperCase();
            // One uppercase editor is built on first use and shared by every accessory this
            // instance creates.
            if (caseEditor == null) {
                // Create UpperCase TextEditor and set the parameter name as default value to be
                // transformed in uppercase.
                caseEditor = new CaseStringPropertyEditor(true);
            }
            stringAccessory.setEditor(caseEditor);
            // The stored default is upper-cased too, not only later edits, e.g. "x" becomes "X".
            stringAccessory.setValue(varName);
        }
        return accessory;
    }
}
