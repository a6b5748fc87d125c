/*
 * Writes JSch and workflow messages to an HTML log file as a fixed-width, color-coded table inside
 * a pre block. The static initializer sizes the date and event columns from the localized labels
 * and the format patterns, and entries are padded to those widths so continuation lines line up
 * under the message column. The constructor opens the file and writes the page head, the info
 * table and the column header; print methods then append rows, and closeLogFile must be called
 * last to close the pre and html tags and the writer. Each instance remembers the last printed
 * date so a date line appears only when the day changes.
 */
package it.velrotix.integration.sftp.util;

import com.jcraft.jsch.Logger;

import it.velrotix.integration.sftp.workflow.library.SFTPNodeManager;
import it.velrotix.util.ProductUtils;
import it.velrotix.util.Resources;
import it.velrotix.util.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.LinkedHashMap;

/**
 * SFTPLogger
 * 
 *
 */
public class SFTPLogger implements Logger {
	/**
	 * Gap placed between the date, event and message columns.
	 */
	protected static String SPACER = "  ";

	/**
	 * Width of the date/time column, computed in the static initializer.
	 */
	protected static int DATE_LENGTH = 0;

	/**
	 * Width of the event column: the longest of the event heading and the six event labels.
	 */
	protected static int EVENT_LENGTH = 0;

	protected static String COLUMN_HEADER = "";

	/**
	 * Blank, HTML-encoded indent spanning the date column, one spacer and the event column, used
	 * in front of continuation lines.
	 */
	protected static String EVENT_EMPTY = "";

	/**
	 * Replaced in the static initializer by its padded HTML form, as is EVENT_HEADING.
	 */
	public static String DATE_TIME_HEADING = SFTPNodeManager.getString("sftp.message.dateandtime");

	public static String MESSAGE_HEADING = SFTPNodeManager.getString("sftp.message.message");

	public static String EVENT_HEADING = SFTPNodeManager.getString("sftp.message.event");

	private static final String DESIGN = StringUtils.toHTML(Resources.shared.getString("designbatchlog.label.design"));

	private static final String labelfg = SFTPNodeManager.getString("sftp.color.log.label.foreground");

	private static final String bg = SFTPNodeManager.getString("sftp.color.log.background");

	private static final String headbg = SFTPNodeManager.getString("sftp.color.log.header.background");

	private static final String titlefg = SFTPNodeManager.getString("sftp.color.log.title.foreground");

	public static final String ERROR_EVENT = SFTPNodeManager.getString("sftp.message.error");

	public static final String WARNING_EVENT = SFTPNodeManager.getString("sftp.message.warning");

	public static final String CONNECTION_EVENT = SFTPNodeManager.getString("sftp.message.connection");

	public static final String TRANSFER_EVENT = SFTPNodeManager.getString("sftp.message.transfer");

	public static final String EXECUTION_EVENT = SFTPNodeManager.getString("sftp.message.execution");

	public static final String INFO_EVENT = SFTPNodeManager.getString("sftp.message.info");

	private static final String ERROR_COLOR = "#ff0000";

	private static final String WARNING_COLOR = "#000066";

	private static final String CONNECTION_COLOR = "#003366";

	private static final String EXECUTION_COLOR = CONNECTION_COLOR;

	private static final String INFO_COLOR = "#CB49FF";
	
	private static final String TRANSFER_COLOR = "#358E44";

	private static final String STANDARD_COLOR = "#000000";

	private static final String DATE_FORMAT = "MMM dd yyyy";

	private static final String TIME_FORMAT = "HH:mm:ss:SSS";
	
	private String dateString = "";

	/**
	 * Minimum level reported by isEnabled; the constructor always overwrites this default.
	 */
	private int level = Logger.WARN;

	/**
	 * Opened with auto-flush, so each println reaches the file at once.
	 */
	private PrintWriter htmlLogWriter = null;

