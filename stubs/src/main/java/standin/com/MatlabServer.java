package standin.com;

import it.velrotix.activex.ActiveXException;
import it.velrotix.activex.Dispatch;
import it.velrotix.activex.SafeArray;
import it.velrotix.activex.Variant;
import it.velrotix.util.Resources;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;

/**
 * Stand-in for the MATLAB COM automation server (ProgID Matlab.Application and its versions): a MATLAB session,
 * here the program "matlab" that the host's lookup finds (stubs/bin/matlab, GNU Octave), driven over its standard
 * streams. Execute returns what a command prints; GetFullMatrix and PutFullMatrix read and write a workspace
 * variable (a char array is read as COM hands it over, four UTF-16 characters to a double); there is no window.
 */
public class MatlabServer extends Dispatch
{
	private static final String END = "end_of_command#";

	private final Process process;
	private final PrintWriter in;
	private final BufferedReader out;
	private int count;

	public MatlabServer(String progId) throws IOException
	{
		super(progId);
		File matlab = Resources.getGlobalFile("matlab");
		if (matlab == null)
			throw new IOException("MATLAB is not installed");
		process = new ProcessBuilder(matlab.getAbsolutePath()).redirectErrorStream(true).start();
		in = new PrintWriter(process.getOutputStream(), true);
		out = new BufferedReader(new InputStreamReader(process.getInputStream()));
	}

	@Override
	public Object invoke(String name, Object[] args) throws ActiveXException
	{
		switch (name.toLowerCase())
		{
		case "execute":
			return execute((String) args[0]);
		case "getfullmatrix":
			getFullMatrix((String) args[0], (SafeArray) ((Variant) args[2]).getValue(), (SafeArray) ((Variant) args[3]).getValue());
			return null;
		case "putfullmatrix":
			putFullMatrix((String) args[0], (SafeArray) args[2]);
			return null;
		case "quit":
			in.println("exit");
			try
			{
				process.waitFor();
			}
			catch (InterruptedException ex)
			{
				Thread.currentThread().interrupt();
			}
			return null;
		case "maximizecommandwindow":
		case "minimizecommandwindow":
			return null;
		default:
			return super.invoke(name, args);
		}
	}

	@Override
	public void put(String name, Object value) throws ActiveXException
	{
		if (!"visible".equalsIgnoreCase(name))
			super.put(name, value);
	}

	@Override
	public void release()
	{
		process.destroy();
	}

	/** @return what the command prints; an error of the command is left as the session's last error */
	private String execute(String command) throws ActiveXException
	{
		String end = END + (++count);
		in.println("try, eval('" + command.replace("'", "''") + "'); catch, end; fprintf(1, '\\n" + end + "\\n');");
		StringBuilder text = new StringBuilder();
		try
		{
			for (String line = out.readLine(); !end.equals(line); line = out.readLine())
			{
				if (line == null)
					throw new ActiveXException(getProgId() + " has ended");
				text.append(line).append('\n');
			}
		}
		catch (IOException ex)
		{
			throw new ActiveXException(ex.getMessage());
		}
		// the line break before the end mark is the command's
		return text.length() > 0 ? text.substring(0, text.length() - 1) : "";
	}

	/** Fills real (its shape in column-major order) with the variable's values, imag with zeros. */
	private void getFullMatrix(String name, SafeArray real, SafeArray imag) throws ActiveXException
	{
		String[] lines = execute("fprintf(1, '%d %d %d\\n', ischar(" + name + "), size(" + name + ", 1), size(" + name
			+ ", 2)); fprintf(1, '%.17g\\n', double(" + name + "));").split("\n");
		if (lines[0].isEmpty())
			throw new ActiveXException(getProgId() + ": no variable " + name);
		String[] head = lines[0].split(" ");
		double[] values = new double[Integer.parseInt(head[1]) * Integer.parseInt(head[2])];
		for (int i = 0; i < values.length; i++)
			values[i] = Double.parseDouble(lines[i + 1]);
		if ("1".equals(head[0]))
			values = packChars(values);
		for (int i = 0; i < real.getRows() * real.getCols(); i++)
		{
			real.setDouble(i % real.getRows(), i / real.getRows(), i < values.length ? values[i] : 0);
			imag.setDouble(i % real.getRows(), i / real.getRows(), 0);
		}
	}

	/** @return the characters (UTF-16 codes) four to a double, the first in the lowest bits */
	private static double[] packChars(double[] chars)
	{
		double[] packed = new double[(chars.length + 3) / 4];
		for (int k = 0; k < packed.length; k++)
		{
			long bits = 0;
			for (int j = 0; j < 4 && 4 * k + j < chars.length; j++)
				bits |= ((long) chars[4 * k + j] & 0xFFFF) << (16 * j);
			packed[k] = Double.longBitsToDouble(bits);
		}
		return packed;
	}

	private void putFullMatrix(String name, SafeArray real) throws ActiveXException
	{
		StringBuilder value = new StringBuilder(name).append(" = [");
		for (int r = 0; r < real.getRows(); r++)
		{
			for (int c = 0; c < real.getCols(); c++)
				value.append(number(real.getDouble(r, c))).append(c + 1 < real.getCols() ? ", " : "");
			value.append(r + 1 < real.getRows() ? "; " : "");
		}
		execute(value.append("];").toString());
	}

	/** @return the number as the session reads it */
	private static String number(double value)
	{
		return Double.isInfinite(value) ? (value > 0 ? "Inf" : "-Inf") : Double.toString(value);
	}
}
