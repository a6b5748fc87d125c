/*
 * Runs META Post nodes end to end through HostRuns. read writes the results table and an optional
 * session, then builds workflow XML with one META Post node and one output node per requested port
 * on connector 3. run makes an integration helper from the node, sets it up and runs it, and keeps
 * the helper so that the job directory can be deleted after each test. setMetaExe runs once before
 * the tests and points the shared preferences at the executable. The tests cover output values for
 * each block type, the log, failures on a missing session or on truncated results, and the
 * introspection tree.
 */
package it.velrotix.integration.metapost.remote;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.metapost.parser.ParseException;
import it.velrotix.integration.metapost.workflow.MetaPostNode;
import it.velrotix.integration.metapost.workflow.library.MetaPostNodeManager;
import it.velrotix.integration.utils.HostRuns;
import it.velrotix.procint.engine.IntegrationHelper;
import it.velrotix.util.XMLUtils;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.Property;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The META Post job as the host joins it (node read through the module's descriptor, bean made by
 * MetaPostIntegrationHelper), on the stand-in stubs/bin/meta_post: the run and the introspection.
 */
public class MetaPostIntegrationTest
{
	/** Results table: time, displacement, and (as real and imaginary parts) an accelerance; one row twice. */
	public static final String TABLE = "# t, d, re, im\n0 1 1 0\n1 3 3 4\n1 3 3 4\n2 2 0 -2\n";

	/** The session: a peak, a history and a complex history of the table. */
	public static final String SESSION = "response 1 Peak max t.csv 2\nhistory 2 Disp t.csv 1 2\ncomplex 3 Acc t.csv 1 3 4\n";

	@TempDir
	Path dir;

	/**
	 * Only run assigns this field, so it stays null in the introspection test when deleteJobDir
	 * receives it.
	 */
	private IntegrationHelper<?> helper;

	/** Sets the preference "META executable" to the stand-in, as the preferences page does. */
	@BeforeAll
	public static void setMetaExe()
	{
		// The preferences are shared static state, so the value set here holds for every later
		// test in the same JVM, including the editor tests that call this method. If no property
		// has this id, nothing is set.
		for (Category category : MetaPostNodeManager.getNodePreferences().getCategories())
		{
			for (Iterator<Property> properties = category.properties(); properties.hasNext();)
			{
				Property property = properties.next();
				if (property.getId().equals("metapost.metapostexe"))
				{
					// The relative path is resolved against the working directory, so the tests
					// expect to run from the module directory with stubs beside it.
					property.setValueAsObject(new File("../stubs/bin/meta_post").getAbsoluteFile());
				}
			}
		}
	}

	@AfterEach
	void deleteJobDir()
	{
		HostRuns.deleteJobDir(helper);
	}

	/**
	 * @param ports the output ports' attributes after classname (each gets an output node)
	 * @return node MP1 of a workflow running session run.ses (when written) on results/t.csv
	 */
	public static MetaPostNode read(Path dir, String session, String... ports) throws Exception
	{
		// The table always goes to results/t.csv, the file name that the session lines refer to.
		Files.createDirectories(dir.resolve("results"));
		Files.writeString(dir.resolve("results/t.csv"), TABLE);
		// With a null session no run.ses is written, yet the node still names that file; this is
		// how missingSessionFailsTheRun gets its FileNotFoundException.
		if (session != null)
		{
			Files.writeString(dir.resolve("run.ses"), session);
		}
		StringBuilder xml = new StringBuilder("<GEOMETRY><NODE type='" + MetaPostNode.class.getName() + "' id='1' name='MP1' session='"
			+ dir.resolve("run.ses").toUri() + "' response='" + dir.resolve("results/t.csv").toUri() + "'>");
		// Port i links to node id i + 2 because id 1 is MP1, so the first port goes to Out2. Each
		// port string supplies the attributes that follow classname, unchanged.
		for (int i = 0; i < ports.length; i++)
		{
			xml.append("<PORT_MAPPING connector='3' nodeid='" + (i + 2) + "'><PORT classname='it.velrotix.integration.metapost.props.MetaPostPort' "
				+ ports[i] + "/></PORT_MAPPING>");
		}
		xml.append("</NODE>");
		for (int i = 0; i < ports.length; i++)
		{
			// Each output node is joined by an edge from connector 3 of MP1 to its own connector
			// 0.
			xml.append("<NODE type='it.velrotix.procint.workflow.OutputNode' id='" + (i + 2) + "' name='Out" + (i + 2) + "'/>"
				+ "<EDGE from='1' fromconnector='3' to='" + (i + 2) + "' toconnector='0'/>");
		}
		return (MetaPostNode) HostRuns.read(MetaPostNodeManager.class.getResource("/it/velrotix/integration/metapost/nodemanagers.list"),
			xml + "</GEOMETRY>", dir.toFile()).getNodeFromName("MP1");
	}

