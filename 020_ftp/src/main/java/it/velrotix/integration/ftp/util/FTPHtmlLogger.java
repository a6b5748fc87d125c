/*
 * Writes an HTML log of FTP activity. The constructor opens the file and writes the title, a table
 * of project, version, node and date details, and a bold column header inside a pre block.
 * printLog and printError then append colored, fixed-width rows under that header, and close ends
 * the block and the document. The static block sizes the date and event columns from the heading
 * and label lengths. EVENT_EMPTY indents continuation lines under the message column, and getDate
 * emits a date line only when the day changes.
 */
package it.velrotix.integration.ftp.util;

import it.velrotix.integration.ftp.workflow.library.FTPNodeManager;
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

public class FTPHtmlLogger implements FTPLogger {

	protected static String SPACER = "  ";
	/**
	 * These three widths start empty and are set by the static block, which runs after the heading
	 * fields above are initialized because static initializers run in textual order.
	 */
	protected static int DATE_LENGTH = 0;
	protected static int EVENT_LENGTH = 0;
	protected static String COLUMN_HEADER = "";
	protected static String EVENT_EMPTY = "";

	public static String DATE_TIME_HEADING = FTPNodeManager.getString("ftp.message.dateandtime");
	public static String MESSAGE_HEADING = FTPNodeManager.getString("ftp.message.message");
	public static String EVENT_HEADING = FTPNodeManager.getString("ftp.message.event");

	private static final String labelfg = FTPNodeManager.getString("ftp.color.log.label.foreground");
	private static final String bg = FTPNodeManager.getString("ftp.color.log.background");
	private static final String headbg = FTPNodeManager.getString("ftp.color.log.header.background");
	private static final String titlefg = FTPNodeManager.getString("ftp.color.log.title.foreground");

	private static final String ERROR_COLOR = "#ff0000";
	private static final String WARNING_COLOR = "#000066";
	private static final String CONNECTION_COLOR = "#003366";
	private static final String TRANSFER_COLOR  = "#358E44";
	private static final String STANDARD_COLOR = "#000000";

	private static final String DATE_FORMAT = "MMM dd yyyy";
	private static final String TIME_FORMAT = "HH:mm:ss:SSS";

	private String dateString = "";
	private PrintWriter htmlLogWriter = null;

	static {
		// Sorting and taking the last element gives the longest of the event heading and the four
		// event labels. For example, lengths 5, 7, 10, 6, 8 give EVENT_LENGTH 10.
		int[] lengths = {EVENT_HEADING.length(), ERROR_EVENT.length(), WARNING_EVENT.length(), CONNECTION_EVENT.length(), TRANSFER_EVENT.length()};
		Arrays.sort(lengths);
		EVENT_LENGTH = lengths[lengths.length - 1];
		// The time pattern's output is as long as the pattern itself, 12 characters, so the column
		// is at least that wide, or wider if the localized heading is longer.
		DATE_LENGTH = Math.max(DATE_TIME_HEADING.length(), Math.max(TIME_FORMAT.length(), DATE_FORMAT.length()));
		// Headings are widened with fillWhiteSpaces before toHTML, so widths count visible
		// characters. MESSAGE_HEADING, the last column, is left unpadded.
		DATE_TIME_HEADING = StringUtils.toHTML(StringUtils.fillWhiteSpaces(DATE_TIME_HEADING, DATE_LENGTH));
		EVENT_HEADING = StringUtils.toHTML(StringUtils.fillWhiteSpaces(EVENT_HEADING, EVENT_LENGTH));
		COLUMN_HEADER = DATE_TIME_HEADING + SPACER + EVENT_HEADING + SPACER + MESSAGE_HEADING;
		// EVENT_EMPTY starts as "", so this yields blanks spanning the date column, a spacer and
		// the event column. With the trailing SPACER added by callers, continuation text lines up
		// under the message column.
		EVENT_EMPTY = StringUtils.toHTML(StringUtils.fillWhiteSpaces(EVENT_EMPTY, DATE_LENGTH + SPACER.length() + EVENT_LENGTH));
	}

	public FTPHtmlLogger(File logFile, String nodeName, String designId) throws IOException {
		startHtml(logFile, nodeName, designId);
	}

	private void startHtml(File logFile, String nodeName, String id) throws FileNotFoundException{

		// FileOutputStream without append replaces any existing file. Auto-flush makes every
		// println, including the one ending each printLog entry, flush to disk.
		htmlLogWriter = new PrintWriter(new FileOutputStream(logFile), true);
		// LinkedHashMap keeps insertion order, so the header rows appear in the order put. If the
		// system property is unset, its value is null and the row shows the text null.
		LinkedHashMap<String, String> map = new LinkedHashMap<>();
		map.put(Resources.shared.getString("system.prj"), System.getProperty("frontier.prj"));

		map.put(Resources.shared.getString("system.frontier.version"), ProductUtils.getProductInfo());
		map.put(Resources.shared.getString("system.application.name"), nodeName);
		map.put(Resources.shared.getString("system.date"), StringUtils.getDate("EEE MMM dd HH:mm:ss z yyyy"));


		htmlLogWriter.println("<HTML><HEAD><TITLE>" + nodeName + " " + id +
				"</TITLE></HEAD>\n" + "<body bgcolor=" + bg + " link=" +
				headbg + ">\n");

		htmlLogWriter.println(getHeader(id, map));
		// This pre block stays open for every later entry until close writes its end tag. That is
		// what keeps the padded columns aligned.
		htmlLogWriter.println("<body><pre><font color=" + titlefg +
				"><b>" + COLUMN_HEADER + "</b></font>");
	}

