package it.velrotix.integration.sendmail.util;

import it.velrotix.integration.sendmail.workflow.library.SendMailNodeManager;
import it.velrotix.util.ProductUtils;
import it.velrotix.util.Resources;
import it.velrotix.util.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.LinkedHashMap;

/**
 * Logging class.
 */
public class SendMailLogger extends PrintStream
{

    // CONSTANTS
    // number of spaces in the intercolumns
    protected static String SPACER = "  ";
    // length for the first and second column.
    protected static int DATE_LENGTH = 0;
    protected static int EVENT_LENGTH = 0;
    // header of the columns
    protected static String COLUMN_HEADER = "";
    protected static String EVENT_EMPTY = "";
    // standard log column header column heading
    public static String DATE_TIME_HEADING = SendMailNodeManager.getString("sendmail.message.dateandtime");
    public static String MESSAGE_HEADING = SendMailNodeManager.getString("sendmail.message.message");
    public static String EVENT_HEADING = SendMailNodeManager.getString("sendmail.message.event");
    // STYLE CONSTANTS
    private static final String bg=SendMailNodeManager.getString("sendmail.color.log.background");
    private static final String headbg=SendMailNodeManager.getString("sendmail.color.log.header.background");
    private static final String titlefg=SendMailNodeManager.getString("sendmail.color.log.title.foreground");
    private static final String labelfg=SendMailNodeManager.getString("sendmail.color.log.label.foreground");
    public static final String ERROR_EVENT = SendMailNodeManager.getString("sendmail.message.error");
    public static final String WARNING_EVENT = SendMailNodeManager.getString("sendmail.message.warning"); 
    public static final String CONNECTION_EVENT = SendMailNodeManager.getString("sendmail.message.connection");
    public static final String SENDING_EVENT = SendMailNodeManager.getString("sendmail.message.sending"); 

    public static final String ERROR_COLOR = "#ff0000";
    public static final String WARNING_COLOR = "#000066";
    public static final String CONNECTION_COLOR = "#003366";
    public static final String SENDING_COLOR = "#358E44";
    public static final String STANDARD_COLOR = "#000000";
    // formatting date
    public static final String DATE_FORMAT = "MMM dd yyyy";
    public static final String TIME_FORMAT = "HH:mm:ss:SSS";
    private String dateString = "";
	static {
		int[] lengths = {EVENT_HEADING.length(), ERROR_EVENT.length(), WARNING_EVENT.length(), CONNECTION_EVENT.length(), SENDING_EVENT.length()};
		Arrays.sort(lengths);
    	EVENT_LENGTH = lengths[lengths.length - 1];

    	DATE_LENGTH = Math.max(DATE_TIME_HEADING.length(), Math.max(TIME_FORMAT.length(), DATE_FORMAT.length()));
		DATE_TIME_HEADING = StringUtils.toHTML(StringUtils.fillWhiteSpaces(DATE_TIME_HEADING,DATE_LENGTH));
		EVENT_HEADING = StringUtils.toHTML(StringUtils.fillWhiteSpaces(EVENT_HEADING,EVENT_LENGTH));
		COLUMN_HEADER = DATE_TIME_HEADING + SPACER + EVENT_HEADING + SPACER + MESSAGE_HEADING;
		EVENT_EMPTY = StringUtils.toHTML(StringUtils.fillWhiteSpaces(EVENT_EMPTY, DATE_LENGTH + SPACER.length() + EVENT_LENGTH));
	}

    private PrintWriter htmlLogWriter = null;

    public SendMailLogger(File logFile, String nodeName, String designId) 
            throws IOException
    {
        // use 'super' to write on stdout
        super(System.out);
        
        htmlLogWriter = new PrintWriter(new FileOutputStream(logFile), true);

        this.startHtml(logFile, nodeName, designId);
    }

