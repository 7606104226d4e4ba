/*
 * Decodes an archive stream into a table of named byte entries and serves them by name, blocking
 * callers until an entry arrives or loading ends. loadFromStream reads a 17-byte header, may swap
 * the stream for a cached copy or copy it into the cache, picks a decompressor, then parses
 * length-prefixed records and hands each to storeEntry. storeEntry tracks signing through Verifier
 * and wakes threads waiting in retrieveEntry. loadingCompleted must be called after the load so
 * that waiters for names that never arrived get null. New supplies the one shared instance.
 */
package com.cisco.nm.util.sgz;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import org.apache.tools.bzip2.CBZip2InputStream;

/**
   Reads the named entries of an .sgz archive from a stream and
   serves them by name.
 */

public class SgzReader
{
    // collects trace messages and prints them once loading completes
    static class Debug extends SgzReader
    {
        /**
         * Messages are buffered here until loadingCompleted prints them and sets this to null;
         * after that appMsg prints each message at once.
         */
        Vector _MsgVec = new Vector ();

        private void appMsg (String fnName, String txt)
        {
            // Each line has the form "SgzReader.<method>@<millis>: <text>".
            String s = "SgzReader." + fnName + "@" + 
                System.currentTimeMillis() + ": " + txt;
            if (_MsgVec == null)
                System.out.println (s);
            else
                _MsgVec.addElement (s);
        }

        void loadFromStream (InputStream stream, String fnName)
        {
            appMsg ("loadFromStream", fnName);
            super.loadFromStream (stream, fnName);
        }

        synchronized JarEntry retrieveEntry (String fnName)
        {
            appMsg ("retrieveEntry", fnName);
            return super.retrieveEntry (fnName);
        }

        synchronized void loadingCompleted ()
        {
            super.loadingCompleted ();
            appMsg ("loadingCompleted", "done");
            Enumeration msgs = _MsgVec.elements ();
            while (msgs.hasMoreElements ())
                System.out.println (msgs.nextElement ());
            _MsgVec = null;
        }
    }

    //////////////////////////////////////////////////////////////////////

    static final boolean DEBUG = false;

    private Hashtable _entryTab = new Hashtable ();

    private long _bytesRead;

    boolean _isSigned;

    String _httpdHostPort;

    private Toolkit _toolkit;

    //////////////////////////////////////////////////////////////////////

    // single instance 

    static SgzReader _Reader;
    /**
     * Creates the shared reader once, as the tracing subclass when Loader._TraceLoading is set;
     * every call, including later ones, still starts a fresh Httpd and refreshes the toolkit on
     * that instance.
     */
    static SgzReader New ()
    {
        if (_Reader == null)
        {
            if (!Loader._TraceLoading)
                _Reader = new SgzReader ();
            else
                _Reader = new SgzReader.Debug ();
        }
        _Reader._httpdHostPort = Httpd.createHttpd ();
        _Reader._toolkit = Toolkit.getDefaultToolkit ();
        if (Loader._Verbose)
            System.out.println ("httpd port = " +
                                _Reader._httpdHostPort);
        return _Reader;
    }

    /**
     * Loops because one stream read may return fewer bytes than asked. The result is short only at
     * end of stream, and every byte actually read is added to _bytesRead.
     */
    private int read (InputStream stream, byte[] buf, int off, int len)
        throws IOException
    {
        int total = 0;
        while (len > 0)
        {
            int n = stream.read (buf, off, len);
            if (n < 0)
                break;
            total += n;
            off += n;
            len -= n;
        }
        _bytesRead += total;
        return total;
    }

    /**
     * Copies len bytes through buf in chunks of at most buf.length, and returns null if the stream
     * ends early so the caller stops parsing. For len 2500 and a 1024-byte buf it reads 1024,
     * 1024, then 452.
     */
    private byte[] readEntry (InputStream stream, int len, byte[] buf)
        throws IOException
    {
        ByteArrayOutputStream bos =
            new ByteArrayOutputStream (Math.min (len, buf.length));
        while (len > 0)
        {
            int chunk = Math.min (len, buf.length);
            if (read (stream, buf, 0, chunk) != chunk)
                return null;
            bos.write (buf, 0, chunk);
            len -= chunk;
        }
        return bos.toByteArray ();
    }

