package com.dortaria.diffusion.security;

import com.dortaria.diffusion.content.encoding.Encrypter;
import com.dortaria.diffusion.content.encoding.XXTEA;
import com.dortaria.diffusion.utils.utf8.UTF8Utils;

/**
 * A simple factory class for crypto graphic functions.
 * @see Base64
 */
public class CryptoFactory {
	
	private static final int[] WELL_KNOWN_KEY = XXTEA.toKey(UTF8Utils.stringToBytesUTF8("Copyright"));
	
    private static final Encrypter ENCRYPTER = new XXTEA(WELL_KNOWN_KEY); 
    
    /**
     * Decrypt a base 64 encoded encrypted key.
     * @param key
     * @return decrypted key
     */
    public static final String decryptKey(String key) {    	        
        return UTF8Utils.bytesUTF8ToString(ENCRYPTER.decrypt(Base64.decode(key)));
    }
    
    /**
     * Encrypt a key for storage.
     * @param key - the key to encrypt
     * @return base 64 encoded encrypted key.
     */
	public static final String encryptKey(String key) {		
		return Base64.encode(ENCRYPTER.encrypt(UTF8Utils.stringToBytesUTF8(key)));
	}	
}
