/*
 * Writes a JSch session log as an HTML page in a file, laid out as aligned date, event and message
 * columns inside a pre block. The static block sizes the date and event columns from the localized
 * headings and event labels. The constructor opens the file and writes the title, a table of
 * design details and the column header. printLog, printError and printLink then append rows, each
 * beginning with the time from getDate. closeLogFile must be called last to close the pre and html
 * tags and the file.
 */
package it.velrotix.integration.exa.util;

import com.jcraft.jsch.Logger;

import it.velrotix.integration.exa.workflow.library.ExaNodeManager;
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

public class ExaLogger implements Logger {
    protected static String SPACER = "  ";
    protected static int DATE_LENGTH = 0;
    protected static int EVENT_LENGTH = 0;
    protected static String COLUMN_HEADER = "";
    protected static String EVENT_EMPTY = "";
    public static String DATE_TIME_HEADING = ExaNodeManager.getString("exa.message.dateandtime");
    public static String MESSAGE_HEADING = ExaNodeManager.getString("exa.message.message");
    public static String EVENT_HEADING = ExaNodeManager.getString("exa.message.event");
    private static final String DESIGNINFO_LABEL = ExaNodeManager.getString("exa.label.ssh.designinfo");
    private static final String DESIGNID_LABEL = ExaNodeManager.getString("exa.label.ssh.designid");
    private static final String PRJ_LABEL = ExaNodeManager.getString("exa.label.ssh.system.prj");
    private static final String APPVERSION_LABEL = ExaNodeManager.getString("exa.label.ssh.system.frontier.version");
    private static final String APPNAME_LABEL = ExaNodeManager.getString("exa.label.ssh.system.application.name");
    private static final String DATE_LABEL = ExaNodeManager.getString("exa.label.ssh.system.date");
    private static final String LABEL_COLOR = ExaNodeManager.getString("exa.color.runlog.label.foreground");
    private static final String BACKGROUND_COLOR = ExaNodeManager.getString("exa.color.runlog.background");
    private static final String HEADER_COLOR = ExaNodeManager.getString("exa.color.runlog.header.background");
    private static final String TITLE_COLOR = ExaNodeManager.getString("exa.color.runlog.title.foreground");
    private static final String ERROR_COLOR = ExaNodeManager.getString("exa.color.runlog.error");
    private static final String WARNING_COLOR = ExaNodeManager.getString("exa.color.runlog.warning");
    private static final String CONNECTION_COLOR = ExaNodeManager.getString("exa.color.runlog.connection");
    private static final String EXECUTION_COLOR = ExaNodeManager.getString("exa.color.runlog.execution");
    private static final String INFO_COLOR = ExaNodeManager.getString("exa.color.runlog.info");
    private static final String TRANSFER_COLOR = ExaNodeManager.getString("exa.color.runlog.transfer");
    private static final String STANDARD_COLOR = ExaNodeManager.getString("exa.color.runlog.standard");
    public static final String ERROR_EVENT = ExaNodeManager.getString("exa.message.error");
    public static final String WARNING_EVENT = ExaNodeManager.getString("exa.message.warning");
    public static final String CONNECTION_EVENT = ExaNodeManager.getString("exa.message.connection");
    public static final String TRANSFER_EVENT = ExaNodeManager.getString("exa.message.transfer");
    public static final String EXECUTION_EVENT = ExaNodeManager.getString("exa.message.execution");
    public static final String INFO_EVENT = ExaNodeManager.getString("exa.message.info");
    public static final String FILE_LINK_EVENT = ExaNodeManager.getString("exa.message.file.link");
    private static final String DATE_FORMAT = "MMM dd yyyy";
    private static final String TIME_FORMAT = "HH:mm:ss:SSS";