    void loadFromStream (InputStream stream, String fnName)
    {
        try
        {
            // The header is 16 digest bytes, which name the cache file, followed by one
            // compression-method byte.
            byte[] buf = new byte[17];
            read (stream, buf, 0, buf.length);
            byte[] digest = new byte[16];
            System.arraycopy (buf, 0, digest, 0, 16);
            byte method = buf[16];
            if (Loader._Verbose)
                System.out.println ("compression = " + method);
            try
            {
                if (SgzApplet._CacheDir != null)
                { // store in cache, or read from cache
                    String path = SgzApplet._CacheDir + "/" +
                        toHex (digest) + ".sgz";
                    File flnm = new File (path);
                    if (SgzApplet._Env.fileExists (flnm))
                    {
                        // cached copy exists: open it, close ADP and use it
                        if (Loader._Verbose)
                            System.out.println
                                ("SgzReader: using cached archive " + path);
                        InputStream cached =
                            SgzApplet._Env.createFileInputStream (flnm);
                        stream.close ();
                        stream = cached;
                        // The cached file starts with the same 17-byte header that was written
                        // when it was created, so the header is skipped again before decoding.
                        read (stream, buf, 0, buf.length);
                    }
                    else
                    { // create new cache entry
                        // cached copy doesn't exist: create it
                        if (Loader._Verbose)
                            System.out.println
                                ("SgzReader: storing archive " + path +
                                 " in cache");
                        CachingInputStream cis = new CachingInputStream
                            (path, stream);
                        // The header was already consumed from the original stream, so it is
                        // written first to give the cache file the same layout as the stream.
                        cis.write (buf);
                        stream = cis;
                    }
                }
            }
            catch (Exception exc)
            { // cache failure, continue with ADP
                // A cache error is only recorded here; decoding continues with whatever stream is
                // current.
                SgzApplet._CacheException = exc;
                if (Loader._Verbose)
                     exc.printStackTrace ();
            }
            InputStream ifstream;
            // Method 2 selects bzip2, 0 means uncompressed, and any other value is treated as
            // gzip.
            switch (method)
            {
              case 2:
                ifstream = new CBZip2InputStream (stream);
                break;
              case 0:
                ifstream = stream;
                break;
              default:
                ifstream = new GZIPInputStream (stream);
            }
            buf = new byte[1024];
            // Each record is a 2-byte little-endian name length, the name, a 4-byte little-endian
            // data length, and the data. Any short read or out-of-range length ends the loop
            // quietly and keeps the entries stored so far.
            while (read (ifstream, buf, 0, 2) == 2)
            {
                int len = get2 (buf, 0);
                // Doubles the scratch buffer until the name fits; a name length of 3000 grows it
                // from 1024 to 2048 to 4096.
                while (buf.length < len)
                    buf = new byte[2 * buf.length];
                if (read (ifstream, buf, 0, len) != len)
                    break;
                // The name is decoded with the platform default charset.
                String name = new String (buf, 0, len);
                if (read (ifstream, buf, 0, 4) != 4)
                    break;
                long entryLen = get4 (buf, 0);
                if (entryLen < 0 || entryLen > Integer.MAX_VALUE)
                    break;
                len = (int)entryLen;
                byte[] ubuf = readEntry (ifstream, len, buf);
                if (ubuf == null)
                    break;
                StoredJarEntry jentry = new StoredJarEntry ();
                jentry._data = ubuf;
                storeEntry (name, jentry);
            }
            ifstream.close ();
        }
        catch (Exception ex)
        {
            ex.printStackTrace ();
        }
    }

    /**
     * Must be called once the load ends; threads still blocked for names that never arrived then
     * get null from retrieveEntry.
     */
    synchronized void loadingCompleted ()
    {
        _loadingCompleted = true;
        if (_awaitingName != null)
        {
            notifyAll ();
            _awaitingName = null;
        }
    }

    private String _awaitingName;

    private boolean _loadingCompleted;

