package com.elrovio.util;

/**
* A parser that takes name-value pairs as input.  Extending this class
* allows those pairs to be handled.
*/
public abstract class NameValueParser
{
    private char nameValueSeparator;
    private char entrySeparator;
    private boolean trimWhitespace;



    /**
    * Instantiates a new parser with the specified delimiter characters.
    * @param nvSep Separates names and values.
    * @param entrySep Separates entries.
    * @param trimWhitespace Whether to trim whitespace around names and values.
    */
    protected NameValueParser( char nvSep, char entrySep, boolean trimWhitespace )
    {
        nameValueSeparator = nvSep;
        entrySeparator = entrySep;
        this.trimWhitespace = trimWhitespace;
    }



    /**
    * Instantiates a new parser with the specified delimiter characters.
    * Whitespace is trimmed.
    * @param nvSep Separates names and values.
    * @param entrySep Separates entries.
    */
    protected NameValueParser( char nvSep, char entrySep )
    {
        this( nvSep, entrySep, true );
    }



    /**
    * Handles one name-value pair.  This is a callback.
    * @param name The entry name.
    * @param value The entry value.
    */
    abstract public void handlePair( String name, String value );



    /**
    * Parses the input string into name-value pairs.  This calls the
    * parseRange() method with the full range 0 to s.length() and does not
    * allow quoted values.
    * @see #parseRange
    * @param s The input string.
    */
    public final void parse( String s )
    {
        // A null string throws NullPointerException; an empty string produces no callbacks.
        parseRange( s, 0, s.length(), false );
    }



    /**
    * Parses a range of the input string into name-value pairs.  If quoted
    * values are allowed, double quotes in a value are stripped and
    * backslashes are honored within quoted text.
    * @param s The input string.
    * @param i Start at this offset.
    * @param j End at this offset.
    * @param allowQuotedValues Whether values may be quoted.
    */
    public final void parseRange( String s, int i, int j, boolean allowQuotedValues )
    {
        StringBuffer tmpBuffer = null;

        // Each pass consumes one entry ending at k; the entry separator itself is skipped
        // afterwards.
        while ( i < j )
        {
            // Handle just one pair
            int k = i;

            // If quoted, handle string specially
            boolean hasQuotedString = false;
            if ( allowQuotedValues )
            {
                // Get to name/value separator
                while ( k < j && s.charAt( k ) != nameValueSeparator )
                {
                    k++;
                }

                // Find end of entry
                boolean inString = false;
                char c;
                while ( k < j &&
                       ( ( c = s.charAt( k ) ) != entrySeparator || inString ) )
                {
                    if ( c == '\"' )
                    {
                        inString = !inString;
                        hasQuotedString = true;
                    }
                    else if ( inString && c == '\\' )
                    {
                        // Skip escaped character
                        if ( ++k == j )
                        {
                            break;
                        }
                    }

                    k++;
                }
            }
            else
            {
                while ( k < j && s.charAt( k ) != entrySeparator )
                {
                    k++;
                }
            }

            // Only the start of the entry and the end of the value are trimmed; whitespace next to
            // the name/value separator is kept. Example: " a = b " gives name "a " and value " b".
            if ( trimWhitespace )
            {
                // Trim start
                while ( i < k && isWhitespace( s.charAt( i ) ) )
                {
                    i++;
                }
            }

            // Ignore any extra or invalid delimiters
            if ( i < k )
            {
                // Empty entries, such as those from doubled entry separators, produce no callback.
                String name;
                String value;

                int pos = i;

                // Get to the name/value separator
                while ( pos < k && s.charAt( pos ) != nameValueSeparator )
                {
                    pos++;
                }
                // An entry without a name/value separator gives the whole entry as the name and an
                // empty value.
                name = s.substring( i, pos );

                // Advance past the name/value separator
                if ( pos < k )
                {
                    pos++;
                }

                if ( trimWhitespace )
                {
                    // Trim end
                    int endPos = k;
                    while ( endPos > pos && isWhitespace( s.charAt( endPos - 1 ) ) )
                    {
                        endPos--;
                    }
                    value = s.substring( pos, endPos );
                }
                else
                {
                    value = s.substring( pos, k );
                }

                if ( hasQuotedString )
                {
                    // The buffer is created once and reused for every quoted value in this call.
                    if ( tmpBuffer == null )
                    {
                        tmpBuffer = new StringBuffer();
                    }
                    else
                    {
                        tmpBuffer.setLength( 0 );
                    }

                    boolean inString = false;

                    // Unquoting walks the original string over the already trimmed value range.
                    int endPos = pos + value.length();
                    for ( int n = pos; n < endPos; n++ )
                    {
                        char c = s.charAt( n );

                        if ( c == '\"' )
                        {
                            // Don't add quotes to a string
                            inString = !inString;
                        }
                        else if ( inString && c == '\\' )
                        {
                            // Honor escape, but don't add the '\\'
                            if ( ++n == endPos )
                            {
                                // Keep the '\\' if the end was reached
                                tmpBuffer.append( '\\' );
                                break;
                            }
                            tmpBuffer.append( s.charAt( n ) );
                        }
                        else
                        {
                            tmpBuffer.append( c );
                        }
                    }

                    value = tmpBuffer.toString();
                }

                handlePair( name, value );
            }

            // Advance past the entry separator
            i = k + 1;
        }
    }



    /**
    * Returns whether the character is whitespace.
    */
    private static boolean isWhitespace( char c )
    {
        // Only space and tab count, so line breaks are kept.
        return c == ' ' || c == '\t';
    }
}
