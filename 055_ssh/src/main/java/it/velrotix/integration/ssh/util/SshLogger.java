/*
 * Writes an SSH job's run log as an HTML page and also serves as the JSch Logger. A static block
 * pads the event and date/time headings to the widest label so entries line up in columns. The
 * same block builds the column header and the blank indent used for continuation lines. The
 * constructor opens the file and writes the title, a design information table and the column
 * header. printLog, printLink and printError then each append one dated, colored entry, and
 * closeLogFile ends the page; entries printed after that close are not written to the file.
 */
package it.velrotix.integration.ssh.util;

import com.jcraft.jsch.Logger;

import it.velrotix.integration.ssh.workflow.library.SshNodeManager;
import it.velrotix.util.IOUtils;
import it.velrotix.util.ProductUtils;
import it.velrotix.util.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.logging.Level;

public class SshLogger implements Logger {

	/**
	 * Separates the date, event and message columns; its length also counts toward the width of
	 * EVENT_EMPTY.
	 */
	protected static String SPACER = "  ";
	/**
	 * DATE_LENGTH and EVENT_LENGTH are set in the static block below and are 0 only until it runs.
	 */
	protected static int DATE_LENGTH = 0;
	protected static int EVENT_LENGTH = 0;
	protected static String COLUMN_HEADER = "";
	protected static String EVENT_EMPTY = "";
	/**
	 * These headings are not final: the static block replaces the date/time and event headings
	 * with padded, HTML-escaped forms.
	 */
	public static String DATE_TIME_HEADING = SshNodeManager.getString("ssh.message.dateandtime");
	public static String MESSAGE_HEADING = SshNodeManager.getString("ssh.message.message");
	public static String EVENT_HEADING = SshNodeManager.getString("ssh.message.event");

	/**
	 * Labels, colors and event names are looked up once when the class loads. printLog compares
	 * event names by equals, so callers must pass these exact constants.
	 */
	private static final String DESIGNINFO_LABEL = SshNodeManager.getString("ssh.label.designinfo");
	private static final String DESIGNID_LABEL = SshNodeManager.getString("ssh.label.designid");
	private static final String PRJ_LABEL = SshNodeManager.getString("ssh.label.system.prj");
	private static final String APPVERSION_LABEL = SshNodeManager.getString("ssh.label.system.frontier.version");
	private static final String APPNAME_LABEL = SshNodeManager.getString("ssh.label.system.application.name");
	private static final String DATE_LABEL = SshNodeManager.getString("ssh.label.system.date");
	private static final String LABEL_COLOR = SshNodeManager.getString("color.runlog.label.foreground");
	private static final String BACKGROUND_COLOR = SshNodeManager.getString("color.runlog.background");
	private static final String HEADER_COLOR = SshNodeManager.getString("color.runlog.header.background");
	private static final String TITLE_COLOR = SshNodeManager.getString("color.runlog.title.foreground");
	private static final String ERROR_COLOR = SshNodeManager.getString("color.runlog.error");
	private static final String WARNING_COLOR = SshNodeManager.getString("color.runlog.warning");
	private static final String CONNECTION_COLOR = SshNodeManager.getString("color.runlog.connection");
	private static final String EXECUTION_COLOR = SshNodeManager.getString("color.runlog.execution");
	private static final String INFO_COLOR = SshNodeManager.getString("color.runlog.info");
	private static final String TRANSFER_COLOR = SshNodeManager.getString("color.runlog.transfer");
	private static final String STANDARD_COLOR = SshNodeManager.getString("color.runlog.standard");
	public static final String ERROR_EVENT = SshNodeManager.getString("ssh.message.error");
	public static final String WARNING_EVENT = SshNodeManager.getString("ssh.message.warning");
	public static final String CONNECTION_EVENT = SshNodeManager.getString("ssh.message.connection");
	public static final String TRANSFER_EVENT = SshNodeManager.getString("ssh.message.transfer");
	public static final String EXECUTION_EVENT = SshNodeManager.getString("ssh.message.execution");
	public static final String INFO_EVENT = SshNodeManager.getString("ssh.message.info");
	public static final String FILE_LINK_EVENT = SshNodeManager.getString("ssh.message.file.link");

	/**
	 * The date and time use separate patterns so that getDate can print the date only when it
	 * changes.
	 */
	private static final String DATE_FORMAT = "MMM dd yyyy";