    static {
        // EVENT_LENGTH becomes the longest of the event heading and the seven event labels: after
        // the ascending sort, the last element is the maximum.
        int[] lengths = {EVENT_HEADING.length(), ERROR_EVENT.length(),
                         WARNING_EVENT.length(), CONNECTION_EVENT.length(), TRANSFER_EVENT.length(),
                         EXECUTION_EVENT.length(), INFO_EVENT.length(), FILE_LINK_EVENT.length(),
                        };
        Arrays.sort(lengths);
        EVENT_LENGTH = lengths[lengths.length - 1];

        // The date column must hold the heading, the 12-character time pattern and the
        // 11-character date pattern; with a 13-character heading, DATE_LENGTH is 13.
        DATE_LENGTH = Math.max(DATE_TIME_HEADING.length(), Math.max(TIME_FORMAT.length(), DATE_FORMAT.length()));

        // Both lengths are measured on the raw headings above, so the headings are widened and
        // HTML-escaped only after that.
        DATE_TIME_HEADING = StringUtils.toHTML(StringUtils.fillWhiteSpaces(DATE_TIME_HEADING, DATE_LENGTH));
        EVENT_HEADING = StringUtils.toHTML(StringUtils.fillWhiteSpaces(EVENT_HEADING, EVENT_LENGTH));
        COLUMN_HEADER = DATE_TIME_HEADING + SPACER + EVENT_HEADING + SPACER + MESSAGE_HEADING;
        // EVENT_EMPTY spans the date column, one spacer and the event column, so a continuation
        // line followed by SPACER starts under the message column.
        EVENT_EMPTY = StringUtils.toHTML(StringUtils.fillWhiteSpaces(EVENT_EMPTY, DATE_LENGTH + SPACER.length() + EVENT_LENGTH));
    }

    /**
     * Holds the last date line returned; starting empty makes the first getDate call always emit
     * the date.
     */
    private String dateString = "";
    /**
     * Threshold for isEnabled; it stays WARN only until the constructor replaces it.
     */
    private int level = Logger.WARN;
    private final File logFile;
    /**
     * Null until startHtml runs; it is opened with autoflush, so each println reaches the file at
     * once.
     */
    private PrintWriter htmlLogWriter = null;

    public ExaLogger(File logFile, String nodeName, String designId, int level) throws IOException {
        this.logFile = logFile;
        this.level = level;
        startHtml(logFile, nodeName, designId);
    }

    private void startHtml(File logFile, String nodeName, String id) throws FileNotFoundException {
        // FileOutputStream replaces any existing content of logFile.
        htmlLogWriter = new PrintWriter(new FileOutputStream(logFile), true);
        // LinkedHashMap keeps insertion order, so the table rows appear as design id, project,
        // version, name and date.
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        map.put(DESIGNID_LABEL, id);
        // If the frontier.prj property is unset, the value is null, and StringBuilder later writes
        // it as the text null.
        map.put(PRJ_LABEL, System.getProperty("frontier.prj"));
        map.put(APPVERSION_LABEL, ProductUtils.getProductInfo());
        map.put(APPNAME_LABEL, nodeName);
        map.put(DATE_LABEL, StringUtils.getDate("EEE MMM dd HH:mm:ss z yyyy"));
        htmlLogWriter.println("<HTML><HEAD><TITLE>" + nodeName + " " + DESIGNID_LABEL + " " + id + "</TITLE></HEAD>\n"
                + "<body bgcolor=" + BACKGROUND_COLOR + " link=" + HEADER_COLOR + ">\n");
        htmlLogWriter.println(getHeader(DESIGNINFO_LABEL, map));
        htmlLogWriter.println("<body><pre><font color=" + TITLE_COLOR + "><b>" + COLUMN_HEADER + "</b></font>");
    }

    /**
     * Builds a three-column table: the title across all columns, a 2-pixel rule in the title
     * color, and a spacer row. Then comes one row per entry with the label, a 20-wide gap and the
     * value, which is inserted without toHTML.
     */
    private String getHeader(String title, LinkedHashMap<String, String> map) {
        StringBuilder log = new StringBuilder();
        log.append("<table border=" + 0 + " cellspacing=" + 0 + " cellpadding=" + 0 + ">\n<tr><td colspan=3 nowrap align=left><big><b><font color=" + TITLE_COLOR + ">" + title + "</font></big></b></td></tr>\n")
                .append("<tr><td bgcolor=" + TITLE_COLOR + " colspan=3 height=" + 2 + "></td></tr>\n")
                .append("<tr><td nowrap colspan=3 height=" + 5 + "></td></tr>\n");
        for (String info : map.keySet()) {
            String value = map.get(info);
            log.append("<tr><td nowrap align=left><font color=" + LABEL_COLOR + ">" + info + "</font></td><td width=" + 20 + "></td><td nowrap align=left>")
                    .append(value).append("</td></tr>\n");
        }
        log.append("</table>\n<br><br>\n");
        return log.toString();
    }

