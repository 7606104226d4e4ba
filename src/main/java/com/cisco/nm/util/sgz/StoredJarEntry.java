package com.cisco.nm.util.sgz;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * An entry whose stored bytes are its content.
 */
class StoredJarEntry extends JarEntry
{
	byte[] getBytes()
	{
		return  _data;
	}

	/**
	 * Each call gives a new stream at the start, so readers never share a position.
	 */
	InputStream getStream()
	{
		return  new ByteArrayInputStream(_data);
	}
}
