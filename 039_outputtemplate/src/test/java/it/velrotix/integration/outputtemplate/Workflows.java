package it.velrotix.integration.outputtemplate;

import it.velrotix.integration.outputtemplate.workflow.library.OutputTemplateNodeManager;
import it.velrotix.integration.utils.HostRuns;
import it.velrotix.workflow.DefaultWorkflowGeometry;

import java.io.File;

/** Workflows of the tests, read as the start reads them. */
public final class Workflows {

	/** A solver report: a status, the energy, a row of displacements and a block of stresses. */
	public static final String REPORT = "Solver report\nStatus: converged\nTotal energy = 1.2345E+03 J\nDisplacements\n"
			+ "  node   ux      uy      uz\n  1      0.1    -0.25   3.5\nStresses\n  11 12 13\n  21 22 23\n";

	public static final String RULES = "it.velrotix.textfile.miningrule.";
	public static final String ANCHORS = "it.velrotix.textfile.anchor.";

	/** @return the mining rule: relative (rows, columns) to the first occurrence of token, and the parsing rule */
	public static String rule(String name, String token, int rows, int columns, String parsingRule) {
		return "<MININGRULE classname='" + RULES + "MiningRule' name='" + name + "'><ANCHOR classname='" + ANCHORS
				+ "RelativeAnchor' rows='" + rows + "' columns='" + columns + "'><ANCHOR classname='" + ANCHORS
				+ "TokenAnchor' token='" + token + "' occurrence='1'><ANCHOR classname='" + ANCHORS
				+ "StartOfFileAnchor'/></ANCHOR></ANCHOR><PARSINGRULE classname='" + RULES + parsingRule + "/></MININGRULE>";
	}

	/** The rules of Energy, Status, Disp (double[3]) and Stress (double[2][3]) on the report. */
	public static final String[] REPORT_RULES = { rule("Energy", "Total energy", 0, 0, "DefaultScalarParsingRule'"),
			rule("Status", "Status:", 0, 0, "DefaultStringParsingRule'"),
			rule("Disp", "Displacements", 2, 1, "DefaultVectorParsingRule' size='3' byrow='true'"),
			rule("Stress", "Stresses", 1, 0, "DefaultMatrixParsingRule' rows='2' columns='3'") };

	/**
	 * OutputTemplate1 (id 1) with its attributes, outputs Energy (2), Status (3), Disp (4) and Stress (5), each port
	 * holding the rule given (none where null).
	 */
	public static String workflow(String nodeAttributes, String... rules) {
		String[][] outputs = { { "Energy", "java.lang.Double", "" }, { "Status", "java.lang.String", "" },
				{ "Disp", "[D", " dim0size='3'" }, { "Stress", "[[D", " dim0size='2' dim1size='3'" } };
		StringBuilder node = new StringBuilder("<NODE type='it.velrotix.integration.outputtemplate.workflow.OutputTemplateNode'"
				+ " id='1' name='OutputTemplate1' " + nodeAttributes + ">");
		StringBuilder others = new StringBuilder();
		for (int i = 0; i < outputs.length; i++) {
			if (i < rules.length && rules[i] != null) {
				node.append("<PORT_MAPPING connector='3' nodeid='" + (i + 2) + "'><PORT classname='it.velrotix.integration."
						+ "outputtemplate.workflow.MiningRulePort' dataclassname='" + outputs[i][1] + "' name='" + outputs[i][0]
						+ "'>" + rules[i] + "</PORT></PORT_MAPPING>");
			}
			others.append("<NODE type='it.velrotix.procint.workflow.OutputNode' id='" + (i + 2) + "' name='" + outputs[i][0]
					+ "' datatype='" + outputs[i][1] + "'" + outputs[i][2] + "/><EDGE from='1' fromconnector='3' to='"
					+ (i + 2) + "' toconnector='0'/>");
		}
		return "<GEOMETRY>" + node + "</NODE>" + others + "</GEOMETRY>";
	}

	/** @return the geometry of the workflow, its directory dir, read through the module's descriptor */
	public static DefaultWorkflowGeometry load(String workflow, File dir) throws Exception {
		return HostRuns.read(OutputTemplateNodeManager.class.getResource(
				"/it/velrotix/integration/outputtemplate/nodemanagers.list"), workflow, dir);
	}

	private Workflows() {
	}
}
