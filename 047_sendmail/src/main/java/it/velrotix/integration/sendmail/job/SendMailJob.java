/*
 * Runs one send-mail workflow node as an engine job. startEngine opens the stdout and stderr logs
 * and starts a thread on run(). run() copies the node settings into fields through initMailJob,
 * then startMailSending decides from session counters and limits whether to send this design's
 * mail. When it sends, sendmail builds an SMTP session and message, attaches the input files
 * either as one zip or one by one, connects and sends, and records the count, the time and the
 * message ID in the session context. Any failure ends the engine on the node's exception port; a
 * skipped send still ends on the exit port.
 */
package it.velrotix.integration.sendmail.job;

import com.jidesoft.utils.Base64;
import com.sun.mail.smtp.SMTPMessage;

import it.velrotix.integration.sendmail.util.SendMailLogger;
import it.velrotix.integration.sendmail.workflow.SendMailNode;
import it.velrotix.integration.sendmail.workflow.library.SendMailNodeManager;
import it.velrotix.jobagent.integration.IntegrationServer;
import it.velrotix.procint.engine.AbstractJob;
import it.velrotix.procint.engine.EngineEndEvent;
import it.velrotix.procint.workflow.FileNode;
import it.velrotix.util.VelrotixPassport;
import it.velrotix.util.IOUtils;
import it.velrotix.workflow.Node;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;
import java.util.zip.ZipOutputStream;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.FileSet;

/**
 * Execute the sendmail task.
 */
public class SendMailJob extends AbstractJob implements Runnable
{
    /**
     * Socket factory class that is set for SMTP when the node selects SSL; it makes the connection
     * encrypted from the first byte instead of upgrading it with STARTTLS.
     */
    final String SSL_FACTORY = "javax.net.ssl.SSLSocketFactory";

    private String nodeName;

    private String mailFromValue;

    private String mailToValue;

    private String mailSmtp;

    private int port;

    private String username;

    private String password;

    private String subject;

    /**
     * Largest number of mails this node may send in one session. A value of 0 means no limit.
     */
    private int maxNumber;

    /**
     * When not 0, a mail goes out only on every n-th design, counted from the first design of the
     * session. A value of 0 means every design sends.
     */
    private int designeNumber;

    /**
     * Minimum gap between two sends, in seconds, because startMailSending multiplies it by 1000
     * and compares it with millisecond times. A value of 0 turns the check off.
     */
    private int minInterval;

    /**
     * Size limit in bytes, compared with the body size plus the attachment file lengths. A value
     * of 0 turns the check off.
     */
    private int maxSize;

    private boolean zipAttach;

    private boolean notification;

    private boolean prioritySetted;

    /**
     * Compared without regard to case against "SSL" and "TLS"; any other value leaves the
     * connection unencrypted.
     */
    private String isSSLTLS;

    /**
     * Timeout in seconds, turned into milliseconds for both the SMTP connect timeout and the read
     * timeout.
     */
    private int timeout;

    /**
     * Each entry is a path relative to the job directory.
     */
    private ArrayList<String> fileNames;// names of the files to be attached

    private static final String CANNOT_SEND_MAIL = SendMailNodeManager
            .getString("sendmail.error.sendmail");

    private static final String MAIL_EXCEEDS_SIZE_LABEL = SendMailNodeManager
            .getString("sendmail.warning.mailsize");

    private static final String MAIL_FREQUENCY_LIMIT_EXCEEDED_LABEL = SendMailNodeManager
            .getString("sendmail.warning.mailfrequency");

    private static final String MAIL_MAX_NUMBER_LIMIT_EXCEEDED_LABEL = SendMailNodeManager
            .getString("sendmail.warning.mailmaxnumber");

    private static final String TIMEOUT_EXCEEDED_LABEL = SendMailNodeManager
            .getString("sendmail.warning.timeout");

    private static final String PROCESS_KILLED_LABEL = SendMailNodeManager
            .getString("sendmail.error.kill");

