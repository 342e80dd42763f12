package uk.co.evsavo.ndelius.apacheds.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.directory.api.ldap.model.entry.Attribute;
import org.apache.directory.api.ldap.model.entry.Value;

public class LdapDateUtils
{

    private static final String OID_DATE_FORMAT = "yyyyMMdd'000000Z'";

    public static Date toDate( String str ) throws ParseException
    {
        // Null or empty means no date, which callers treat as unbounded.
        if( str == null || str.isEmpty() )
            return null;

        // Only the first eight characters, the yyyyMMdd part, are parsed, in the default time
        // zone; any time suffix is ignored, and a shorter value can't be parsed.
        if( str.length() < 8 )
            throw new ParseException( str, str.length() );
        return new SimpleDateFormat( OID_DATE_FORMAT.substring( 0, 8 ) ).parse( str.substring( 0, 8 ) );
    }

    public static String toString( Date date )
    {
        if( date == null )
            return null;

        // A new formatter per call, as SimpleDateFormat is not thread-safe.
        return new SimpleDateFormat( OID_DATE_FORMAT ).format( date );
    }

    public static String getStringValue( Attribute attr )
    {
        if( attr == null )
            return null;

        Value val = attr.get();
        return ( val == null ) ? null : val.getValue();
    }

    public static Date getDateValue( Attribute attr ) throws ParseException
    {
        return toDate( getStringValue( attr ) );
    }
}