    private synchronized void storeEntry (String fnName, JarEntry entry)
    {
        // The signature entry's data goes to Verifier.init, and later entries are then checked one
        // by one in arrival order.
        if (fnName.equals (Verifier.SIG_FILENAME))
        {
            // entries stored before it stay unverified, so only the first
            // entry, or one after verified entries, signs the archive
            if (Verifier.init (entry._data) &&
                (_isSigned || _entryTab.isEmpty ()))
            {
                _isSigned = true;
                if (Loader._Verbose)
                    System.out.println ("SgzReader: ADP is signed");
            }
            else
                _isSigned = false;
        }
        else
        {
            // Verification runs before the duplicate check, so every non-signature entry consumes
            // the next digest. A single failure clears signing for the rest of the load.
            if (_isSigned && !Verifier.verify (entry._data))
            {
                _isSigned = false;
                if (Loader._Verbose)
                    System.out.println ("SgzReader: signing failed for " +
                                        fnName);
            }
            // duplicates are ignored; every waiter looks for its own entry
            if (_entryTab.get (fnName) == null)
            {
                _entryTab.put (fnName, entry);
                if (_awaitingName != null)
                    notifyAll ();
            }
        }
    }

    /**
     * Blocks until the named entry is stored or loading has completed. The table is checked again
     * after each wake-up, because notifyAll also wakes threads waiting for other names.
     */
    synchronized JarEntry retrieveEntry (String fnName)
    {
        JarEntry result = (JarEntry)_entryTab.get (fnName);
        // _awaitingName stays set for other waiters until loading completes
        while (!_loadingCompleted && result == null)
        {
            _awaitingName = fnName;
            try
            {
                wait ();
            }
            catch (Exception exc)
            {
            }
            result = (JarEntry)_entryTab.get (fnName);
        }
        return result;
    }

    byte[] getEntryBytes (String fnName)
    {
        JarEntry entry = retrieveEntry (fnName);
        if (entry != null)
            return entry.getBytes ();
        else
            return null;
    }

    InputStream getEntryStream (String fnName)
    {
        JarEntry entry = retrieveEntry (fnName);
        if (entry != null)
            return entry.getStream ();
        else
            return null;
    }

    /**
     * The URL points at the local Httpd started in New; null comes back if the entry is absent or
     * the URL cannot be formed.
     */
    URL getEntryURL (String fnName)
    {
        try
        {
            if (retrieveEntry (fnName) == null)
                return null;
            return new URL (_httpdHostPort + "/" + fnName);
        }
        catch (Exception exc)
        {
            return null;
        }
    }

    Image getEntryAsImage (String fnName)
    {
        byte[] data = getEntryBytes (fnName);
        return data == null ? null : _toolkit.createImage (data);
    }

    /**
     * A later retrieval of this name yields null, after first waiting if loading has not
     * completed.
     */
    void removeEntry (String fnName)
    {
        _entryTab.remove (fnName);
    }

    /**
     * Little-endian: bytes 0x34 then 0x12 give 0x1234.
     */
    static int get2 (byte[] buf, int off)
    {
        return (buf[off] & 0xFF) | ((buf[off + 1] & 0xFF) << 8);
    }

    /**
     * The top byte is shifted as a long, so the result stays between 0 and 4294967295. Bytes 01 00
     * 00 80 give 2147483649, which loadFromStream rejects as too large.
     */
    static long get4 (byte[] buf, int off)
    {
        return (buf[off] & 0xFF) | ((buf[off + 1] & 0xFF) << 8) |
            ((long)(buf[off + 2] & 0xFF) << 16) |
            ((long)(buf[off + 3] & 0xFF) << 24);
    }

    /**
     * Yields two lowercase hex digits for the low byte of n; a byte of -1 gives "ff".
     */
    static String toHex1 (int n)
    {
        return Integer.toHexString ((n >> 4) & 0xF) +
            Integer.toHexString (n & 0xF);
    }

    static String toHex (byte[] data)
    {
        return data == null ? null : toHex (data, 0, data.length);
    }

    static String toHex (byte[] data, int start, int length)
    {
        StringBuffer sb = new StringBuffer ();
        for (int n = 0; n < length; ++n)
            sb.append (toHex1 (data[start + n]));
        return sb.toString ();
    }
}