    private static final String COMPOSING_MESSAGE_LABEL = SendMailNodeManager
            .getString("sendmail.label.composing");

    private static final String ZIP_FILE_LABEL = SendMailNodeManager
            .getString("sendmail.label.zipfile");

    private static final String ATTACH_ZIP_LABEL = SendMailNodeManager
            .getString("sendmail.label.attachzip");

    private static final String ATTACH_FILE_LABEL = SendMailNodeManager
            .getString("sendmail.label.attachfile");

    private static final String SET_MAIL_CONTENT_LABEL = SendMailNodeManager
            .getString("sendmail.label.setcontent");

    private static final String MAIL_SENDING_LABEL = SendMailNodeManager
            .getString("sendmail.label.mailsending");

    private static final String MAIL_DISCONNECT = SendMailNodeManager
            .getString("sendmail.label.disconnecting");

    private static final String MAIL_CONNECT = SendMailNodeManager
            .getString("sendmail.label.connecting");

    private static final String FILE_TX_WARNING = SendMailNodeManager
            .getString("sendmail.error.txfile.no.exists");

    private static final String ZIP_FILE_NAME = SendMailNodeManager
            .getString("sendmail.filename.zip");

    /**
     * Created in startEngine; run() and the send steps write progress and errors to it, so it must
     * exist before the thread starts.
     */
    protected SendMailLogger sendMailLogger = null;

    /**
     * Stderr log file opened with autoflush. toErrFile silently does nothing while it is still
     * null.
     */
    protected PrintStream logErrWriter = null;

    /**
     * Set in startEngine and interrupted by killEngine.
     */
    private Thread jobThread;
    /**
     * Kept in a field so that killEngine can close a connection that sendmail has open.
     */
    private Transport transport;

    private int mailsentnum = 0;// to record the actual mails number already
                                // send by this node
    private long lastmailsent = 0;// to record the last mail time

    private Provider certicomProvider; // Certicom security provider.

    /**
     * Closes the sendmail log file and the stderr stream. It is meant to run after the job thread
     * has finished writing to them.
     */
    public void disposeEngine()
    {
        // Flush buffers
        if (sendMailLogger != null)
        {
            sendMailLogger.closeLogFile();
        }
        IOUtils.safeClose(logErrWriter);
    }

    /**
     * Closes any connected transport first, so that a send blocked on the socket fails, and then
     * interrupts the job thread. The kill is logged both to the job error log and to the stderr
     * file.
     */
    public void killEngine()
    {
        // close mailing channel
        if (transport != null && transport.isConnected())
        {
            try
            {
                transport.close();
            } catch (MessagingException msge)
            {
            }
        }

        // interrupt the thread
        jobThread.interrupt();

        toErrLog(SendMailJob.PROCESS_KILLED_LABEL);
        toErrFile(SendMailJob.PROCESS_KILLED_LABEL, null);
    }

    /**
     * Opens both log files in the job log directory before starting the thread, because run() and
     * its error handling write to them straight away.
     */
    public void startEngine() throws Exception
    {
        // Getting stdout for logging dedicated
        File logOut = new File(getJobLogDir(),
                IntegrationServer.STDOUT_FILENAME);
        sendMailLogger = new SendMailLogger(logOut, getJobName(), getDesignID() + "");
        // Getting stderr
        File logErr = new File(getJobLogDir(),
                IntegrationServer.STDERR_FILENAME);
        // The second argument, true, turns on autoflush, so each println reaches the stderr file
        // at once.
        logErrWriter = new PrintStream(new FileOutputStream(logErr), true);

        jobThread = new Thread(this);
        jobThread.setName(getJobName());
        // Makes lookups through the thread's context class loader use the loader that loaded the
        // node class, not the loader of the thread that started the engine.
        jobThread.setContextClassLoader(getNode().getClass()
                .getClassLoader());
        jobThread.start();
    }

