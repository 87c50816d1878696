package net.valsaro.miandroigo.security;

import android.content.Context;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import daltevel.Base64Encoder;
import daltevel.Base64DecoderException;

public class Poseidon {
    public static final Boolean loaded;
    static {
        Boolean cargada = false;
        try {
            System.loadLibrary("manl");
            cargada = true;
        }catch (Exception | UnsatisfiedLinkError re) {
        }
        loaded = cargada;

    }


    public static native int caa(Context context, String ju, String js, String je, String jon);

    private static byte[] decryptAes(byte[] key, byte[] data) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        final SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
        final Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
        return cipher.doFinal(data);
    }

    private static byte[] mangleBytes(byte[] bytes) {
        if (bytes.length >= 16) {
            if (bytes[0] < 128) {
                bytes[4] &= 34;
                bytes[7] &= 24;
                bytes[13] &= 234;
                bytes[5] <<= 2;
            }else{
                bytes[2] &= 44;
                bytes[9] &= 16;
                bytes[14] &= 198;
                bytes[6] <<= 3;
            }
        }
        return bytes;
    }

    public static int checkIntegrity(final Context context){

            int r = 0;
            try {
                r = caa(context,
                        decryptString("", ""),
                        decryptString("", ""),
                        decryptString("", ""),
                        decryptString("", ""));
            }catch (Exception ex){}
            return r;

    }



    public static native String cac(Context context, String ju, String js, String je, String jon);

    public static String decryptString(String s1, String s2) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, Base64DecoderException {
        byte[] encrypted = Base64Encoder.decode(s1);
        byte[] secret = Base64Encoder.decode(s2);
        return new String(decryptAes(mangleBytes(secret), encrypted));
    }
    public static String getToken(final Context context) {
        String r="";
        try {
            r = cac(context,
                    decryptString("", ""),
                    decryptString("", ""),
                    decryptString("", ""),
                    decryptString("", ""));
        }catch (Exception e){}
        return r;
    }
}
