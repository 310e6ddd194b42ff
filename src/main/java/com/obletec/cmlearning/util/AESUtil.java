/*
 * Turns passwords into Base64 ciphertext and back with AES/ECB/PKCS5Padding, keyed by the UTF-8
 * bytes of Constants.AES. Both public methods get a new Cipher from getCipher, so calls share no
 * cipher state. Each returns null for null input, and logs and returns null when the cipher fails.
 */
package com.obletec.cmlearning.util;

import android.util.Base64;

import com.obletec.cmlearning.constants.Constants;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 密码加解密：AES/ECB/PKCS5Padding，密钥为Constants.AES，密文为不换行的Base64。
 * 本地保存的密码和接口上传的密码都用它，服务端用同一密钥解密。null进null出。
 */
public class AESUtil {
    private static final String TAG = AESUtil.class.getSimpleName();
    /**
     * PKCS5 padding lets plaintext of any length be encrypted by padding it to whole 16-byte
     * blocks.
     */
    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    public static String encryptPassword(String password) {
        if (password == null) {
            return null;
        }
        try {
            // Encrypts the UTF-8 bytes. For example, a 5-byte password pads to one 16-byte block,
            // which NO_WRAP Base64 writes as 24 characters with no line break.
            byte[] encrypted = getCipher(Cipher.ENCRYPT_MODE).doFinal(password.getBytes(UTF_8));
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            LogUtil.e(TAG, e);
            return null;
        }
    }

    /**
     * 无法解密（不是本类加密的内容）时返回null
     */
    public static String decryptPassword(String encrypted) {
        if (encrypted == null) {
            return null;
        }
        try {
            // Bad Base64 makes Base64.decode throw IllegalArgumentException, and a wrong length or
            // padding makes doFinal throw a GeneralSecurityException; both are caught below and
            // become null.
            byte[] decrypted = getCipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(encrypted, Base64.NO_WRAP));
            return new String(decrypted, UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            LogUtil.e(TAG, e);
            return null;
        }
    }

    private static Cipher getCipher(int mode) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // An AES key must be 16, 24 or 32 bytes long; otherwise init throws InvalidKeyException,
        // which both callers turn into null.
        cipher.init(mode, new SecretKeySpec(Constants.AES.getBytes(UTF_8), "AES"));
        return cipher;
    }
}
