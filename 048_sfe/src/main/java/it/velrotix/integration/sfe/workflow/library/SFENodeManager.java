/*
 * Registers SFE nodes with the workflow node library. It supplies the node and job classes, a
 * shared configuration editor, toolbar icons, help set, license key and preferences, with text and
 * paths read from one resource bundle. File formats for model, con, info and mac files are built
 * from bundle strings when the class loads. A file accepted by canImportFile becomes a new node at
 * the drop point, is added to the model and then has the file attached.
 */
package it.velrotix.integration.sfe.workflow.library;

import it.velrotix.integration.sfe.SFEUtils;
import it.velrotix.integration.sfe.job.SFEJob;
import it.velrotix.integration.sfe.workflow.SFENode;
import it.velrotix.integration.sfe.workflow.swing.SFEGNodeEditor;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.OSUtils;
import it.velrotix.util.export.FileFormat;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.WorkflowModelVetoException;
import it.velrotix.workflow.gui.swing.NodeConfigurationEditor;
import it.velrotix.workflow.gui.swing.WorkflowCanvas;
import it.velrotix.workflow.library.IntegrationNodeManager;
import it.velrotix.workflow.library.NodeLibrary;

import java.awt.Point;
import java.io.File;
import java.util.ResourceBundle;

import javax.help.HelpSet;
import javax.help.HelpSetException;
import javax.swing.Icon;
import javax.swing.ImageIcon;

public class SFENodeManager extends IntegrationNodeManager {

	private static final ClassLoader CLASS_LOADER = SFENodeManager.class.getClassLoader();

	/**
	 * Must be declared before the static fields that call getString, since static initializers run
	 * in source order; a missing key throws MissingResourceException and the class fails to
	 * initialize.
	 */
	private static final ResourceBundle RESOURCES = ResourceBundle.getBundle("it.velrotix.integration.sfe.resources.sfe");

	private static final String TOOLTIP = getString("sfe.tooltip");

	/**
	 * Created on the first call to getNodeConfigurationEditor and reused by every later call
	 * across all instances.
	 */
	private static NodeConfigurationEditor EDITOR;

	private static final String LICENSE_KEY = "sfe";

	public static final FileFormat SFE_MODEL_FILE_FORMAT = new FileFormat(getString("sfe.file.model.filter.sfe"), "SFECmod", null, false);
	public static final FileFormat SFE_CON_FILE_FORMAT = new FileFormat(getString("sfe.file.con.filter.sfe"), "con", null, false);
	public static final FileFormat SFE_INFO_FILE_FORMAT = new FileFormat(getString("sfe.file.info.filter.sfe"), "info", null, false);
	public static final FileFormat SFE_MAC_FILE_FORMAT = new FileFormat(getString("sfe.file.mac.filter.sfe"), "mac", null, false);
	
	private static final String HELPSET = getString("sfe.helpset");

	public static String getString(String key) {
		return RESOURCES.getString(key);
	}

	public static ImageIcon getIcon(String key) {
		// The bundle value is a classpath resource path, resolved through this class's loader.
		return new ImageIcon(CLASS_LOADER.getResource(getString(key)));
	}
	
	@Override
	public HelpSet getHelpSet() throws HelpSetException {
		return new HelpSet(CLASS_LOADER, HelpSet.findHelpSet(CLASS_LOADER, HELPSET));
	}

	@Override
	public NodeConfigurationEditor getNodeConfigurationEditor() {
		if (EDITOR == null)
			EDITOR = new SFEGNodeEditor();

		return EDITOR;
	}

	@Override
	public Class<SFENode> getNodeClass() {
		return SFENode.class;
	}

	@Override
	public Class<SFEJob> getJobClass() {
		return SFEJob.class;
	}

	@Override
	public String getDescriptorName() {
		return TOOLTIP;
	}

	@Override
	public String getGroupID() {
		return NodeLibrary.GROUP_CAE;
	}

	@Override
	public String getLicenseKey() {
		return LICENSE_KEY;
	}

	@Override
	public boolean addToToolBar() {
		return true;
	}

	@Override
	public Icon getToolBarNormalIcon() {
		return SFENode.ICON24;
	}

	@Override
	public Icon getToolBarSmallIcon() {
		return SFENode.ICON16;
	}

	@Override
	public IntegrationUtils getPreferences() {
		return SFEUtils.getInstance();
	}

    public Node importFile(final WorkflowCanvas workflow, Point point, File file) throws WorkflowModelVetoException {
        // The node takes the canvas geometry and subsystem id and sits at the point's x and y.
        final SFENode sfeNode = new SFENode(workflow.getWorkflowModel().getWorkflowGeometry(), workflow.getSubsystemId().intValue(), point.x, point.y);
        workflow.getWorkflowModel().addNode(sfeNode);
        // Runs only after addNode succeeds; a veto exception leaves the file unset and returns no
        // node.
        sfeNode.setConFile(file);
        return sfeNode;
    }
    
    @Override
    public boolean canImportFile(File file) {
        // Compares against a dot plus the con format's extension; String.endsWith is
        // case-sensitive, so letter case must match exactly.
        return file.getName().endsWith('.' + SFE_CON_FILE_FORMAT.getExtension());
    }

    /**
     * Accepts every OS family.
     */
    public boolean isOSValid(OSUtils.OSFamily os) {
        return true;
    }

}
