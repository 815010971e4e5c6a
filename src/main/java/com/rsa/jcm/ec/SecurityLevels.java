/*
 * Maps security strengths of 80, 112, 128, 192 and 256 bits to digest output sizes and digest
 * objects, picks a digest from a key size by thresholds, and caps modulus bit lengths per level.
 * An unknown level throws SecurityException in the two level lookups but passes isAllowedModulus.
 */
package com.rsa.jcm.ec;

import com.rsa.crypto.MessageDigest;

public class SecurityLevels {

    public static final int MODULUS_LIMIT_192 = 16777216; /* bits = 2,097,152 bytes */

    public static final int MODULUS_LIMIT_128 = 65536; /* bits = 8192 bytes */

    public static final int MODULUS_LIMIT_112 = 16384; /* bits = 2048 bytes  */

    public static final int MODULUS_LIMIT_80 = 1024;

    /**
     * Each listed level maps to twice its value in digest bits; for example, 128 maps to 256.
     */
    public static int digestBits(int level) {
        switch(level) {
        case 80:
            return 160;
        case 112:
            return 224;
        case 128:
            return 256;
        case 192:
            return 384;
        case 256:
            return 512;
        default:
            throw new SecurityException("Invalid security level.");
        }
    }

    /**
     * Accepts exactly the levels that digestBits accepts; any other level throws before a digest
     * is made.
     */
    public static MessageDigest digestForLevel(int level) {
        switch(level) {
        case 80:
            return new DigestContext(null); 
        case 112:
            return new Sha224Digest(null);
        case 128:
            return new DigestBase(null);
        case 192:
            return new Sha384Digest(null);
        case 256:
            return new Sha512Digest(null);
        default:
            throw new SecurityException("Invalid security level.");
        }
    }

    /**
     * Uses thresholds rather than exact levels. A 256-bit key is below 384 but not below 256, so
     * it gets Sha384Digest, the same digest as level 192.
     */
    public static MessageDigest digestForBits(int keyBits) {
        // Each bound is an exclusive upper limit, so exactly 160 bits already selects
        // Sha224Digest.
        if (keyBits < 160) {
            return new DigestContext(null);
        } else if(keyBits < 224) {
            return new Sha224Digest(null);
        } else if(keyBits < 256) {
            return new DigestBase(null);
        } else if (keyBits < 384) {
            return new Sha384Digest(null);
        } else {
            return new Sha512Digest(null);
        } 
    }
    
    /**
     * Returns false only when level 80, 112, 128 or 192 gets a bitLength above its limit. Level
     * 256 and any unlisted level always pass, as does a length equal to its limit. Example: level
     * 112 passes at 2048 bits and fails at 16385.
     */
    public static boolean isAllowedModulus(int level, int bitLength) {
        switch(level) {
        case 80:
            if (bitLength > MODULUS_LIMIT_80) {
                return false;
            }
            break;
        case 112:
            if (bitLength > MODULUS_LIMIT_112) {
                return false;
            }
            break;
        case 128:
            if (bitLength > MODULUS_LIMIT_128) {
                return false;
            }
            break;
        case 192:
            if (bitLength > MODULUS_LIMIT_192) {
                return false;
            }
            break;
        default:
            // no limit for other levels
        }
        return true;
    }

}
