package uk.co.evsavo.ndelius.apacheds.interceptor;

import org.apache.directory.api.ldap.model.exception.LdapException;
import org.apache.directory.server.core.api.filtering.EntryFilteringCursor;
import org.apache.directory.server.core.api.interceptor.BaseInterceptor;
import org.apache.directory.server.core.api.interceptor.context.SearchOperationContext;

import uk.co.evsavo.ndelius.apacheds.filter.DateFilter;

/**
 * Adds a DateFilter to every search. It must stand after the schema interceptor, whose filter
 * would otherwise trim the dates from the entries first.
 */
public class DateFilterInterceptor extends BaseInterceptor
{

    @Override
    public EntryFilteringCursor search( SearchOperationContext ctx ) throws LdapException
    {
        EntryFilteringCursor cursor = next( ctx );
        cursor.addEntryFilter( new DateFilter() );
        return cursor;
    }
}
