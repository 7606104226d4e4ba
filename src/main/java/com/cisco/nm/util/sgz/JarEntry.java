/*
 * Base for archive entries: holds the stored bytes and leaves decoding them to subclasses.
 */
package com.cisco.nm.util.sgz;

import java.io.InputStream;

abstract class JarEntry
{
	byte[] _data;

	abstract byte[] getBytes();
	abstract InputStream getStream();
}
