/*
 * Turns hex text into plaintext with AES in CBC mode and PKCS5 padding, taking the key and IV from
 * the bytes of two AppUtils strings. The constructor prepares the key, IV and cipher once. decrypt
 * re-initializes that shared cipher on each call and feeds it the bytes produced by hexToBytes.
 */
package app.util;

import android.os.Build;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 *  Decrypts hex-encoded AES/CBC ciphertext.
 */
public class AesCipher {
    
    public static final String TAG = "f";
    
    public Cipher cipher;
    public SecretKeySpec keySpec;
    public IvParameterSpec ivSpec;
    
    public AesCipher() {
        
        // AES-CBC needs a 16-byte IV, so the string's bytes must number exactly 16 or the init in
        // decrypt fails.
        ivSpec = new IvParameterSpec(AppUtils.primaryHexKey.getBytes());
        
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // For AES the key bytes must total 16, 24 or 32.
                keySpec = new SecretKeySpec(AppUtils.secondaryHexKey.getBytes(StandardCharsets.UTF_8), "AES");
            } else {
                keySpec = new SecretKeySpec(AppUtils.secondaryHexKey.getBytes(StandardCharsets.UTF_8), "AES");
            }
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | NumberFormatException ex) {
            // A failure here is only logged and leaves cipher null, so decrypt cannot run
            // afterwards.
            ex.printStackTrace();
            Log.d(TAG, ex.getMessage());
        }
    }
    
    // two hex digits per byte; null for null or too short input
    public static byte[] hexToBytes(String str) {
        if (str == null) {
            return null;
        } else if (str.length() < 2) {
            return null;
        } else {
            // An odd length drops the last digit: "0aff" gives {0x0a, 0xff}, "abc" gives the
            // single byte 0xab, and a non-hex pair throws NumberFormatException.
            int len = str.length() / 2;
            byte[] buffer = new byte[len];
            
            for (int i = 0; i < len; ++i) {
                buffer[i] = (byte) Integer.parseInt(str.substring(i * 2, i * 2 + 2), 16);
            }
            return buffer;
        }
    }
    
    public byte[] decrypt(String code)
            throws InvalidAlgorithmParameterException, InvalidKeyException,
            BadPaddingException, IllegalBlockSizeException, NumberFormatException {
        
        // Calling init before each doFinal resets the cipher to the same key and IV, so every
        // string decrypts on its own.
        cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
        return cipher.doFinal(hexToBytes(code));
    }
}