    /**
     * Copies every node setting into fields and resolves the list of files to attach. minInterval,
     * maxSize and timeout are each the product of the two Integer elements the node returns; for
     * example, elements 5 and 60 give a minInterval of 300, which startMailSending reads as 300
     * seconds.
     */
    private void initMailJob() throws Exception
    {
        SendMailNode node = getSendMailNode();
        nodeName = node.getName();
        mailFromValue = node.getFromAddress();
        mailToValue = node.getToAddress();
        mailSmtp = InternetAddress.toString(node.getSMTPAddress());
        port = node.getPortValue();
        username = node.getUsername();
        // A stored password is Base64-decoded and then decrypted. A null or empty value becomes an
        // empty string, and later turns SMTP authentication off.
        if (node.getPassword() != null && !node.getPassword().equals(""))
        {
            password = new String(VelrotixPassport.decrypt(Base64.decode(node
                    .getPassword())));
        } else
        {
            password = "";
        }

        subject = node.getSubject();
        maxNumber = node.getMaxNumberValue();
        designeNumber = node.getMaxNumberDesigne();
        // init mail minuteinterval
        minInterval = ((Integer) node.getMinInterval()[0]).intValue()
                * ((Integer) node.getMinInterval()[1]).intValue();
        // init maxsize
        maxSize = (((Integer) node.getMaxsize()[0]).intValue())
                * (((Integer) node.getMaxsize()[1]).intValue());
        zipAttach = node.isZipAttach();
        notification = node.isNotificationSetted();
        prioritySetted = node.isPrioritySetted();
        isSSLTLS = node.getSSLTLS();

        // Same two-element product as the interval. For example, elements 2 and 30 give 60, which
        // becomes a 60000 ms SMTP timeout in sendmail.
        timeout = ((Integer) node.getTimer()[0]).intValue()
                * ((Integer) node.getTimer()[1]).intValue();
        // init file name to be attached
        fileNames = new ArrayList<String>();
        // Only FileNode inputs add attachments; any other kind of input node is ignored here.
        for (Node inNode : node.getInNodes())
        {
            if (inNode instanceof FileNode)
            {
                // A single Ant Project is shared by all FileSets of this input node; a FileSet
                // needs a project before its directory scanner can be used.
                Project project = new Project();
                for (String txFileName : ((FileNode) inNode).getDesignFiles())
                {
                    FileSet fileSet = new FileSet();
                    fileSet.setProject(project);
                    fileSet.setDir(getJobDir());
                    fileSet.setIncludes(txFileName);
                    // Each design file name is used as an Ant include pattern under the job
                    // directory, so one name can match several files or none.
                    int fileSetCount = fileSet.getDirectoryScanner()
                            .getIncludedFilesCount();
                    // A pattern that matches nothing only adds a warning to the job log and is
                    // skipped; it does not make the job fail.
                    if (fileSetCount == 0)
                    {
                        getJobLog().addWarningMessage(
                                SendMailJob.FILE_TX_WARNING + " - "
                                        + txFileName);
                        continue;
                    }
                    // Adds the matched paths as returned by the scanner, relative to the job
                    // directory, which is how sendmail and the zip step resolve them.
                    for (String fileName : fileSet.getDirectoryScanner()
                            .getIncludedFiles())
                    {
                        fileNames.add(fileName);
                    }
                }
            }
        }
    }

    /**
     * Assumes the job's node is a SendMailNode; any other node type would throw
     * ClassCastException.
     */
    private SendMailNode getSendMailNode()
    {
        return (SendMailNode) getNode();
    }

