package com.rsa.jcm.ec;


/**
 * Key and IV derivation from a char password, salt and iteration count held by PbeKeyParams.
 */
public class Pkcs12KeyDerivation extends PbeKeyParams
{
    // static fields
    static final byte ID_KEY = (byte) 1;
    static final byte ID_IV = (byte) 2;
    static final byte ID_MAC = (byte) 3;

    /**
     * Returns only the key when ivBits is 0, else key then IV. The caller's password chars are
     * zeroed, and the byte copy is zeroized in the finally block. A null or empty password leaves
     * passwd null.
     */
    public byte [][] deriveKeys
    (
        DigestBase2 digest,
        char [] password,
        int keyBits,
        int ivBits
    )

    {
        // The key uses identifier 1 when enabled is set and 3 otherwise; the IV always uses 2.
        byte [] passwd = null;
        try
        {
            // get the identifier
            int id = super.enabled ? ID_KEY : ID_MAC;

            // boil the password down
            if ( (password != null) && (password.length > 0))
            {
                // pad includes zero byte - total is bmp + 2
                int pad = 0;
                // Each char becomes two big-endian bytes, plus two zero bytes unless the last char
                // is already 0. For example "ab" gives 00 61 00 62 00 00.
                if (password [password.length - 1] != 0)
                    pad = 2;
                passwd = new byte [password.length * 2 + pad];

                for (int i = 0; i < password.length; i ++)
                {
                    passwd [i * 2] = (byte) (password [i] >>> 8);
                    passwd [i * 2 + 1] = (byte) (password [i]);
                    // Clears the caller's array as it is read.
                    password [i] = 0;
                }
            }

            // the key is always first
            byte [] key = deriveBytes (digest, (byte) id,
                                       passwd, keyBits);

            // the IV is optional and may be omitted
            if (ivBits == 0)
                return new byte [][] { key };

            // The IV is derived from the same password bytes with its own identifier.
            byte [] iv = deriveBytes (digest, ID_IV, passwd, ivBits);
            return new byte [][] { key, iv };
        }
        finally
            { Zeroizer.zeroizeBytes (passwd); }
    }   // end deriveKeys ()

    private byte [] deriveBytes
    (
        DigestBase2 digest,
        byte ident,
        byte [] passwd,
        int bitsToGo
    )

    {
        // Zero or negative bit counts give an empty array without hashing.
        if (bitsToGo <= 0)
            return new byte [0];

        // Step 0: define variables
        int bytesToGo = (bitsToGo + 7) / 8;
        byte [] result = new byte [bytesToGo];
        int resultIndex = 0;
        // Bits are rounded up to bytes and the extra top bits are masked off later. For example 20
        // bits gives 3 bytes, excess 4, and the first byte is masked with 0x0f.
        int excess = bytesToGo * 8 - bitsToGo;

        // Step 1: alloc D and collect salt then pwd
        int blockSize = digest.getBlockSize ();
        int blockBits = blockSize * 8;

        // alloc D and fill it with the identifier
        byte [] dBytes = new byte [blockSize];
        // D is blockSize copies of the identifier byte.
        for (int i = 0; i < dBytes.length; i ++)
            dBytes [i] = ident;

        // assemble data to use
        byte [] data = buildInput (passwd, blockBits);

        byte [] hashBytes = new byte [ digest.
                                                    getDigestSize ()];

        // Each output block takes iterCount hashes in all; an iterCount of 1 or less does only the
        // first.
        do
        {
            // Step 2: hash D followed by the data
            digest.reset ();
            digest.update (dBytes, 0, dBytes.length);
            digest.update (data, 0, data.length);
            digest.digest (hashBytes, 0);

            // Step 3: Loop for the remaining iterations
            for (int i = super.iterCount - 1; i > 0; i --)
            {
                digest.reset ();
                digest.update (hashBytes, 0, hashBytes.length);
                digest.digest (hashBytes, 0);
            }

            // Step 4: move the hash into the result
            int moveIt = hashBytes.length;
            // The last block may be cut short to fill the result exactly.
            if (bytesToGo < hashBytes.length)
                moveIt = bytesToGo;
            for (int i = 0; i < moveIt; i ++)
                result [resultIndex ++] = hashBytes [i];
            // When more output is needed, data is changed by addBlocks before the next hash.
            bytesToGo -= moveIt;

            // Step 5: Normally we do more but,
            // if we no more are needed, all done
            if (bytesToGo <= 0)
                break;

            // Step 6: Alas more work to do, do it
            addBlocks (data, hashBytes, blockSize);
        }
        while (true);

        // clean sensitive data
        Zeroizer.zeroizeBytes (data);
        // The working buffers are cleared; the returned result is not.
        Zeroizer.zeroizeBytes (hashBytes);

        // did we allocate too much space
        if (excess > 0)
            result [0] &= (0xff >>> excess);
        return result;
    }   // end deriveBytes ()