    /**
     * Start log html file (useful information is written: package, frontier version etc.
     * and the table that represents log lines is open with headers).
     * 
     * @param logFile the log file
     * @param nodeName the name of this node
     * @param designId the designid
     */
    private synchronized void startHtml(File logFile, String nodeName, String designId) 
            throws FileNotFoundException
    {
        // open log file and start html
        if(htmlLogWriter == null)
        {
            htmlLogWriter = new PrintWriter(new FileOutputStream(logFile), true);
        }
        LinkedHashMap<String, String> map = new LinkedHashMap <String, String>();
        map.put(Resources.shared.getString("system.prj"), System.getProperty("frontier.prj"));
        map.put(Resources.shared.getString("system.frontier.version"), ProductUtils.getProductInfo());
        map.put(Resources.shared.getString("system.application.name"), nodeName);
        map.put(Resources.shared.getString("system.date"), StringUtils.getDate("EEE MMM dd HH:mm:ss z yyyy"));

        htmlLogWriter.println("<HTML><HEAD><TITLE>" + nodeName + " " + designId + "</TITLE></HEAD>\n"
                + "<body bgcolor=" + bg + " link=" + headbg + ">\n");

        htmlLogWriter.println(getHeader(designId, map));

        // write log columns headers
        htmlLogWriter.println("<body><pre><font color=" + titlefg + "><b>" + COLUMN_HEADER + "</b></font>");

       
    }

    /**
     * Return an html header.
     * 
     * @param title the title
     * @param infoMap the map with information to put in the header
     * @return html header
     */
    private synchronized String getHeader(String title, LinkedHashMap<String, String> infoMap)
    {
        StringBuffer str = new StringBuffer();
        str.append("<table border=0 cellspacing=0 cellpadding=0>\n"	+
        		"<tr><td colspan=3 nowrap align=left><big><b><font color="+titlefg+">"+title+
        		"</font></big></b></td></tr>\n" +
        		"<tr><td bgcolor="+titlefg+" colspan=3 height=2></td></tr>\n"+
        		"<tr><td nowrap colspan=3 height=5></td></tr>\n");

        // write html
        for(String info : infoMap.keySet())
        {
            String value = infoMap.get(info);
            str.append("<tr><td nowrap align=left><font color=" + labelfg + ">" + info + 
                "</font></td><td width=20></td><td nowrap align=left>" + value + "</td></tr>\n");
        }
        str.append("</table>\n<br><br>\n");

        return str.toString();
    }

    /**
     * Close log file.
     */
    public void closeLogFile()
    {
        if(htmlLogWriter != null)
        {
            htmlLogWriter.println("</pre></body>");
            htmlLogWriter.println("</html>");
            // close resources
            htmlLogWriter.close();
        }
    }

    /**
     * Print a message with a prefix and a postfix (that will be printed with color). The horizontal
     * space in which multiple lines are printed is set by LINE_LENGTH.
     * 
     * @param prefix prefix
     * @param str the string
     * @param postfix postfix (after the string)
     * @param color color to use for the display of str
     */
    private String printMultiline(String prefix, String str, String postfix, String color)
    {
        // max length of the line.
    	int LINE_LENGTH = 120;
        // will be the last index of each line (exclusive)
        int endIdx = 0;
        StringBuffer buffer = new StringBuffer();
        // loop on message characters and write a line in html([max prefix length][prefix]message).
        // prefix is added only to the first line
        for(int startIdx = 0; startIdx < str.length(); startIdx = endIdx)
        {
            endIdx = Math.min(startIdx + LINE_LENGTH, str.length());
            // take line substring
            String line = str.substring(startIdx, endIdx);
            // print substring line converted in html
            if(startIdx == 0)
            {
                buffer.append(prefix + SPACER + "<font color=\"" + color + "\">" + 
                    StringUtils.toHTML(line) + "</font>");
            }
            else
            {
                buffer.append(EVENT_EMPTY + SPACER + "<font color=\"" + color + "\">" + 
                    StringUtils.toHTML(line) + "</font>");
            }
            if (endIdx < str.length())
            {
            	buffer.append("\n");
            }
        }
        if(str.length() == 0)
        {
            buffer.append(prefix + SPACER);
        }
        buffer.append(postfix);

        return buffer.toString();
    }