    /**
     * Sends at most one mail per run. A limit that blocks the send still ends on the exit port;
     * any Throwable ends on the exception port after being written to stdout, the stderr file, the
     * job error log and the sendmail log.
     */
    public void run()
    {
        try
        {
            initMailJob();

            // remember the design id of the first run of this session
            Integer startDesignId = (Integer) getSessionContext().getAttribute("designId");
            // Only the first design run in a session stores its ID. Later runs keep it, and
            // startMailSending uses it as the base for counting designs.
            if (startDesignId == null)
            {
                getSessionContext().setAttribute("designId", getDesignID());
            }
            startMailSending();
            engineEnd(EngineEndEvent.EndType.ENGINE_EXITED,
                    getSendMailNode().getExitPort());
        } catch (Throwable th)
        {
            th.printStackTrace();
            th.printStackTrace(logErrWriter);
            toErrLog(th.toString(), th);
            // log to log file and print the error message
            // to sendmail log
            sendMailLogger.printError(th.getMessage(), th);

            engineEnd(EngineEndEvent.EndType.ENGINE_FAILED,
                    getSendMailNode().getExceptionPort());
        }
    }

    /**
     * Restores the per-node send count and the last send time from the session context, using keys
     * built from the node name; they default to 0 when absent. Then it checks the limits and
     * either returns without sending or calls sendmail.
     */
    private void startMailSending() throws Throwable
    {
        Integer mailsentvalue = (Integer) getSessionContext().getAttribute(nodeName + "-mailsentnum");
        Long lastsentvalue = (Long) getSessionContext().getAttribute(nodeName + "-lastmailsent");

        mailsentnum = (mailsentvalue == null ? 0 : mailsentvalue.intValue());

        lastmailsent = (lastsentvalue == null ? 0 : lastsentvalue.longValue());

        long currentTime = System.currentTimeMillis();
        Integer currentDesignId = getDesignID();
        Integer startDesignId = (Integer) getSessionContext().getAttribute("designId");
        System.out.println("##diff "+(currentDesignId - startDesignId));

        // Both branches check the same limits in the same order. They differ only in that the
        // second runs on selected designs alone: with a start design of 5 and designeNumber 3, (d
        // - 5 + 1) % 3 is 0 for designs 7, 10 and 13.
        if (designeNumber == 0)
        {
            // With maxNumber 2, a third design finds mailsentnum equal to 2 and skips, logging a
            // warning.
            if ((maxNumber != 0) && (mailsentnum >= maxNumber))
            {
                sendMailLogger.printLog(
                        SendMailJob.MAIL_MAX_NUMBER_LIMIT_EXCEEDED_LABEL,
                        SendMailLogger.WARNING_EVENT);
                toWarnLog(SendMailJob.MAIL_MAX_NUMBER_LIMIT_EXCEEDED_LABEL);
                return;
            }
            // A lastmailsent of 0 means nothing has been sent yet, so the first mail is never held
            // back. With minInterval 60, a mail is skipped if 60000 ms or less have passed since
            // the last send.
            if ((minInterval != 0)
                    && (currentTime - lastmailsent <= minInterval * 1000)
                    && (lastmailsent != 0))
            {
                sendMailLogger.printLog(
                        SendMailJob.MAIL_FREQUENCY_LIMIT_EXCEEDED_LABEL,
                        SendMailLogger.WARNING_EVENT);
                toWarnLog(SendMailJob.MAIL_FREQUENCY_LIMIT_EXCEEDED_LABEL);
                return;
            }

            // The body text is read from this file inside sendmail, using the node's charset.
            File inputTemplateFile = getSendMailNode().getBodyFile();
            sendMailLogger.printLog(SendMailJob.COMPOSING_MESSAGE_LABEL,
                    SendMailLogger.SENDING_EVENT);
            sendmail(inputTemplateFile, currentTime);
        } 
        else if (designeNumber!=0 && ((currentDesignId - startDesignId +1)%designeNumber)==0){
                // Same maximum-count check as the every-design branch above.
                if ((maxNumber != 0) && (mailsentnum >= maxNumber))
                {
                    sendMailLogger.printLog(
                            SendMailJob.MAIL_MAX_NUMBER_LIMIT_EXCEEDED_LABEL,
                            SendMailLogger.WARNING_EVENT);
                    toWarnLog(SendMailJob.MAIL_MAX_NUMBER_LIMIT_EXCEEDED_LABEL);
                    return;
                }
                // Same frequency check as the every-design branch above.
                if ((minInterval != 0)
                        && (currentTime - lastmailsent <= minInterval * 1000)
                        && (lastmailsent != 0))
                {
                    sendMailLogger.printLog(
                            SendMailJob.MAIL_FREQUENCY_LIMIT_EXCEEDED_LABEL,
                            SendMailLogger.WARNING_EVENT);
                    toWarnLog(SendMailJob.MAIL_FREQUENCY_LIMIT_EXCEEDED_LABEL);
                    return;
                }

                File inputTemplateFile = getSendMailNode().getBodyFile();
                sendMailLogger.printLog(SendMailJob.COMPOSING_MESSAGE_LABEL,
                        SendMailLogger.SENDING_EVENT);
                sendmail(inputTemplateFile, currentTime);
        }
    }

