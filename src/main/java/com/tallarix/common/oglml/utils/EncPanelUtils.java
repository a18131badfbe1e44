package com.tallarix.common.oglml.utils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * Streams are either plain or DES-encrypted behind an unencrypted marker header; readers probe for
 * the header to decide which.
 */
public class EncPanelUtils {

	private static final String ENCODED_KEYWORD = "encoded";
	private static final String ENCRYPTION_ALGO_DES = "DES";
	
	public static final String SIMPLE_ENCRYPT_PASSWORD = "SimpleEncrypt";
	
	
	/**
	 * Internal singleton
	 */
	private static EncPanelUtils single;
    /**
     * Shared instance, created lazily on first call.
     */
    public static EncPanelUtils getDefault(){
        if(single == null){
            single = new EncPanelUtils();
        }
        return single;
    }

	//salt appended to the password to build the key material
	private final static byte[] NaCL = {
		   0, 0, 0, 0, 0, 0, 0, 0,
		   0, 0, 0, 0, 0, 0, 0, 0,
		   0, 0, 0, 0, 0, 0, 0, 0,
		   0, 0, 0, 0, 0, 0, 0, 0
		};
	
	/**
	 * Wraps the input stream and decodes the stream as needed, using the default password.
	 */
	public InputStream initInputStream(InputStream fis) throws IOException{
		return initInputStream(fis, SIMPLE_ENCRYPT_PASSWORD);
	}
	
	/**
	 * Wraps the input stream and decodes the stream as needed.  It's compatible with streams that 
	 * were supplied to the initOutputStream method without a null password.
	 */
	public InputStream initInputStream(InputStream fis, String password) throws IOException{
    	if (fis == null)
    		return null;
		// BufferedInputStream supports mark/reset, which the header probe below needs.
		if (!(fis instanceof BufferedInputStream)){
    		fis = new BufferedInputStream(fis);
    	}
		//initialize the stream, determine if it's encoded
		boolean useCipher = true;
		byte[] markerBytes = ENCODED_KEYWORD.getBytes(StandardCharsets.UTF_8);
		// The mark covers exactly the marker length, so reset can rewind after a mismatch.
		fis.mark(markerBytes.length);
		for (int i=0;i<markerBytes.length;i++){
			// At end of stream read() returns -1, which never matches a marker byte, so empty or
			// short input comes back as plain content.
			if (fis.read()!=markerBytes[i]){
				useCipher = false;
				break;
			}
		}
		// Plain streams are rewound so callers still get the bytes consumed by the probe.
		if (!useCipher){
			//it's not a cipher
			fis.reset();
			return fis;
		}
    	try{
        	// Any stream starting with the marker is decrypted, with the header consumed. A
        	// password that differs from the writer's is not detected here, only while reading.
        	DESKeySpec dks = new DESKeySpec(justAddSalt(password));
        	SecretKeyFactory skf = SecretKeyFactory.getInstance(ENCRYPTION_ALGO_DES);
        	SecretKey desKey = skf.generateSecret(dks);
        	Cipher cipher = Cipher.getInstance(ENCRYPTION_ALGO_DES);
    		cipher.init(Cipher.DECRYPT_MODE, desKey);
    		return new CipherInputStream(fis, cipher);
    	}
    	catch(InvalidKeyException|InvalidKeySpecException|NoSuchAlgorithmException|NoSuchPaddingException e){
    		throw new IOException(e);
    	}
	}
	
	/**
	 * Wraps the output stream and encodes the stream as needed.  It's compatible with streams that 
	 * were supplied to the initInputStream method.
	 * @param fos The stream to wrap
	 * @param encrypt Encrypt the stream with the default password, or pass the stream through unchanged
	 */
	public OutputStream initOutputStream(OutputStream fos, boolean encrypt) throws IOException{
		// false maps to a null password, which writes plain content with no header.
		return initOutputStream(fos, encrypt ? SIMPLE_ENCRYPT_PASSWORD : null);
	}
	
	/**
	 * Wraps the output stream and encodes the stream as needed.  It's compatible with streams that 
	 * were supplied to the initInputStream method.
	 * @param fos The stream to wrap
	 * @param password The password to encrypt with; if null or blank the stream is passed through unchanged
	 */
	public OutputStream initOutputStream(OutputStream fos, String password) throws IOException{
    	if (fos == null)
    		return null;
    	final String encrypt = password;
		// A null or whitespace-only password leaves the stream plain. initInputStream reads it
		// back unchanged unless the content itself begins with the marker bytes.
		if (encrypt == null || encrypt.trim().isEmpty()){
			//don't encrypt the stream, pass it through unchanged
			return fos;
		}
    	try{
        	DESKeySpec dks = new DESKeySpec(justAddSalt(encrypt));
        	SecretKeyFactory skf = SecretKeyFactory.getInstance(ENCRYPTION_ALGO_DES);
        	SecretKey desKey = skf.generateSecret(dks);
        	Cipher cipher = Cipher.getInstance(ENCRYPTION_ALGO_DES);
    		cipher.init(Cipher.ENCRYPT_MODE, desKey);
    		// The header is written unencrypted before wrapping, so readers find it without a key.
    		// CipherOutputStream writes the final block on close, so callers must close the
    		// returned stream.
    		fos.write(ENCODED_KEYWORD.getBytes(StandardCharsets.UTF_8));
    		return new CipherOutputStream(fos, cipher);
    	}
    	catch(InvalidKeyException|InvalidKeySpecException|NoSuchAlgorithmException|NoSuchPaddingException|IOException e){
    		throw new IOException(e);
    	}
	}
	
	/**
	 * Just adds salt to the pass word.  Note that more security would result from a more elaborate
	 * hashing process than what occurs here. But it's better than nothing.
	 */
	private byte[] justAddSalt(String pass){
		// Key material is the UTF-8 password bytes followed by NaCL. DESKeySpec needs at least 8
		// bytes and uses only the first 8. A 5-byte password therefore yields 5 password bytes
		// plus 3 NaCL bytes, and passwords sharing their first 8 bytes give the same key.
		final byte[] inputBytes = pass.getBytes(StandardCharsets.UTF_8);
        byte[] ret = new byte[inputBytes.length+NaCL.length];
        System.arraycopy(inputBytes, 0, ret, 0, inputBytes.length);
        System.arraycopy(NaCL, 0, ret, inputBytes.length, NaCL.length);
        return ret;
	}
}
