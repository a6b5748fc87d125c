package it.velrotix.workflow.library;

import java.io.File;

/**
 * Host stand-in: IntegrationPluginNodeManagerInterface, a node manager of installed plug-ins: one
 * manager a plug-in, made by NodeLibrary for each plugin.xml of the plug-in folder its descriptor
 * names.
 */
public interface IntegrationPluginNodeManagerInterface
{
	/** Makes this manager the one of the plug-in that the descriptor describes. */
	void setPluginXMLFile(File pluginXMLFile) throws Exception;
}
