/*
 * A parameter-chooser decorator for MetaPost nodes that builds on DefaultDecorator. It sends
 * string and icon lookups to MetaPostNodeManager's resources and reports MetaPostPort as its port
 * type. Its constants give the approve, cancel and error result codes and the labels and icons it
 * resolves from resource keys.
 */
package it.velrotix.integration.metapost.workflow.gui.swing;

import it.velrotix.integration.metapost.props.MetaPostPort;
import it.velrotix.integration.metapost.workflow.library.MetaPostNodeManager;
import it.velrotix.integration.utils.parameterchooser.decorator.DefaultDecorator;
import it.velrotix.integration.utils.props.IntegrationPort;
import it.velrotix.plaf.LookAndFeelUtils;
import it.velrotix.util.props.Category;

import java.awt.Color;
import java.io.File;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

import nanoxml.XMLElement;

public class MetaPostParameterChooser extends DefaultDecorator {

    /**
     * Result codes are 1 for approve and 2 for cancel, with -1 marking an error.
     */
    public static final int APPROVE_OPTION = 1;

    public static final int CANCEL_OPTION = 2;

    public static final int ERROR_OPTION = -1;

    private static final Icon SELECTED_ICON = MetaPostNodeManager.getIcon("metapost.tree.icon.checked");

    private static final String INTROSPECTION_OF_RESULT = MetaPostNodeManager.getString("metapost.intro.message.intro.result");

    private static final String INTROSPECTION_OF_UNKNOWN = MetaPostNodeManager.getString("metapost.intro.message.intro.unknown");

    private static final String REFRESH_INTROSPECTION_LABEL = MetaPostNodeManager.getString("metapost.intro.label.refresh");

    private static final String SELECTED_PARAMETER_LABEL = MetaPostNodeManager.getString("metapost.intro.label.selected");

    private static final String INTRO_ERROR = MetaPostNodeManager.getString("metapost.intro.error.xml.read");

    private static final String PARAMETER_LABEL = MetaPostNodeManager.getString("metapost.label.parameter.title");

    private static final String DETAILS_LABEL = MetaPostNodeManager.getString("metapost.label.details.title");

    private static final Icon COMMON_ROOT_ICON = MetaPostNodeManager.getIcon("metapost.icon.16");

    /**
     * Starts as null.
     */
    private XMLElement xmlIntrospection = null;

    private Category detailsCategory;

    private Category parametersCategory;

    private File nodeTempDir;

    private int result;

    private Vector<DefaultMutableTreeNode> treeNodes;

    private Class<?> dataType;

    private boolean isScalar;

    private static final Color DARK_LINE_COLOR = LookAndFeelUtils.CONTROL_DARK_SHADOW_COLOR;

    private static final Color LABEL_BG = LookAndFeelUtils.CONTROL_COLOR;

    /**
     * Keys are looked up in the MetaPost node manager's bundle, so any key the base decorator asks
     * for must exist there.
     */
    public String getStringFromResource(String key) {
        return MetaPostNodeManager.getString(key);
    }

    /**
     * Icons are resolved the same way, through the node manager.
     */
    public Icon getIconFromResource(String key) {
        return MetaPostNodeManager.getIcon(key);
    }

    /**
     * The port class returned here is MetaPostPort.
     */
    public Class<? extends IntegrationPort> getIntegrationPortClass() {
        return MetaPostPort.class;
    }
}