	private static final String TIME_FORMAT = "HH:mm:ss:SSS";

	static {
		// Collects the widths of every event label and the event heading. After sorting, the last
		// element is the widest, so every label padded to EVENT_LENGTH fills the same column.
		int[] lengths = new int[] { EVENT_HEADING.length(), ERROR_EVENT.length(), WARNING_EVENT.length(),
				CONNECTION_EVENT.length(), TRANSFER_EVENT.length(), EXECUTION_EVENT.length(), INFO_EVENT.length(),
				FILE_LINK_EVENT.length() };
		Arrays.sort(lengths);
		EVENT_LENGTH = lengths[lengths.length - 1];
		// The date column width is the widest of the heading and the two pattern strings, with
		// each pattern's length standing for its printed length. For example, HH:mm:ss:SSS has 12
		// characters, the same as 12:05:30:042.
		DATE_LENGTH = Math.max(DATE_TIME_HEADING.length(),
				Math.max(TIME_FORMAT.length(), DATE_FORMAT.length()));

		DATE_TIME_HEADING = StringUtils.toHTML(StringUtils.fillWhiteSpaces(DATE_TIME_HEADING, DATE_LENGTH));
		EVENT_HEADING = StringUtils.toHTML(StringUtils.fillWhiteSpaces(EVENT_HEADING, EVENT_LENGTH));

		COLUMN_HEADER = DATE_TIME_HEADING + SPACER + EVENT_HEADING + SPACER + MESSAGE_HEADING;
		// EVENT_EMPTY starts empty, so it becomes blank padding as wide as the date column, one
		// spacer and the event column together. Continuation lines start with it so their text
		// lines up under the message column.
		EVENT_EMPTY = StringUtils.toHTML(
				StringUtils.fillWhiteSpaces(EVENT_EMPTY, DATE_LENGTH + SPACER.length() + EVENT_LENGTH));
	}

	/**
	 * The last date line written; getDate compares against it so the date appears once per
	 * calendar day.
	 */
	private String dateString = "";

	/**
	 * Threshold used by isEnabled; JSch levels at or above it are accepted.
	 */
	private int level = 2;

	private final File logFile;

	private PrintWriter htmlLogWriter = null;

	/**
	 * Opens the file with auto-flush and writes the page head at once; FileOutputStream truncates
	 * any existing file at that path.
	 */
	public SshLogger(File logFile, String nodeName, String designId, int level) throws IOException {
		this.logFile = logFile;
		this.level = level;
		htmlLogWriter = new PrintWriter(new FileOutputStream(logFile), true);

		startHtml(logFile, nodeName, designId);
	}

	private void startHtml(File logFile, String nodeName, String id) throws FileNotFoundException {
		// The constructor has already opened the writer, so this branch is not taken when called
		// from there.
		if (htmlLogWriter == null) {
			htmlLogWriter = new PrintWriter(new FileOutputStream(logFile), true);
		}
		// LinkedHashMap keeps insertion order, so the header table rows appear in the order they
		// are put below.
		LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
		map.put(DESIGNID_LABEL, id);
		// If the frontier.prj property is unset the value is null, and string concatenation in
		// getHeader prints it as the text null.
		map.put(PRJ_LABEL, System.getProperty("frontier.prj"));
		map.put(APPVERSION_LABEL, ProductUtils.getProductInfo());
		map.put(APPNAME_LABEL, nodeName);
		map.put(DATE_LABEL, StringUtils.getDate("EEE MMM dd HH:mm:ss z yyyy"));
		// write the run log header
		htmlLogWriter.println("<HTML><HEAD><TITLE>" + nodeName + " " + DESIGNID_LABEL + " " + id + "</TITLE></HEAD>\n"
				+ "<body bgcolor=" + BACKGROUND_COLOR + " link=" + HEADER_COLOR + ">\n");
		htmlLogWriter.println(getHeader(DESIGNINFO_LABEL, map));
		// Opens a pre block that stays open for all later entries; closeLogFile writes the
		// matching closing tags.
		htmlLogWriter.println("<body><pre><font color=" + TITLE_COLOR + "><b>" + COLUMN_HEADER + "</b></font>");
	}

