/*
 * Encrypts bytes with an RSA public key given as Base64 X.509 text.
 */
package com.baidu.appx.download;

import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA 加密工具类
 */
public final class RsaUtil {

    /**
     * @param data 原始数据
     * @param publicKey Base64 编码的 X.509 公钥
     */
    public static byte[] rsaEncrypt(byte[] data, String publicKey) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64Util.decode(publicKey))));
        // PKCS#1 padding limits one call to the key size in bytes minus 11, e.g. 117 bytes for a
        // 1024-bit key; longer input throws.
        return cipher.doFinal(data);
    }
}