    /**
     * Builds the session properties, message, headers, body and attachments, and only then
     * connects. This means a size-limit failure from the attachment step is thrown before any
     * connection is opened. currentTime is the time taken in startMailSending, and it is what gets
     * stored as the last send time.
     */
    private void sendmail(File bodyFile, long currentTime) throws Exception
    {
        Properties props = new Properties();
        props.setProperty("mail.smtp.host", mailSmtp);
        props.setProperty("mail.smtp.port", port + "");
        // The timeout field is in seconds; JavaMail expects both of these properties in
        // milliseconds.
        props.setProperty("mail.smtp.timeout", Integer
                .toString(timeout * 1000));
        props.setProperty("mail.smtp.connectiontimeout", Integer
                .toString(timeout * 1000));
        props.setProperty("mail.mime.charset", MimeUtility
                .mimeCharset(getSendMailNode().getCharset()));
        // SSL wraps the socket at the SMTP port itself. Turning fallback off stops the connection
        // from dropping back to a plain socket if the SSL factory fails.
        if (isSSLTLS.equalsIgnoreCase("SSL"))
        {
            props.setProperty("mail.smtp.socketFactory.class", SSL_FACTORY);
            props.setProperty("mail.smtp.socketFactory.fallback", "false");
            props.setProperty("mail.smtp.socketFactory.port", Integer
                    .toString(port));
        }

        // TLS upgrades a plain connection with STARTTLS. Because it is required, the send fails if
        // the server does not offer STARTTLS.
        if (isSSLTLS.equalsIgnoreCase("TLS"))
        {
            props.setProperty("mail.smtp.starttls.enable", "true");
            props.setProperty("mail.smtp.starttls.required", "true");
        }

        // Get a Session object
        Session session = null;

        // Authentication is turned on only when both the username and the decrypted password are
        // non-empty. The Authenticator hands those two fields to JavaMail when the server asks for
        // credentials.
        if (!username.equals("") && !password.equals(""))
        {
            props.put("mail.smtp.auth", "true");

            session = Session.getInstance(props, new Authenticator()
            {
                @Override
                protected PasswordAuthentication getPasswordAuthentication()
                {
                    return new PasswordAuthentication(username, password);
                }
            });
        } else
        {
            session = Session.getInstance(props);
        }

        // Debug output would go to the sendmail logger stream, but debugging is off.
        session.setDebug(false);
        session.setDebugOut(sendMailLogger);

        // Get a Transport object to send e-mail
        transport = session.getTransport("smtp");
        SMTPMessage msg = new SMTPMessage(session);

        // Set the subject
        subject = subject + " (Project: " + getSessionContext().getId()
                + " - Design: " + getDesignID() + " - Node: "
                + getJobDir().getParentFile().getName() + ")";

        // Set the from and to address
        InternetAddress fromAddress = new InternetAddress(mailFromValue, true);

        // The sender is parsed strictly, then rebuilt so that its personal name is encoded in the
        // node's charset. The recipients below are rebuilt the same way.
        msg.setFrom(new InternetAddress(fromAddress.getAddress(), fromAddress
                .getPersonal(), getSendMailNode().getCharset()));

        // mailToValue may hold several comma-separated addresses; each becomes one TO recipient.
        InternetAddress[] recipients = InternetAddress
                .parse(mailToValue, true);

        InternetAddress[] recipientAddress = new InternetAddress[recipients.length];
        for (int i = 0; i < recipients.length; i++)
        {
            recipientAddress[i] = new InternetAddress(recipients[i].getAddress(),
                    recipients[i].getPersonal(), getSendMailNode().getCharset());
        }

        msg.setRecipients(Message.RecipientType.TO, recipientAddress);

        msg.setSubject(
                subject,
                MimeUtility.mimeCharset(getSendMailNode().getCharset()));

        msg.setSentDate(new Date());
        // Custom headers carry the project ID, the design ID and the name of the job directory's
        // parent, the same values that were appended to the subject above.
        msg.setHeader("X-modeFrontierProject", getSessionContext().getId());
        msg.setHeader("X-modeFrontierDesign", Integer.toString(getDesignID()));
        msg.setHeader("X-modeFrontierNode", getJobDir().getParentFile()
                .getName());

        // Asks for a read receipt to be sent back to the sender address.
        if (notification)
        {
            msg.setHeader("Disposition-Notification-To", mailFromValue);
        }
        msg.setHeader("X-Mozilla-Status", "0x400000");
        if (prioritySetted)
            msg.setHeader("X-Priority", "1");

        // ----- ATTACH BODY TEXT
        MimeMultipart multipart = new MimeMultipart();
        MimeBodyPart msgbodypartText = new MimeBodyPart();
        // The same node charset is used to decode the body file, to label the text part and to
        // encode the subject.
        Charset charset = Charset.forName(getSendMailNode().getCharset());
        String bodyText = IOUtils.stringFromStream(new FileInputStream(bodyFile.getAbsolutePath()),charset);
        msgbodypartText.setText(bodyText,getSendMailNode().getCharset());
        multipart.addBodyPart(msgbodypartText);
        // ----- END BODY TEXT

        // ----- ATTACH THE FILES
        // two types
        if (zipAttach && !fileNames.isEmpty())
        {
            // The zip is used only when zipping is enabled and at least one file matched.
            // Otherwise addAttachment runs; with no files it only checks the body size against the
            // limit.
            addZipAttachment(multipart, msgbodypartText.getSize());
        } else
        {
            addAttachment(multipart, msgbodypartText.getSize());
        }
        // ----- END ATTACHMENT

        // Add attachments to the message
        sendMailLogger.printLog(SendMailJob.SET_MAIL_CONTENT_LABEL,
                SendMailLogger.SENDING_EVENT);
        // The multipart holds the text part first, followed by either one zip part or one part per
        // file.
        msg.setContent(multipart);

        try
        {
            sendMailLogger.printLog(SendMailJob.MAIL_CONNECT,
                    SendMailLogger.CONNECTION_EVENT);
            // Connect to the mail server; the Certicom provider is removed
            // meanwhile and restored afterwards
            certicomProvider = Security.getProvider("Certicom");
            // The named security provider is taken out of the provider list while connecting and
            // sending. The finally block adds it back only if it was present.
            Security.removeProvider("Certicom");
            transport.connect();
            sendMailLogger.printLog(SendMailJob.MAIL_SENDING_LABEL,
                    SendMailLogger.SENDING_EVENT);

            // Sends to every address in the message, which here means the TO list set above.
            transport.sendMessage(msg, msg.getAllRecipients());

            // The session counters are updated only after sendMessage returns, so a failed send
            // does not count toward maxNumber and does not restart the interval.
            getSessionContext().setAttribute(
                    nodeName + "-" + "lastmailsent",
                    currentTime);// current time is set;

            getSessionContext().setAttribute(
                    nodeName + "-" + "mailsentnum",
                    mailsentnum + 1);// msgnum is increased by 1;

            // store the mail id
            getSessionContext().setAttribute(
                    getJobDir().getName() + "-" + getDesignID(),
                    msg.getMessageID());
        } catch (MessagingException msge)
        {
            msge.printStackTrace();
            // process for timeout

            if (msge.getNextException() instanceof SocketTimeoutException)
            {
                // log to log file and print the error message to sendmail log
                sendMailLogger.printLog(SendMailJob.TIMEOUT_EXCEEDED_LABEL,
                        SendMailLogger.WARNING_EVENT);
                // log to job warning output
                toWarnLog(SendMailJob.TIMEOUT_EXCEEDED_LABEL);
                // write in that error filethe timeout exception stack
                toErrFile(SendMailJob.TIMEOUT_EXCEEDED_LABEL, msge
                        .getNextException());
            } else
            {
                // log to log file and print the error message to sendmail log
                sendMailLogger.printLog(SendMailJob.CANNOT_SEND_MAIL,
                        SendMailLogger.WARNING_EVENT);
                // log to job warning output
                toWarnLog(SendMailJob.CANNOT_SEND_MAIL);
                // write in that error file the SMTP exception stack
                toErrFile(SendMailJob.CANNOT_SEND_MAIL, msge
                        .getNextException());

            }
            // After logging, the exception is rethrown so that run() ends on the exception port. A
            // SocketTimeoutException found as the nested exception is reported as a timeout; any
            // other MessagingException is reported as a general send failure.
            throw msge;
        } catch (Exception ex)
        {
            ex.printStackTrace();
            // log to log file and print the error message to sendmail log
            sendMailLogger.printLog(SendMailJob.CANNOT_SEND_MAIL,
                    SendMailLogger.WARNING_EVENT);
            // log to job warning output
            toWarnLog(SendMailJob.CANNOT_SEND_MAIL);
            // write in that error file the generic e-mail connection error
            // exception stack
            toErrFile(SendMailJob.CANNOT_SEND_MAIL, ex);
            // Covers failures other than MessagingException during connect or send; they are
            // logged and rethrown in the same way.
            throw ex;
        } finally
        {
            // Closes the transport whether the send succeeded or failed. An error while closing is
            // only printed.
            if (transport != null)
            {
                try
                {
                    transport.close();
                } catch (MessagingException me)
                {
                    me.printStackTrace();
                }
            }
            // insertProviderAt with a position past the end of the list adds the provider at the
            // end. After a send it therefore has the lowest priority, whatever its earlier
            // position was.
            if (certicomProvider != null)
            {
                Provider[] providers = Security.getProviders();
                Security.insertProviderAt(certicomProvider, providers.length + 1);
                providers = Security.getProviders();
            }

            sendMailLogger.printLog(SendMailJob.MAIL_DISCONNECT,
                    SendMailLogger.CONNECTION_EVENT);
        }
    }