	/**
	 * Builds a table with the title, a colored rule and one row per map entry, in map order; keys
	 * and values are inserted as given.
	 */
	private String getHeader(String title, LinkedHashMap<String, String> map) {
		StringBuffer str = new StringBuffer();
		str.append("<table border=0 cellspacing=0 cellpadding=0>\n"
				+ "<tr><td colspan=3 nowrap align=left><big><b><font color=" + TITLE_COLOR + ">" + title
				+ "</font></big></b></td></tr>\n" + "<tr><td bgcolor=" + TITLE_COLOR
				+ " colspan=3 height=2></td></tr>\n" + "<tr><td nowrap colspan=3 height=5></td></tr>\n");
		for (String info : map.keySet()) {
			String value = map.get(info);
			str.append("<tr><td nowrap align=left><font color=" + LABEL_COLOR + ">" + info
					+ "</font></td><td width=20></td><td nowrap align=left>" + value + "</td></tr>\n");
		}
		str.append("</table>\n" + "<br><br>\n");
		return str.toString();
	}

	/**
	 * Ends the pre block and the page, then closes the writer; further prints have no effect on
	 * the file.
	 */
	public void closeLogFile() {
		if (htmlLogWriter != null) {
			htmlLogWriter.println("</pre></body>");
			htmlLogWriter.println("</html>");
			htmlLogWriter.close();
		}
	}

	/**
	 * Wraps the raw text into 120-character chunks before HTML conversion, so escaping never
	 * splits an entity. For example, 250 characters give chunks of 120, 120 and 10. Only the first
	 * chunk follows prefix; the others follow EVENT_EMPTY. For an empty body prefix and postfix are
	 * returned.
	 */
	private String printMultiline(String prefix, String body, String postfix, String color) {
		int endIdx = 0;
		StringBuffer buffer = new StringBuffer();
		if (body.length() == 0) {
			buffer.append(prefix);
		}
		for (int startIdx = 0; startIdx < body.length(); startIdx = endIdx) {
			endIdx = Math.min(startIdx + 120, body.length());
			String str = body.substring(startIdx, endIdx);
			if (startIdx == 0) {
				buffer.append(prefix + SPACER + "<font color=\"" + color + "\">" + StringUtils.toHTML(str) + "</font>");
			} else {
				buffer.append(EVENT_EMPTY + SPACER + "<font color=\"" + color + "\">" + StringUtils.toHTML(str) + "</font>");
			}
			// A newline goes only between chunks, so callers add the final line break themselves.
			if (endIdx < body.length()) {
				buffer.append("\n");
			}
		}
		buffer.append(postfix);
		return buffer.toString();
	}

	private String printMultiline(String prefix, String str, String color) {
		// Same as the four-argument form with an empty postfix.
		return printMultiline(prefix, str, "", color);
	}

	/**
	 * Unlike printLog, the message is written as given, neither escaped nor wrapped, while the
	 * file name is escaped. The link is relative to the log file's folder.
	 */
	public void printLink(String message, File file, String fileName) {
		String fileLink = getRelativeRef(logFile, file);
		String str = getDate() + SPACER;
		str += "<font color=\"" + EXECUTION_COLOR + "\">"
				+ StringUtils.toHTML(StringUtils.fillWhiteSpaces(FILE_LINK_EVENT, EVENT_LENGTH)) + "</font>";
		// print message (no multiline)
		htmlLogWriter
		.print(str + SPACER + message + SPACER + "<A HREF=\"" + fileLink + "\">" + StringUtils.toHTML(fileName) + "</A>");
		htmlLogWriter.println();
	}

	/**
	 * For a regular file, the parent folders are related and the file name appended: a relative
	 * path of sub gives sub/out.txt, and an empty one gives out.txt. Anything else, including a
	 * path that does not exist, is related directly. On any exception the error is logged and the
	 * href stays empty.
	 */
	private String getRelativeRef(File fromFile, File toFile) {
		String href = "";
		try {
			if (toFile.isFile()) {
				href = IOUtils.getRelativePath(fromFile.getParentFile(), toFile.getParentFile());
				if (!href.isEmpty()) {
					href += "/" + toFile.getName();
				} else {
					href = toFile.getName();
				}
			} else {
				href = IOUtils.getRelativePath(fromFile.getParentFile(), toFile);
			}
		} catch(Exception ex) {
			java.util.logging.Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Error computing file reference!", ex);
		}
		return href;
	}

