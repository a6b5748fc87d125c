package it.velrotix.util;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Properties;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JProgressBar;
import javax.swing.text.JTextComponent;

/** Host stand-in: IOUtils of the workflow platform, file and stream helpers. */
public class IOUtils
{
	/** Signature given to a file whose signature cannot be computed. */
	public static final String UNKNOWN_SIGNATURE = "unknown";

	/** Closes the stream, ignoring null and any error. */
	public static void safeClose(Closeable c)
	{
		try
		{
			if (c != null)
			{
				c.close();
			}
		}
		catch (IOException e)
		{
			// nothing to do
		}
	}

	/** Writes the text to the file (platform charset), replacing it. */
	public static void saveToFile(String text, File file) throws IOException
	{
		Files.write(file.toPath(), text.getBytes(Charset.defaultCharset()));
	}

	/** Reads the file in the charset into the component, lines ending in "\n"; the bar ends full. */
	public static void loadFromFile(JTextComponent component, File file, JProgressBar bar, Charset charset) throws IOException
	{
		bar.setMaximum(100);
		component.setText(new String(Files.readAllBytes(file.toPath()), charset).replace("\r\n", "\n").replace('\r', '\n'));
		bar.setValue(100);
	}

	/** Writes the component's text to the file in the charset, each line ended by the separator; the bar ends full. */
	public static void saveToFile(JTextComponent component, File file, JProgressBar bar, String charset,
		LineSeparator termination) throws IOException
	{
		bar.setMaximum(100);
		Files.write(file.toPath(), component.getText().replace("\n", termination.getSeparator()).getBytes(charset));
		bar.setValue(100);
	}

