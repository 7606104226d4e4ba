package com.cisco.nm.util.sgz.security;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
   MD5 message digest, as Verifier checks each signed entry with it.
 */

public class MD5
{
    private MessageDigest _digest;

    public MD5 ()
    {
        try
        {
            _digest = MessageDigest.getInstance ("MD5");
        }
        catch (NoSuchAlgorithmException exc)
        {
            // every Java platform has MD5
            throw new IllegalStateException (exc);
        }
    }

    public void reset ()
    {
        _digest.reset ();
    }

    /**
     * off and len must lie within data, or MessageDigest throws.
     */
    public void update (byte[] data, int off, int len)
    {
        _digest.update (data, off, len);
    }

    /**
     * This also resets the digest, so the next update starts a new hash.
     */
    public byte[] digest ()
    {
        return _digest.digest ();
    }
}
