/*
 * Checks LdapDateUtils both ways: null and empty strings give null, a local-midnight date formats
 * as a Z-suffixed timestamp and parses back to an equal Date, and unreadable strings throw
 * ParseException.
 */
package uk.co.evsavo.ndelius.apacheds.util;

import static org.junit.Assert.*;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;

public class LdapDateUtilsTest
{

    @Test
    public void datesReadBackAsTheirDayAndUnparseableOnesThrow() throws Exception
    {
        assertNull( LdapDateUtils.toDate( null ) );
        assertNull( LdapDateUtils.toDate( "" ) );
        Date day = new GregorianCalendar( 2024, Calendar.FEBRUARY, 29 ).getTime();
        assertEquals( "20240229000000Z", LdapDateUtils.toString( day ) );
        assertEquals( day, LdapDateUtils.toDate( "20240229000000Z" ) );
        // "2099" holds only a year, so it must fail too.
        for( String bad : new String[] { "notadate", "2099" } )
        {
            try
            {
                LdapDateUtils.toDate( bad );
                fail( bad );
            }
            catch( ParseException e )
            {
                // expected
            }
        }
    }
}
