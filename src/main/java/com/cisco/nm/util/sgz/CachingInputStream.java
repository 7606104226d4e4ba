/*
 * Copies every byte read through a wrapped stream into a side file named after the target plus
 * ".new", and renames that file onto the target when the stream is closed. Any write or close
 * failure on the side file calls disableCache. After that, reads still pass through, but nothing
 * more is copied.
 */
package com.cisco.nm.util.sgz;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

class CachingInputStream extends InputStream
{
	private String _filename;	// filename
	private File _outF;			// output file
	private FileOutputStream _out;	// output file stream
	private InputStream _inp;	// wrapped inputstream

	CachingInputStream(String filename, InputStream inputStream) throws IOException
	{
		_filename = filename;
		_outF = new File(filename + ".new");
		// If the side file cannot be opened, the exception propagates, so no instance exists
		// without a cache stream at the start.
		_out = SgzApplet._Env.createFileOutputStream(_outF);	// may throw exception
		_inp = inputStream;
	}

	public int read() throws IOException
	{
		int c = _inp.read();
		// A result of -1 marks end of stream and is not a byte, so it is not copied.
		if (_out != null && c >= 0)
		{
			try
			{
				_out.write(c);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				disableCache();
			}
		}
		return c;
	}

	public int read(byte[] data, int offset, int size) throws IOException
	{
		int n = _inp.read(data, offset, size);
		if (_out != null && n > 0)
		{
			try
			{
				_out.write(data, offset, n);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				disableCache();
			}
		}
		return n;
	}

	public void close() throws IOException
	{
		_inp.close();
		if (_out != null)
		{
			try
			{
				_out.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				disableCache();
			}
		}
		// The rename runs after both closes, so the target is replaced only once the copy has been
		// closed.
		SgzApplet._Env.fileRenameTo(_outF, new File(_filename));
	}

	/**
	 * Appends bytes to the cache that did not come from the wrapped stream; as with the reads, a
	 * failure disables caching instead of throwing.
	 */
	void write(byte[] data) throws IOException
	{
		if (_out != null)
		{
			try
			{
				_out.write(data, 0, data.length);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				disableCache();
			}
		}
	}

	/**
	 * Closes the output file and deletes it; once _out is null, every later write is skipped for
	 * the rest of this stream.
	 */
	private void disableCache()
	{
		try
		{
			// _out is cleared before close, so caching stays off even if the close itself fails.
			FileOutputStream out = _out;
			_out = null;
			out.close();
			_outF.delete();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