    /**
     * Finishes the page opened by startHtml; without this call, the pre and html tags stay open.
     * It does nothing if the writer was never created.
     */
    public void closeLogFile() {
        if (htmlLogWriter != null) {
            htmlLogWriter.println("</pre></body>");
            htmlLogWriter.println("</html>");
            htmlLogWriter.close();
        }
    }

    private String printMultiline(String prefix, String body, String postfix, String color) {
        StringBuilder buffer = new StringBuilder();
        int endIdx;
        // The body is cut into 120-character chunks. For example, 250 characters become 0-120,
        // 120-240 and 240-250. Only the first chunk gets the prefix; later chunks start with
        // EVENT_EMPTY. An empty body yields the prefix followed by the postfix.
        for (int startIdx = 0; startIdx < body.length() || buffer.length() == 0; startIdx = endIdx) {
            // Each chunk ends 120 characters past its start or at the end of the body, whichever
            // comes first.
            endIdx = Math.min(startIdx + 120, body.length());
            String str = body.substring(startIdx, endIdx);
            if (startIdx == 0) {
                buffer.append(prefix).append(SPACER).append("<font color=\"").append(color).append("\">").append(StringUtils.toHTML(str)).append("</font>");
            } else { // sub-lines
                buffer.append(EVENT_EMPTY).append(SPACER).append("<font color=\"").append(color).append("\">").append(StringUtils.toHTML(str)).append("</font>");
            }
            // No newline follows the last chunk; the caller's println ends the entry.
            if (endIdx < body.length()) {
                buffer.append("\n");
            }
        }
        buffer.append(postfix);
        return buffer.toString();
    }

    private String printMultiline(String prefix, String str, String color) {
        return printMultiline(prefix, str, "", color);
    }

    /**
     * Writes a row whose event column is FILE_LINK_EVENT in the execution color. The message is
     * followed by a link to file, addressed relative to the log file's directory. message is
     * written as given, while fileName is HTML-escaped.
     */
    public void printLink(String message, File file, String fileName) {
        String fileLink = getRelativeRef(logFile, file);
        String str = getDate() + SPACER;
        str += "<font color=\"" + EXECUTION_COLOR + "\">" + StringUtils.toHTML(StringUtils.fillWhiteSpaces(FILE_LINK_EVENT, EVENT_LENGTH)) + "</font>";
        htmlLogWriter.print(str + SPACER + message + SPACER + "<A HREF=\"" + fileLink + "\">" + StringUtils.toHTML(fileName) + "</A>");
        htmlLogWriter.println();
    }

