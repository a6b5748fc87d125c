/*
 * Configures one MADYMO run as a workflow node: the input deck file, whether its path is relative,
 * an iteration count, a charset and a line terminator, all saved as XML attributes alongside the
 * parent's state and read back by the XML constructor. validate checks the deck and requires every
 * data node linked to the node to have a port with a non-blank XPath. The other methods tell the
 * workflow which data classes may flow in or out, which icon to draw, and where driver and
 * launcher files sit under the user data or temp directory.
 */
package it.velrotix.integration.madymo.workflow;

import it.velrotix.integration.madymo.props.MADYMOPort;
import it.velrotix.integration.madymo.workflow.library.MADYMONodeManager;
import it.velrotix.procint.workflow.DataNode;
import it.velrotix.procint.workflow.ExitApplicationNode;
import it.velrotix.procint.workflow.FileNode;
import it.velrotix.util.LineSeparator;
import it.velrotix.util.system.ShellEnvironment;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.logic.LogicValidator;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.util.ArrayList;

import javax.swing.ImageIcon;

import nanoxml.XMLElement;

public class MADYMONode extends ExitApplicationNode {

	/**
	 * Loaded once per class from the manager's resources; getIcon picks among these four.
	 */
	public static final ImageIcon ICON16 = MADYMONodeManager.getIcon("madymo.icon.16");
	public static final ImageIcon ICON24 = MADYMONodeManager.getIcon("madymo.icon.24");
	public static final ImageIcon ICON36 = MADYMONodeManager.getIcon("madymo.icon.36");
	public static final ImageIcon ICON48 = MADYMONodeManager.getIcon("madymo.icon.48");

	/**
	 * Attribute names shared by the XML constructor and toXMLElement, so renaming one stops saved
	 * workflows from loading that value.
	 */
	public static final String INPUT_DECK_ATTR = "inputdeck";
	public static final String RELATIVE_ATTR = "relative";
	public static final String ITERATIONS_ATTR = "iterations";
	public static final String CHARSET_ATTR = "charset";
	public static final String TERMINATION_ATTR = "termination";

	/**
	 * Messages are looked up once, when the class loads.
	 */
	public static final String MISSING_MADYMO_FILE = MADYMONodeManager.getString("madymo.error.inputdeck.file");
	public static final String MISSING_MADYMO_RELATIVE_FILE = MADYMONodeManager
			.getString("madymo.error.inputdeck.relative.file");
	public static final String MISSING_MADYMO_PARAMETERS = MADYMONodeManager.getString("madymo.error.parameter");
	public static final String PREFIX = "MADYMO";
	public static final String CHECK_MADYMO_PREFS_LABEL = MADYMONodeManager.getString("madymo.warning.prefs.check");
	private static final String CHARSET_NOT_SUPPORTED = MADYMONodeManager
			.getString("madymo.error.charset.unsupported");
	private static final String ILLEGAL_CHARSET = MADYMONodeManager.getString("madymo.error.charset.illegal");

	public static final String US_ASCII = "US-ASCII";

	public static final String MADYMO_INTRO_FILE_NAME = "introspection.xml";
	public static final String MADYMO_DRIVER_NAME_WIN = "madymodriver.bat";
	public static final String MADYMO_DRIVER_NAME_UNIX = "madymodriver.sh";
	public static final String LAUNCHER_DRIVER_NAME_WIN = "madymoLauncher.js";

	public static final String MADYMO_DRIVER_UNIX = MADYMONodeManager.getString("madymo.driver.unix");
	public static final String MADYMO_DRIVER_WIN = MADYMONodeManager.getString("madymo.driver.win");
	public static final String LAUNCHER_DRIVER_WIN = MADYMONodeManager.getString("madymo.launcher.win");