	static {
		// Static fields declared above are initialized before this block, so the localized labels
		// are already loaded; after sorting, the last element is the longest label length.
		int lengths[] = { EVENT_HEADING.length(), ERROR_EVENT.length(), WARNING_EVENT.length(), CONNECTION_EVENT.length(),
				TRANSFER_EVENT.length(), EXECUTION_EVENT.length(), INFO_EVENT.length() };
		Arrays.sort(lengths);
		EVENT_LENGTH = lengths[lengths.length - 1];
		// The date column must fit the heading and both patterns; e.g. the 12-character time
		// pattern wins over the 11-character date pattern unless the heading is longer.
		DATE_LENGTH = Math.max(DATE_TIME_HEADING.length(), Math.max(TIME_FORMAT.length(), DATE_FORMAT.length()));
		DATE_TIME_HEADING = StringUtils.toHTML(StringUtils.fillWhiteSpaces(DATE_TIME_HEADING, DATE_LENGTH));
		EVENT_HEADING = StringUtils.toHTML(StringUtils.fillWhiteSpaces(EVENT_HEADING, EVENT_LENGTH));
		COLUMN_HEADER = DATE_TIME_HEADING + SPACER + EVENT_HEADING + SPACER + MESSAGE_HEADING;
		EVENT_EMPTY = StringUtils.toHTML(StringUtils.fillWhiteSpaces(EVENT_EMPTY, DATE_LENGTH + SPACER.length() + EVENT_LENGTH));
	}

	/**
	 * Creates the SFTPLogger object
	 * 
	 * @param level
	 * @throws IOException
	 */
	public SFTPLogger(File logFile, String nodeName, String designId, int level) throws IOException {
		super();
		this.level = level;
		// The writer is opened here, so the null check in startHtml does not fire on this path; a
		// file that cannot be opened makes the FileOutputStream constructor throw.
		htmlLogWriter = new PrintWriter(new FileOutputStream(logFile), true);
		startHtml(logFile, nodeName, designId);
	}

	/**
	 * Opens the log file and writes the html start, the info header and the column header
	 * 
	 * @param logFile
	 * @param nodeName
	 * @param id
	 */
	private synchronized void startHtml(File logFile, String nodeName, String id) throws FileNotFoundException {
		// Opens the file only when no writer exists yet.
		if (htmlLogWriter == null)
			htmlLogWriter = new PrintWriter(new FileOutputStream(logFile), true);
		// LinkedHashMap keeps insertion order, so the header rows appear in the order they are put
		// here.
		LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
		map.put(Resources.shared.getString("system.prj"), System.getProperty("frontier.prj"));
		map.put(Resources.shared.getString("system.frontier.version"), ProductUtils.getProductInfo());
		map.put(Resources.shared.getString("system.application.name"), nodeName);
		map.put(Resources.shared.getString("system.date"), StringUtils.getDate("EEE MMM dd HH:mm:ss z yyyy"));

		htmlLogWriter.println("<HTML><HEAD><TITLE>" + nodeName + " " + DESIGN + " " + id + "</TITLE></HEAD>\n" + "<body bgcolor=" + bg
				+ " link=" + headbg + ">\n");

		htmlLogWriter.println(getHeader(DESIGN + " " + id, map));

		// Opens the pre block that every later row is written into; closeLogFile closes it.
		htmlLogWriter.println("<body><pre><font color=" + titlefg + "><b>" + COLUMN_HEADER + "</b></font>");
	}

