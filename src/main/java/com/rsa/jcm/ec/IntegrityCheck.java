package com.rsa.jcm.ec;

import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Verifies a jar file from its manifest and its entries.
 */

interface IntegrityCheck
{
    public void verifyJar(JarFile jarFile,Manifest man) throws Exception;
    /**
     * Declared to throw Throwable, so callers must also catch errors.
     */
    public void verifyEntry(JarEntry entry) throws Throwable;
    public boolean verify();
}
