/*
 * Runs the standard authentication for a bind, then rejects it if the bound entry is an NDUser
 * whose startDate or endDate cannot be parsed, or whose range excludes today. The range test
 * reuses DateFilter with a null search context, which its accept method does not read.
 */
package uk.co.evsavo.ndelius.apacheds.interceptor;

import java.text.ParseException;

import org.apache.directory.api.ldap.model.entry.Entry;
import org.apache.directory.api.ldap.model.exception.LdapAuthenticationException;
import org.apache.directory.api.ldap.model.exception.LdapException;
import org.apache.directory.api.ldap.model.name.Dn;
import org.apache.directory.server.core.api.interceptor.context.BindOperationContext;
import org.apache.directory.server.core.authn.AuthenticationInterceptor;
import org.apache.directory.server.i18n.I18n;

import uk.co.evsavo.ndelius.apacheds.filter.DateFilter;
import uk.co.evsavo.ndelius.apacheds.util.LdapDateUtils;

public class DeliusAuthenticationInterceptor extends AuthenticationInterceptor
{

    @Override
    public void bind( BindOperationContext ctx ) throws LdapException
    {
        // Credentials are verified first, so if this throws, no date check is made.
        super.bind( ctx );

        // Check start/end dates; a bind without an entry (anonymous) has none
        if( ctx.getEntry() != null && ( !hasParseableDates( ctx.getEntry() ) || !new DateFilter().accept( null, ctx.getEntry() ) ) )
        {
            Dn bindDn = ctx.getDn();
            // A null DN is reported as an empty string in the error message.
            String upDn = ( bindDn == null ) ? "" : bindDn.getName();

            // The client sees an authentication failure rather than a separate date error.
            throw new LdapAuthenticationException( I18n.err( I18n.ERR_229, upDn ) );
        }
    }

    /**
     * Needed because DateFilter accepts entries with unparseable dates. Returns true for a null or
     * non-NDUser entry, or when both dates parse or are absent.
     */
    private static boolean hasParseableDates( Entry entry )
    {
        if( entry == null || !entry.hasObjectClass( "NDUser" ) )
        {
            return true;
        }

        try
        {
            LdapDateUtils.getDateValue( entry.get( "startDate" ) );
            LdapDateUtils.getDateValue( entry.get( "endDate" ) );
            return true;
        }
        catch( ParseException e )
        {
            // A value shorter than eight characters, for example, makes the bind fail here.
            return false;
        }
    }
}