	/**
	 * Stays null until set or read from XML; validate reports a null deck as a missing file.
	 */
	private File inputDeckFile;
	private boolean isRelative = false;
	/**
	 * These defaults (2 iterations, US-ASCII, platform separator) match the fallbacks the XML
	 * constructor uses for absent attributes.
	 */
	private int iterations = 2;
	private String charset = US_ASCII;
	private LineSeparator termination = LineSeparator.getLineSeparator(System.getProperty("line.separator"));

	public MADYMONode(WorkflowGeometry geometry, int id, int x, int y) {
		super(geometry, PREFIX, id, x, y);
	}

	public MADYMONode(WorkflowGeometry geometry, XMLElement element) throws IllegalArgumentException {
		super(geometry, element);
		if (element.getStringAttribute(INPUT_DECK_ATTR) != null) {
			this.inputDeckFile = new File(element.getStringAttribute(INPUT_DECK_ATTR));
		}
		// The platform separator set by the field initializer is passed as the fallback, so a
		// workflow saved without this attribute keeps it.
		termination = element.getEnumAttribute(LineSeparator.class, TERMINATION_ATTR, termination);
		charset = element.getStringAttribute(CHARSET_ATTR, US_ASCII);
		isRelative = element.getBooleanAttribute(RELATIVE_ATTR, false);
		iterations = element.getIntAttribute(ITERATIONS_ATTR, 2);
	}

	public File getInputDeck() {
		return inputDeckFile;
	}

	/** Set the MADYMO input deck file in the node */
	public void setInputDeck(File inputDeck) {
		this.inputDeckFile = inputDeck;
		// Of the setters here, only this one calls invalidate.
		invalidate();
	}

	/**
	 * Unsupported names and malformed names both become IllegalArgumentException with a localized
	 * message, and the stored charset stays unchanged.
	 */
	public void setCharset(String charset) throws IllegalArgumentException {
		try {
			if (!Charset.isSupported(charset)) {
				throw new IllegalArgumentException(CHARSET_NOT_SUPPORTED);
			}
		} catch (IllegalCharsetNameException e) {
			throw new IllegalArgumentException(ILLEGAL_CHARSET);
		}
		this.charset = charset;
	}

	public String getCharset() {
		return this.charset;
	}

	/**
	 * Method that enables or disables a Relative Input Deck file path for the
	 * MADYMO Node
	 * 
	 * @param isRelative
	 *            <code>true</code> if the input deck path is relative
	 */
	public void setRelative(boolean isRelative) {
		this.isRelative = isRelative;
	}

	/**
	 * Method that returns a boolean attribute corresponding to a Relative Input
	 * Deck file path for the MADYMO Node
	 * 
	 * @return <code>true</code> if the input deck path is relative
	 */
	public boolean isRelative() {
		return isRelative;
	}

	public void setTermination(LineSeparator termination) {
		this.termination = termination;
	}

	public LineSeparator getTermination() {
		return this.termination;
	}

	public void setIterations(int iterations) {
		this.iterations = iterations;
	}

	public int getIterations() {
		return this.iterations;
	}

	@Override
	public XMLElement toXMLElement() {
		XMLElement element = super.toXMLElement();
		element.setAttribute(CHARSET_ATTR, getCharset());
		element.setEnumAttribute(TERMINATION_ATTR, getTermination());
		element.setBooleanAttribute(RELATIVE_ATTR, isRelative());
		element.setIntAttribute(ITERATIONS_ATTR, getIterations());

		// An absolute deck keeps its full path, but a relative one is saved by name alone, so
		// "decks/run.xml" is written as "run.xml", which is the form existsFile compares.
		if (inputDeckFile != null) {
			element.setStringAttribute(INPUT_DECK_ATTR,
					inputDeckFile.isAbsolute() ? inputDeckFile.getAbsolutePath() : inputDeckFile.getName());
		}
		return element;
	}

