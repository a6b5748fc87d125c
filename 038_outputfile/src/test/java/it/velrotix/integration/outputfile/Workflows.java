package it.velrotix.integration.outputfile;

import it.velrotix.integration.outputfile.workflow.library.OutputFileNodeManager;
import it.velrotix.integration.utils.HostRuns;
import it.velrotix.workflow.DefaultWorkflowGeometry;

import java.io.File;

/** Workflows of the tests, read as the start reads them. */
public final class Workflows {

	/** A solver report: the energy, one row of displacements and the stress. */
	public static final String REPORT = "Solver report\nIterations: 42\nTotal energy = 1.2345E+03 J\nDisplacements\n"
			+ "  node   ux      uy      uz\n  1      0.1    -0.25   3.5\nMax stress: 250.0 MPa\n";

	/** Node 2 (Start1) feeds OutputFile1 (id 1), whose outputs are Energy (3), Disp (4, double[3]) and Stress (5). */
	public static String workflow(String nodeAttributes, String rules) {
		return "<GEOMETRY><NODE type=\"it.velrotix.integration.outputfile.workflow.OutputFileNode\" id=\"1\" name=\"OutputFile1\" "
				+ nodeAttributes + ">" + rules + "</NODE>"
				+ "<NODE type=\"it.velrotix.procint.workflow.StartNode\" id=\"2\" name=\"Start1\"/>"
				+ "<NODE type=\"it.velrotix.procint.workflow.OutputNode\" id=\"3\" name=\"Energy\" datatype=\"java.lang.Double\"/>"
				+ "<NODE type=\"it.velrotix.procint.workflow.OutputNode\" id=\"4\" name=\"Disp\" datatype=\"[D\" dim0size=\"3\"/>"
				+ "<NODE type=\"it.velrotix.procint.workflow.OutputNode\" id=\"5\" name=\"Stress\" datatype=\"java.lang.Double\"/>"
				+ "<EDGE from=\"2\" fromconnector=\"2\" to=\"1\" toconnector=\"0\"/>"
				+ "<EDGE from=\"1\" fromconnector=\"2\" to=\"3\" toconnector=\"0\"/>"
				+ "<EDGE from=\"1\" fromconnector=\"2\" to=\"4\" toconnector=\"0\"/>"
				+ "<EDGE from=\"1\" fromconnector=\"2\" to=\"5\" toconnector=\"0\"/></GEOMETRY>";
	}

	/** @return the geometry of the workflow, its directory dir, read through the module's descriptor */
	public static DefaultWorkflowGeometry load(String workflow, File dir) throws Exception {
		return HostRuns.read(
				OutputFileNodeManager.class.getResource("/it/velrotix/integration/outputfile/nodemanagers.list"),
				workflow, dir);
	}

	private Workflows() {
	}
}