    /**
     * Writes every listed file into one zip in the job directory, each under its relative path,
     * and closes the stream before the file length is read. It then checks the body size plus the
     * zip length against maxSize, and adds the zip part only if the check passes.
     */
    private void addZipAttachment(MimeMultipart multipart, long msgsize)
            throws Exception
    {
        long contentLength = msgsize;
        MimeBodyPart messageBodyPart;

        // create zip file with all attachments
        File zipFile = null;

        zipFile = new File(getJobDir(), ZIP_FILE_NAME);

        ZipOutputStream outZip = new ZipOutputStream(new FileOutputStream(
                zipFile.getCanonicalPath()));
        try
        {
            for (String fileName : fileNames)
            {
                IOUtils.addToZip(outZip, new File(getJobDir(),
                        fileName), fileName, fileName);
                sendMailLogger.printLog(ZIP_FILE_LABEL + ": "
                        + fileName, SendMailLogger.SENDING_EVENT);
            }

        } finally
        {
            // Closing in finally makes sure the zip is complete and its handle released, even if
            // adding a file fails partway through.
            outZip.close();
        }
        FileDataSource zipDataSource = new FileDataSource(zipFile);
        messageBodyPart = new MimeBodyPart();

        messageBodyPart.setDisposition(Part.ATTACHMENT);
        messageBodyPart.setDataHandler(new DataHandler(zipDataSource));
        messageBodyPart.setFileName(zipFile.getName());

        // get content Length
        contentLength += zipFile.length();
        // Only the zip's compressed length counts toward the limit. With maxSize 1000000 and a zip
        // of 1200000 bytes, the mail is refused.
        if (contentLength > maxSize && maxSize != 0)
        {
            toWarnLog(SendMailJob.MAIL_EXCEEDS_SIZE_LABEL);
            sendMailLogger.printLog(zipFile.getName() + " : " + MAIL_EXCEEDS_SIZE_LABEL,
                    SendMailLogger.WARNING_EVENT);

            throw new Exception(SendMailJob.MAIL_EXCEEDS_SIZE_LABEL);
        }
        multipart.addBodyPart(messageBodyPart);
        sendMailLogger.printLog(ATTACH_ZIP_LABEL + ": " + zipFile.getName(),
                SendMailLogger.SENDING_EVENT);
    }

