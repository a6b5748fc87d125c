package it.velrotix.integration.customnode.plugin;

import it.velrotix.integration.customnode.customparameters.AbstractCustomParameter;
import it.velrotix.integration.customnode.customparameters.BooleanCustomParameter;
import it.velrotix.integration.customnode.customparameters.CustomParameter;
import it.velrotix.integration.customnode.customparameters.FileURICustomParameter;
import it.velrotix.integration.customnode.customparameters.StringCustomParameter;
import it.velrotix.integration.customnode.signature.SignNode;
import it.velrotix.integration.customnode.workflow.library.CustomNodeManager;
import it.velrotix.integration.utils.OSUtils;
import it.velrotix.util.XMLUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.ImageIcon;

import org.w3c.dom.Element;

/**
 * Installs myNODE plug-ins and reads their descriptor, the <code>plugin.xml</code> at the top of
 * the plug-in folder. Its paths are relative to that folder:
 * <pre>
 * &lt;plugin name="scale" description="Scale" grid="false" modelRequired="false" additionalModels="0"
 *         icon="i.png" icon16="i16.png" icon24=".." icon36=".." icon48=".." testModel=".."
 *         documentation="doc.html" runInputScript=".." runOutputScript=".."&gt;
 *   &lt;os family="UNIX" intro="intro.sh" run="run.sh" edit="edit.sh"&gt;
 *     &lt;supportFile&gt;table.txt&lt;/supportFile&gt;
 *   &lt;/os&gt;
 *   &lt;customParameters&gt;&lt;customParameter type="String"&gt;...&lt;/customParameter&gt;&lt;/customParameters&gt;
 * &lt;/plugin&gt;
 * </pre>
 * An <code>os</code> element enables its family (WIN, UNIX or MAC); each custom parameter is the
 * element its type writes ({@link CustomParameter#toXML()}). A restricted installation (no myNODE
 * tool) takes only plug-ins whose signature holds.
 */
public class CustomLibraryLogic {

	private static final String NOT_A_PLUGIN_ERROR = CustomNodeManager.getString("customnode.plugin.error.xml");
	private static final String UNKNOWN_PARAMETER_ERROR = CustomNodeManager.getString("customnode.plugin.error.parameter");
	private static final String SIGNATURE_ERROR = CustomNodeManager.getString("customnode.plugin.error.signature");

	public static final String PLUGIN_TAG = "plugin";
	public static final String OS_TAG = "os";
	public static final String SUPPORT_FILE_TAG = "supportFile";
	public static final String CUSTOM_PARAMETERS_TAG = "customParameters";

	private static final CustomLibraryLogic INSTANCE = new CustomLibraryLogic();

	public static CustomLibraryLogic getInstance() {
		return INSTANCE;
	}

