/*
 * Signs and verifies myNODE packages, which are ZIP archives or their unpacked directories, using
 * a 1024-bit RSA key pair stored as Java-serialized objects in the working directory. main checks
 * the command line, then runs key generation, key display, signing or verification. Signing
 * computes a separate SHA512withRSA signature for each archive entry and writes them to a text
 * file of name=hex lines. It stores that file inside the archive under the plugin folder as
 * mynode.sig, then verifies the result. Verification reads the file back, recomputes each entry's
 * signature against the public key and requires the two sets of names to match exactly. Output
 * goes through one logger named after the class, whose handler writes to the standard streams
 * unless silent is set.
 */
package it.velrotix.integration.customnode.signature;

import it.velrotix.util.IOUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.ErrorManager;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class SignNode {

    /**
     * The key file names here are resolved against ".", so they are found in the process's working
     * directory, not next to the package.
     */
    private static String   PUBLIC_KEY_FILENAME  = "public.key";

    private static String   PRIVATE_KEY_FILENAME = "private.key";

    /**
     * This name is used in three ways: as the last path segment of the signature entry inside an
     * archive, as the scratch file written in the working directory while signing, and as the name
     * excluded when listing a directory.
     */
    private static String   SIGNATURE_FILENAME   = "mynode.sig";

    private File            file;

    /**
     * LogHandler reads this flag each time it publishes, so setting it suppresses all output,
     * warnings included.
     */
    private boolean         silent               = false;

    /**
     * Logger.getLogger returns the same logger for the same name, so every SignNode instance
     * shares this one logger and its handlers.
     */
    private Logger          logger               = Logger.getLogger(SignNode.class.getName());

    /**
     * Main method.
     * <p>
     * Possible arguments:
     * <UL>
     * <LI>-verify MYNODE_FILE: checks if the signature in the MYNODE_FILE is valid
     * <LI>-showkeys : Shows the keys
     * <LI>-sign MYNODE_FILE : Signs the MYNODE_FILE
     * <LI>-generate : generates a new key pair
     * </UL>
     */
    public static void main(String[] args) throws Exception {
        // verifyArgs exits the process on bad input, so the lines below can index args[0] and, for
        // -verify and -sign, args[1] without checks.
        verifyArgs(args);
        // A second argument is also accepted after -generate or -showkeys; it becomes the file,
        // but those commands never read it.
        SignNode signNode = new SignNode(args.length == 2 ? new File(args[1].trim()) : null);
        String command = args[0].trim();
        if ("-generate".equals(command)) {
            signNode.generateNewKeys();
        } else if ("-showkeys".equals(command)) {
            signNode.showKeys();
        } else if ("-verify".equals(command)) {
            // verifySignature reports failure as false, so it is turned into an exception here to
            // end main with an error.
            if (!signNode.verifySignature()) {
                throw new Exception("Signature is not valid for file: " + signNode.getFile());
            }
        } else if ("-sign".equals(command)) {
            try {
                signNode.signMYNode();
            } catch (Exception e) {
                System.err.println("Cannot sign file");
                throw e;
            }
        }
    }

    private static void verifyArgs(String[] args) {
        StringBuffer usageString = new StringBuffer();
        usageString.append("\nCommand syntax: java -jar customnode.jar -verify MYNODE_FILE\n");
        usageString.append("\t\t\t\tjava -jar customnode.jar -sign MYNODE_FILE\n");
        usageString.append("\t\t\t\tjava -jar customnode.jar -generate\n");
        usageString.append("\t-verify MYNODE_FILE\n");
        usageString.append("\t\tchecks if the signature in the MYNODE_FILE is valid\n");
        usageString.append("\t-showkeys\n");
        usageString.append("\t\tshows in std out the keys\n");
        usageString.append("\t-sign MYNODE_FILE\n");
        usageString.append("\t\tsigns the MYNODE_FILE [internal use only]\n");
        usageString.append("\t-generate\n");
        usageString.append("\t\tgenerates a new key pair [internal use only]\n");

        // Zero arguments and more than two are both rejected before the command is looked at, so
        // args[0] below is always present.
        if (args.length > 2 || args.length == 0) {
            System.err.println("Number of arguments is wrong: " + args.length);
            System.err.println(usageString);
            System.exit(-1);
        }
        String command = args[0].trim();
        if (command.equals("-generate") || command.equals("-showkeys")) {
            // OK!
        } else if (command.equals("-verify") || command.equals("-sign")) {
            if (args.length != 2) {
                System.err.println("Cannot find myNODE file, argument is missing");
                System.err.println(usageString);
                System.exit(-1);
            }
            // exists() is also true for directories, so -verify accepts an unpacked plugin folder;
            // -sign given a folder fails later, when it is opened as a ZIP stream.
            File file = new File(args[1].trim());
            if (!file.exists()) {
                System.err.println("Cannot find myNODE file: " + file);
                System.err.println(usageString);
                System.exit(-1);
            }
        } else {
            System.err.println("Argument not recognized: " + command);
            System.err.println(usageString);
            System.exit(-1);
        }
    }

    public SignNode(File file) {
        // Because the logger is shared, only the first instance installs a handler. Disabling
        // parent handlers stops the root console handler from printing each message a second time.
        // The handler is an inner instance of that first SignNode, so that instance's silent flag
        // governs the output of later instances too.
        if (logger.getHandlers().length <= 0) {
            logger.setUseParentHandlers(false);
            Handler logHandler = new LogHandler();
            logHandler.setFormatter(new LogFormatter());
            logger.addHandler(logHandler);
        }
        this.file = file;
    }

    public SignNode(File file, boolean silent) {
        this(file);
        // silent is set after the handler has been installed; the handler reads the field when
        // publishing, so the flag still takes effect.
        this.silent = silent;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    /**
     * The two keys are read independently, so a missing or unreadable public key still lets the
     * private key be shown; each key is printed through its toString.
     */
    private void showKeys() throws Exception {

        File publicKeyFile = new File(".", PUBLIC_KEY_FILENAME);
        if (publicKeyFile.canRead()) {
            try {
                PublicKey publicKey = (PublicKey) deserializeKey(publicKeyFile);
                logger.info("Public  KEY:\n" + publicKey);
            } catch (Exception e) {
                logger.warning("WARNING: Cannot read Public  KEY");
            }
        } else {
            logger.warning("WARNING: Cannot read Public  KEY");
        }

        File privateKeyFile = new File(".", PRIVATE_KEY_FILENAME);
        if (privateKeyFile.canRead()) {
            try {
                PrivateKey privateKey = (PrivateKey) deserializeKey(privateKeyFile);
                logger.info("Private  KEY:\n" + privateKey);
            } catch (Exception e) {
                logger.warning("WARNING: Cannot read Private  KEY");
            }
        } else {
            logger.warning("WARNING: Cannot read Private  KEY");
        }
    }

    private void generateNewKeys() throws Exception {

        File privateKeyFile = new File(".", PRIVATE_KEY_FILENAME);
        File publicKeyFile = new File(".", PUBLIC_KEY_FILENAME);
        // Generation is refused if either key file exists, so an existing key is never
        // overwritten; both files must be deleted by hand first.
        if (!privateKeyFile.exists() && !publicKeyFile.exists()) {

            logger.info("Generating Key pair");
            // The provider names are fixed; getInstance throws NoSuchProviderException on a
            // runtime without these providers.
            KeyPairGenerator keyGenerator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
            SecureRandom random = SecureRandom.getInstance("SHA1PRNG", "SUN");
            // A 1024-bit modulus gives 128-byte signatures, the length getFixedSignatureBytes pads
            // and trims to.
            keyGenerator.initialize(1024, random);

            KeyPair pairKeys = keyGenerator.generateKeyPair();
            PrivateKey privateKey = pairKeys.getPrivate();
            PublicKey publicKey = pairKeys.getPublic();

            logger.info("Private KEY generated");
            logger.info("Public  KEY generated: " + publicKey);

            // The private key is written first; if writing the public key then fails, the private
            // file remains and the next -generate is refused.
            serializeKey(privateKey, privateKeyFile);
            serializeKey(publicKey, publicKeyFile);

        } else {
            throw new Exception("Cannot generate key files: first delete the existing ones.");
        }
    }

    private void serializeKey(Key key, File keyFile) throws Exception {
        FileOutputStream fos = null;
        ObjectOutputStream out = null;
        try {
            fos = new FileOutputStream(keyFile);
            out = new ObjectOutputStream(fos);
            out.writeObject(key);
            out.flush();
        } finally {
            if (fos != null) fos.close();
            if (out != null) out.close();
        }
    }

    private Key deserializeKey(File keyFile) throws Exception {
        FileInputStream fis = null;
        ObjectInputStream in = null;
        try {
            fis = new FileInputStream(keyFile);
            in = new ObjectInputStream(fis);
            // The cast fails with ClassCastException if the file holds some other serialized
            // object; callers cast further to PublicKey or PrivateKey.
            Key key = (Key) in.readObject();
            return key;
        } finally {
            if (fis != null) fis.close();
            if (in != null) in.close();
        }
    }

    /**
     * It signs all the files contained in the ZIP/myNODE file: the signature file gets a header and a line for each file, then it is
     * added to the myNODE file and the result is verified
     */
    private void signMYNode() throws Exception {
        FileInputStream mynStream = null;
        PrintWriter signatureWriter = null;

        // The signature text is built in this working-directory file and later copied into the
        // archive by addFileToZip.
        File signatureFile = new File(".", SIGNATURE_FILENAME);

        String pluginName = IOUtils.getNameWithoutExtension(getFile());
        // Entry name for the signature: the result of IOUtils.getNameWithoutExtension as a folder,
        // then mynode.sig, with runs of backslashes replaced by "/" so it compares equal to ZIP
        // entry names on any platform. For a plugin name "foo" this gives "foo/mynode.sig".
        String pluginSignature = new File(pluginName, SIGNATURE_FILENAME).getPath().replaceAll("\\\\+", "/");

        try {
            logger.info("Signing myNODE file: " + getFile());
            signatureWriter = new PrintWriter(new FileWriter(signatureFile));

            logger.info("Retrieving Private Key");
            File privateKeyFile = new File(".", PRIVATE_KEY_FILENAME);
            PrivateKey privateKey = (PrivateKey) deserializeKey(privateKeyFile);
            Signature signature = Signature.getInstance("SHA512withRSA", "SunRsaSign");
            signature.initSign(privateKey);
            mynStream = new FileInputStream(getFile());
            ZipInputStream zipStream = new ZipInputStream(mynStream);
            signatureWriter.println("myNODE SIGNATURE");
            signatureWriter.println(getFile().getName());

            logger.info("Signing...");
            ZipEntry zipEntry;
            while ((zipEntry = zipStream.getNextEntry()) != null) {
                // Directory entries hold no data and get no line; verification skips them the same
                // way, so the counts stay comparable.
                if (zipEntry.isDirectory()) continue;
                // An existing signature entry is not signed, so re-signing never covers the old
                // signature; addFileToZip drops that entry when it writes the new one.
                if (pluginSignature.equals(zipEntry.getName().replaceAll("\\\\+", "/"))) {
                    logger.warning("WARNING: myNODE file seems to be already signed, the signature will be overwritten");
                    continue;
                }
                // Only the current entry's bytes are read, because ZipInputStream.read returns -1
                // at the end of each entry.
                updateSignature(signature, zipStream);
                // sign() resets the Signature object to the state set by initSign, so each value
                // covers exactly one entry's bytes; this is why verification also checks entry by
                // entry.
                byte[] signedBytes = signature.sign();
                // BigInteger with signum 1 reads the bytes as unsigned. toString(16) drops leading
                // zeros, so the hex can be shorter than 256 digits; getFixedSignatureBytes
                // restores the length.
                final String signatureString = new BigInteger(1, signedBytes).toString(16);
                signatureWriter.println(zipEntry.getName().replaceAll("\\\\+", "/") + "=" + signatureString);
                logger.info("Sign file " + zipEntry.getName());
                zipStream.closeEntry();
            }
            logger.info("Signed!");
        } finally {
            if (mynStream != null) mynStream.close();
            // The writer is flushed and closed here, before addFileToZip reads the file, so every
            // line is on disk.
            if (signatureWriter != null) {
                signatureWriter.flush();
                signatureWriter.close();
            }
        }

        try {
            logger.info("Adding signature file to myNODE file...");
            addFileToZip(getFile(), signatureFile, pluginSignature);
            logger.info("Added!");
        } catch (Throwable e) {
            throw e;
        }

        try {
            // This final check only logs a warning, so -sign does not fail when the rewritten
            // archive does not verify.
            if (!verifySignature()) logger.warning("WARNING: Signature is not valid for file: " + getFile());
        } catch (Exception e) {
            logger.warning("WARNING: Signature is not valid for file: " + getFile());
        }
    }

    /**
     * It verifies the signature of the current file (dir or zipped file)
     */
    public boolean verifySignature() {
        PublicKey publicKey;
        try {
            // Without a readable public key nothing can be checked, so this returns false before
            // any file is opened.
            publicKey = getPublicKey();
        } catch (Exception e) {
            logger.severe("Error retrieving ACME Public Key");
            return false;
        }

        if (getFile().isDirectory()) {
            return verifyDirectorySignature(publicKey);
        } else {
            return verifyFileSignature(publicKey);
        }
    }

    public boolean verifyDirectorySignature(PublicKey publicKey) {
        boolean result = false;
        logger.info("Verifying myNODE installation: " + getFile().getName());

        // isBundledKey compares the given key with one freshly read from public.key; a mismatch is
        // only a warning and checking continues with the given key.
        if (!isBundledKey(publicKey)) {
            logger.warning("WARNING: the publicKey in bundle seems not to be in sync with ACME publicKey");
        }

        BufferedReader signatureReader = null;
        try {
            File signatureFile = new File(getFile(), SIGNATURE_FILENAME);
            logger.info("Signature file: " + signatureFile);

            HashMap<String, BigInteger> signatureStrings = parsingSignatureFile(signatureReader, signatureFile);

            Signature signature = Signature.getInstance("SHA512withRSA", "SunRsaSign");

            logger.info("Verifying...");
            signature.initVerify(publicKey);

            // Counts are compared before the per-file checks. Names are map keys, so a duplicated
            // name in the signature file makes the map smaller and fails this test.
            ArrayList<File> filesToSign = getFilesInDir(getFile());
            if (filesToSign.size() != signatureStrings.size()) {
                throw new Exception("Signature file doesn't contain the same number of files than myNODE plugin");
            }

            for (File file : filesToSign) {

                // Paths are taken relative to the directory's parent, so they start with the
                // directory name. For directory /x/foo and file /x/foo/lib/a.jar this gives
                // "foo/lib/a.jar", the same form as entries inside an archive, and URI paths
                // always use "/".
                String fileName = getFile().getParentFile().toURI().relativize(file.toURI()).getPath();
                BigInteger signatureData = signatureStrings.get(fileName);

                if (signatureData == null) {
                    throw new Exception("File not found in the signature file: " + fileName);
                }

                FileInputStream fileStream = null;
                try {
                    fileStream = new FileInputStream(file);
                    updateSignature(signature, fileStream);
                } finally {
                    if (fileStream != null) fileStream.close();
                }

                // verify() also resets the Signature object, so each file is checked on its own
                // bytes only.
                boolean isValid = signature.verify(getFixedSignatureBytes(signatureData));
                if (!isValid) {
                    throw new Exception("Signature is not valid for zipped file: " + fileName);
                }
                logger.info("Signature verified for file " + fileName);
            }
            result = true;
        } catch (Exception e) {
            result = false;
            try {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                PrintStream stream = new PrintStream(output, true);
                e.printStackTrace(stream);
                logger.severe(output.toString());
                stream.close();
            } catch (Exception ex) {
                // nothing
            }
        } finally {
            if (signatureReader != null) try {
                signatureReader.close();
            } catch (Exception e) {
                // nothing
            }
        }
        return result;
    }

    public boolean verifyFileSignature(PublicKey publicKey) {
        boolean result = false;
        logger.info("Verifying myNODE file: " + getFile());

        if (!isBundledKey(publicKey)) {
            logger.warning("WARNING: the publicKey in bundle seems not to be in sync with ACME publicKey");
        }

        BufferedReader signatureReader = null;
        ZipInputStream zipStream = null;
        try {
            String pluginName = IOUtils.getNameWithoutExtension(getFile());
            String signatureEntry = new File(pluginName, SIGNATURE_FILENAME).getPath().replaceAll("\\\\+", "/");
            // The signature entry is copied to a temporary file so parsingSignatureFile can read
            // it like the directory case; the finally below deletes it even when parsing fails.
            File signatureFile = extractSignatureEntry(getFile(), signatureEntry);
            logger.info("Signature file: " + signatureEntry);

            HashMap<String, BigInteger> signatureStrings;
            try {
                signatureStrings = parsingSignatureFile(signatureReader, signatureFile);
            } finally {
                signatureFile.delete();
            }

            Signature signature = Signature.getInstance("SHA512withRSA", "SunRsaSign");

            logger.info("Verifying...");
            signature.initVerify(publicKey);

            FileInputStream mynStream = new FileInputStream(getFile());
            zipStream = new ZipInputStream(mynStream);

            // Only data entries other than the signature itself are counted, and the archive's
            // size is not known in advance, so the count is compared after the loop.
            int countEntries = 0;

            ZipEntry zipEntry;
            while ((zipEntry = zipStream.getNextEntry()) != null) {
                String zipEntryName = zipEntry.getName().replaceAll("\\\\+", "/");
                if (!zipEntry.isDirectory()) {
                    // The signature entry is not listed in its own file, so it is skipped before
                    // counting and lookup.
                    if (signatureEntry.equals(zipEntryName)) {
                        continue;
                    }
                    countEntries++;
                    BigInteger signatureData = signatureStrings.get(zipEntryName);

                    if (signatureData == null) {
                        throw new Exception("Zipped file not found in the signature file: " + zipEntryName);
                    }

                    updateSignature(signature, zipStream);
                    boolean isValid = signature.verify(getFixedSignatureBytes(signatureData));
                    if (!isValid) {
                        throw new Exception("Signature is not valid for zipped file: " + zipEntryName);
                    }
                    logger.info("Signature verified for file " + zipEntryName);
                }
            }
            // Every counted entry was found in the map, so equal counts mean the map has no extra
            // names; an entry removed from the archive after signing is caught here.
            if (countEntries != signatureStrings.size()) {
                throw new Exception("Signature file doesn't contain the same number of files than myNODE file");
            }
            logger.info("Signature is valid!");
            result = true;
        } catch (Exception e) {
            result = false;
            try {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                PrintStream stream = new PrintStream(output, true);
                e.printStackTrace(stream);
                logger.severe("ERROR:\n" + output.toString());
                stream.close();
            } catch (Exception ex) {
                // nothing
            }
        } finally {
            if (signatureReader != null) try {
                signatureReader.close();
            } catch (Exception e) {
                // nothing
            }
            if (zipStream != null) try {
                zipStream.close();
            } catch (Exception e) {
                // nothing
            }
        }
        return result;
    }

    private byte[] getSignatureBytes(BigInteger signatureData) {
        return signatureData.toByteArray();
    }

    /**
     * RSA signatures for the 1024-bit key are 128 bytes. toByteArray adds a leading zero sign byte
     * when the top bit is set (129 bytes) and omits leading zero bytes of the value (fewer than
     * 128). For 129 bytes the copy starts at index 1; for 126 bytes the bytes go to offset 2 and
     * the first two stay zero.
     */
    private byte[] getFixedSignatureBytes(BigInteger signatureData) {

        byte[] array = signatureData.toByteArray();
        byte[] trimmed = new byte[128];

        for (int i = 0; i < 128; i++)
            trimmed[i] = 0;

        if (array.length >= 128) {
            System.arraycopy(array, array.length - trimmed.length, trimmed, 0, 128);
        } else {
            System.arraycopy(array, 0, trimmed, trimmed.length - array.length, array.length);
        }
        return trimmed;
    }

    private HashMap<String, BigInteger> parsingSignatureFile(BufferedReader signatureReader, File signatureFile) throws Exception {
        try {
            signatureReader = new BufferedReader(new FileReader(signatureFile));
            // The first line is the header and is read without being checked.
            String line = signatureReader.readLine();
            line = signatureReader.readLine();
            if (line == null) {
                throw new Exception("Wrong signature file, cannot authenticate");
            }
            if (getFile().isDirectory()) {
                if (!line.substring(0, line.lastIndexOf('.')).equals(getFile().getName())) {
                    throw new Exception("Wrong signature file, cannot authenticate");
                }
            } else {
                if (!line.equals(getFile().getName())) {
                    throw new Exception("Wrong signature file, cannot authenticate");
                }
            }

            HashMap<String, BigInteger> signatureStrings = new HashMap<String, BigInteger>();
            while ((line = signatureReader.readLine()) != null) {
                // A name containing "=" splits into more than two parts and is rejected. Invalid
                // hex makes the BigInteger constructor throw. A repeated name keeps its last
                // value.
                String[] signatureString = line.split("=");
                if (signatureString.length != 2) {
                    throw new Exception("Wrong row in signature file:\n" + line);
                }
                String fileName = signatureString[0];
                BigInteger signatureData = new BigInteger(signatureString[1], 16);
                signatureStrings.put(fileName, signatureData);
            }
            return signatureStrings;
        } finally {
            if (signatureReader != null) signatureReader.close();
        }
    }

    /**
     * Data is fed in 1024-byte chunks until read returns -1; on a ZipInputStream that is the end
     * of the current entry, not of the archive.
     */
    private void updateSignature(Signature signature, InputStream stream) throws Exception {
        byte[] buffer = new byte[1024];
        int count;
        while ((count = stream.read(buffer, 0, 1024)) > -1)
            signature.update(buffer, 0, count);
    }

    private boolean isBundledKey(PublicKey publicKey) {
        try {
            return publicKey.equals(getPublicKey());
        } catch (Exception e) {
            return false;
        }
    }

    private PublicKey getPublicKey() throws Exception {
        File keyFile = new File(".", PUBLIC_KEY_FILENAME);
        return (PublicKey) deserializeKey(keyFile);
    }

    private File extractSignatureEntry(File zippedFile, String entryName) throws Exception {
        ZipInputStream zipStream = new ZipInputStream(new FileInputStream(zippedFile));
        try {
            ZipEntry zipEntry;
            while ((zipEntry = zipStream.getNextEntry()) != null) {
                if (!zipEntry.isDirectory() && entryName.equals(zipEntry.getName().replaceAll("\\\\+", "/"))) {
                    // deleteOnExit is a fallback; verifyFileSignature deletes the file as soon as
                    // it has been parsed.
                    File tempFile = File.createTempFile(SIGNATURE_FILENAME, "tmp");
                    tempFile.deleteOnExit();
                    IOUtils.streamToFile(zipStream, tempFile);
                    return tempFile;
                }
            }
        } finally {
            zipStream.close();
        }
        throw new Exception("Signature not found in myNODE file: " + entryName);
    }

    /**
     * Recurses into subfolders and skips every file named mynode.sig at any depth, not just the
     * top-level one. The order of listFiles does not matter, because results are looked up by
     * name.
     */
    private ArrayList<File> getFilesInDir(File directory) {
        ArrayList<File> files = new ArrayList<File>();
        for (File file : directory.listFiles()) {
            if (file.isDirectory()) files.addAll(getFilesInDir(file));
            else {
                if (!file.getName().equals(SIGNATURE_FILENAME)) files.add(file);
            }
        }
        return files;
    }

    /**
     * It adds a file to an existing ZIP file, it creates a temporary file and after working on it it removes the initial-ZIP file and renames the temporary file
     * 
     * @param entryToAdd entry name used to insert the new file in the ZIP file
     */
    private void addFileToZip(File zippedFile, File fileToAdd, String entryToAdd) throws Exception {

        // The temporary archive is created beside the original, so the renameTo below stays within
        // the same directory.
        File tempFile = File.createTempFile(zippedFile.getName(), "tmp", zippedFile.getAbsoluteFile().getParentFile());
        logger.info("Creating temporary file: " + tempFile);

        BufferedInputStream streamToAdd = null;
        FileOutputStream out = null;
        ZipOutputStream zout = null;
        FileInputStream mynStream = null;
        ZipInputStream zipStream = null;
        try {
            streamToAdd = new BufferedInputStream(new FileInputStream(fileToAdd));

            out = new FileOutputStream(tempFile);
            zout = new ZipOutputStream(out);
            // STORED only applies to entries that set no method. Copied entries keep the method
            // read from the input. The new entry below is STORED, so its size, compressed size and
            // CRC must be set before putNextEntry or ZipOutputStream throws.
            zout.setMethod(ZipOutputStream.STORED);

            mynStream = new FileInputStream(zippedFile);
            zipStream = new ZipInputStream(mynStream);

            ZipEntry zipEntry = null;
            byte[] buf = new byte[1024];
            int len;
            while ((zipEntry = zipStream.getNextEntry()) != null) {
                // The old signature entry is not copied, so the new one appended after the loop
                // replaces it.
                if (entryToAdd.equals(zipEntry.getName().replaceAll("\\\\+", "/"))) {
                    logger.info("Overwrite previous signature...");
                } else {
                    // The compressed size is cleared because recompressing may produce a different
                    // size, and ZipOutputStream rejects an entry whose written size differs from a
                    // preset one.
                    zipEntry.setCompressedSize(-1);
                    zout.putNextEntry(zipEntry);
                    while ((len = zipStream.read(buf)) > 0) {
                        zout.write(buf, 0, len);
                    }
                }
            }
            logger.info("Adding " + entryToAdd + " to myNODE file");
            ZipEntry newEntry = new ZipEntry(entryToAdd);
            newEntry.setTime(fileToAdd.lastModified());
            // A stored entry is not compressed, so its compressed size equals its size.
            newEntry.setSize(fileToAdd.length());
            newEntry.setCompressedSize(fileToAdd.length());
            newEntry.setCrc(IOUtils.calculateCheckSum(fileToAdd));
            zout.putNextEntry(newEntry);
            while ((len = streamToAdd.read(buf)) > 0) {
                zout.write(buf, 0, len);
            }

            // Closing the ZIP stream writes the central directory, so the temporary archive is
            // complete before the original is replaced.
            zout.close();
            streamToAdd.close();
            zipStream.close();
        } finally {
            if (streamToAdd != null) streamToAdd.close();
            if (zipStream != null) zipStream.close();
            else if (mynStream != null) mynStream.close();
            if (zout != null) zout.close();
            else if (out != null) out.close();
        }

        // The original is deleted before the rename; if the rename then fails, the original is
        // gone and the new archive remains under the temporary name.
        if (!zippedFile.delete()) throw new Exception("Cannot delete previous file: " + zippedFile.getCanonicalPath());
        if (!tempFile.renameTo(zippedFile)) throw new Exception("Cannot move temporary file: " + tempFile.getCanonicalPath());

    }

    /**
     * Emits only the message text and a newline, with no level or timestamp, so log output reads
     * like plain console output.
     */
    public class LogFormatter extends Formatter {

        @Override
        public String format(LogRecord record) {
            return record.getMessage() + "\n";
        }

    }

    public class LogHandler extends Handler {

        @Override
        public void close() throws SecurityException {
            // nothing
        }

        @Override
        public void flush() {
            System.out.flush();
            System.err.flush();

        }

        @Override
        public void publish(LogRecord record) {
            try {
                if (silent) return;
                String message = getFormatter().format(record);
                // WARNING and SEVERE go to standard error and lower levels to standard output;
                // text is encoded with the platform default charset.
                if (record.getLevel().intValue() >= Level.WARNING.intValue()) {
                    System.err.write(message.getBytes());
                } else {
                    System.out.write(message.getBytes());
                }
            } catch (Exception exception) {
                // Failures go to the handler's ErrorManager instead of being thrown back into the
                // logging call.
                reportError(null, exception, ErrorManager.FORMAT_FAILURE);
            }
        }

    }

}