    /**
     * Adds each file as its own attachment part while adding its length to the running total. The
     * limit is checked only after all parts are added; exceeding it throws, so the message is
     * never sent.
     */
    private void addAttachment(MimeMultipart multipart, long msgsize)
            throws Exception
    {
        long contentLength = msgsize;

        MimeBodyPart messageBodyPart;
        for (String fileName : fileNames)
        {
            FileDataSource file = new FileDataSource(new File(getJobDir(),
                    fileName));

            // create new MimeBodyPart object and assign the dataHandler to it.
            messageBodyPart = new MimeBodyPart();
            messageBodyPart.setDisposition(Part.ATTACHMENT);
            messageBodyPart.setDataHandler(new DataHandler(file));
            messageBodyPart.setFileName(fileName);

            // get content Length
            contentLength += file.getFile().length();
            // The part's file name is the relative path as matched, while the log line shows the
            // absolute path.
            multipart.addBodyPart(messageBodyPart);
            sendMailLogger.printLog(ATTACH_FILE_LABEL + ": "
                    + file.getFile().getAbsolutePath(),
                    SendMailLogger.SENDING_EVENT);
        }
        // With an empty file list, only the body size is compared with the limit.
        if (contentLength > maxSize && maxSize != 0)
        {
            // log to log file and print the error message to sendmail log
            sendMailLogger.printLog(SendMailJob.MAIL_EXCEEDS_SIZE_LABEL,
                    SendMailLogger.WARNING_EVENT);
            // log to job warning output
            toWarnLog(SendMailJob.MAIL_EXCEEDS_SIZE_LABEL);

            throw new Exception(SendMailJob.MAIL_EXCEEDS_SIZE_LABEL);
        }

    }

    /**
     * Writes a message and, if one is given, an exception's message (or its toString when the
     * message is null) and stack trace to the stderr file. A null message is skipped, and a null
     * exception ends the entry with a newline.
     */
    private void toErrFile(String message, Exception e)
    {
        if (logErrWriter != null)
        {
            if (message != null)
                logErrWriter.print(message);
            if (e != null)
            {
                logErrWriter.print(": \n");
                String stack = e.getMessage() == null ? e.toString() : e
                        .getMessage();
                logErrWriter.print(stack);
                logErrWriter.println("");
                e.printStackTrace(logErrWriter);
            } else
            {
                logErrWriter.print("\n");
            }
        }
    }

}
