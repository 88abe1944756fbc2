/*
 * Computes an MD5 digest of a byte stream fed in one or more chunks. update() adds each chunk to
 * the running byte count, buffers a partial 64-byte block, and passes every full block to
 * transformBlock(), which folds it into the four-word state. digest(), digestInto() and
 * toHexString() each finish by calling padMessage() to append the padding and bit length, then
 * read out the state and call reset(), so an instance can be reused directly for the next message.
 * digestHex() routes callers through one lazily created shared instance under a class-wide lock.
 */
package com.elrovio.util;

import com.dalsemi.system.ArrayUtils;

/**
* An implementation of the MD5 digest.  This implementation is not
* synchronized--if synchronization is needed then it is the caller's
* responsibility to do so.
*/
public class Md5Digest
{
    /**
     * Lowercase hex characters indexed by nibble value 0 to 15, used by toHexString().
     */
    private static final char[]       hexDigits  = { '0', '1', '2', '3', '4', '5', '6', '7',
                                                     '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
    /**
     * Created on the first digestHex() call and reused after that; it is only touched inside that
     * synchronized static method.
     */
    private static Md5Digest          sharedInstance;

    /**
     * The four running digest words; transformBlock() adds each block's result into them.
     */
    private int[]                     state      = new int[4];
    /**
     * Total bytes passed to update() since the last reset; padMessage() turns it into the bit
     * length written at the end of the padding.
     */
    private long                      byteCount;
    /**
     * Holds the bytes of an unfinished 64-byte block between update() calls, and the padding block
     * when finishing.
     */
    private byte[]                    buffer     = new byte[64];
    /**
     * Number of valid bytes at the start of buffer; between calls it stays from 0 to 63.
     */
    private int                       bufferedCount;
    /**
     * Scratch space for the sixteen little-endian words of the block being transformed, kept here
     * so no array is allocated per block.
     */
    private int[]                     words      = new int[16];



    /**
    * Digests the specified message and returns a hex string.  This method
    * is synchronized.
    * @param in The message bytes to digest.
    * @return MD5's digest as hex characters.
    */
    public static synchronized String digestHex( byte[] in )
    {
        // The instance is created lazily; every path that reads a result also resets it, so it
        // carries no leftover message into the next call.
        if ( sharedInstance == null )
        {
            sharedInstance = new Md5Digest();
        }

        // The whole array is digested in one update() call; a null array throws before any state
        // changes.
        sharedInstance.update( in, 0, in.length );

        return sharedInstance.toHexString();
    }



    /**
    * Creates a new MD5 digester.
    */
    public Md5Digest()
    {
        reset();
    }



    /**
    * Resets the internal state.
    */
    public void reset()
    {
        initState( state );
        byteCount = 0;
        bufferedCount = 0;
    }



    /**
    * Updates the message.
    * @param in The input array.
    * @param off The starting offset.
    * @param len The number of bytes to digest.
    */
    public void update( byte[] in, int off, int len )
    {
        if ( len == 0 )
        {
            return;
        }

        byteCount += len;

        // Too little to fill a block, so the bytes are only buffered; for example, 10 buffered
        // plus 20 new leaves 30 buffered.
        if ( bufferedCount + len < 64 )
        {
            System.arraycopy( in, off, buffer, bufferedCount, len );
            bufferedCount += len;
        }
        else
        {
            /*
             * Check to see if there are buffered bytes left.
             */
            if ( bufferedCount != 0 )
            {
                /*
                 * Block them off with enough bytes from 'in'.
                 */
                int part = 64 - bufferedCount;
                // Fills the partial block first, so bytes reach transformBlock() in their original
                // order; for example, 10 buffered and 150 new copies 54 here, leaving 96.
                System.arraycopy( in, off, buffer, bufferedCount, part );
                off += part;
                len -= part;

                /*
                 * Digest the block.
                 */
                transformBlock( state, words, buffer, 0 );
                bufferedCount = 0;
            }

            /*
             * Digest as many blocks as possible.
             */
            int blocks = len / 64;
            // Whole blocks are transformed straight from the caller's array, with no copy into
            // buffer; 96 remaining bytes give one block here.
            while ( --blocks >= 0 )
            {
                transformBlock( state, words, in, off );
                off += 64;
            }

            /*
             * Buffer any leftovers.
             */
            int left = len % 64;
            // The 32 bytes left in the example start a new partial block at offset 0.
            if ( left > 0 )
            {
                System.arraycopy( in, off, buffer, 0, left );
                bufferedCount = left;
            }
        }
    }



    /**
    * Digests the message and returns the result.  This also resets the
    * internal state.
    * @return MD5's digest.
    */
    public byte[] digest()
    {
        // 16 bytes hold the four state words of 4 bytes each.
        byte[] out = new byte[16];

        digestInto( out, 0 );

        return out;
    }



    /**
    * Digests the message and writes the result into the output array.  This
    * adds 16 bytes to the array.  This also resets the internal state.
    * @param out The output array.
    * @param off The starting offset.
    */
    public void digestInto( byte[] out, int off )
    {
        // Padding must come before reading the state, because the final block or blocks have not
        // been transformed yet.
        padMessage();

        for ( int i = 0; i < 4; i++ )
        {
            int word = state[ i ];
            // Each word is written least significant byte first, so out gets 16 bytes from off and
            // must have room for them.
            out[ off++ ] = (byte)word;
            out[ off++ ] = (byte)( word >> 8 );
            out[ off++ ] = (byte)( word >> 16 );
            out[ off++ ] = (byte)( word >> 24 );
        }

        // Resetting means a second call with no update() in between returns the digest of an empty
        // message.
        reset();
    }



    /**
    * Digests the message and returns the result as a hex string.  This also
    * resets the internal state.
    * @return MD5's digest as hex characters.
    */
    public String toHexString()
    {
        // Padding changes the state, so this and digest() cannot both be called for one message;
        // the second call sees a reset state.
        padMessage();

        int[]  st = state;
        char[] buf = new char[ 32 ];
        int    off = buf.length;

        // Fills buf from the end backwards, last word first; within each byte the high nibble
        // lands before the low one, so 0x12345678 in a word reads as "78563412", the same byte
        // order digestInto() writes.
        for ( int i = 4; --i >= 0; )
        {
            int word = st[ i ];

            buf[ --off ] = hexDigits[ ( word >> 24 ) & 0x0F ];
            buf[ --off ] = hexDigits[ ( word >> 28 ) & 0x0F ];
            buf[ --off ] = hexDigits[ ( word >> 16 ) & 0x0F ];
            buf[ --off ] = hexDigits[ ( word >> 20 ) & 0x0F ];
            buf[ --off ] = hexDigits[ ( word >> 8 ) & 0x0F ];
            buf[ --off ] = hexDigits[ ( word >> 12 ) & 0x0F ];
            buf[ --off ] = hexDigits[ word & 0x0F ];
            buf[ --off ] = hexDigits[ ( word >> 4 ) & 0x0F ];
        }

        reset();

        return new String( buf );
    }



    /**
    * Pads the message so its length is a multiple of 512 bits.
    */
    private void padMessage()
    {
        // The 0x80 marker always fits because bufferedCount is at most 63 here.
        buffer[ bufferedCount++ ] = (byte)0x80;

        // Over 56 bytes leaves no room for the 8-byte length, so this block is zero-filled and
        // transformed, and the length goes in a fresh block; for example, 60 buffered bytes become
        // 61 with the marker, which needs two blocks.
        if ( bufferedCount > 56 )
        {
            ArrayUtils.arrayFill( buffer, bufferedCount, 64, (byte)0 );
            transformBlock( state, words, buffer, 0 );
            bufferedCount = 0;
        }

        ArrayUtils.arrayFill( buffer, bufferedCount, 56, (byte)0 );

        // For 60 message bytes this is 480 bits, stored below as bytes 0xE0, 0x01 and then zeros.
        long len = byteCount << 3;  // In bits

        // The 64-bit length is written least significant byte first across bytes 56 to 63.
        int word = (int)len;
        buffer[ 56 ] = (byte)word;
        buffer[ 57 ] = (byte)( word >> 8 );
        buffer[ 58 ] = (byte)( word >> 16 );
        buffer[ 59 ] = (byte)( word >> 24 );

        word = (int)( len >> 32 );
        buffer[ 60 ] = (byte)word;
        buffer[ 61 ] = (byte)( word >> 8 );
        buffer[ 62 ] = (byte)( word >> 16 );
        buffer[ 63 ] = (byte)( word >> 24 );

        transformBlock( state, words, buffer, 0 );
    }



    /**
    * Initializes the state.
    * @param state The state; must be 4 elements long.
    */
    private static void initState( int[] state )
    {
        // Standard MD5 starting words; both the constructor and every finishing method restore
        // them.
        state[ 0 ] = 0x67452301;
        state[ 1 ] = 0xEFCDAB89;
        state[ 2 ] = 0x98BADCFE;
        state[ 3 ] = 0x10325476;
    }



    /* ================================================================
     *                 Operations
     * ================================================================ */

    private static int rotateLeft( int x, int n )
    {
        // Used with shift amounts from 4 to 23 only, so both shifts stay within 1 to 31.
        return ( x << n ) | ( x >>> ( 32 - n ) );
    }



    /**
     * First-round step: each bit of b chooses between c and d; the sum is rotated by s and added
     * to b, giving the new value for the first argument.
     */
    private static int roundF( int a, int b, int c, int d, int x, int t,
                               int s )
    {
        return rotateLeft( a + ( ( b & c ) | ( ~b & d ) ) + x + t, s ) + b;
    }



    /**
     * Second-round step: each bit of d chooses between b and c.
     */
    private static int roundG( int a, int b, int c, int d, int x, int t,
                               int s )
    {
        return rotateLeft( a + ( ( b & d ) | ( c & ~d ) ) + x + t, s ) + b;
    }



    /**
     * Third-round step: mixes b, c and d by XOR.
     */
    private static int roundH( int a, int b, int c, int d, int x, int t,
                               int s )
    {
        return rotateLeft( a + ( b ^ c ^ d ) + x + t, s ) + b;
    }



    /**
     * Fourth-round step, mixing c with b ORed with the inverse of d.
     */
    private static int roundI( int a, int b, int c, int d, int x, int t,
                               int s )
    {
        return rotateLeft( a + ( c ^ ( b | ~d ) ) + x + t, s ) + b;
    }



    /* ================================================================
     *                 Digest
     * ================================================================ */

    private static void transformBlock( int[] state, int[] x, byte[] in,
                                        int off )
    {
        // Works on local copies, so state stays unchanged until the block is fully processed.
        int a = state[ 0 ];
        int b = state[ 1 ];
        int c = state[ 2 ];
        int d = state[ 3 ];

        for ( int i = 0; i < 16; i++ )
        {
            // Reads 64 bytes from in at off as sixteen little-endian words; the masks stop byte
            // sign extension from setting high bits.
            x[ i ] = ( in[ off++ ] & 0xFF ) |
                     ( ( in[ off++ ] & 0xFF ) << 8 ) |
                     ( ( in[ off++ ] & 0xFF ) << 16 ) |
                     ( ( in[ off++ ] & 0xFF ) << 24 );
        }

        /* 1. */
        a = roundF( a, b, c, d, x[ 0 ], 0xd76aa478, 7 );
        // Each call rotates which variable is updated (a, d, c, b), and the arguments shift with
        // it, so the order of these lines must be kept.
        d = roundF( d, a, b, c, x[ 1 ], 0xe8c7b756, 12 );
        c = roundF( c, d, a, b, x[ 2 ], 0x242070db, 17 );
        b = roundF( b, c, d, a, x[ 3 ], 0xc1bdceee, 22 );
        a = roundF( a, b, c, d, x[ 4 ], 0xf57c0faf, 7 );
        d = roundF( d, a, b, c, x[ 5 ], 0x4787c62a, 12 );
        c = roundF( c, d, a, b, x[ 6 ], 0xa8304613, 17 );
        b = roundF( b, c, d, a, x[ 7 ], 0xfd469501, 22 );
        a = roundF( a, b, c, d, x[ 8 ], 0x698098d8, 7 );
        d = roundF( d, a, b, c, x[ 9 ], 0x8b44f7af, 12 );
        c = roundF( c, d, a, b, x[ 10 ], 0xffff5bb1, 17 );
        b = roundF( b, c, d, a, x[ 11 ], 0x895cd7be, 22 );
        a = roundF( a, b, c, d, x[ 12 ], 0x6b901122, 7 );
        d = roundF( d, a, b, c, x[ 13 ], 0xfd987193, 12 );
        c = roundF( c, d, a, b, x[ 14 ], 0xa679438e, 17 );
        b = roundF( b, c, d, a, x[ 15 ], 0x49b40821, 22 );

        /* 2. */
        a = roundG( a, b, c, d, x[ 1 ], 0xf61e2562, 5 );
        d = roundG( d, a, b, c, x[ 6 ], 0xc040b340, 9 );
        c = roundG( c, d, a, b, x[ 11 ], 0x265e5a51, 14 );
        b = roundG( b, c, d, a, x[ 0 ], 0xe9b6c7aa, 20 );
        a = roundG( a, b, c, d, x[ 5 ], 0xd62f105d, 5 );
        d = roundG( d, a, b, c, x[ 10 ], 0x02441453, 9 );
        c = roundG( c, d, a, b, x[ 15 ], 0xd8a1e681, 14 );
        b = roundG( b, c, d, a, x[ 4 ], 0xe7d3fbc8, 20 );
        a = roundG( a, b, c, d, x[ 9 ], 0x21e1cde6, 5 );
        d = roundG( d, a, b, c, x[ 14 ], 0xc33707d6, 9 );
        c = roundG( c, d, a, b, x[ 3 ], 0xf4d50d87, 14 );
        b = roundG( b, c, d, a, x[ 8 ], 0x455a14ed, 20 );
        a = roundG( a, b, c, d, x[ 13 ], 0xa9e3e905, 5 );
        d = roundG( d, a, b, c, x[ 2 ], 0xfcefa3f8, 9 );
        c = roundG( c, d, a, b, x[ 7 ], 0x676f02d9, 14 );
        b = roundG( b, c, d, a, x[ 12 ], 0x8d2a4c8a, 20 );

        /* 3. */
        a = roundH( a, b, c, d, x[ 5 ], 0xfffa3942, 4 );
        d = roundH( d, a, b, c, x[ 8 ], 0x8771f681, 11 );
        c = roundH( c, d, a, b, x[ 11 ], 0x6d9d6122, 16 );
        b = roundH( b, c, d, a, x[ 14 ], 0xfde5380c, 23 );
        a = roundH( a, b, c, d, x[ 1 ], 0xa4beea44, 4 );
        d = roundH( d, a, b, c, x[ 4 ], 0x4bdecfa9, 11 );
        c = roundH( c, d, a, b, x[ 7 ], 0xf6bb4b60, 16 );
        b = roundH( b, c, d, a, x[ 10 ], 0xbebfbc70, 23 );
        a = roundH( a, b, c, d, x[ 13 ], 0x289b7ec6, 4 );
        d = roundH( d, a, b, c, x[ 0 ], 0xeaa127fa, 11 );
        c = roundH( c, d, a, b, x[ 3 ], 0xd4ef3085, 16 );
        b = roundH( b, c, d, a, x[ 6 ], 0x04881d05, 23 );
        a = roundH( a, b, c, d, x[ 9 ], 0xd9d4d039, 4 );
        d = roundH( d, a, b, c, x[ 12 ], 0xe6db99e5, 11 );
        c = roundH( c, d, a, b, x[ 15 ], 0x1fa27cf8, 16 );
        b = roundH( b, c, d, a, x[ 2 ], 0xc4ac5665, 23 );

        /* 4. */
        a = roundI( a, b, c, d, x[ 0 ], 0xf4292244, 6 );
        d = roundI( d, a, b, c, x[ 7 ], 0x432aff97, 10 );
        c = roundI( c, d, a, b, x[ 14 ], 0xab9423a7, 15 );
        b = roundI( b, c, d, a, x[ 5 ], 0xfc93a039, 21 );
        a = roundI( a, b, c, d, x[ 12 ], 0x655b59c3, 6 );
        d = roundI( d, a, b, c, x[ 3 ], 0x8f0ccc92, 10 );
        c = roundI( c, d, a, b, x[ 10 ], 0xffeff47d, 15 );
        b = roundI( b, c, d, a, x[ 1 ], 0x85845dd1, 21 );
        a = roundI( a, b, c, d, x[ 8 ], 0x6fa87e4f, 6 );
        d = roundI( d, a, b, c, x[ 15 ], 0xfe2ce6e0, 10 );
        c = roundI( c, d, a, b, x[ 6 ], 0xa3014314, 15 );
        b = roundI( b, c, d, a, x[ 13 ], 0x4e0811a1, 21 );
        a = roundI( a, b, c, d, x[ 4 ], 0xf7537e82, 6 );
        d = roundI( d, a, b, c, x[ 11 ], 0xbd3af235, 10 );
        c = roundI( c, d, a, b, x[ 2 ], 0x2ad7d2bb, 15 );
        b = roundI( b, c, d, a, x[ 9 ], 0xeb86d391, 21 );

        // The block's result is added to the previous state; int overflow gives the wrap-around
        // modulo 2 to the 32 that the sum needs.
        state[ 0 ] += a;
        state[ 1 ] += b;
        state[ 2 ] += c;
        state[ 3 ] += d;
    }
}
