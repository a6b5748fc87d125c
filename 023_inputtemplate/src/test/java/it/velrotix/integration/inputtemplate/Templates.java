package it.velrotix.integration.inputtemplate;

import it.velrotix.integration.inputtemplate.workflow.InputTemplateNode;
import it.velrotix.integration.utils.HostRuns;
import it.velrotix.workflow.DefaultWorkflowGeometry;

import java.io.File;

/** Workflows of an Input Template node read the way the start reads them, through the module's descriptor. */
public final class Templates
{
	/** Rules of X (a scalar after "load"), P (a row vector from token 1 of line 3) and T (token 1 of line 1). */
	public static final String RULES = port(2, "java.lang.Double", "X", rule("ScalarReplaceRule", "X", 0, 0, "%.3f", "TokenAnchor' token='load"))
		+ port(3, "[D", "P", rule("VectorReplaceRule$RowVectorReplaceRule", "P", 3, 1, null, "StartOfFileAnchor"))
		+ port(4, "java.lang.String", "T", rule("StringReplaceRule", "T", 1, 1, null, "StartOfFileAnchor"));

	/** The inputs: X = 2.5, P = {0.125, 1, 42}, T = cantilever (none if tValue is null). */
	public static String inputs(String tValue)
	{
		String data = "<NODE type='it.velrotix.procint.workflow.InputNode' id='%d' name='%s' datatype='%s'%s/>"
			+ "<EDGE from='%1$d' fromconnector='2' to='1' toconnector='1'/>";
		return String.format(data, 2, "X", "java.lang.Double", " value='2.5'") + String.format(data, 3, "P", "[D", " value='0.125 1 42'")
			+ String.format(data, 4, "T", "java.lang.String", tValue == null ? "" : " value='" + tValue + "'");
	}

	private Templates()
	{
	}

	public static String rule(String type, String name, int row, int column, String format, String anchor)
	{
		return "<REPLACERULE ruleclassname='it.velrotix.textfile.replacerule." + type + "' name='" + name + "' row='" + row
			+ "' column='" + column + "'" + (format == null ? "" : " format='" + format + "'")
			+ "><ANCHOR classname='it.velrotix.textfile.anchor." + anchor + "'/></REPLACERULE>";
	}

	public static String port(int id, String type, String name, String rules)
	{
		return "<PORT_MAPPING connector='1' nodeid='" + id + "'><PORT classname='" + InputTemplateNode.class.getPackageName()
			+ ".ReplaceRuleListPort' dataclassname='" + type + "' name='" + name + "'>" + rules + "</PORT></PORT_MAPPING>";
	}

	/** @return the node named Deck of the workflow whose node has these attributes and children, files below dir */
	public static InputTemplateNode read(File dir, String attributes, String children, String others) throws Exception
	{
		DefaultWorkflowGeometry geometry = HostRuns.read(Templates.class.getResource("/it/velrotix/integration/inputtemplate/nodemanagers.list"),
			"<GEOMETRY><NODE type='" + InputTemplateNode.class.getName() + "' id='1' name='Deck' " + attributes + ">" + children + "</NODE>"
			+ others + "</GEOMETRY>", dir);
		return (InputTemplateNode) geometry.getNodeFromName("Deck");
	}
}
