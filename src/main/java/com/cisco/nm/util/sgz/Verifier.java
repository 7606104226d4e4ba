/*
 * Checks archive entries against a signed block of digests. init verifies the signature over that
 * block with a public key read from a resource beside this class. verify then hashes each entry
 * and compares the result with the next digest in the block. All state is static, so init must
 * succeed before verify is used, and entries must be checked in the order their digests are
 * stored.
 */
package com.cisco.nm.util.sgz;

import com.cisco.nm.util.sgz.security.MD5;
import com.cisco.nm.util.sgz.security.RIPEMD160_RSA_PKCS1Signature;
import com.cisco.nm.util.sgz.security.RawRSAPublicKey;

import java.io.IOException;
import java.io.InputStream;

public class Verifier
{
    private static final boolean DEBUG = false;

    private static int _Src;

    private static byte[] _HashData;

    private static int _HashDataPtr = 0;

    private static RawRSAPublicKey _PublicKey;

    private static RIPEMD160_RSA_PKCS1Signature _Signer;

    private static MD5 _Hasher;

    private static void readPublicKey ()
        throws IOException
    {
        // Turns the class name into a resource path and drops the last segment, so
        // "/com/cisco/nm/util/sgz/Verifier" leads to the key resource
        // "/com/cisco/nm/util/sgz/publickey.t".
        String className = "/" + Verifier._Class.getName ().
            replace ('.', '/');
        String packagename;
        int spos = className.lastIndexOf ('/');
        if (spos > -1)
            packagename = className.substring (0, spos);
        else
            packagename = className;
        InputStream stream = _Class.getResourceAsStream
            (packagename + "/publickey.t");
        _PublicKey = new RawRSAPublicKey (stream);
        stream.close ();
        _Signer = new RIPEMD160_RSA_PKCS1Signature ();
        _Hasher = new MD5 ();
    }

    /**
     * Data starts with a 4-byte little-endian offset. Bytes 4 up to that offset hold the packed
     * digests that the signature covers, and the bytes from the offset to the end are the
     * signature. With offset 36, bytes 4 to 35 are signed and byte 36 onward is the signature. Any
     * exception, such as an offset past the data, returns false.
     */
    static boolean init (byte[] data)
    {
        try
        {
            if (_PublicKey == null)
                readPublicKey ();
            // Restarts digest matching at the first digest for each new signature entry.
            _HashDataPtr = 4;
            _HashData = data;
            int off = (int)SgzReader.get4 (_HashData, 0);
            byte[] sig = new byte[data.length - off];
            System.arraycopy (_HashData, off, sig, 0, data.length - off);
            _Signer.initVerify (_PublicKey);
            _Signer.update (_HashData, 4, off - 4);
            return _Signer.verify (sig);
        }
        catch (Exception exc)
        {
            return false;
        }
    }

    /**
       Return whether the data byte-identically match the corresponding
       data from the <code>init</code> method.
       @param data the candidate data
       @return whether the data byte-identically match the corresponding
        data from the <code>init</code> method
     */

    static boolean verify (byte[] data)
    {
        // Requires an earlier init, which creates _Hasher and sets _HashData.
        _Hasher.reset ();
        try
        {
            _Hasher.update (data, 0, data.length);
        }
        catch (Exception exc)
        {
            return false;
        }
        byte[] mine = _Hasher.digest ();
        // Fails when the digest would reach the end of the data. Because the signature follows the
        // digests, a digest that ends exactly where the signature starts still fits.
        if (_HashDataPtr + mine.length >= _HashData.length)
            return false;
        for (int n = 0; n < mine.length; ++n)
        {
            // The pointer advances as bytes match, so each successful call leaves it at the next
            // digest.
            if (mine[n] != _HashData[_HashDataPtr++])
                return false;
        }
        return true;
    }

    static final String SIG_FILENAME = "SIGNATURE";

    public static final Class _Class = classForName ("com.cisco.nm.util.sgz.Verifier");

    static Class classForName (String name)
    {
        try
        {
            return Class.forName (name);
        }
        catch (ClassNotFoundException exc)
        {
            // A missing class becomes an error thrown while this class initializes.
            throw new NoClassDefFoundError (exc.getMessage ());
        }
    }

}