    /**
     * Print a message with a prefix (that will be printed with color). The horizontal
     * space in which multiple lines are printed is set by LINE_LENGTH.
     * 
     * @param prefix prefix
     * @param str the string
     * @param color color to use for the display of str
     */
    private String printMultiline(String prefix, String str, String color)
    {
        return printMultiline(prefix, str, "", color);
    }    
    
    /**
     * Print log line using 'color'.
     * 
     * @param str the string.
     * @param eventType the event that occurred(used to display colored labels).
     */
    public void printLog(String str, String eventType)
    {
        String begin = getDate() + SPACER;
        //label for the second (always colored) column
        if(eventType.equals(ERROR_EVENT))
        {
            begin += "<font color=\"" + ERROR_COLOR + "\">" + 
                StringUtils.toHTML(StringUtils.fillWhiteSpaces(ERROR_EVENT,EVENT_LENGTH)) + 
                "</font>";
        }
        else if(eventType.equals(WARNING_EVENT))
        {
            begin += "<font color=\"" + WARNING_COLOR + "\">" + 
                StringUtils.toHTML(StringUtils.fillWhiteSpaces(WARNING_EVENT, EVENT_LENGTH)) + 
                "</font>";
        }
        else if(eventType.equals(SENDING_EVENT))
        {
            begin += "<font color=\"" + SENDING_COLOR + "\">" + 
                StringUtils.toHTML(StringUtils.fillWhiteSpaces(SENDING_EVENT,EVENT_LENGTH)) + 
                "</font>";
        }
        else if(eventType.equals(CONNECTION_EVENT))
        {
            begin += "<font color=\"" + CONNECTION_COLOR + "\">" + 
                StringUtils.toHTML(StringUtils.fillWhiteSpaces(CONNECTION_EVENT, EVENT_LENGTH)) +
                "</font>";
        }
        // get multiline 
        if(eventType.equals(ERROR_EVENT))
        {
            htmlLogWriter.print(printMultiline(begin, str, ERROR_COLOR));
        }
        else
        {
            htmlLogWriter.print(printMultiline(begin, str, STANDARD_COLOR));
        }
        htmlLogWriter.println();
    }

    /**
     * Print error message together with the throwable.
     * 
     * @param errmess error message
     * @param th the throwable
     */
    public void printError(String errmess, Throwable th)
    {
        String str = "<font color=" + ERROR_COLOR + ">" + getDate() + SPACER + 
            StringUtils.toHTML(StringUtils.fillWhiteSpaces(ERROR_EVENT,EVENT_LENGTH)) + SPACER + 
            StringUtils.toHTML(errmess) + "</font>\n";
        // write the stack trace
        StringWriter stringWriter = new StringWriter();
        PrintWriter pw = new PrintWriter(stringWriter);
        th.printStackTrace(pw);
        String[] lines = stringWriter.toString().split("\n");
        for(String line: lines)
        {
            str += EVENT_EMPTY + SPACER + "<font color=\"" + ERROR_COLOR + "\">" + 
                StringUtils.toHTML(line) + "</font>\n";
           
        }
        // print the message
        htmlLogWriter.println(str);
    }

    /**
     * Return the date (formatted using DATE_FORMAT) followed by a new line and
     * the time (formatted using TIME_FORMAT); the date is omitted when it is
     * the same as in the previous call.
     * 
     * @return [date \n] time
     */
    private String getDate()
    {
        String newDateString = "<font color=" + labelfg + ">" + 
            StringUtils.getDate(DATE_FORMAT) + "</font>";
        String timeStr = "<font color=" + labelfg + ">" + 
            StringUtils.toHTML(StringUtils.fillWhiteSpaces(StringUtils.getDate(TIME_FORMAT), 
            DATE_LENGTH)) + "</font>";
        
        if(newDateString.equals(dateString))
        {
            return timeStr;
        }
        else
        {
        	dateString = newDateString;
            return dateString + "\n" + timeStr;
        }
    }

    @Override
    public void println(String s)
    {
        printLog(s, SENDING_EVENT);
    }

}
