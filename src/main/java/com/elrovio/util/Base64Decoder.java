package com.elrovio.util;

/**
* Decodes Base64-encoded data.  The encoded string must consist of the characters
* 'A' to 'Z', 'a' to 'z', '0' to '9', '+' and '/'.  Padding is allowed and must
* be denoted with the '=' character.
*/
public class Base64Decoder
{
    private static String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ" +
                                     "abcdefghijklmnopqrstuvwxyz" +
                                     "0123456789+/";

    private static final byte[] DECODE_TABLE;



    static
    {
        DECODE_TABLE = new byte[256];

        // -1 marks characters outside the alphabet; the table covers every char below 256, which
        // is all decode ever looks up.
        for ( int i = 256; --i >= 0; )
        {
            DECODE_TABLE[ i ] = -1;
        }

        for ( int i = ALPHABET.length(); --i >= 0; )
        {
            DECODE_TABLE[ ALPHABET.charAt( i ) ] = (byte)i;
        }

        // The alphabet is only needed to build the table.
        ALPHABET = null;
    }



    // Can't be instantiated
    private Base64Decoder()
    {
    }



    /**
    * Decodes an encoded string.  Characters at or above 256 are skipped.
    * @return The decoded string.  If the input string is malformed, e.g. it
    *         contains invalid characters or it is missing padding, then null
    *         is returned.
    */
    public static String decode( String s )
    {
        int srcLen = s.length();

        // Every four input characters give three output bytes.
        StringBuffer out = new StringBuffer( srcLen / 4 * 3 );

        byte[] converted = new byte[ 4 ];
        int convLen = 0;

        int i = 0;
        while ( i < srcLen )
        {
            char c = s.charAt( i );
            i++;

            // Characters at or above 256 are skipped, which also keeps the table index in range.
            if ( c >= 256 )
            {
                continue;
            }

            switch ( c )
            {
                // The first '=' ends decoding and anything after it is ignored. Two pending values
                // carry one byte, three carry two; fewer means malformed input.
                case '=':
                    /*
                     * Handle final conversions.
                     */
                    if ( convLen == 2 )
                    {
                        // Each output char holds one byte value, 0 to 255.
                        out.append( (char)( ( converted[ 0 ] << 2 ) & 0xFC |
                                            ( converted[ 1 ] >>> 4 ) & 0x03 ) );
                    }
                    else if ( convLen == 3 )
                    {
                        out.append( (char)( ( converted[ 0 ] << 2 ) & 0xFC |
                                            ( converted[ 1 ] >>> 4 ) & 0x03 ) );

                        out.append( (char)( ( converted[ 1 ] << 4 ) & 0xF0 |
                                            ( converted[ 2 ] >>> 2 ) & 0x0F ) );
                    }
                    else
                    {
                        return null;
                    }

                    return out.toString();

                // Line breaks are skipped so wrapped input decodes.
                case '\n':
                case '\r':
                    continue;
            }

            byte conv = DECODE_TABLE[ c ];
            if ( conv == -1 )
            {
                return null;
            }

            converted[ convLen++ ] = conv;
            // Four 6-bit values make 24 bits, emitted as three bytes.
            if ( convLen == 4 )
            {
                out.append( (char)( ( converted[ 0 ] << 2 ) & 0xFC |
                                    ( converted[ 1 ] >>> 4 ) & 0x03 ) );

                out.append( (char)( ( converted[ 1 ] << 4 ) & 0xF0 |
                                    ( converted[ 2 ] >>> 2 ) & 0x0F ) );

                out.append( (char)( ( converted[ 2 ] << 6 ) & 0xC0 |
                                    ( converted[ 3 ] >>> 0 ) & 0x3F ) );

                convLen = 0;
            }
        }

        /*
         * Check for the missing '=' case.
         */
        if ( convLen != 0 )
        {
            return null;
        }

        return out.toString();
    }
}
