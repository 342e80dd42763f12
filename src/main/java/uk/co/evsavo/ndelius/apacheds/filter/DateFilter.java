/*
 * Lets NDUser entries through a search only while today lies within their optional startDate to
 * endDate range, and passes every other entry unchanged. Both dates are read through LdapDateUtils
 * and compared with midnight today in the default time zone. An entry whose dates cannot be parsed
 * is logged and still accepted.
 */
package uk.co.evsavo.ndelius.apacheds.filter;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import org.apache.directory.api.ldap.model.entry.Entry;
import org.apache.directory.server.core.api.filtering.EntryFilter;
import org.apache.directory.server.core.api.interceptor.context.SearchOperationContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.co.evsavo.ndelius.apacheds.util.LdapDateUtils;

public class DateFilter implements EntryFilter
{

    private static final Logger log = LoggerFactory.getLogger(DateFilter.class);

    @Override
    public boolean accept( SearchOperationContext operation, Entry result )
    {
        // Only check dates for NDUser objects
        if( !result.hasObjectClass( "NDUser" ) )
        {
            // Entries without the NDUser object class are never date-checked.
            return true;
        }
        
        try
        {
            Date startDate = LdapDateUtils.getDateValue( result.get( "startDate" ) );
            Date endDate = LdapDateUtils.getDateValue( result.get( "endDate" ) );
            
            // Truncating to midnight makes the test day-based: an endDate of today parses to
            // midnight, is not before today, and is still accepted, while a startDate of tomorrow
            // is after it and is rejected.
            Calendar cal = Calendar.getInstance();
            cal.set( Calendar.HOUR_OF_DAY, 0 );
            cal.set( Calendar.MINUTE, 0 );
            cal.set( Calendar.SECOND, 0 );
            cal.set( Calendar.MILLISECOND, 0 );
            Date today = cal.getTime();
            
            // A missing date is null and sets no bound on its side.
            return !( ( endDate != null && endDate.before( today ) ) ||
                      ( startDate != null && startDate.after( today ) ) );
        }
        catch( ParseException e )
        {
            log.warn( "Unable to parse date values for entry {} (startDate={}, endDate={})",
                       result.getDn(),
                       result.get( "startDate" ),
                       result.get( "endDate" ) );
        }
        // Unparseable dates fall through to acceptance here; only the bind interceptor rejects
        // them.
        return true;
    }

    @Override
    public String toString( String tabs )
    {
        // Prefixes the given indentation to the default object description.
        return tabs + this.toString();
    }
}