	/**
	 * Fills the handler from the plug-in descriptor.
	 * @param restricted true to take the plug-in only when its folder's signature holds
	 * @throws Exception when the file is no plug-in descriptor, names an unknown parameter type or
	 *             its signature does not hold
	 */
	public void processPluginXML(CustomLibraryHandler handler, File pluginXml, boolean restricted) throws Exception {
		File dir = pluginXml.getAbsoluteFile().getParentFile();
		if (restricted) {
			verifySignature(dir);
		}
		Element root = XMLUtils.read(pluginXml).getDocumentElement();
		if (!PLUGIN_TAG.equals(root.getTagName()) || root.getAttribute("name").isEmpty()) {
			throw new Exception(String.format(NOT_A_PLUGIN_ERROR, pluginXml));
		}
		handler.setPluginFile(pluginXml);
		handler.setNodeName(root.getAttribute("name"));
		handler.setDescription(root.getAttribute("description"));
		handler.setGridEnabled(Boolean.parseBoolean(root.getAttribute("grid")));
		handler.setModelRequired(Boolean.parseBoolean(root.getAttribute("modelRequired")));
		String additionalModels = root.getAttribute("additionalModels");
		handler.setAdditionalModelsCount(additionalModels.isEmpty() ? 0 : Integer.parseInt(additionalModels));
		handler.setIconFile(file(dir, root, "icon"));
		handler.setIcon16(icon(dir, root, "icon16"));
		handler.setIcon24(icon(dir, root, "icon24"));
		handler.setIcon36(icon(dir, root, "icon36"));
		handler.setIcon48(icon(dir, root, "icon48"));
		handler.setTestModelFile(file(dir, root, "testModel"));
		handler.setDocumentationFile(file(dir, root, "documentation"));
		handler.setRunInputScript(file(dir, root, "runInputScript"));
		handler.setRunOutputScript(file(dir, root, "runOutputScript"));

		for (Element os : XMLUtils.getChildElementsByTagName(root, OS_TAG)) {
			LinkedList<File> supportFiles = new LinkedList<File>();
			for (Element supportFile : XMLUtils.getChildElementsByTagName(os, SUPPORT_FILE_TAG)) {
				supportFiles.add(new File(dir, supportFile.getTextContent().trim()));
			}
			switch (OSUtils.OSFamily.valueOf(os.getAttribute("family"))) {
				case WIN:
					handler.setWindowsEnabled(true);
					handler.setIntroScriptFileWin(file(dir, os, "intro"));
					handler.setRunScriptFileWin(file(dir, os, "run"));
					handler.setEditScriptFileWin(file(dir, os, "edit"));
					handler.setSupportFilesWin(supportFiles);
					break;
				case UNIX:
					handler.setUnixEnabled(true);
					handler.setIntroScriptFileLinux(file(dir, os, "intro"));
					handler.setRunScriptFileLinux(file(dir, os, "run"));
					handler.setEditScriptFileLinux(file(dir, os, "edit"));
					handler.setSupportFilesLinux(supportFiles);
					break;
				case MAC:
					handler.setMacosEnabled(true);
					handler.setIntroScriptFileMac(file(dir, os, "intro"));
					handler.setRunScriptFileMac(file(dir, os, "run"));
					handler.setEditScriptFileMac(file(dir, os, "edit"));
					handler.setSupportFilesMac(supportFiles);
					break;
				default:
					break;
			}
		}

		List<CustomParameter> customParameters = new ArrayList<CustomParameter>();
		Element parameters = XMLUtils.getChildElementByTagName(root, CUSTOM_PARAMETERS_TAG);
		if (parameters != null) {
			for (Element parameter : XMLUtils.getChildElementsByTagName(parameters, AbstractCustomParameter.CUSTOM_PARAMETER_TAG)) {
				customParameters.add(newCustomParameter(parameter));
			}
		}
		handler.setCustomParameters(customParameters);
	}

	private CustomParameter newCustomParameter(Element element) throws Exception {
		String type = element.getAttribute(AbstractCustomParameter.TYPE_ATTR);
		if (StringCustomParameter.TYPE.equals(type)) {
			return new StringCustomParameter(element);
		}
		if (BooleanCustomParameter.TYPE.equals(type)) {
			return new BooleanCustomParameter(element);
		}
		if (FileURICustomParameter.TYPE.equals(type)) {
			return new FileURICustomParameter(element);
		}
		throw new Exception(String.format(UNKNOWN_PARAMETER_ERROR, type));
	}

	/** @return the file that the attribute names, relative to the folder, or null without the attribute */
	private static File file(File dir, Element element, String attribute) {
		String path = element.getAttribute(attribute);
		return path.isEmpty() ? null : new File(dir, path);
	}

	private static ImageIcon icon(File dir, Element element, String attribute) {
		File file = file(dir, element, attribute);
		return file == null ? null : new ImageIcon(file.getPath());
	}

	/**
	 * Extracts the myNODE file (a zip whose entries lie in the plug-in's folder) into the folder of
	 * the custom nodes.
	 * @param restricted true to keep the plug-in only when its signature holds
	 */
	public void extractFiles(File mynFile, File customNodesDir, boolean restricted) throws Exception {
		Logger logger = Logger.getLogger(getClass().getName());
		try (InputStream in = new FileInputStream(mynFile); ZipInputStream zip = new ZipInputStream(in)) {
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
				File target = new File(customNodesDir, entry.getName());
				if (!target.getCanonicalPath().startsWith(customNodesDir.getCanonicalPath() + File.separator)) {
					throw new Exception(String.format(NOT_A_PLUGIN_ERROR, mynFile));
				}
				if (entry.isDirectory()) {
					target.mkdirs();
				} else {
					target.getParentFile().mkdirs();
					Files.copy(zip, target.toPath());
					logger.fine(target.getPath());
				}
			}
		}
		if (restricted) {
			verifySignature(new File(customNodesDir, mynFile.getName().indexOf('.') < 0 ? mynFile.getName() : mynFile.getName().substring(0, mynFile.getName().indexOf('.'))));
		}
	}

	/**
	 * Checks the signature of an installed plug-in.
	 * @throws Exception when it does not hold
	 */
	public void verifySignature(File pluginDir) throws Exception {
		if (!new SignNode(pluginDir, true).verifySignature()) {
			throw new Exception(String.format(SIGNATURE_ERROR, pluginDir));
		}
	}
}
