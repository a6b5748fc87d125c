/*
 * Builds a plug-in folder by hand and checks SignNode against it with a freshly generated RSA key
 * pair. The signature file has a header line, the myNODE file name, and one "scale/NAME=hex" line
 * for each signed file, each holding the SHA512withRSA signature of that file's bytes. The folder
 * must verify with the public key while it is unchanged, and fail once plugin.xml changes.
 */
package it.velrotix.integration.customnode.signature;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Checking an installed plug-in folder against its signature file, with a key handed in. */
class SignNodeTest
{
	@TempDir
	Path dir;

	@Test
	void aFolderHoldsItsSignatureOnlyWhileItsFilesAreUnchanged() throws Exception
	{
		File plugin = new File(dir.toFile(), "scale");
		plugin.mkdir();
		// run.sh holds 1500 bytes, so it is much larger than plugin.xml.
		byte[] large = new byte[1500];
		Arrays.fill(large, (byte) 'x');
		Files.write(new File(plugin, "run.sh").toPath(), large);
		Files.writeString(new File(plugin, "plugin.xml").toPath(), "<plugin name=\"scale\"/>");
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair keys = generator.generateKeyPair();
		StringBuilder sig = new StringBuilder("myNODE SIGNATURE\nscale.myn\n");
		for (String name : new String[] { "run.sh", "plugin.xml" })
		{
			Signature signature = Signature.getInstance("SHA512withRSA");
			signature.initSign(keys.getPrivate());
			signature.update(Files.readAllBytes(new File(plugin, name).toPath()));
			// BigInteger with signum 1 reads the signature bytes as an unsigned number, and
			// toString(16) drops leading zeros, so a signature that starts with a zero byte gives
			// a shorter hex string.
			sig.append("scale/").append(name).append('=').append(new BigInteger(1, signature.sign()).toString(16)).append('\n');
		}
		Files.writeString(new File(plugin, "mynode.sig").toPath(), sig);
		assertTrue(new SignNode(plugin, true).verifyDirectorySignature(keys.getPublic()));
		// The signature line for plugin.xml still holds the old content's signature, so the second
		// check must fail.
		Files.writeString(new File(plugin, "plugin.xml").toPath(), "<plugin name=\"other\"/>");
		assertFalse(new SignNode(plugin, true).verifyDirectorySignature(keys.getPublic()));
	}
}