	private Map<String, Object> run(MetaPostNode node) throws Exception
	{
		// The helper is stored so that the after-each hook deletes this run's job directory.
		helper = HostRuns.helper(node);
		return HostRuns.run(HostRuns.setUp(helper));
	}

	@Test
	void responsesAndCurvesComeBackRowByRowAndTheLogKeepsMetasOutput() throws Exception
	{
		Map<String, Object> outputs = run(read(dir, SESSION,
			"dataclassname='java.lang.Double' name='Peak' id='1' block='response' path='xmloutputintro.response.1'",
			"dataclassname='java.lang.Double' name='Gone' id='9' block='response' path='xmloutputintro.response.9'",
			"dataclassname='[D' name='y' id='2' block='history' parentname='Disp' path='xmloutputintro.history.2y.'",
			"dataclassname='[D' name='phase' id='3' block='complex' parentname='Acc' path='xmloutputintro.complex.3phase.'"));
		assertEquals(0, outputs.get("status"));
		assertEquals(3.0, outputs.get("Peak"));
		// an id the results don't hold gives 0.0 (as written)
		assertEquals(0.0, outputs.get("Gone"));
		// the repeated row keeps its own place
		assertArrayEquals(new double[] { 1, 3, 3, 2 }, (double[]) outputs.get("y"));
		// Phase is atan2(im, re) in degrees for each row: 1 + 0i gives 0, 3 + 4i gives about 53.13
		// on both repeated rows, and 0 − 2i gives −90.
		assertArrayEquals(new double[] { 0, Math.toDegrees(Math.atan2(4, 3)), Math.toDegrees(Math.atan2(4, 3)), -90 }, (double[]) outputs.get("phase"), 1e-12);
		List<String> log = new ArrayList<>();
		try (var files = Files.walk(helper.getJobDir().toPath()))
		{
			// Files.walk returns a stream that must be closed, hence the try-with-resources. The
			// cast lets its iterator drive a for-each loop. Path.endsWith matches the last name
			// element, not a string suffix.
			for (Path file : (Iterable<Path>) files.filter(f -> f.endsWith("appl.out"))::iterator)
			{
				log.add(Files.readString(file));
			}
		}
		// Exactly one appl.out must exist in the job directory, and it must hold META's echo of
		// the session's complex line.
		assertEquals(1, log.size());
		assertTrue(log.get(0).contains("meta_post: complex 3 Acc t.csv 1 3 4"), log.get(0));
	}

	@Test
	void missingSessionFailsTheRun() throws Exception
	{
		MetaPostNode node = read(dir, null, "dataclassname='java.lang.Double' name='Peak' id='1' block='response' path='x'");
		assertThrows(FileNotFoundException.class, () -> run(node));
	}

	@Test
	void resultsEndingInsideABlockFailTheRun() throws Exception
	{
		MetaPostNode node = read(dir, SESSION, "dataclassname='java.lang.Double' name='Peak' id='1' block='response' path='x'");
		// The user data directory must exist before the custom driver can be written into it.
		node.getUsrDataDir().mkdirs();
		// a custom driver whose results stop before the block's END
		Files.writeString(node.getCustomDriverFile().toPath(), "#!/bin/sh\nprintf 'RESPONSES\\n1, Peak, 3.0\\n' > \"$METAPOST_RESULTS_FILE\"\n");
		// The driver is run as a program, so it needs the executable bit. It writes only the
		// RESPONSES header and one row, which makes the parse fail.
		node.getCustomDriverFile().setExecutable(true);
		assertThrows(ParseException.class, () -> run(node));
	}

	@Test
	void introspectionListsResponsesHistoriesAndComplexHistories() throws Exception
	{
		// No ports are given, yet the introspection still lists every entry the session defines.
		MetaPostNode node = read(dir, SESSION);
		node.getUsrDataDir().mkdirs();
		Element outputs = XMLUtils.getChildElementByTagName(HostRuns.introspect(node), "OUTPUT_INTRO");
		assertEquals("Responses, History, Complex History", outputs.getAttribute("name"));
		List<String> paths = new ArrayList<>();
		// Only two levels are walked, first each block entry and then its parts, in document
		// order, and text nodes are skipped. For example, history entry 2 yields its own path
		// followed by its x and y parts.
		for (Node child = outputs.getFirstChild(); child != null; child = child.getNextSibling())
		{
			if (child instanceof Element)
			{
				paths.add(((Element) child).getAttribute("path"));
				for (Node part = child.getFirstChild(); part != null; part = part.getNextSibling())
				{
					if (part instanceof Element)
					{
						paths.add(((Element) part).getAttribute("path"));
					}
				}
			}
		}
		assertEquals(List.of("xmloutputintro.response.1", "xmloutputintro.history.2", "xmloutputintro.history.2x.", "xmloutputintro.history.2y.",
			"xmloutputintro.complex.3", "xmloutputintro.complex.3frequency.", "xmloutputintro.complex.3magnitude.", "xmloutputintro.complex.3phase."), paths);
	}
}