	/**
	 * This method returns the header of the log
	 * 
	 * @param title
	 * @param map
	 * @return The html string of the header
	 */
	private synchronized String getHeader(String title, LinkedHashMap<String, String> map) {
		StringBuffer str = new StringBuffer();
		str.append("<table border=0 cellspacing=0 cellpadding=0>\n<tr><td colspan=3 nowrap align=left><big><b><font color=" + titlefg + ">"
				+ title + "</font></big></b></td></tr>\n" + "<tr><td bgcolor=" + titlefg + " colspan=3 height=2></td></tr>\n"
				+ "<tr><td nowrap colspan=3 height=5></td></tr>\n");
		// One row per entry: the label in the label color, a 20-pixel gap, then the value as
		// given.
		for (String info : map.keySet()) {
			String value = map.get(info);
			str.append("<tr><td nowrap align=left><font color=" + labelfg + ">" + info
					+ "</font></td><td width=20></td><td nowrap align=left>" + value + "</td></tr>\n");
		}
		str.append("</table>\n<br><br>\n");
		return str.toString();
	}

	/**
	 * Closes the log file
	 */
	public void closeLogFile() {
		// Does nothing when no writer was opened.
		if (htmlLogWriter != null) {
			htmlLogWriter.println("</pre></body>");
			htmlLogWriter.println("</html>");
			htmlLogWriter.close();
		}
	}

	/**
	 * This method print a multiline message .
	 * 
	 * @param prefix
	 *            The prefix for the message
	 * @param body
	 *            The message
	 * @param postfix
	 *            The postfix
	 * @param color
	 *            The color of the message
	 * @return The html string of the multi line message
	 */
	private String printMultiline(String prefix, String body, String postfix, String color) {
		int endIdx = 0;
		StringBuffer buffer = new StringBuffer();
		// The body is cut into chunks of 120 characters, e.g. 250 characters give 120, 120 and 10.
		// An empty body writes only the prefix and the postfix.
		if (body.length() == 0)
			buffer.append(prefix);
		// Chunks after the first get EVENT_EMPTY instead of the prefix so they sit under the
		// message column; newlines go only between chunks, so callers add the final line break.
		for (int startIdx = 0; startIdx < body.length(); startIdx = endIdx) {
			endIdx = Math.min(startIdx + 120, body.length());
			String str = body.substring(startIdx, endIdx);
			if (startIdx == 0)
				buffer.append(prefix + SPACER + "<font color=\"" + color + "\">" + StringUtils.toHTML(str) + "</font>");
			else
				buffer.append(EVENT_EMPTY + SPACER + "<font color=\"" + color + "\">" + StringUtils.toHTML(str) + "</font>");
			if (endIdx < body.length())
				buffer.append("\n");
		}
		buffer.append(postfix);
		return buffer.toString();
	}

	/**
	 * This method print a multiline message .
	 * 
	 * @param prefix
	 *            The prefix for the message
	 * @param str
	 *            The message
	 * @param color
	 *            The color of the message
	 * @return The html string of the multi line message
	 */
	private String printMultiline(String prefix, String str, String color) {
		return printMultiline(prefix, str, "", color);
	}

	public void printLink(String message, String fileLink, String fileName) {

		// Link rows always use the transfer event column; the message is written as given while
		// the file name is HTML-encoded.
		String str = getDate() + SPACER;
		str += "<font color=\"" + TRANSFER_COLOR + "\">" + StringUtils.toHTML(StringUtils.fillWhiteSpaces(TRANSFER_EVENT, EVENT_LENGTH))
				+ "</font>";
		htmlLogWriter.print(str + SPACER + message + "<A HREF=\"" + fileLink + "\">" + StringUtils.toHTML(fileName) + "</A>");
		htmlLogWriter.println();

	}
	
