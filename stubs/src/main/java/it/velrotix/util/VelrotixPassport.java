package it.velrotix.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Host stand-in: VelrotixPassport of the workflow platform, which ciphers the passwords that nodes keep in the
 * workflow (AES with the product's own key); the plug-ins store the result Base64-encoded.
 */
public class VelrotixPassport
{
	private static final SecretKeySpec KEY = new SecretKeySpec("velrotix-passprt".getBytes(StandardCharsets.US_ASCII), "AES");

	public static byte[] encrypt(byte[] clear)
	{
		return cipher(Cipher.ENCRYPT_MODE, clear);
	}

	/** @throws IllegalArgumentException if the bytes were not ciphered by encrypt */
	public static byte[] decrypt(byte[] ciphered)
	{
		return cipher(Cipher.DECRYPT_MODE, ciphered);
	}

	private static byte[] cipher(int mode, byte[] bytes)
	{
		try
		{
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(mode, KEY);
			return cipher.doFinal(bytes);
		}
		catch (GeneralSecurityException ex)
		{
			throw new IllegalArgumentException(ex);
		}
	}
}
