/*
 * Verifies the jar holding a given file: it must open, carry a manifest, and pass a shared
 * JarVerifier on its manifest and each non-directory entry, after which verify gives the verdict
 * or computeDigest the digest. Both public methods are synchronized on the class, keeping the
 * verifyJar-then-result pair of calls on the shared verifier from interleaving.
 */
package com.rsa.jcm.ec;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public final class JarIntegrity
{

	private static final JarVerifier verifier = new JarVerifier();

	public static synchronized void checkIntegrity(File file)
	{
		// Listeners see begin, then fail or succeed, and end in every case, including when
		// verifyJar throws.
		SelfTestEvent event = new SelfTestEvent(0, "JarVerify");
		SelfTestListeners.begin(event);
		try
		{
			try
			{
				verifyJar(file);
			}
			catch (SecurityException e)
			{
				SelfTestListeners.fail(event);
				throw e;
			}
			if (!verify())
			{
				SelfTestListeners.fail(event);
				throw new SecurityException("The FIPS140 self-integrity check failed.");
			}
			else
			{
				SelfTestListeners.succeed(event);
			}
		}
		finally
		{
			SelfTestListeners.end(event);
		}
	}

	public static synchronized String computeDigest(File file)
	{
		// The lifecycle is moved to ACTIVE for the computation only when it was done, and moved to
		// START afterwards.
		boolean activate = LifecycleState.isDone();
		if (activate)
			LifecycleState.advance(LifecycleState.ACTIVE);
		try
		{
			verifyJar(file);
			return verifier.computeDigest();
		}
		finally
		{
			if (activate)
				LifecycleState.advance(LifecycleState.START);
		}
	}

	private static void verifyJar(File file)
	{
		JarFile jarFile = openJar(file);
		if (jarFile == null)
			throw new SecurityException("Toolkit not encapsulated by a jar.");
		try
		{
			Manifest manifest = jarFile.getManifest();
			if (manifest == null)
				throw new SecurityException("The jar does not contain a manifest.");
			verifyManifest(jarFile, manifest);
			Enumeration<JarEntry> e = jarFile.entries();
			while (e.hasMoreElements())
			{
				JarEntry entry = (JarEntry) e.nextElement();
				if (entry.isDirectory())
					continue;
				verifyEntry(entry);
			}
		}
		catch (Throwable e)
		{
			// Any failure, including the SecurityExceptions above, becomes a SecurityException
			// carrying only the message.
			throw new SecurityException(e.getMessage());
		}
		finally
		{
			close(jarFile);
		}
	}

	static void verifyManifest(JarFile jarFile, Manifest manifest)
		throws Exception {
			if (verifier != null)
				verifier.verifyJar(jarFile, manifest);
	}

	static void verifyEntry(JarEntry entry)
		throws Throwable
	{
		if (verifier != null)
			verifier.verifyEntry(entry);
	}

	static boolean verify()
	{
		if (verifier != null)
			return verifier.verify();
		return true;
	}

	private static void close(JarFile jarFile)
	{
		if (jarFile != null)
			try
			{
				jarFile.close();
			}
		catch (IOException e)
			{
			}
	}

	public static JarFile openJar(File file)
	{
		// A null file or an IOException yields null, which verifyJar reports as not encapsulated
		// by a jar.
		if (file == null) return null;
		try
		{
			return new JarFile(file);
		}
		catch (IOException e)
		{
		}
		return null;
	}
	
}