	/**
	 * @param message
	 * @param eventType
	 */
	public void printLog(String message, String eventType) {
		String str = getDate() + SPACER;
		// Each known event type gets its padded label in its own color; an unknown type adds no
		// event column, so the message follows the date directly.
		if (eventType.equals(ERROR_EVENT))
			str += "<font color=\"" + ERROR_COLOR + "\">" + StringUtils.toHTML(StringUtils.fillWhiteSpaces(ERROR_EVENT, EVENT_LENGTH))
					+ "</font>";
		else if (eventType.equals(WARNING_EVENT))
			str += "<font color=\"" + WARNING_COLOR + "\">" + StringUtils.toHTML(StringUtils.fillWhiteSpaces(WARNING_EVENT, EVENT_LENGTH))
					+ "</font>";
		else if (eventType.equals(CONNECTION_EVENT))
			str += "<font color=\"" + CONNECTION_COLOR + "\">"
					+ StringUtils.toHTML(StringUtils.fillWhiteSpaces(CONNECTION_EVENT, EVENT_LENGTH)) + "</font>";
		else if (eventType.equals(EXECUTION_EVENT))
			str += "<font color=\"" + EXECUTION_COLOR + "\">"
					+ StringUtils.toHTML(StringUtils.fillWhiteSpaces(EXECUTION_EVENT, EVENT_LENGTH)) + "</font>";
		else if (eventType.equals(INFO_EVENT))
			str += "<font color=\"" + INFO_COLOR + "\">" + StringUtils.toHTML(StringUtils.fillWhiteSpaces(INFO_EVENT, EVENT_LENGTH))
					+ "</font>";
		else if(eventType.equals(TRANSFER_EVENT))
		str += "<font color=\"" + TRANSFER_COLOR + "\">" + StringUtils.toHTML(StringUtils.fillWhiteSpaces(TRANSFER_EVENT, EVENT_LENGTH))
				+ "</font>";

		// Only error messages keep the error color in the message text; every other type uses the
		// standard color.
		if (eventType.equals(ERROR_EVENT))
			htmlLogWriter.print(printMultiline(str, message, ERROR_COLOR));
		else
			htmlLogWriter.print(printMultiline(str, message, STANDARD_COLOR));
		htmlLogWriter.println();

	}

	public void printError(String message, Throwable th) {
		// The whole first line is in the error color and, unlike printLog, the message is not cut
		// into 120-character chunks.
		String str = "<font color=" + ERROR_COLOR + ">" + getDate() + SPACER
				+ StringUtils.toHTML(StringUtils.fillWhiteSpaces(ERROR_EVENT, EVENT_LENGTH)) + SPACER + StringUtils.toHTML(message)
				+ "</font>\n";
		StringWriter stringWriter = new StringWriter();
		PrintWriter print = new PrintWriter(stringWriter);
		th.printStackTrace(print);
		// Each stack trace line becomes its own indented continuation row.
		String[] lines = stringWriter.toString().split("\n");
		for (String line : lines) {
			str += EVENT_EMPTY + SPACER + "<font color=\"" + ERROR_COLOR + "\">" + StringUtils.toHTML(line) + "</font>\n";
		}
		htmlLogWriter.println(str);

	}

	/**
	 * Returns the time cell padded to the date column, preceded by a date line and newline only
	 * when the date differs from the last one this logger printed; e.g. the first call and the
	 * first call after midnight print both, later calls that day only the time.
	 */
	private String getDate() {
		String newDateString = "<font color=" + labelfg + ">" + StringUtils.getDate(DATE_FORMAT) + "</font>";
		String timeStr = "<font color=" + labelfg
				+ ">" + StringUtils.toHTML(StringUtils.fillWhiteSpaces(StringUtils.getDate(TIME_FORMAT), DATE_LENGTH)) + "</font>";

		if (newDateString.equals(dateString))
			return timeStr;
		dateString = newDateString;
		return dateString + "\n" + timeStr;
	}
	
	/* (non-Javadoc)
	 * @see com.jcraft.jsch.Logger#isEnabled(int)
	 */
	@Override
	public boolean isEnabled(int level) {
		// A level passes when it is at least the configured one, e.g. with WARN configured ERROR
		// and FATAL pass and INFO does not.
		return level >= this.level;
	}

	/* (non-Javadoc)
	 * @see com.jcraft.jsch.Logger#log(int, java.lang.String)
	 */
	@Override
	public void log(int level, String message) {
		// Every message is written under the info event, whatever its level.
		printLog(message, INFO_EVENT);
	}

	
}
