/*
 * Holds a raw-deflate compressed entry and inflates it either into a byte array of the known
 * uncompressed size or as a stream.
 */
package com.cisco.nm.util.sgz;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

class DeflatedJarEntry extends JarEntry
{
	int _uncomprLen;

	byte[] getBytes()
	{
		try
		{
			byte[] data = new byte[_uncomprLen];
			InputStream inputStream = getStream();
			// Reads until the buffer is full or the stream ends; an early end leaves the tail
			// zero-filled, and any exception yields null.
			for (int offset = 0; offset < _uncomprLen;)
			{
				int size = inputStream.read(data, offset, _uncomprLen - offset);
				if (size < 0)
				{
					break;
				}
				offset += size;
			}
			inputStream.close();
			return  data;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return  null;
	}

	InputStream getStream()
	{
		// Inflater(true) expects raw deflate data with no zlib header or checksum.
		return  new InflaterInputStream(new ByteArrayInputStream(_data), new Inflater(true));
	}
}