	@Override
	public void validate(LogicValidator validator) {
		super.validate(validator);
		// Checks run in order: no file, then a non-relative deck that is unreadable or not a
		// regular file, then a relative deck with no matching design file. Only the first failure
		// is reported.
		if (inputDeckFile == null) {
			validator.addLogicError(MISSING_MADYMO_FILE, this);
		} else if (!isRelative() && (!inputDeckFile.canRead() || !inputDeckFile.isFile())) {
			validator.addLogicError(MISSING_MADYMO_FILE, this);
		} else if (isRelative() && !existsFile(inputDeckFile)) {
			validator.addLogicError(MISSING_MADYMO_RELATIVE_FILE, this);
		}
		// port of each connected input data node (connector 1)
		for (Node input : getInNodes(getOtherInputConnector())) {
			if (input instanceof DataNode) {
				// The cast assumes every port stored on this node is a MADYMOPort.
				MADYMOPort port = (MADYMOPort) getPort(1, input.getIdObj());
				// A whitespace-only XPath such as "  " counts as missing, and the error names the
				// data node.
				if (port == null || port.getXPath().trim().length() == 0) {
					validator.addLogicError(MISSING_MADYMO_PARAMETERS + ": " + input.getName(), this);
				}
			}
		}
		// port of each connected output data node (connector 3)
		for (Node output : getOutNodes(getOtherOutputConnector())) {
			if (output instanceof DataNode) {
				MADYMOPort port = (MADYMOPort) getPort(3, output.getIdObj());
				if (port == null || port.getXPath().trim().length() == 0) {
					validator.addLogicError(MISSING_MADYMO_PARAMETERS + ": " + output.getName(), this);
				}
			}
		}
	}

	/**
	 * Scans each FileNode among all input nodes and returns true on the first design file equal to
	 * the deck's bare name, so "/x/run.xml" matches a design file "run.xml"; no FileNode or no
	 * match gives false.
	 */
	private boolean existsFile(File inputDeckFile) {
		for (Node in : getInNodes()) {
			if (in instanceof FileNode) {
				ArrayList<String> filesList = ((FileNode) in).getDesignFiles();
				for (String df : filesList) {
					if (inputDeckFile.getName().equals(df)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Inputs may be Double or String, outputs only Double.
	 */
	public boolean acceptInputData(Class<?> dataClass) {
		return dataClass == Double.class || dataClass == String.class;
	}

	public boolean acceptOutputData(Class<?> dataClass) {
		return dataClass == Double.class;
	}

	/**
	 * Any size other than 16, 24, 36 or 48 gets the 24-pixel icon, so 32 returns ICON24.
	 */
	public ImageIcon getIcon(int size) {
		switch (size) {
		case 16:
			return ICON16;
		case 24:
			return ICON24;
		case 36:
			return ICON36;
		case 48:
			return ICON48;
		default:
			return ICON24;
		}
	}

	/**
	 * On Unix the file is marked executable before return, and the boolean result of setExecutable
	 * is ignored; on Windows no permission is touched.
	 */
	public File getCustomDriverFile() {

		if (ShellEnvironment.isWindowsSystem()) {
			return new File(getUsrDataDir(), MADYMO_DRIVER_NAME_WIN);
		} else {
			File outputDriver = new File(getUsrDataDir(), MADYMO_DRIVER_NAME_UNIX);
			outputDriver.setExecutable(true);
			return outputDriver;
		}
	}

	/**
	 * Same naming as getCustomDriverFile, but placed in the temp directory rather than the user
	 * data directory.
	 */
	public File getMADYMODriverFile() {
		if (ShellEnvironment.isWindowsSystem()) {
			return new File(getTempDir(), MADYMO_DRIVER_NAME_WIN);
		} else {
			File outputDriver = new File(getTempDir(), MADYMO_DRIVER_NAME_UNIX);
			outputDriver.setExecutable(true);
			return outputDriver;
		}
	}

	/**
	 * A launcher exists only on Windows; elsewhere null is returned, so callers must check for it.
	 */
	public File getLauncherFile() {

		if (ShellEnvironment.isWindowsSystem()) {
			return new File(getTempDir(), LAUNCHER_DRIVER_NAME_WIN);
		}
		return null;
	}
}