	/** Writes what the stream holds to the file, replacing it; the stream is left open. */
	public static void streamToFile(InputStream input, File file) throws IOException
	{
		Files.copy(input, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** Copies a file, replacing the target. */
	/** @return the file's name without its last extension ("part.sldprt": "part") */
	public static String getNameWithoutExtension(File file)
	{
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		return dot < 0 ? name : name.substring(0, dot);
	}

	public static void copyFile(File src, File dst) throws IOException
	{
		Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** Copies a directory tree into dst, replacing existing files. */
	public static void copyDirectory(File src, File dst) throws IOException
	{
		Path from = src.toPath();
		try (Stream<Path> paths = Files.walk(from))
		{
			for (Path p : (Iterable<Path>) paths::iterator)
			{
				Path to = dst.toPath().resolve(from.relativize(p).toString());
				if (Files.isDirectory(p))
				{
					Files.createDirectories(to);
				}
				else
				{
					Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	/** @return a new directory named from the prefix inside the parent (the system temp directory when null), kept on exit */
	public static File createTempDir(File parent, String prefix)
	{
		return createTempDir(parent, prefix, false);
	}

	/**
	 * Creates a new empty directory in parent (the system temp dir when null).
	 * @param deleteOnExit whether the directory tree is removed when the VM exits
	 */
	public static File createTempDir(File parent, String prefix, boolean deleteOnExit)
	{
		try
		{
			File dir;
			if (parent == null)
			{
				dir = Files.createTempDirectory(prefix).toFile();
			}
			else
			{
				Files.createDirectories(parent.toPath());
				dir = Files.createTempDirectory(parent.toPath(), prefix).toFile();
			}
			if (deleteOnExit)
			{
				Runtime.getRuntime().addShutdownHook(new Thread(() -> deleteTree(dir)));
			}
			return dir;
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	/** Deletes a file or directory tree; errors leave the remaining files in place. */
	public static void deleteTree(File file)
	{
		if (file == null || !file.exists())
		{
			return;
		}
		try (Stream<Path> paths = Files.walk(file.toPath()))
		{
			paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
		catch (IOException e)
		{
			// nothing more to delete
		}
	}

	/** Deletes a file or directory tree. @throws UncheckedIOException when something is left */
	public static void deleteAll(File file)
	{
		deleteTree(file);
		if (file != null && file.exists())
		{
			throw new UncheckedIOException(new IOException("Cannot delete " + file));
		}
	}

	/** @return the system's temporary directory (java.io.tmpdir) */
	public static File getSystemIOTmp()
	{
		return new File(System.getProperty("java.io.tmpdir"));
	}

	/** @return the host's temporary directory: here the system's one */
	public static File getIOTmp()
	{
		return getSystemIOTmp();
	}

	/**
	 * @return the first of count ports from start on that can be bound (no server listens on it), or -1
	 */
	public static int getAvailablePort(int start, int count)
	{
		for (int port = start; port < start + count && port <= 65535; port++)
		{
			try (java.net.ServerSocket socket = new java.net.ServerSocket(port))
			{
				return port;
			}
			catch (IOException e)
			{
				// taken: try the next one
			}
		}
		return -1;
	}

	/** Deletes a file or directory tree when the JVM exits. */
	public static void deleteAllOnExit(File file)
	{
		Runtime.getRuntime().addShutdownHook(new Thread(() -> deleteTree(file)));
	}

	/** @return the CRC-32 checksum of the file's bytes */
	public static long calculateCheckSum(File file) throws IOException
	{
		java.util.zip.CRC32 crc = new java.util.zip.CRC32();
		crc.update(Files.readAllBytes(file.toPath()));
		return crc.getValue();
	}

	/** @return the file's signature: its CRC-32 checksum and length in hex, UNKNOWN_SIGNATURE if unreadable */
	public static String computeSignature(File file)
	{
		try
		{
			return Long.toHexString(calculateCheckSum(file)) + "-" + Long.toHexString(file.length());
		}
		catch (IOException ex)
		{
			return UNKNOWN_SIGNATURE;
		}
	}

	/** Writes the XML element's text to the file in the default charset. */
	public static void saveToFile(nanoxml.XMLElement xml, File file) throws IOException
	{
		Files.write(file.toPath(), xml.toString().getBytes());
	}

	/** Unpacks the zip file at that path into the folder that holds it. */
	public static void unzip(String zipPath) throws IOException
	{
		File dir = new File(zipPath).getAbsoluteFile().getParentFile();
		try (java.util.zip.ZipInputStream in = new java.util.zip.ZipInputStream(new java.io.FileInputStream(zipPath)))
		{
			for (java.util.zip.ZipEntry entry; (entry = in.getNextEntry()) != null;)
			{
				File out = new File(dir, entry.getName());
				if (!out.toPath().normalize().startsWith(dir.toPath()))
				{
					throw new IOException(entry.getName());
				}
				if (entry.isDirectory())
				{
					out.mkdirs();
					continue;
				}
				out.getParentFile().mkdirs();
				Files.copy(in, out.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	/** Writes the XML element's text to the file in that charset. */
	public static void saveToFile(nanoxml.XMLElement xml, File file, String charset) throws IOException
	{
		Files.write(file.toPath(), xml.toString().getBytes(charset));
	}

	/**
	 * Writes a zip of the files, folders with all they hold, each entry named from the file's name down.
	 * @param level the compression level (0 to 9)
	 */
	public static void addToZip(File zipFile, java.util.List<File> files, int level) throws IOException
	{
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zipFile.toPath())))
		{
			out.setLevel(level);
			for (File file : files)
			{
				Path base = file.getAbsoluteFile().toPath().getParent();
				try (Stream<Path> paths = Files.walk(file.toPath()))
				{
					for (Path path : (Iterable<Path>) paths::iterator)
					{
						String name = base.relativize(path.toAbsolutePath()).toString().replace(File.separatorChar, '/');
						if (Files.isDirectory(path))
						{
							out.putNextEntry(new ZipEntry(name + "/"));
							out.closeEntry();
						}
						else
						{
							addToZip(out, path.toFile(), name, null);
						}
					}
				}
			}
		}
	}

	/** @return the jar file or class directory the class was loaded from */
	public static File getJarFile(Class<?> c)
	{
		try
		{
			return new File(c.getProtectionDomain().getCodeSource().getLocation().toURI());
		}
		catch (URISyntaxException ex)
		{
			throw new IllegalArgumentException(ex);
		}
	}

	/** @return the path of the file seen from the directory, its names joined by '/' ("" for the directory itself) */
	public static String getRelativePath(File fromDir, File file)
	{
		Path from = fromDir.getAbsoluteFile().toPath().normalize();
		return from.relativize(file.getAbsoluteFile().toPath().normalize()).toString().replace(File.separatorChar, '/');
	}

	/** Reads a properties file (name=value lines) into a table. */
	public static Hashtable<String, String> getProperties(File file) throws IOException
	{
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(file))
		{
			props.load(in);
		}
		Hashtable<String, String> table = new Hashtable<String, String>();
		for (String name : props.stringPropertyNames())
		{
			table.put(name, props.getProperty(name));
		}
		return table;
	}

	/** Copies the stream to the file as it is, replacing the file and making its folder where missing; closes the stream. */
	public static void asciiFileFromInputStream(InputStream in, File file) throws IOException
	{
		file.getAbsoluteFile().getParentFile().mkdirs();
		try (InputStream stream = in)
		{
			Files.copy(stream, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/** @return the text of the file in that charset */
	public static String stringFromFile(File file, Charset charset) throws IOException
	{
		return new String(Files.readAllBytes(file.toPath()), charset);
	}

	/** Copies the stream to the file, replacing it and making its folder where missing; closes the stream. */
	public static void fileFromInputStream(InputStream in, File file) throws IOException
	{
		file.getAbsoluteFile().getParentFile().mkdirs();
		asciiFileFromInputStream(in, file);
	}

	/** Copies the stream to the file byte for byte, replacing it and making its folder where missing; closes the stream. */
	public static void binFileFromInputStream(InputStream in, File file) throws IOException
	{
		file.getAbsoluteFile().getParentFile().mkdirs();
		try (InputStream stream = in)
		{
			Files.copy(stream, file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/** @return a new temporary directory for the file's contents, in the Java temp directory */
	public static File getValidTmpDir(File file) throws IOException
	{
		return Files.createTempDirectory(file.getName().replaceAll("[^\\w.-]", "_")).toFile();
	}

	/** @return the text of the file in the named charset (the platform charset when the name is empty) */
	public static String stringFromFile(File file, String charset) throws IOException
	{
		return new String(Files.readAllBytes(file.toPath()), charset.isEmpty() ? Charset.defaultCharset() : Charset.forName(charset));
	}

	/** @return the text of the stream in UTF-8, read to its end; closes the stream */
	public static String stringFromStream(InputStream in) throws IOException
	{
		return stringFromStream(in, java.nio.charset.StandardCharsets.UTF_8);
	}

	/** @return the text of the stream in the charset, read to its end; closes the stream */
	public static String stringFromStream(InputStream in, Charset charset) throws IOException
	{
		try (InputStream stream = in)
		{
			return new String(stream.readAllBytes(), charset);
		}
	}

	/** Adds the file to the zip as one entry of that name, with that comment. */
	public static void addToZip(ZipOutputStream out, File file, String entryName, String comment) throws IOException
	{
		ZipEntry entry = new ZipEntry(entryName);
		entry.setComment(comment);
		out.putNextEntry(entry);
		Files.copy(file.toPath(), out);
		out.closeEntry();
	}

	/** Writes the text lines of the stream to the file, each ended by lineSeparator; closes the stream. */
	public static void asciiFileFromInputStream(InputStream in, File file, String lineSeparator) throws IOException
	{
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.ISO_8859_1));
			Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.ISO_8859_1))
		{
			String line;
			while ((line = reader.readLine()) != null)
			{
				writer.write(line);
				writer.write(lineSeparator);
			}
		}
	}
}
