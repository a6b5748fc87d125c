package it.velrotix.openoffice;

import com.sun.star.beans.PropertyState;
import com.sun.star.beans.PropertyValue;
import com.sun.star.beans.XPropertySet;
import com.sun.star.bridge.XUnoUrlResolver;
import com.sun.star.comp.helper.Bootstrap;
import com.sun.star.document.MacroExecMode;
import com.sun.star.frame.XComponentLoader;
import com.sun.star.lang.XComponent;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;

import it.velrotix.openoffice.uno.Desktop;
import it.velrotix.util.Resources;
import it.velrotix.util.props.LocalMachineStorage;
import it.velrotix.util.system.NativeProcess;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

/**
 * Host stand-in: OpenOfficeUtils of the workflow platform, finds the office program (the installation directory kept
 * in the preferences of {@link #storageClass}, else the program "soffice" found as the host finds programs) and opens
 * a spreadsheet in an office listening on a port, starting one there when none listens. With a display (Debian's
 * LibreOffice with windows, {@code libreoffice-calc}, under Xvfb) the office shows the document in its window;
 * without one the office is started headless and the document is opened hidden.
 */
public class OpenOfficeUtils
{
	public static final String OPEN_OFFICE_LABEL = "OpenOffice";
	public static final String GENERAL_CATEGORY_LABEL = "General";
	public static final String INSTALLATION_LABEL = "Installation directory";
	public static final String DEFAULT_SERVER_PORT_LABEL = "Server port";
	public static final String ATTEMPTS_NUMER_LABEL = "Connection attempts";
	public static final String ATTEMPT_DELAY_LABEL = "Delay between attempts";

	public static final String OO_INSTALLATION_DIR_KEY = "openoffice.installation.dir";
	public static final String OO_SERVER_PORT_KEY = "openoffice.server.port";
	public static final String OO_ATTEMPTS_NUMBER_KEY = "openoffice.attempts.number";
	public static final String OO_ATTEMPTS_TIMEOUT_KEY = "openoffice.attempts.timeout";

	/** No installation directory: the program is looked up by name. */
	public static final File DEFAULT_INSTALLATION_DIR = null;

	public static final ImageIcon SMALL_ICON = new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));

	/** The class whose preferences hold the installation directory. */
	public static Class<?> storageClass = OpenOfficeUtils.class;

	/** The office started by getXSpreadsheetComponent, ended when the VM exits. */
	private static NativeProcess office;

	/** @return the office program, or null when there is none */
	public static File getExecutable()
	{
		Object dir = new LocalMachineStorage(storageClass, DEFAULT_INSTALLATION_DIR).load(OO_INSTALLATION_DIR_KEY);
		if (dir != null && !dir.toString().trim().isEmpty())
		{
			for (String name : new String[] { "program/soffice", "soffice" })
			{
				File program = new File(dir.toString().trim(), name);
				if (program.isFile())
					return program;
			}
		}
		return Resources.getGlobalFile("soffice");
	}

	/** @return the UNO interface of the object, null for none (or no object) */
	public static Object queryInterface(Class<?> type, Object object)
	{
		return object == null ? null : UnoRuntime.queryInterface(type, object);
	}

	/**
	 * Opens the spreadsheet (hidden when there is no display) in the office listening on the port of this machine, starting the office there
	 * first (its home the temporary directory) when none listens.
	 *
	 * @param parent the component asking (unused by the stand-in)
	 * @return the document
	 */
	public static XComponent getXSpreadsheetComponent(Component parent, File tmpDir, int port, File spreadsheet)
		throws Exception
	{
		XComponentContext context = connect(port);
		if (context == null)
		{
			startOffice(tmpDir, port);
			for (int i = 0; i < 60 && context == null; i++)
			{
				Thread.sleep(500);
				context = connect(port);
			}
			if (context == null)
				throw new IOException("No office answers on port " + port);
		}
		Object desktop = context.getServiceManager().createInstanceWithContext("com.sun.star.frame.Desktop", context);
		XComponentLoader loader = UnoRuntime.queryInterface(XComponentLoader.class, desktop);
		XComponent document = loader.loadComponentFromURL(Desktop.toURL(spreadsheet), "_blank", 0,
			new PropertyValue[] { new PropertyValue("Hidden", -1, !hasWindows(), PropertyState.DIRECT_VALUE),
				new PropertyValue("MacroExecutionMode", -1, MacroExecMode.ALWAYS_EXECUTE_NO_WARN, PropertyState.DIRECT_VALUE) });
		if (document == null)
			throw new IOException("Cannot load " + spreadsheet);
		return document;
	}

	/** @return whether there is a display for the office's windows */
	private static boolean hasWindows()
	{
		return !GraphicsEnvironment.isHeadless();
	}

	private static XComponentContext connect(int port)
	{
		try
		{
			XComponentContext local = Bootstrap.createInitialComponentContext(null);
			XUnoUrlResolver resolver = UnoRuntime.queryInterface(XUnoUrlResolver.class, local.getServiceManager()
				.createInstanceWithContext("com.sun.star.bridge.UnoUrlResolver", local));
			Object manager = resolver.resolve("uno:socket,host=localhost,port=" + port + ";urp;StarOffice.ServiceManager");
			return UnoRuntime.queryInterface(XComponentContext.class,
				UnoRuntime.queryInterface(XPropertySet.class, manager).getPropertyValue("DefaultContext"));
		}
		catch (Exception e)
		{
			return null;
		}
	}

	private static synchronized void startOffice(File tmpDir, int port) throws IOException
	{
		File program = getExecutable();
		if (program == null)
			throw new IOException("No office program");
		ProcessBuilder pb = new ProcessBuilder(program.getAbsolutePath(),
			"--accept=socket,host=localhost,port=" + port + ";urp;StarOffice.ServiceManager", "--nologo", "--nodefault",
			"--nolockcheck", "--norestore");
		if (!hasWindows())
			pb.command().add("--headless");
		if (tmpDir != null)
		{
			tmpDir.mkdirs();
			pb.environment().put("HOME", tmpDir.getAbsolutePath());
		}
		office = new NativeProcess(pb, null, null);
		final NativeProcess started = office;
		Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
	}

	/** Tells whether the office program is found, and where. */
	@SuppressWarnings("serial")
	public static class TestInstallationAction extends AbstractAction
	{
		public TestInstallationAction()
		{
			super("Test installation");
		}

		public void actionPerformed(ActionEvent e)
		{
			File program = getExecutable();
			JOptionPane.showMessageDialog(e.getSource() instanceof Component ? (Component) e.getSource() : null,
				program == null ? "No office program found" : program.getAbsolutePath());
		}
	}
}
