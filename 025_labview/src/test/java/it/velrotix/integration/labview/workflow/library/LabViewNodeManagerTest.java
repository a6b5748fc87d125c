/*
 * Reads an old-format LabVIEW node through the module's registered managers and checks how its
 * ports are converted. The port helper writes ports in the older attribute layout. The test
 * expects the sub-VI port to be dropped and the remaining port to be rewritten with a new path,
 * label, data type path and version.
 */
package it.velrotix.integration.labview.workflow.library;

import static org.junit.jupiter.api.Assertions.assertEquals;

import it.velrotix.integration.labview.props.LabViewPort;
import it.velrotix.integration.labview.workflow.LabViewNode;
import it.velrotix.integration.utils.HostRuns;
import it.velrotix.workflow.DataPort;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A node of an older version read through the manager that the module's descriptor registers. */
class LabViewNodeManagerTest
{
	@TempDir
	Path dir;

	/**
	 * Writes the old layout, with paramName, paramPathIndex, paramPathTypes, paramPathLabel and
	 * paramVIFile, and no port version.
	 */
	private static String port(String connector, int id, String name, String types, String pathLabel)
	{
		return "<PORT_MAPPING connector=\"" + connector + "\" nodeid=\"" + id + "\"><PORT classname=\"" + LabViewPort.class.getName()
			+ "\" dataclassname=\"java.lang.Double\" name=\"" + name + "\" paramName=\"" + name + "\" paramPathIndex=\"3\" paramPathTypes=\""
			+ types + "\" paramPathLabel=\"" + pathLabel + "\" paramVIFile=\"main.vi\"/></PORT_MAPPING>";
	}

	@Test
	void oldPortsAreConvertedAndPortsOfASubVIDropped() throws Exception
	{
		LabViewNode node = (LabViewNode) HostRuns.read(LabViewNodeManager.class.getResource("/it/velrotix/integration/labview/nodemanagers.list"),
			"<GEOMETRY><NODE type=\"" + LabViewNode.class.getName() + "\" id=\"1\" name=\"LabVIEWOld\">" + port("1", 2, "gain", "cluster.dbl", "cfg>gain")
				+ port("3", 3, "sub", "dbl", "main.vi>sub") + "</NODE>"
				+ "<NODE type=\"it.velrotix.procint.workflow.InputNode\" id=\"2\" name=\"Gain\" datatype=\"java.lang.Double\" value=\"1\"/></GEOMETRY>",
			dir.toFile()).getNodeFromName("LabVIEWOld");
		// Gathers inputs on connector 1 and outputs on connector 3; only one port survives,
		// because the output labelled main.vi>sub is dropped.
		List<DataPort> ports = new ArrayList<DataPort>(node.getDataPorts(1, true).keySet());
		ports.addAll(node.getDataPorts(3, false).keySet());
		assertEquals(1, ports.size());
		LabViewPort gain = (LabViewPort) ports.get(0);
		// The path becomes name:index, "gain:3". In the label '>' becomes '/', in the types '.'
		// becomes '/', and the version is set to 2.0.
		assertEquals("gain:3", gain.getPath());
		assertEquals("cfg/gain", gain.getLabel());
		assertEquals("cluster/dbl", gain.getAttribute(LabViewPort.DATA_TYPE_PATH_ATTR));
		assertEquals("2.0", gain.getAttribute(LabViewPort.PORT_VERSION_ATTR));
	}
}