	public void printLog(String message, String eventType) {
		String str = getDate() + SPACER;
		// An event type matching none of the constants adds no event column, so the message
		// follows the date directly.
		if (eventType.equals(ERROR_EVENT)) {
			str += "<font color=\"" + ERROR_COLOR + "\">"
					+ StringUtils.toHTML(StringUtils.fillWhiteSpaces(ERROR_EVENT, EVENT_LENGTH)) + "</font>";
		} else if (eventType.equals(WARNING_EVENT)) {
			str += "<font color=\"" + WARNING_COLOR + "\">"
					+ StringUtils.toHTML(StringUtils.fillWhiteSpaces(WARNING_EVENT, EVENT_LENGTH)) + "</font>";
		} else if (eventType.equals(CONNECTION_EVENT)) {
			str += "<font color=\"" + CONNECTION_COLOR + "\">"
					+ StringUtils.toHTML(StringUtils.fillWhiteSpaces(CONNECTION_EVENT, EVENT_LENGTH)) + "</font>";
		} else if (eventType.equals(EXECUTION_EVENT)) {
			str += "<font color=\"" + EXECUTION_COLOR + "\">"
					+ StringUtils.toHTML(StringUtils.fillWhiteSpaces(EXECUTION_EVENT, EVENT_LENGTH)) + "</font>";
		} else if (eventType.equals(INFO_EVENT)) {
			str += "<font color=\"" + INFO_COLOR + "\">"
					+ StringUtils.toHTML(StringUtils.fillWhiteSpaces(INFO_EVENT, EVENT_LENGTH)) + "</font>";
		} else if (eventType.equals(TRANSFER_EVENT)) {
			str += "<font color=\"" + TRANSFER_COLOR + "\">"
					+ StringUtils.toHTML(StringUtils.fillWhiteSpaces(TRANSFER_EVENT, EVENT_LENGTH)) + "</font>";
		}

		// print message, wrapped over several lines
		if (eventType.equals(ERROR_EVENT)) {
			htmlLogWriter.print(printMultiline(str, message, ERROR_COLOR));
		} else {
			htmlLogWriter.print(printMultiline(str, message, STANDARD_COLOR));
		}
		htmlLogWriter.println();
	}

	/**
	 * Writes the message line, then each stack trace line indented by EVENT_EMPTY, all in the
	 * error color. th must not be null because its stack trace is printed.
	 */
	public void printError(String message, Throwable th) {
		String str = "<font color=" + ERROR_COLOR + ">" + getDate() + SPACER
				+ StringUtils.toHTML(StringUtils.fillWhiteSpaces(ERROR_EVENT, EVENT_LENGTH)) + SPACER
				+ StringUtils.toHTML(message) + "</font>\n";
		StringWriter stringWriter = new StringWriter();
		PrintWriter print = new PrintWriter(stringWriter);
		th.printStackTrace(print);
		String[] lines = stringWriter.toString().split("\n");
		for (String line : lines) {
			str += EVENT_EMPTY + SPACER + "<font color=\"" + ERROR_COLOR + "\">" + StringUtils.toHTML(line) + "</font>"
					+ "\n";
		}
		htmlLogWriter.println(str);
	}

	/**
	 * Returns the time padded to the date column. When the formatted date differs from the last
	 * one written (on the first call or on a new day), the date line is prepended on its own line
	 * and remembered.
	 */
	private String getDate() {
		String newDateString = "<font color=" + LABEL_COLOR + ">" + StringUtils.getDate(DATE_FORMAT) + "</font>";
		String timeStr = "<font color=" + LABEL_COLOR + ">"
				+ StringUtils.toHTML(StringUtils.fillWhiteSpaces(StringUtils.getDate(TIME_FORMAT), DATE_LENGTH))
				+ "</font>";

		if (newDateString.equals(dateString)) {
			return timeStr;
		} else {
			dateString = newDateString;
			return dateString + "\n" + timeStr;
		}
	}

	/**
	 * JSch asks this before logging. With the default of 2, which is WARN in JSch, warnings,
	 * errors and fatal messages pass and debug and info do not.
	 */
	public boolean isEnabled(int level) {
		return level >= this.level;
	}

	public void log(int level, String message) {
		// The level argument is ignored; every message reaching here is written as an info event.
		printLog(message, INFO_EVENT);
	}

	public int getLogLevel() {
		return level;
	}

	public void setLogLevel(int level) {
		this.level = level;
	}

}