	/**
	 * The table has a title row in titlefg, a 2-pixel rule, a spacer row, then one label, gap and
	 * value row per map entry.
	 */
	private String getHeader(String title, LinkedHashMap<String, String> map) {
		StringBuffer str = new StringBuffer();

		str.append("<table border=0 cellspacing=0 cellpadding=0>\n" +
				"<tr><td colspan=3 nowrap align=left><big><b><font color=" +
				titlefg + ">" + title + "</font></big></b></td></tr>\n" +
				"<tr><td bgcolor=" + titlefg + " colspan=3 height=2></td></tr>\n" +
				"<tr><td nowrap colspan=3 height=5></td></tr>\n" );
		for (String info: map.keySet()) {
			String value = map.get(info);
			str.append("<tr><td nowrap align=left><font color=" + labelfg +
					">" + info + "</font></td><td width=20></td><td nowrap align=left>" +
					value + "</td></tr>\n");
		}

		str.append("</table>\n<br><br>\n");

		return str.toString();
	}

	public void close() {
		if (htmlLogWriter != null) {
			htmlLogWriter.println("</pre></body>");
			htmlLogWriter.println("</html>");
			htmlLogWriter.close();
		}
	}

	/**
	 * Splits body into 120-character chunks. The first chunk follows prefix, and later ones follow
	 * EVENT_EMPTY. A 250-character body gives lines of 120, 120 and 10. No newline follows the
	 * last chunk, so the caller ends the line. An empty body returns only postfix, so prefix is
	 * not written.
	 */
	private String printMultiline(String prefix, String body, String postfix, String color) {
		int startIdx = 0;
		int endIdx = 0;

		StringBuffer buffer = new StringBuffer();

		// split the body into chunks of at most 120 characters
		while (startIdx < body.length()) {
			endIdx = Math.min(startIdx + 120, body.length());
			String str = body.substring(startIdx, endIdx);

			if (startIdx == 0) {
				buffer.append(prefix + SPACER + "<font color=\"" + color + "\">" + StringUtils.toHTML(str));
			}
			else {
				buffer.append(EVENT_EMPTY + SPACER + "<font color=\"" + color + "\">" + StringUtils.toHTML(str));
			}

			if (endIdx < body.length()) {
				buffer.append("\n");
			}

			startIdx = endIdx;
		}
		buffer.append(postfix);
		return buffer.toString();
	}

	private String printMultiline(String prefix, String str, String color) {
		return printMultiline(prefix, str, "", color);
	}

	/**
	 * Builds the prefix from the date and time plus the event label, padded to EVENT_LENGTH and
	 * colored by type. A type matching none of the four labels adds no label. Only errors get red
	 * message text.
	 */
	public void printLog(String message, String eventType) {
		String str = getDate() + SPACER;
		if (eventType.equals(ERROR_EVENT)) {
			str += ("<font color=\"" + ERROR_COLOR + "\">" + StringUtils.toHTML(StringUtils.fillWhiteSpaces(ERROR_EVENT, EVENT_LENGTH)) + "</font>");
		} else if (eventType.equals(WARNING_EVENT)) {
			str += "<font color=\"" + WARNING_COLOR + "\">" + StringUtils.toHTML(StringUtils.fillWhiteSpaces(WARNING_EVENT, EVENT_LENGTH)) + "</font>";
		} else if (eventType.equals(CONNECTION_EVENT)) {
			str += "<font color=\"" + CONNECTION_COLOR + "\">" + StringUtils.toHTML(StringUtils.fillWhiteSpaces(CONNECTION_EVENT, EVENT_LENGTH)) + "</font>";
		} else if (eventType.equals(TRANSFER_EVENT)) {
			str += "<font color=\"" + TRANSFER_COLOR  + "\">" + StringUtils.toHTML(StringUtils.fillWhiteSpaces(TRANSFER_EVENT, EVENT_LENGTH)) + "</font>";
		}

		if (eventType.equals(ERROR_EVENT)) {
			htmlLogWriter.print(printMultiline(str, message, ERROR_COLOR));
		} else
			htmlLogWriter.print(printMultiline(str, message, STANDARD_COLOR));

		// Ends the entry, since printMultiline leaves the last line open, and triggers auto-flush.
		htmlLogWriter.println();
	}

	/**
	 * The first line, holding the date, label and message, is red and not split at 120 characters.
	 * Each stack-trace line, captured through a StringWriter, is indented under the message
	 * column.
	 */
	public void printError(String message, Throwable th) {
		String str = "<font color=#ff0000>" + getDate() + SPACER + StringUtils.toHTML(StringUtils.fillWhiteSpaces(ERROR_EVENT, EVENT_LENGTH)) + SPACER + StringUtils.toHTML(message) + "</font>\n";
		StringWriter w = new StringWriter();
		PrintWriter print = new PrintWriter(w);
		th.printStackTrace(print);

		String lines[] = w.toString().split("\n");
		for (String line: lines) {
			str += EVENT_EMPTY + SPACER + "<font color=\"" + ERROR_COLOR + "\">" + StringUtils.toHTML(line) + "</font>\n";
		}
		htmlLogWriter.println(str);
	}

	/**
	 * dateString starts as "", so the first entry, and the first of each new day, returns a date
	 * line followed by the time line. Later entries that day return only the time.
	 */
	private String getDate() {
		String newDateString = "<font color=" + labelfg +
				">" + StringUtils.getDate(DATE_FORMAT) + "</font>";

		String timeStr = "<font color=" + labelfg + ">" +
				StringUtils.toHTML(StringUtils.fillWhiteSpaces(
						StringUtils.getDate(TIME_FORMAT), DATE_LENGTH)) + "</font>";

		if (newDateString.equals(dateString)) {
			return timeStr;
		}

		else {
			dateString = newDateString;
			return dateString + "\n" + timeStr;
		}
	}

}
