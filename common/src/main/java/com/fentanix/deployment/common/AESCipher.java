package com.fentanix.deployment.common;

import com.fentanix.deployment.engine.AbortOperationException;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts the password kept in EnvironmentConfig.xml (format "AES256"). The 256-bit
 * AES key is the SHA-256 digest of a fixed secret, so every run derives the same key. Each
 * encryption uses a fresh random 12-byte nonce with AES/GCM; the stored text is Base64 of the
 * nonce followed by the ciphertext and its authentication tag.
 */
public class AESCipher
{
	private static final String KEY_SECRET = "DeploymentManager/EnvironmentConfig/Password"; //$NON-NLS-1$
	private static final String TRANSFORMATION = "AES/GCM/NoPadding"; //$NON-NLS-1$
	private static final int NONCE_LENGTH = 12;
	private static final int TAG_BITS = 128;

	public static String encryptText(String plainText) throws AbortOperationException
	{
		try
		{
			byte[] nonce = new byte[NONCE_LENGTH];
			new SecureRandom().nextBytes(nonce);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, getKey(), new GCMParameterSpec(TAG_BITS, nonce));
			byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(ByteBuffer.allocate(nonce.length + encrypted.length).put(nonce).put(encrypted).array());
		}
		catch (GeneralSecurityException e)
		{
			throw new AbortOperationException(e);
		}
	}

	/**
	 * Text that is not Base64, too short, or fails the authentication check (altered, or not
	 * written by encryptText) is reported as an AbortOperationException.
	 */
	public static String decryptText(String encryptedText) throws AbortOperationException
	{
		try
		{
			byte[] data = Base64.getDecoder().decode(encryptedText.trim());
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(TAG_BITS, data, 0, NONCE_LENGTH));
			return new String(cipher.doFinal(data, NONCE_LENGTH, data.length - NONCE_LENGTH), StandardCharsets.UTF_8);
		}
		catch (GeneralSecurityException e)
		{
			throw new AbortOperationException(e);
		}
		catch (IllegalArgumentException e)
		{
			throw new AbortOperationException(e);
		}
	}

	private static SecretKeySpec getKey() throws GeneralSecurityException
	{
		byte[] key = MessageDigest.getInstance("SHA-256").digest(KEY_SECRET.getBytes(StandardCharsets.UTF_8)); //$NON-NLS-1$
		return new SecretKeySpec(key, "AES"); //$NON-NLS-1$
	}
}
