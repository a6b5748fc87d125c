/*
 * Extends the shrinkwrap export dialog with one more boolean option, lightweight, and gives it its
 * own title. Each override calls super first and then handles the extra attribute, so the table,
 * loading, saving and the default element all carry it alongside the inherited options.
 */
package it.velrotix.integration.proengineer.workflow.gui.swing;

import it.velrotix.integration.proengineer.workflow.library.ProEngineerNodeManager;
import it.velrotix.util.props.BooleanProperty;
import it.velrotix.util.props.BooleanPropertyImpl;

import nanoxml.XMLElement;

public class ShrinkwrapPartExportDialog extends ShrinkwrapExportDialog {

    private static final String TITLE_LABEL = ProEngineerNodeManager
            .getString("proe.shrinkwrapexport.label.part.title");

    public static final String LIGHT_WEIGHT_ATTR = "lightweight";

    /**
     * Assigned in initProperties while the superclass constructor runs, so it must keep no
     * initializer, or it would be reset to null afterwards.
     */
    private BooleanProperty lightWeightProperty;

    private static final boolean LIGHT_WEIGHT_DEFAULT = true;

    private static final String LIGHT_WEIGHT_LABEL = ProEngineerNodeManager
            .getString("proe.shrinkwrapexport.label.lightweight");

    public ShrinkwrapPartExportDialog(String exportType) {
        super(exportType);
        // This takes effect because the window, which reads the title, is built only on the first
        // showDialog.
        setDialogTitle(TITLE_LABEL);
    }

    @Override
    protected void initProperties() {
        super.initProperties();
        lightWeightProperty = new BooleanPropertyImpl(LIGHT_WEIGHT_ATTR,
                LIGHT_WEIGHT_DEFAULT, LIGHT_WEIGHT_LABEL);
        categoryCoordSysInstructions.addProperty(lightWeightProperty);
    }

    @Override
    protected void loadXMLDetails() {
        // super sets loadedXML, which the next line reads.
        super.loadXMLDetails();

        lightWeightProperty
                .setValue(loadedXML.getBooleanAttribute(LIGHT_WEIGHT_ATTR,
                        LIGHT_WEIGHT_DEFAULT));
    }

    @Override
    protected void saveXMLDetails() {
        // super replaces xml with a new element, so the extra attribute can only be added after
        // that call.
        super.saveXMLDetails();
        xml.setBooleanAttribute(LIGHT_WEIGHT_ATTR, lightWeightProperty
                .getValue());
    }

    @Override
    public void setXMLDefaultValue(XMLElement xmlCustom) {
        super.setXMLDefaultValue(xmlCustom);
        // A custom default is left as given; if it lacks lightweight, loading falls back to
        // LIGHT_WEIGHT_DEFAULT.
        if (xmlCustom == null) {
            xmlDefault.setBooleanAttribute(LIGHT_WEIGHT_ATTR,
                    LIGHT_WEIGHT_DEFAULT);
        }
    }
}