    /**
     * Salt and password are each repeated to a multiple of the block size. For example an 8-byte
     * salt with a 64-byte block fills 64 bytes, and a 10-byte password fills 64 bytes with six
     * full copies plus 4 bytes. A missing part adds nothing.
     */
    private byte [] buildInput (byte [] passwd, int blockBits)
    {
        // Step 1: Assemble the salt and password material
        int saltLen = 0;
        if ( (super.salt != null) && (super.salt.length > 0))
        {
            saltLen = ( (super.salt.length * 8 +
                     (blockBits - 1)) / blockBits * blockBits) / 8;
        }

        // compute the password length
        int pwdLen = 0;
        if ( (passwd != null) && (passwd.length > 0))
        {
            pwdLen = ( (passwd.length * 8 +
                     (blockBits - 1)) / blockBits * blockBits) / 8;
        }

        byte [] result = new byte [saltLen + pwdLen];
        int index = 0;

        // repeat the salt to fill its part
        while (saltLen > 0)
        {
            // copy only what you need
            int xfer = super.salt.length;
            if (saltLen < super.salt.length)
                xfer = saltLen;

            System.arraycopy (super.salt, 0, result, index, xfer);
            index += xfer;
            saltLen -= xfer;
        }

        // repeat the password to fill its part
        while (pwdLen > 0)
        {
            // copy only what you need
            int xfer = passwd.length;
            if (pwdLen < passwd.length)
                xfer = pwdLen;

            System.arraycopy (passwd, 0, result, index, xfer);
            index += xfer;
            pwdLen -= xfer;
        }

        return result;
    }   // end buildInput ()

    /**
     * Treats each blockSize chunk of input as a big-endian number and adds the addend, repeated
     * cyclically, plus 1. A carry out of a chunk's first byte is dropped. Null input is left as
     * is.
     */
    private void addBlocks (byte [] input, byte [] addend, int blockSize)
    {
        if (input == null)
            return;

        int inFrom = blockSize - 1;
        // This picks the addend byte that lines up with a chunk's last byte. For example blockSize
        // 64 and a 20-byte addend give 64 % 20 = 4, so index 3.
        int addFrom = blockSize % addend.length - 1;

        // When blockSize is a multiple of the addend length, the last byte lines up with the
        // addend's last byte.
        if (addFrom == -1)
            addFrom = addend.length - 1;

        int last = inFrom;
        inFrom = 0;

        // total the two
        while (last < input.length)
        {
            int addX = addFrom;
            int carry = 1;

            for (int i = last; i >= inFrom; i --)
            {
                int total = (input [i] & 0xff) +
                            (addend [addX] & 0xff) + carry;
                // The carry starts at 1, which supplies the plus one.
                carry = total >>> 8;
                input [i] = (byte) total;

                if (addX == 0)
                    addX = addend.length;
                addX --;
            }

            // adjust to maximum for next pass
            inFrom = last + 1;
            last += blockSize;
        }
    }   // end addBlocks ()

    public String getAlg ()
        { return "PKCS12"; }
}   // end Pkcs12KeyDerivation
