/*
 * Checks a jar's integrity by running an HMAC over entry contents and matching it to a hex digest
 * from the manifest. verifyJar must run first: it creates and keys the MAC, reads the "Jar-Digest"
 * main attribute and keeps the jar, all of which later calls share. Each verifyEntry call adds one
 * entry's bytes to the running MAC, so entries must come in the order used when the digest was
 * made. verify then checks the decoded digest against the MAC, while computeDigest returns the MAC
 * as hex.
 */
package com.rsa.jcm.ec;

import com.rsa.crypto.MAC;

import java.io.IOException;
import java.io.InputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

final class JarVerifier implements IntegrityCheck {

    private MAC mac;
    private String expectedDigest;
    private JarFile jarFile;
    // Placeholder for the integrity MAC key.
    static final byte[] INTEGRITY_KEY = new byte[]{
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    JarVerifier() {
    }

    public void verifyJar(JarFile otherJarFile, Manifest jarManifest) throws Exception {
        mac = new Hmac(null, new DigestContext(null));
              
        ByteParams byteParams = new ByteParams(null, INTEGRITY_KEY, 0, INTEGRITY_KEY.length);
        mac.init(byteParams);
              
        // This is null if the manifest lacks the attribute.
        expectedDigest = jarManifest.getMainAttributes().getValue("Jar-Digest");        
        jarFile = otherJarFile;
    }

    public void verifyEntry(JarEntry entry) throws Throwable {
        byte[] buffer = new byte[8192];
        int bytesRead = 0;
        InputStream is = null;

        try {
            is = jarFile.getInputStream(entry);

            // Every entry is read to its end, but only names starting with com/rsa reach the MAC.
            while ((bytesRead = is.read(buffer, 0, buffer.length)) != -1) {
                // Only entries under com/rsa are included in the MAC.
                if (entry.getName().startsWith("com/rsa")) {
                    mac.update(buffer, 0, bytesRead);
                }
            }
        }
        finally {
            // A failed close is swallowed, so it cannot replace an exception from the read loop.
            if (is != null) {
                try {
                    is.close();
                }
                catch (IOException ioex) {
                }
            }
        }
    }

    /**
     * Verify the software
     * 
     * @return <code>true</code> if the software is verified
     */
    public boolean verify() {
        byte[] expected = ByteUtil.hexStringToByteArray(expectedDigest);        
        return mac.verify(expected, 0, expected.length);
    }

    /**
     * Returns the computed result of the digest.
     * 
     * @return a hex value of the computed result.
     */
    public String computeDigest() {
        byte[] digest = new byte[mac.getMacLength()];
        mac.mac(digest, 0);
        return ByteUtil.toHex(digest);
    }
}
