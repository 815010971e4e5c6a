package com.rsa.jcm.ec;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.KeyBuilder;
import com.rsa.crypto.NoSuchAlgorithmException;
import com.rsa.crypto.SecretKey;
import com.rsa.crypto.SecureRandom;
import com.rsa.crypto.SymmCipher;

import java.io.Serializable;

/**
 * The module's factory: the context that every algorithm object holds.
 */
public class ProviderContext implements CryptoModule, KeyBuilder, Serializable {

    /**
     * Names match as SelfTests.findTest matches them: by the upper-case name's containing
     * "FIPS186RANDOM", "ECDRBG" or "HMACDRBG". The default entropy source is installed when none is set.
     */
    public SecureRandom newSecureRandom(String algorithm) {
        if (!EntropyManager.hasEntropySource()) {
            EntropyManager.setEntropySource(new SystemEntropySource());
        }
        SelfTestGuard.recordReport(Report.RANDOM, algorithm);
        String name = algorithm.toUpperCase();
        if (name.indexOf("FIPS186RANDOM") != -1) {
            return new FIPS186Random(this);
        }
        if (name.indexOf("ECDRBG") != -1) {
            return new EcdrbgRandom(this, 256, new DigestBase(this));
        }
        if (name.indexOf("HMACDRBG") != -1) {
            return new HmacDrbg(this, 256, new Sha512Digest(this));
        }
        throw new NoSuchAlgorithmException("Unknown random generator: " + algorithm);
    }

    public AlgInputParams newAlgInputParams() {
        return new AlgParamsMap(this);
    }

    /**
     * Builds a cipher from "ALG/MODE/PAD" in the names the classes' getAlg() give, for example
     * "AES/CBC/PKCS5Pad", or a key wrap by its own name ("AESKeyWrapRFC3394", "AESKeyWrapRFC5649").
     */
    public SymmCipher newSymmetricCipher(String transformation) {
        SelfTestGuard.recordReport(Report.CIPHER, transformation);
        String[] parts = StringSplitter.split(transformation);
        if (parts.length == 1 && parts[0].equals("AESKeyWrapRFC3394"))
            return new BufferedCipher(this, new AesKeyWrap());
        if (parts.length == 1 && parts[0].equals("AESKeyWrapRFC5649"))
            return new BufferedCipher(this, new AesKeyWrapPadded());
        if (parts.length != 3)
            throw new NoSuchAlgorithmException("Unknown cipher: " + transformation);

        BlockCipher engine;
        switch (parts[0]) {
            case "AES": engine = new BlockCipherEngine(); break;
            case "DESede": engine = new DesEdeCipher(); break;
            case "DESX": engine = new DesxCipher(); break;
            case "RC5": engine = new RC5Engine(); break;
            default: throw new NoSuchAlgorithmException("Unknown cipher: " + transformation);
        }
        Padding padding;
        switch (parts[2]) {
            case "NoPad": padding = null; break;
            case "PKCS5Pad": padding = new Pkcs5Padding(); break;
            default: throw new NoSuchAlgorithmException("Unknown padding: " + transformation);
        }
        // CTR, GCM, CCM and BPS are defined for 16-byte blocks: AES only.
        if (!parts[0].equals("AES") && java.util.List.of("CTR", "GCM", "CCM", "BPS").contains(parts[1]))
            throw new NoSuchAlgorithmException("Unknown cipher: " + transformation);
        BaseCipher cipher;
        switch (parts[1]) {
            case "ECB": cipher = new EcbMode(this); break;
            case "CBC": cipher = new CbcMode(this); break;
            case "CBC_CS1": cipher = new CBCCS1Mode(this); break;
            case "CBC_CS2": cipher = new CbcCs2Cipher(this); break;
            case "CTR": cipher = new CtrEngine(this); break;
            // OFB is a stream mode; with a padding, whole blocks are buffered around it.
            case "OFB": cipher = padding == null ? new OfbMode(this, 0)
                    : new FeedbackCipherWrapper(this, new OfbMode(this, 0)); break;
            case "GCM": cipher = new GcmCipher(this); break;
            case "CCM": cipher = new CcmMode(this); break;
            case "BPS": cipher = new FormatPreservingCipher(this); break;
            default: throw new NoSuchAlgorithmException("Unknown mode: " + transformation);
        }
        cipher.setEngine(engine);
        cipher.setPadding(padding);
        return cipher;
    }

    public KeyBuilder getKeyBuilder() {
        return this;
    }

    public SecretKey newSecretKey(byte[] keyData, int offset, int length) {
        return new ByteParams(this, keyData, offset, length);
    }
}
