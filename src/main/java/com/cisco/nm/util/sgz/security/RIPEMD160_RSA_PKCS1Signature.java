/*
 * Verifies an RSA PKCS#1 v1.5 signature made over a RIPEMD-160 hash of the data. initVerify must
 * be called first to load the public key. Then update feeds the signed bytes, and verify checks
 * the signature against everything fed since then.
 */
package com.cisco.nm.util.sgz.security;

import org.bouncycastle.crypto.digests.RIPEMD160Digest;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.signers.RSADigestSigner;

/**
   RSA PKCS#1 v1.5 signature with RIPEMD-160 as the hash, verified
   with a RawRSAPublicKey.
 */

public class RIPEMD160_RSA_PKCS1Signature
{
    private RSADigestSigner _signer =
        new RSADigestSigner (new RIPEMD160Digest ());

    public void initVerify (RawRSAPublicKey key)
    {
        // The first false puts the signer in verify mode, and the second marks the key parameters
        // as public; both are built from the modulus and exponent that RawRSAPublicKey read.
        _signer.init (false, new RSAKeyParameters
                      (false, key._modulus, key._exponent));
    }

    public void update (byte[] data, int off, int len)
    {
        _signer.update (data, off, len);
    }

    public boolean verify (byte[] signature)
    {
        return _signer.verifySignature (signature);
    }
}
