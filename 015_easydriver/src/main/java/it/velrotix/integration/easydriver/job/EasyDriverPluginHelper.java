/*
 * Builds and configures EasyDriver job beans from an EasyDriverPluginNode. newBean copies the
 * node's per-file maps and rule lists into a fresh EasyDriverJobBean. After the superclass setup,
 * configureBean stages files from the node's folder under the product preferences directory: the
 * OS-specific driver script and the input templates go into the node's temp directory, and support
 * files go into the job directory. The staged driver and template locations are stored on the bean
 * as URIs made relative by the uriHandler.
 */
package it.velrotix.integration.easydriver.job;

import it.velrotix.integration.easydriver.workflow.EasyDriverPluginNode;
import it.velrotix.jobagent.integration.IntegrationJobBean;
import it.velrotix.procint.engine.IntegrationHelper;
import it.velrotix.util.IOUtils;
import it.velrotix.util.ProductUtils;

import java.io.File;
import java.net.URI;
import java.util.HashMap;

/**
 * Job bean service provider for EasyDriverPluginNode integrations.
 *  
 */
public class EasyDriverPluginHelper extends
		IntegrationHelper<EasyDriverPluginNode> {

	public EasyDriverPluginHelper(EasyDriverPluginNode applicationNode) {
		super(applicationNode);
	}

	/**
	 * Each call builds a new bean and hands over the maps and rule lists exactly as the node
	 * getters return them; the driver file and input templates are left for configureBean to set.
	 */
	public IntegrationJobBean newBean() throws Exception {

		EasyDriverJobBean jobBean = new EasyDriverJobBean();
		jobBean.setInputTabMap(applicationNode
				.getInputTabList());
		jobBean.setInputCharsetMap(applicationNode
				.getInputCharsetList());
		jobBean
				.setOutFileCharsetMap(applicationNode
						.getOutputCharsetList());
		jobBean.setOutFileNameMap(applicationNode
				.getOutFileNameList());
		jobBean.setTailMap(applicationNode.getTailMap());
		jobBean
				.setInputReplaceRules(applicationNode
						.getInputReplaceRules());
		jobBean
				.setOutputMiningRulesRulesMap(applicationNode
						.getOutputMiningRulesRulesMap());

		return jobBean;
	}

	public String getNodeManagerKey() {
		// The runtime class name is used. For a node named Solver1 of class EasyDriverPluginNode
		// the key is "it.velrotix.integration.easydriver.workflow.EasyDriverPluginNode.Solver1".
		return getApplicationNode().getClass()
				.getName()
				+ "." + getApplicationNode().getNodeName();
	} // getNodeManagerKey()

	/**
	 * Synchronized, so two configureBean calls on the same helper don't interleave their
	 * check-then-copy file steps. The cast below requires the bean to be an EasyDriverJobBean,
	 * such as one made by newBean.
	 */
	public synchronized void configureBean(IntegrationJobBean bean)
			throws Exception {
		super.configureBean(bean);

		EasyDriverJobBean jobBean = (EasyDriverJobBean) bean;

		// prefsDir/plugins/easydrivernodes/nodename
		File pluginsDir = new File(ProductUtils.getProductPrefsDir(), "plugins");
		// The node name becomes a subfolder, so node Solver1 resolves to
		// <prefsDir>/plugins/easydrivernodes/Solver1.
		File easyDriverNodesDir = new File(pluginsDir, "easydrivernodes"
				+ File.separator + applicationNode.getNodeName());

		File driverFile = null;

		// currentOS picks which entry of the driver file map ("windows", "unix" or "mac") is used.
		// Only that entry's file name is kept, and it is looked up under the node's scripts
		// folder.
		switch (currentOS) {
		case WIN: {
			driverFile = new File(easyDriverNodesDir + File.separator
					+ "scripts", applicationNode
					.getDriverFiles().get("windows").getName());
			break;
		}
		case UNIX: {
			driverFile = new File(easyDriverNodesDir + File.separator
					+ "scripts", applicationNode
					.getDriverFiles().get("unix").getName());
			break;
		}
		case MAC: {
			driverFile = new File(easyDriverNodesDir + File.separator
					+ "scripts", applicationNode
					.getDriverFiles().get("mac").getName());
			break;
		}
		default: {
			;
		}
		}
		
		File newDriverFile = new File(applicationNode.getTempDir(), driverFile.getName());
		newDriverFile.getParentFile().mkdirs();
		// A readable file already in the temp dir is reused as is, so later edits to the source
		// script are not picked up while that copy exists.
		if (!newDriverFile.canRead())
			IOUtils.copyFile(driverFile, newDriverFile);
		jobBean.setDriverFile(uriHandler.relativize(newDriverFile));

		// manage the support files
		File easyDriverSupportDir = new File(easyDriverNodesDir,
				"supportfiles");
		for (String supportFilePath : applicationNode
				.getSupportFiles().values()) {
			// Only the last path segment of each configured path is used: "a/b/run.cfg" is read
			// from supportfiles/run.cfg and copied to <jobDir>/run.cfg.
			File supportFile = new File(easyDriverSupportDir, new File(
					supportFilePath).getName());
			copySupportFile(supportFile, getJobDir());
		}

		// manage input templates
		HashMap<String, URI> inputTemplatesMap = new HashMap<String, URI>();

		for (String inputFileName : applicationNode
				.getInFileNameList().keySet()) {
			// The keys of the input file map name templates under inputtemplate, and they follow
			// the same copy-if-absent rule as the driver script.
			File srcFile = new File(new File(easyDriverNodesDir, "inputtemplate"), inputFileName);
			File newSrcFile = new File(applicationNode.getTempDir(), inputFileName);
			newSrcFile.getParentFile().mkdirs();
			if (!newSrcFile.canRead()) {
				IOUtils.copyFile(srcFile, newSrcFile);
			}
			inputTemplatesMap.put(inputFileName, uriHandler.relativize(newSrcFile));
		}

		jobBean.setInFileNameMap(inputTemplatesMap);

	} // configureBean()

	/**
	 * Copies into jobDir under the same file name, and skips the copy if a readable file of that
	 * name is already there.
	 */
	private void copySupportFile(File supportFile, File jobDir) throws Exception {
		File newSupportFile = new File(jobDir, supportFile.getName());
		newSupportFile.getParentFile().mkdirs();
		System.err.println("newSupportFile : " + newSupportFile.getAbsolutePath());
		System.err.println("supportFile : " + supportFile.getAbsolutePath());
		if (!newSupportFile.canRead()) {
			IOUtils.copyFile(supportFile, newSupportFile);
		}
	}

} // EasyDriverPluginHelper
