package it.velrotix.integration.spaceclaim.workflow.gui.swing;

import it.velrotix.integration.spaceclaim.props.SpaceClaimPort;
import it.velrotix.integration.spaceclaim.workflow.library.SpaceClaimNodeManager;
import it.velrotix.integration.utils.TreeFinder;
import it.velrotix.integration.utils.parameterchooser.decorator.DefaultDecorator;
import it.velrotix.integration.utils.props.IntegrationPort;
import it.velrotix.plaf.LookAndFeelUtils;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.gui.swing.CategoryTable;

import java.awt.Color;
import java.io.File;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

import org.w3c.dom.Element;

/**
 * Represents the SpaceClaim Parameter Chooser.
 *
 */


public class SpaceClaimParameterChooser extends DefaultDecorator {

    /**
     * Dialog outcome codes. ERROR_OPTION is negative so it can never be confused with either of
     * the two positive user choices.
     */
    public static final int APPROVE_OPTION = 1;
    public static final int CANCEL_OPTION = 2;
    public static final int ERROR_OPTION = -1;

    /**
     * The dialog.
     */
    private JDialog dialog;

    /**
     * The Introspection tree.
     */
    private JTree introspectionTree;

    /**
     * The Introspection tree nodes.
     */
    private Vector<DefaultMutableTreeNode> treeNodes;

    /**
     * The refresh introspection button.
     */
    private JButton refreshIntrospectionButton;

    /**
     * The ok button.
     */
    private JButton okButton;

    /**
     * The cancel button.
     */
    private JButton cancelButton;

    /**
     * The text field showing the selected parameter long path.
     */
    private JTextField jtextPath;

    /**
     * The parameter category.
     */
    private Category detailsCategory;

    /**
     * The category panel.
     */
    private CategoryTable categoryPanel;
    /**
     * The selected IntegrationPort.
     */
    private SpaceClaimPort selectedParameter;

    /**
     * TRUE if the selected parameter is an input. FALSE otherwise.
     */
    private boolean isInput;

    /**
     * Represents the Parameter Chooser result.
     */
    private int result;

    /**
     * The Introspection.
     */
    private Element xmlIntro;

    /**
     * The SpaceClaim node temporary directory.
     */
    private File tempDir;

    /**
     * The SpaceClaim model file.
     */
    private File modelFile;

    /**
     * The TreeFinder.
     */
    private TreeFinder finder;

    /**
     * TRUE if the installation uses Grid. FALSE otherwise.
     */
    private boolean useGrid;
    /**
     * The GUI's boundaries color.
     */
    private static final Color DARK_LINE_COLOR = LookAndFeelUtils.CONTROL_DARK_SHADOW_COLOR;
    /**
     * The labels background color.
     */
    private static final Color LABEL_BG = LookAndFeelUtils.CONTROL_COLOR;

    /**
     * The tree SELECTED ICON.
     */
    private static final Icon SELECTED_ICON = SpaceClaimNodeManager.getIcon("spaceclaim.tree.icon.selected");

    /**
     * The labels defined in the SpaceClaim resource bundle.
     */
    private static final String REFRESH_INTROSPECTION_LABEL = SpaceClaimNodeManager.getString("spaceclaim.label.intro.refresh");
    /**
     * These labels are looked up while the class initializes. A key absent from the SpaceClaim
     * bundle throws MissingResourceException there, so the class fails to load rather than showing
     * a blank label.
     */
    private static final String INTROSPECTION_OF_LABEL = SpaceClaimNodeManager.getString("spaceclaim.label.intro.of");
    private static final String SELECTED_PARAMETER_LABEL = SpaceClaimNodeManager.getString("spaceclaim.label.parameter.selected");
    private static final String CANNOT_PARSING_INTRO = SpaceClaimNodeManager.getString("spaceclaim.intro.error.xml.parsing");
    private static final String DETAILS_LABEL = SpaceClaimNodeManager.getString("spaceclaim.label.details.title");

    /**
     * The default root icon.
     */
    private static final Icon COMMON_ROOT_ICON = SpaceClaimNodeManager.getIcon("spaceclaim.icon.16");

    /**
     * Returns the requested resource.
     *
     * @param key the requested resource key.
     * @return the requested resource.
     */
    @Override
    public String getStringFromResource(String key) {
        // Delegates to the SpaceClaim bundle, so a missing key throws MissingResourceException
        // rather than returning null.
        return SpaceClaimNodeManager.getString(key);
    }

    /**
     * Returns the requested icon.
     *
     * @param key the requested icon key.
     * @return the requested icon.
     */
    @Override
    public Icon getIconFromResource(String key) {
        // The key names a bundle entry whose value is a classpath path. See
        // SpaceClaimNodeManager.getIcon for what happens when either is missing.
        return SpaceClaimNodeManager.getIcon(key);
    }

    /**
     * Returns the IntegrationPort's class definition
     *
     * @return the IntegrationPort's class definition
     */

    public Class<? extends IntegrationPort> getIntegrationPortClass() {
        // Kept consistent with the declared type of selectedParameter.
        return SpaceClaimPort.class;
    }

}
