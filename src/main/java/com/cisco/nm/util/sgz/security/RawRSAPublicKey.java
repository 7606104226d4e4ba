package com.cisco.nm.util.sgz.security;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;

/**
   An RSA public key read from text: the modulus, then the public
   exponent, each in hexadecimal on a line of its own.
 */

public class RawRSAPublicKey
{
    BigInteger _modulus;

    BigInteger _exponent;

    public RawRSAPublicKey (InputStream stream)
        throws IOException
    {
        BufferedReader reader =
            new BufferedReader (new InputStreamReader (stream, "US-ASCII"));
        // Order matters: the first line is the modulus, the second the exponent, and any further
        // lines are never read.
        _modulus = readNumber (reader);
        _exponent = readNumber (reader);
    }

    private static BigInteger readNumber (BufferedReader reader)
        throws IOException
    {
        String line = reader.readLine ();
        if (line == null)
            throw new IOException ("RSA public key: line missing");
        try
        {
            // Surrounding spaces are trimmed; an empty line fails as not hexadecimal. Example:
            // "10001" gives 65537.
            return new BigInteger (line.trim (), 16);
        }
        catch (NumberFormatException exc)
        {
            throw new IOException ("RSA public key: not hexadecimal: " + line);
        }
    }
}
