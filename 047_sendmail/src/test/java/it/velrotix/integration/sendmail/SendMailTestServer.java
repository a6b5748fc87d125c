package it.velrotix.integration.sendmail;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.BodyPart;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.MimeMessage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A real SMTP server on this machine's loopback (GreenMail) for the tests and for trying the node from the start. It
 * takes every mail, and a login as USER with PASSWORD.
 * <p>
 * From the command line: {@code SendMailTestServer PORT}; it serves until killed and prints each mail that arrives.
 */
public final class SendMailTestServer implements AutoCloseable
{
	public static final String USER = "tester";
	public static final String PASSWORD = "secret";

	private final GreenMail greenMail;

	/** @param port 0 for any free port */
	public SendMailTestServer(int port)
	{
		greenMail = new GreenMail(new ServerSetup(port, "localhost", ServerSetup.PROTOCOL_SMTP));
		greenMail.setUser(USER + "@localhost", USER, PASSWORD);
		greenMail.start();
	}

	public int getPort()
	{
		return greenMail.getSmtp().getPort();
	}

	/** @return the mails received so far */
	public MimeMessage[] getMessages()
	{
		return greenMail.getReceivedMessages();
	}

	/** @return the parts of the mail: the text of each body part, "attachment NAME" for each attachment */
	public static List<String> parts(MimeMessage message) throws Exception
	{
		List<String> parts = new ArrayList<String>();
		Multipart multipart = (Multipart) message.getContent();
		for (int i = 0; i < multipart.getCount(); i++)
		{
			BodyPart part = multipart.getBodyPart(i);
			parts.add(Part.ATTACHMENT.equals(part.getDisposition()) ? "attachment " + part.getFileName()
				: part.getContent().toString().replace("\r\n", "\n"));
		}
		return parts;
	}

	@Override
	public void close()
	{
		greenMail.stop();
	}

	public static void main(String[] args) throws Exception
	{
		try (SendMailTestServer server = new SendMailTestServer(Integer.parseInt(args[0])))
		{
			System.out.println("SMTP server on localhost:" + server.getPort());
			// a mail to several recipients is kept once for each: it is printed once
			Set<String> seen = new HashSet<String>();
			for (;; Thread.sleep(500))
			{
				for (MimeMessage message : server.getMessages())
				{
					if (!seen.add(message.getMessageID()))
					{
						continue;
					}
					System.out.println("mail from " + message.getFrom()[0] + " to " + String.join(", ", message.getHeader("To"))
						+ ": " + message.getSubject());
					parts(message).forEach(part -> System.out.println("  " + part));
				}
			}
		}
	}
}
