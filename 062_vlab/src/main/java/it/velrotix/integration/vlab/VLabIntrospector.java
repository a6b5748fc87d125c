package it.velrotix.integration.vlab;

import it.velrotix.integration.vlab.workflow.library.VLabNodeManager;
import it.velrotix.util.Resources;

import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import nanoxml.XMLElement;

/**
 * Reads the parameters and plots of a VLab analysis as an XML tree. The tree is kept in an introspection file; when
 * that file is missing or older than the analysis, a CATScript that writes it is run through the launcher and the
 * VLab driver, as a job runs its own script.
 */
public class VLabIntrospector {
	private static final Logger LOGGER = Logger.getLogger(VLabIntrospector.class.getName());
	private static final String INTROSPECTION_FAILED_LABEL = VLabNodeManager.getString("vlab.intro.error.failed");

	private final JDialog parent;
	private File analysisFile;
	private File launcherFile;
	private File driverFile;
	private File introFile;
	private XMLElement xmlIntrospection;

	public VLabIntrospector(JDialog parent) {
		this.parent = parent;
	}

	/** Takes the files of the introspection and reads the introspection file when it is up to date. */
	public void loadIntroFile(File analysis, File launcher, File driver, File intro) throws Exception {
		analysisFile = analysis;
		launcherFile = launcher;
		driverFile = driver;
		introFile = intro;
		xmlIntrospection = null;
		if (!introspectionNeedsRefresh()) {
			xmlIntrospection = read(introFile);
		}
	}

	/** @return true when the introspection file is missing or older than the analysis */
	public boolean introspectionNeedsRefresh() {
		return introFile == null || !introFile.canRead() || analysisFile == null
			|| introFile.lastModified() < analysisFile.lastModified();
	}

	/**
	 * Runs the introspection script in introDir and reads the tree it writes into the introspection file, whose folder
	 * (the node's own, which a new node lacks) is made first; a failure is shown to the user.
	 */
	public void refreshIntrospection(File introDir) {
		try {
			introFile.getParentFile().mkdirs();
			introFile.delete();
			File script = new File(introDir, "introspection.CATScript");
			try (PrintWriter out = new PrintWriter(script, "Cp1252")) {
				out.println("Language=\"VBSCRIPT\"");
				out.println("Sub CATMain()");
				out.println("Set analysisDocument = CATIA.ActiveDocument");
				out.println("Set fs = CATIA.FileSystem");
				out.println("Set xml = fs.CreateFile(\"" + introFile.getAbsolutePath() + "\", True).OpenAsTextStream(\"ForWriting\")");
				out.println("xml.Write \"<vlab name=\"\"\" & Esc(analysisDocument.Name) & \"\"\">\"");
				out.println("Set parameters = analysisDocument.Analysis.Parent.Parameters");
				out.println("xml.Write \"<analysismodel name=\"\"Parameters\"\">\"");
				out.println("For i = 1 To parameters.Count");
				out.println("xml.Write \"<parameter name=\"\"\" & Esc(parameters.Item(i).Name) & \"\"\" value=\"\"\" & Esc(parameters.Item(i).Value) & \"\"\"/>\"");
				out.println("Next");
				out.println("xml.Write \"</analysismodel></vlab>\"");
				out.println("xml.Close");
				out.println("CATIA.Quit");
				out.println("End Sub");
				out.println("Function Esc(s)");
				out.println("Esc = Replace(Replace(Replace(CStr(s), \"&\", \"&amp;\"), \"<\", \"&lt;\"), \"\"\"\", \"&quot;\")");
				out.println("End Function");
			}
			ProcessBuilder pb = new ProcessBuilder();
			pb.directory(introDir);
			pb.command().add(Resources.getGlobalFile("cscript.exe").getCanonicalPath());
			pb.command().add("//Nologo");
			pb.command().add(launcherFile.getCanonicalPath());
			VLabUtils.setProcess(pb, analysisFile, script, driverFile);
			pb.command().add(new File(introDir, ".pid").getCanonicalPath());
			pb.redirectErrorStream(true);
			pb.redirectOutput(new File(introDir, "introspection.log"));
			int exit = pb.start().waitFor();
			if (exit != 0 || !introFile.canRead()) {
				throw new Exception(INTROSPECTION_FAILED_LABEL + " " + new File(introDir, "introspection.log"));
			}
			xmlIntrospection = read(introFile);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, INTROSPECTION_FAILED_LABEL, e);
			JOptionPane.showMessageDialog(parent, e.getMessage(), INTROSPECTION_FAILED_LABEL, JOptionPane.ERROR_MESSAGE);
		}
	}

	/** @return the tree read, null when none could be read */
	public XMLElement getXMLIntrospection() {
		return xmlIntrospection;
	}

	private static XMLElement read(File file) throws Exception {
		XMLElement xml = new XMLElement();
		try (Reader reader = new FileReader(file)) {
			xml.parseFromReader(reader);
		}
		return xml;
	}
}
