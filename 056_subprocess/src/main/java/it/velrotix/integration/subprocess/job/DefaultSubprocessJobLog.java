/*
 * Writes an HTML run log for one subprocess job to its own file, linking back to the parent job's
 * log and out to each child process log it records. The constructor derives the breadcrumb from
 * the parent's, opens and overwrites the file with a header table and column titles, then writes
 * the started line. Each add method appends one preformatted line or block when the configured
 * level allows it. close writes the completed line with elapsed time and then closes the writer.
 * Static initializers pad every event label to one width so the date, event and argument columns
 * line up inside the pre block.
 */
package it.velrotix.integration.subprocess.job;

import it.velrotix.procint.engine.BPEngineLog;
import it.velrotix.util.IOUtils;
import it.velrotix.util.ProductUtils;
import it.velrotix.util.Resources;
import it.velrotix.util.StringUtils;
import it.velrotix.workflow.logic.engine.JobLog;
import it.velrotix.workflow.logic.engine.LogBreadcrumb;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DefaultSubprocessJobLog implements SubprocessJobLog {
    
    private final File logFile;
    /**
     * Created in openProjectLog with autoflush on, so every println reaches the file at once; it
     * stays null until then, which is why the constructor opens the log before writing any entry.
     */
    private PrintWriter prjWriter;
    
        
    // general
    private static final String BG_COLOR = Resources.shared.getString("color.runlog.background");
    private static final String ERROR_FG_COLOR = Resources.shared.getString("color.runlog.error");
    private static final String HEAD_BG_COLOR = Resources.shared.getString("color.runlog.header.background");
    private static final String TITLE_FG_COLOR = Resources.shared.getString("color.runlog.title.foreground");
    private static final String LABEL_FG_COLOR = Resources.shared.getString("color.runlog.label.foreground");
    private static final String TIME_FORMAT = "HH:mm:ss:SSS";
    private static final String DATE_FORMAT = "EEE, dd MMMM yyyy";
    private static final String DESIGNS_CLUSTER_FG = "#890C74";
    private static final String DESIGN_STARTED_FG = "#358E44";
    private static final String DESIGN_COMPLETED_FG = "#333399";
    private static final String DESIGN_STOPPED_FG = "#490093";
    
    // Columns
    private static final String ARGUMENT = StringUtils.toHTML(Resources.shared.getString("batchlog.label.argument"));
    private static final String ELAPSED_TIME = 
        StringUtils.toHTML(Resources.shared.getString("batchlog.label.elapsedtime"));
    private static final String GROUP_LOG = 
        StringUtils.toHTML(Resources.shared.getString("designbatchlog.label.processgroup"));
    private static final String GROUP_INFO = 
        StringUtils.toHTML(Resources.shared.getString("batchlog.label.groupinfo"));

    // Events
    private static String dateTime = Resources.shared.getString("batchlog.label.datetime");
    private static String  event = Resources.shared.getString("batchlog.label.event");
    /**
     * Padded in the static block to the widest event label, giving a blank event column used to
     * indent continuation lines under the argument column.
     */
    private static String  eventEmpty = "";
    private static String  eventMessage = Resources.shared.getString("designbatchlog.label.message");
    private static String  eventWarning = Resources.shared.getString("designbatchlog.label.warning");
    private static String  eventError = Resources.shared.getString("designbatchlog.label.error");
    private static String  eventProcessStarted = Resources.shared.getString("designbatchlog.label.process.started");
    private static String  eventProcessExited = Resources.shared.getString("designbatchlog.label.process.exited");
    private static String  eventProcessStopped = Resources.shared.getString("designbatchlog.label.process.stopped");
    private static String  eventProcessFailed = Resources.shared.getString("designbatchlog.label.process.failed");
    private static String  eventProcessGroupStarted = Resources.shared.getString("designbatchlog.label.processgroup.started");
    private static String  eventProcessGroupCompleted = Resources.shared.getString("designbatchlog.label.processgroup.completed");

    private static final String SPACER = "  ";
    /**
     * Width of the date/time column: the longest of the dateTime label, TIME_FORMAT (12
     * characters) and DATE_FORMAT (17 characters), so never less than 17.
     */
    private static int DATE_LENGTH = 0;
    static
    {
        // Collects the length of every event label except eventEmpty; sorting and taking the last
        // element gives the largest, which becomes the shared width. Example: lengths 5, 9 and 23
        // give a width of 23, and each label is passed to fillWhiteSpaces with 23.
        int[] lengths = { event.length(), eventMessage.length(),
                eventWarning.length(), 
                eventError.length(),
                eventProcessStarted.length(), eventProcessExited.length(),
                eventProcessStopped.length(),
                eventProcessFailed.length(), eventProcessGroupStarted.length(), 
                eventProcessGroupCompleted.length() };
        Arrays.sort(lengths);
        int EVENT_LENGTH = lengths[lengths.length - 1];

        // Padding comes before toHTML so the width is counted on the plain label, not on any
        // entities the escaping adds.
        event = StringUtils.toHTML(StringUtils.fillWhiteSpaces(event, EVENT_LENGTH));
        eventEmpty = StringUtils.toHTML(StringUtils.fillWhiteSpaces(eventEmpty, EVENT_LENGTH));
        eventMessage = StringUtils.toHTML(StringUtils.fillWhiteSpaces(eventMessage, EVENT_LENGTH));
        eventWarning = StringUtils.toHTML(StringUtils.fillWhiteSpaces(eventWarning, EVENT_LENGTH));
        eventError = StringUtils.toHTML(StringUtils.fillWhiteSpaces(eventError, EVENT_LENGTH));
        eventProcessStarted = StringUtils.toHTML(StringUtils.fillWhiteSpaces(eventProcessStarted, EVENT_LENGTH));
        eventProcessExited = StringUtils.toHTML(StringUtils.fillWhiteSpaces(eventProcessExited, EVENT_LENGTH));
        eventProcessStopped = StringUtils.toHTML(StringUtils.fillWhiteSpaces(eventProcessStopped, EVENT_LENGTH));
        eventProcessFailed = StringUtils.toHTML(StringUtils.fillWhiteSpaces(eventProcessFailed, EVENT_LENGTH));
        eventProcessGroupStarted = 
            StringUtils.toHTML(StringUtils.fillWhiteSpaces(eventProcessGroupStarted, EVENT_LENGTH));
        eventProcessGroupCompleted = 
            StringUtils.toHTML(StringUtils.fillWhiteSpaces(eventProcessGroupCompleted, EVENT_LENGTH));
        DATE_LENGTH =
            Math.max(dateTime.length(), Math.max(TIME_FORMAT.length(), DATE_FORMAT.length()));
        // The header's date column gets the same DATE_LENGTH width that getDate uses for each time
        // stamp, keeping the columns aligned.
        dateTime = StringUtils.toHTML(StringUtils.fillWhiteSpaces(dateTime, DATE_LENGTH));
    }

    private static String COLUMN_HEADER = "";
    static
    {
        // This block has to stay below the first one: static initializers run in textual order,
        // and the header needs dateTime and event already padded and escaped.
        COLUMN_HEADER = dateTime + SPACER + event + SPACER + ARGUMENT;
    }    
    
    /**
     * Last date banner written. getDate compares against it so the date is printed only when the
     * day changes; it starts empty, so the first entry always carries the date.
     */
    private String dateString = "";
    /**
     * The constructor replaces this default. Each add method writes only when this level's
     * intValue is at or below the threshold it checks.
     */
    private Level logLevel = Level.FINE;
    private final LogBreadcrumb logBreadcrumb;
    private final long startTime;
    private final JobLog parentLog;
    private final String id;
    
    
    /**
     * parentLog must be non-null, since its breadcrumb is read at once. startTime is fixed before
     * the header is written. openProjectLog must run before addSubprocessStarted because it
     * creates prjWriter. An existing file is truncated, and FileNotFoundException propagates if
     * the file cannot be opened.
     */
    public DefaultSubprocessJobLog(final String id, final File logFile, JobLog parentLog, final Level logLevel) throws FileNotFoundException {
        this.logBreadcrumb = new LogBreadcrumb(parentLog.getLogBreadcrumb());
        this.logFile = logFile;
        this.parentLog = parentLog;
        this.id = id;
        this.logLevel = logLevel;
        this.startTime = System.currentTimeMillis();
        openProjectLog();
        addSubprocessStarted();
    }

    @Override
    public long getElapsedTime() {
        return System.currentTimeMillis() - startTime;
    }

    @Override
    public File getFile() {
        return logFile;
    }

    @Override
    public String getID() {
        return id;
    }
    
    @Override
    public void addMessage(final String msg) {
        // With java.util.logging values, logLevel FINE (500) or INFO (800) passes this check,
        // while WARNING (900) or SEVERE (1000) skips the message.
        if (logLevel.intValue() <= Level.INFO.intValue()) {
            String str = getDate() + SPACER + eventMessage + SPACER + StringUtils.toHTML(msg);
            prjWriter.println(str);
        }
    }

    @Override
    public void addErrorMessage(final String msg) {
        // Written unless the configured level is above SEVERE, as with OFF. The message is cut
        // into 80-character chunks by writeMultiline, all inside one font tag.
        if (logLevel.intValue() <= Level.SEVERE.intValue()) {
            String prefix = "<font color=" + ERROR_FG_COLOR + ">" + getDate() + SPACER
                    + eventError;
            prjWriter.println(writeMultiline(prefix, msg, "</font>"));
        }
    }

    @Override
    public void addErrorMessage(final String message, final Throwable th) {
        if (logLevel.intValue() <= Level.SEVERE.intValue()) {
            String str =
                    "<font color=" + ERROR_FG_COLOR + ">"
                    + getDate() + SPACER + eventError + SPACER + StringUtils.toHTML(message) + "</font>\n";
            // The stack trace is printed into memory and split on newlines so each frame becomes
            // its own line, indented by eventEmpty under the argument column; th must be non-null.
            final StringWriter stringWriter = new StringWriter();
            final PrintWriter print = new PrintWriter(stringWriter);
            th.printStackTrace(print);
            final String[] lines = stringWriter.toString().split("\n");
            for (String line : lines) {
                str += eventEmpty + SPACER + "<font color=\"" + ERROR_FG_COLOR + "\">"
                        + StringUtils.toHTML(line) + "</font>\n";
            }
            prjWriter.println(str);
        }
    }

    @Override
    public void addWarningMessage(final String msg) {
        // Written when the configured level is WARNING or finer; the text is wrapped by
        // writeMultiline like error messages.
        if (logLevel.intValue() <= Level.WARNING.intValue()) {
            String prefix = "<font color=" + HEAD_BG_COLOR + ">" + getDate() + SPACER
                    + eventWarning;
            prjWriter.println(writeMultiline(prefix, msg, "</font>"));
        }
    }

    /**
     * Builds a link from fromFile's directory to toFile by joining the relative path between the
     * two parent directories, a slash and toFile's name. Any exception, including a null toFile,
     * is logged and the link comes back empty, so the entry is still written with an empty href.
     */
    private String getRelativeRef(File fromFile, File toFile) {
        String href = "";

        try {
            href = IOUtils.getRelativePath(fromFile.getParentFile(), toFile.getParentFile());
            href += "/" + toFile.getName();
        } catch (Exception ex) {
            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE,
                    "Error computing file reference!", ex);
        }

        return href;
    }

    @Override
    public void addSubprocessStarted() {
        // Links this log to the parent job's log, with the parent's ID as link text. The
        // constructor calls it right after the header, so it is the first entry.
        if (logLevel.intValue() <= Level.INFO.intValue()) {
            String name = getID();
            final String href = getRelativeRef(logFile, parentLog.getFile());
            String str = getDate() + SPACER + "<FONT COLOR=" + DESIGNS_CLUSTER_FG
                    + ">" + eventProcessGroupStarted + "</FONT>" + SPACER + name
                    + " (<A HREF=\"" + href + "\">" + parentLog.getID() + "</A>)";
            prjWriter.println(str);
        }
    }
    
    @Override
    public void addSubprocessCompleted() {
        if (logLevel.intValue() <= Level.INFO.intValue()) {
            // Elapsed time runs from the constructor's startTime, and close calls this method, so
            // the figure covers the whole life of the log.
            final String elapsedStr = StringUtils.getTime(getElapsedTime());
            String name = getID();
            final String href = getRelativeRef(logFile, parentLog.getFile());
            String str = getDate() + SPACER + "<FONT COLOR=" + DESIGNS_CLUSTER_FG
                    + ">" + eventProcessGroupCompleted + "</FONT>" + SPACER + name
                    + " (<A HREF=\"" + href + "\">" + parentLog.getID() + "</A>)"
                    + SPACER + ELAPSED_TIME + " = " + elapsedStr;
            prjWriter.println(str);
        }
    }
    
    
    @Override
    public void addProcessStarted(final BPEngineLog log) {
        // Start and exit lines for child processes need FINE or finer, so at INFO only stopped and
        // failed child processes appear.
        if (logLevel.intValue() <= Level.FINE.intValue()) {
            final String link = getRelativeRef(logFile, log.getFile());
            final String idStr = log.getID();
            final String str = getDate() + SPACER + "<FONT COLOR=" + DESIGN_STARTED_FG + ">" + eventProcessStarted
                    + "</FONT>" + SPACER + "<A HREF=\"" + link + " \">" + idStr
                    + "</A>";
            prjWriter.println(str);
        }
    }

    @Override
    public void addProcessCompleted(final BPEngineLog log, final long elapsedTime) {
        if (logLevel.intValue() <= Level.FINE.intValue()) {
            // elapsedTime comes from the caller rather than from this log's clock, and the link
            // points to the child process log relative to this file.
            final String elapsedStr = StringUtils.getTime(elapsedTime);
            final String idStr = log.getID();
            final String link = getRelativeRef(logFile, log.getFile());
            final String str = getDate() + SPACER + "<FONT COLOR=" + DESIGN_COMPLETED_FG + ">" + eventProcessExited
                    + "</FONT>" + SPACER + "<A HREF=\"" + link + "\">" + idStr
                    + "</A>" + SPACER + ELAPSED_TIME + " = " + elapsedStr;
            prjWriter.println(str);
        }
    }

    @Override
    public void addProcessStopped(final BPEngineLog log, final long elapsedTime) {
        // Written at every level up to SEVERE, so only a level above SEVERE, such as OFF, drops
        // stop records.
        if (logLevel.intValue() <= Level.SEVERE.intValue()) {
            final String elapsedStr = StringUtils.getTime(elapsedTime);
            final String idStr = log.getID();
            final String link = getRelativeRef(logFile, log.getFile());
            final String str = getDate() + SPACER + "<FONT COLOR=" + DESIGN_STOPPED_FG + ">" + eventProcessStopped
                    + "</FONT>" + SPACER + "<A HREF=\"" + link + "\">" + idStr
                    + "</A>" + SPACER + ELAPSED_TIME + " = " + elapsedStr;
            
            prjWriter.println(str);
        }
    }

    @Override
    public void addProcessFailed(final BPEngineLog log, final long elapsedTime) {
        if (logLevel.intValue() <= Level.SEVERE.intValue()) {
            final String elapsedStr = StringUtils.getTime(elapsedTime);
            final String idStr = log.getID();
            final String link = getRelativeRef(logFile, log.getFile());
            // The whole line is bold in the error color, and the link text gets its own font tag
            // in that color as well.
            String str = "<font color="
                    + ERROR_FG_COLOR
                    + "><b>"
                    + getDate() + SPACER + eventProcessFailed + SPACER + "<A HREF=\""
                    + link + "\"><font color=" + ERROR_FG_COLOR + ">" + idStr
                    + "</font></A>" + SPACER + ELAPSED_TIME + " = " + elapsedStr
                    + "</b></font>";
            prjWriter.println(str);
        }
    }

    /**
     * Returns the time padded to DATE_LENGTH. The date banner and a newline are put in front only
     * when the formatted date differs from the one last written. Example: entries on the same day
     * show the banner once and then only times, and the first entry after midnight starts with a
     * new banner.
     */
    private String getDate() {
        final String newDateString =
                "<font color=" + LABEL_FG_COLOR + ">" + StringUtils.getDate(DATE_FORMAT) + "</font>";
        final String timeStr =
                "<font color=" + LABEL_FG_COLOR + ">"
                        + StringUtils.toHTML(StringUtils.fillWhiteSpaces(StringUtils.getDate(TIME_FORMAT),
                                DATE_LENGTH)) + "</font>";
        if (newDateString.equals(dateString)) {
            return timeStr;
        } else {
            dateString = newDateString;
            return dateString + "\n" + timeStr;
        }
    }

    private void openProjectLog() throws FileNotFoundException {
        // FileOutputStream without append truncates any existing file, and autoflush makes each
        // println flush.
        prjWriter = new PrintWriter(new FileOutputStream(logFile), true);
        final StringBuffer str = new StringBuffer();
        String header, info, value;
        final String groupName = getID();
        header = eventProcessGroupStarted;

        // Intestazione
        str.append("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0 Transitional//EN\">\n"
                + "<HTML><HEAD><TITLE>" + header + "</TITLE></HEAD>\n")
                .append("<body bgcolor=").append(BG_COLOR).append(" link=").append(HEAD_BG_COLOR)
                .append(">\n").append("");
        // Briciole
        str.append(logBreadcrumb.generateBreadcrumb(logFile));
        // Title row, a two-pixel rule in the title color and a spacer row, followed by label/value
        // rows that share a three-cell layout of label, 20-pixel gap and value.
        str.append("<table border=0 cellspacing=0 cellpadding=0>\n" +
                "<tr><td colspan=3 nowrap align=left><big><b><font color=").append(TITLE_FG_COLOR).append(">")
                .append(GROUP_INFO).append("</font></big></b></td></tr>\n")
                .append("<tr><td bgcolor=").append(TITLE_FG_COLOR).append(" colspan=3 height=2></td></tr>\n" +
                        "<tr><td nowrap colspan=3 height=5></td></tr>\n");
        // Informazioni del gruppo
        info = GROUP_LOG;
        value = groupName;
        str.append("<tr><td nowrap align=left><font color=").append(LABEL_FG_COLOR).append(">").append(info)
                .append("</font></td><td width=20></td><td nowrap align=left>")
                .append(value).append("</td></tr>\n");
        // Informazioni sull'ambiente
        info = Resources.shared.getString("system.prj");
        // If this system property is unset, getProperty returns null and StringBuffer.append
        // writes the text null.
        value = System.getProperty("frontier.prj");
        str.append("<tr><td nowrap align=left><font color=").append(LABEL_FG_COLOR).append(">").append(info)
                .append("</font></td><td width=20></td><td nowrap align=left>")
                .append(value).append("</td></tr>\n");
        
        info = Resources.shared.getString("system.frontier.version");
        value = ProductUtils.getProductInfo();
        str.append("<tr><td nowrap align=left><font color=").append(LABEL_FG_COLOR).append(">").append(info)
                .append("</font></td><td width=20></td><td nowrap align=left>")
                .append(value).append("</td></tr>\n");
        
        info = Resources.shared.getString("system.frontier.home");
        value = Resources.getSystemHomeFile().getAbsolutePath();
        // Unlike the other rows, the value cell here has no nowrap, so a long home path can wrap.
        str.append("<tr><td nowrap align=left><font color=").append(LABEL_FG_COLOR).append(">").append(info)
                .append("</font></td><td width=20></td><td align=left>")
                .append(value).append("</td></tr>\n");
        
        info = Resources.shared.getString("system.date");
        String dateformat = "EEE MMM dd HH:mm:ss z yyyy";
        value = StringUtils.getDate(dateformat);
        str.append("<tr><td nowrap align=left><font color=").append(LABEL_FG_COLOR).append(">").append(info)
                .append("</font></td><td width=20></td><td nowrap align=left>")
                .append(value).append("</td></tr>\n");
        
        info = Resources.shared.getString("system.runpref.loglevel");
        // Records the level this log filters by, so a reader can tell which entry types may be
        // missing.
        value = logLevel.getName();
        str.append("<tr><td nowrap align=left><font color=").append(LABEL_FG_COLOR).append(">").append(info)
                .append("</font></td><td width=20></td><td nowrap align=left>")
                .append(value).append("</td></tr>\n");
        
        // Opens a pre block and writes the bold column header. Every later entry is a line inside
        // this block, which is why labels are padded with spaces to line up.
        str.append("</table>\n<pre>\n<font color=").append(TITLE_FG_COLOR).append("><b>")
                .append(COLUMN_HEADER).append("</b></font>");
        prjWriter.println(str);
    }
    
    @Override
    public void close() {
        // The completed entry must be written before the writer closes. Later add calls go to a
        // closed PrintWriter, which does not throw but writes nothing.
        addSubprocessCompleted();
        prjWriter.close();
    }

    /**
     * Cuts body into 80-character chunks and escapes each chunk only after cutting, so a cut never
     * falls inside an HTML entity. The first chunk follows the prefix after SPACER; later chunks
     * start with eventEmpty and SPACER to align under the argument column, with a newline between
     * chunks and none after the last. Example: a 200-character body gives chunks 0–80, 80–160 and
     * 160–200 with two newlines; an empty body gives only prefix and postfix.
     */
    private String writeMultiline(final String prefix, final String body,
            final String postfix) {
        final StringBuilder buffer = new StringBuilder();
        buffer.append(prefix);
        int startIdx = 0;
        while (startIdx < body.length()) {
            final int endIdx = Math.min(startIdx + 80, body.length());
            final String str = body.substring(startIdx, endIdx);
            if (startIdx == 0) {
                buffer.append(SPACER).append(StringUtils.toHTML(str));
            } else {
                buffer.append(eventEmpty).append(SPACER).append(StringUtils.toHTML(str));
            }
            if (endIdx < body.length()) {
                buffer.append("\n");
            }
            startIdx = endIdx;
        }
        buffer.append(postfix);
        return buffer.toString();
    }

    /**
     * Same wrapping with nothing added after the body.
     */
    private String writeMultiline(final String prefix, final String str) {
        return writeMultiline(prefix, str, "");
    }

    @Override
    public LogBreadcrumb getLogBreadcrumb() {
        return logBreadcrumb;
    }
}
