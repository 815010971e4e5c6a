package com.rsa.jcm.ec;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.security.CodeSource;
import java.security.PrivilegedAction;
import java.security.ProtectionDomain;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

// Utility class for reading binary resource tables from the JAR/classpath.
// Resources are serialized as a 16-bit entry count followed by entries, each a 16-bit
// byte length and then the data as bytes or as 32-bit ints.
public class ResourceLoader {

	// location of the code source
	private static final File codeSourceFile;
	
	// location which resources will be under
	private static final String resourcePrefix;
	
	// static initializer block
	static {
		// get the location of the code
		codeSourceFile = locateCodeSource();
		
		// resources live under this class's package
		resourcePrefix = ResourceLoader.class.getPackage().getName().replace('.', '/').concat("/");
	}

	// Reads a table of byte arrays from the named resource
	public static byte[][] readByteTable(String resourceName) {
        // The result is null when the resource is missing, truncated or unreadable.
        return (byte[][]) readResource(resourceName, 1);
    }

	// Reads a table of int arrays from the named resource
	public static int[][] readIntTable(String resourceName) {
        // Ints are read as 4 big-endian bytes each.
        return (int[][]) readResource(resourceName, 4);
    }
	
	// Reads and deserializes a length-prefixed list of resources from the classpath or JAR
	private static Object readResource(String resourceName, int typeSize) {
		DataInputStream dataInput = null;
		InputStream jarInput = null;
		
		// open the JAR file
		JarFile jarFile = openJar(codeSourceFile);
		
		// if there was no file (most likely because the source was a directory)
		if (jarFile == null) {
			// When not in a JAR, the relative name resolves against this class's package, matching
			// resourcePrefix.
			jarInput = ResourceLoader.class.getResourceAsStream(resourceName);
		} else {
			// search for the resource
			JarEntry entry = jarFile.getJarEntry(resourcePrefix + resourceName);
				
			try {
				// open the entry; a missing entry leaves no stream
				jarInput = (entry == null) ? null : jarFile.getInputStream(entry);
			} catch (IOException e) {
				jarInput = null;
			}
		}
		
		// if we didn't find the resource, no need to continue
		if (jarInput == null) {
			// close the jar file
			try {
				if (jarFile != null) {
					jarFile.close();
				}
			} catch (IOException e1) {
			}
			
			return null;
		} else {
			dataInput = new DataInputStream(jarInput);
		}
		
		// output array
		Object tableOut;
			
		try {
			// short read indicating the number of entries in the table
			int count = dataInput.readUnsignedShort();
		
			// array for tables
			if (typeSize == 1) {
				// count comes from an unsigned short, so it is 0..65535.
				tableOut = new byte[count][];
			} else {
				tableOut = new int[count][];
			}
	    
			// for each entry in the table
			for (int i=0; i<count; i++) {
				// get the length 
				int len = dataInput.readUnsignedShort();
        	
				// the cases for the different types
				if (typeSize == 1) {
					((byte[][])tableOut)[i] = new byte[len];
					dataInput.readFully(((byte[][])tableOut)[i]);
				} else if (typeSize == 4) {
					// length is given in bytes, so the int count is a quarter of it
					len = len / 4;

					// Example: a byte length of 12 gives 3 ints.
					int[] subtable = new int[len];
				
					int j = 0;
					
					// read each int from the stream
					while (j < len) {
						subtable[j++] = dataInput.readInt();
					}
					
					((int[][])tableOut)[i] = subtable;
				}
			}
		} catch (EOFException eof) {
			// the resource file is incomplete
			try { jarInput.close(); } catch (IOException e) { }
			try { if (jarFile != null) jarFile.close(); } catch (IOException e) { }
			// A truncated table returns null, as a missing one does.
			return null;
		} catch (IOException ignored) {
			// the resource could not be read
			try { jarInput.close(); } catch (IOException e) { }
			try { if (jarFile != null) jarFile.close(); } catch (IOException e) { }
			return null;
		} catch (Throwable t) {
			// close resources and propagate unexpected errors
			try { jarInput.close(); } catch (IOException e) { }
			try { if (jarFile != null) jarFile.close(); } catch (IOException e) { }
			// The rethrow compiles because the try block throws only IOException and unchecked
			// types.
			throw t;
		}
		
		// close resources
		try {
			jarInput.close();
		} catch (IOException ignored) {}
		try {
			if (jarFile != null) jarFile.close();
		} catch (IOException ignored) {}
		
		return tableOut;
	}
	
	// Locates the JAR/directory containing this class file
	private static File locateCodeSource() {
		// Run privileged so the protection domain can be read under a security manager.
		return (File)AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				// get the protection domain of this class
				ProtectionDomain protectionDomain = ResourceLoader.class.getProtectionDomain();
				
				if (protectionDomain != null) {
					// get the code source
					CodeSource source = protectionDomain.getCodeSource();
					
					// convert the location to a File
					if (source != null)
						return new File(source.getLocation().getPath());
				}
				
				// A null result makes openJar return null, so the classpath lookup is used.
				return null;
			}
		});
	}
	
	// Opens a JAR file for reading without JAR verification
	private static JarFile openJar(File source) {
		// no file, so no JAR...
		if (source == null) {
			return null;
		}
		
		try {
			// do a read without verifying
			return new JarFile(source, false);
		} catch (IOException e) {
			// A directory or unreadable file lands here, which falls back to getResourceAsStream.
			return null;
		}
	}
}