    /**
     * For a regular file, the link is the relative path between the two parent directories plus
     * the file name, or only the name when that path comes back empty. For anything else, the path
     * leads straight to toFile. Any exception is logged, and href stays empty.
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
        } catch (Exception ex) {
            java.util.logging.Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Error computing file reference!", ex);
        }
        return href;
    }

    /**
     * eventType is compared by equals against the localized event constants, so callers must pass
     * one of them. A value matching none of the six adds no event column, and the message then
     * follows the date column directly.
     */
    public void printLog(String message, String eventType) {
        String str = getDate() + SPACER;
        if (ERROR_EVENT.equals(eventType)) { // ERROR
            str += "<font color=\"" + ERROR_COLOR + "\">" + StringUtils.toHTML(StringUtils.fillWhiteSpaces(ERROR_EVENT, EVENT_LENGTH)) + "</font>";
        } else if (WARNING_EVENT.equals(eventType)) { //WARNING
            str += "<font color=\"" + WARNING_COLOR + "\">" + StringUtils.toHTML(StringUtils.fillWhiteSpaces(WARNING_EVENT, EVENT_LENGTH)) + "</font>";
        } else if (CONNECTION_EVENT.equals(eventType)) { //CONNECTION
            str += "<font color=\"" + CONNECTION_COLOR + "\">" + StringUtils.toHTML(StringUtils.fillWhiteSpaces(CONNECTION_EVENT, EVENT_LENGTH)) + "</font>";
        } else if (EXECUTION_EVENT.equals(eventType)) { // EXECUTION
            str += "<font color=\"" + EXECUTION_COLOR + "\">" + StringUtils.toHTML(StringUtils.fillWhiteSpaces(EXECUTION_EVENT, EVENT_LENGTH)) + "</font>";
        } else if (INFO_EVENT.equals(eventType)) { // INFO
            str += "<font color=\"" + INFO_COLOR + "\">" + StringUtils.toHTML(StringUtils.fillWhiteSpaces(INFO_EVENT, EVENT_LENGTH)) + "</font>";
        } else if (TRANSFER_EVENT.equals(eventType)) { //TRANSFER
            str += "<font color=\"" + TRANSFER_COLOR + "\">" + StringUtils.toHTML(StringUtils.fillWhiteSpaces(TRANSFER_EVENT, EVENT_LENGTH)) + "</font>";
        }
        // Only error messages keep the error color in the message column; every other type uses
        // the standard color there.
        if (ERROR_EVENT.equals(eventType)) {
            htmlLogWriter.print(printMultiline(str, message, ERROR_COLOR));
        } else {
            htmlLogWriter.print(printMultiline(str, message, STANDARD_COLOR));
        }
        htmlLogWriter.println();
    }

    /**
     * Writes the message row entirely in the error color, then one row per stack trace line of th,
     * each indented by EVENT_EMPTY so it sits under the message column; th must not be null.
     */
    public void printError(String message, Throwable th) {
        String str = "<font color=" + ERROR_COLOR + ">" + getDate() + SPACER
                + StringUtils.toHTML(StringUtils.fillWhiteSpaces(ERROR_EVENT, EVENT_LENGTH))
                + SPACER + StringUtils.toHTML(message) + "</font>\n";
        StringWriter stringWriter = new StringWriter();
        PrintWriter print = new PrintWriter(stringWriter);
        th.printStackTrace(print);
        String[] lines = stringWriter.toString().split("\n");
        for (String line : lines) {
            str += EVENT_EMPTY + SPACER + "<font color=\"" + ERROR_COLOR + "\">" + StringUtils.toHTML(line) + "</font>\n";
        }
        htmlLogWriter.println(str);
    }

    /**
     * Builds both strings on every call and compares the full HTML date string with dateString.
     * The time is widened to DATE_LENGTH so the event column lines up, while the date line stands
     * alone and needs no padding.
     */
    private String getDate() {
        String newDateString = "<font color=" + LABEL_COLOR + ">" + StringUtils.getDate(DATE_FORMAT) + "</font>";
        String timeStr = "<font color=" + LABEL_COLOR + ">"
                + StringUtils.toHTML(StringUtils.fillWhiteSpaces(StringUtils.getDate(TIME_FORMAT), DATE_LENGTH)) + "</font>";
        // The date line is only written when the day changes
        if (newDateString.equals(dateString)) {
            return timeStr;
        }

        dateString = newDateString;
        return dateString + "\n" + timeStr;
    }

    /**
     * JSch calls this before log. With JSch's levels running from DEBUG 0 to FATAL 4 and a
     * threshold of WARN 2, ERROR 3 passes while INFO 1 is rejected.
     */
    public boolean isEnabled(int level) {
        return level >= this.level;
    }

    /**
     * Every message JSch passes in is recorded as an INFO event; the level argument does not
     * affect the row.
     */
    public void log(int level, String message) {
        printLog(message, INFO_EVENT);
    }

    public int getLogLevel() {
        return level;
    }

    /**
     * Changes the threshold for later isEnabled calls only; rows already written stay in the file.
     */
    public void setLogLevel(int level) {
        this.level = level;
    }
}
