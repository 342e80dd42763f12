/*
 * Starts one directory service with the plug-in wired in, loads the NDUser schema, and adds six
 * users whose start and end dates fall before, around or after today. The bind test expects a
 * correct password to be refused when the dates are out of window or unreadable. The search test
 * expects the date filter to hide out-of-window entries even from the admin session. Both tests
 * share the static service, so start must run first and the entries are added only once.
 */
package uk.co.evsavo.ndelius.apacheds;

import static org.junit.Assert.*;

import java.util.*;

import org.apache.directory.api.ldap.model.cursor.Cursor;
import org.apache.directory.api.ldap.model.entry.*;
import org.apache.directory.api.ldap.model.exception.LdapAuthenticationException;
import org.apache.directory.api.ldap.model.filter.PresenceNode;
import org.apache.directory.api.ldap.model.ldif.*;
import org.apache.directory.api.ldap.model.message.*;
import org.apache.directory.api.ldap.model.name.Dn;
import org.apache.directory.server.core.api.*;
import org.apache.directory.server.core.api.interceptor.Interceptor;
import org.apache.directory.server.core.authn.AuthenticationInterceptor;
import org.apache.directory.server.core.factory.DefaultDirectoryServiceFactory;
import org.junit.*;

import uk.co.evsavo.ndelius.apacheds.interceptor.*;
import uk.co.evsavo.ndelius.apacheds.util.LdapDateUtils;

public class DeliusPluginTest
{

    private static DirectoryService service;

    @BeforeClass
    public static void start() throws Exception
    {
        // The plug-in joined as apacheds.sh joins it: the authentication interceptor replaced, DateFilterInterceptor last
        DefaultDirectoryServiceFactory factory = new DefaultDirectoryServiceFactory();
        service = factory.getDirectoryService();
        List<Interceptor> interceptors = service.getInterceptors();
        // replaceAll keeps each AuthenticationInterceptor's place in the chain while swapping in
        // the Delius one, and DateFilterInterceptor goes on the end so it runs after the schema
        // interceptor.
        interceptors.replaceAll( i -> i instanceof AuthenticationInterceptor ? new DeliusAuthenticationInterceptor() : i );
        interceptors.add( new DateFilterInterceptor() );
        // The chain and anonymous access are set before init starts the service.
        service.setInterceptors( interceptors );
        service.setAllowAnonymousAccess( true );
        factory.init( "delius" );

        CoreSession admin = service.getAdminSession();
        // Each LDIF record is applied as a modification by the admin session, so the resource must
        // hold modify records on existing entries.
        for( LdifEntry change : new LdifReader( DeliusPluginTest.class.getResourceAsStream( "/nduser-schema.ldif" ) ) )
            admin.modify( change.getDn(), change.getModifications() );
        // Each row is uid, startDate, endDate; "plain" has no dates, and "endstoday" runs from
        // yesterday to today.
        String[][] users = { { "plain" }, { "valid", "20000101000000Z", day( 1 ) }, { "endstoday", day( -1 ), day( 0 ) },
            { "expired", "20000101000000Z", day( -1 ) }, { "future", day( 1 ), day( 2 ) }, { "baddate", "notadate", day( 1 ) } };
        for( String[] user : users )
        {
            Entry entry = new DefaultEntry( service.getSchemaManager(), dn( user[0] ), "objectClass: inetOrgPerson",
                "cn", user[0], "sn", user[0], "userPassword: secret" );
            // Only dated rows get the NDUser class and its two attributes.
            if( user.length > 1 )
                entry.add( "objectClass", "NDUser" ).add( "startDate", user[1] ).add( "endDate", user[2] );
            admin.add( entry );
        }
    }

    private static String day( int offset )
    {
        // This is the current time shifted by whole days: day(-1) is this moment yesterday,
        // written in the Z-suffixed form that LdapDateUtils produces.
        Calendar cal = Calendar.getInstance();
        cal.add( Calendar.DATE, offset );
        return LdapDateUtils.toString( cal.getTime() );
    }

    private static String dn( String uid )
    {
        return "uid=" + uid + ",ou=users,ou=system";
    }

    /**
     * Only an LdapAuthenticationException counts as a refused bind; any other exception fails the
     * test.
     */
    private static boolean binds( String uid, String password ) throws Exception
    {
        try
        {
            service.getSession( new Dn( dn( uid ) ), password.getBytes() );
            return true;
        }
        catch( LdapAuthenticationException e )
        {
            return false;
        }
    }

    @Test
    public void bindChecksPasswordThenDateWindow() throws Exception
    {
        assertTrue( binds( "plain", "secret" ) && binds( "valid", "secret" ) && binds( "endstoday", "secret" ) );
        // A bind fails on a wrong password, on a window that ended yesterday, or on one that
        // starts tomorrow.
        assertFalse( binds( "valid", "wrong" ) || binds( "expired", "secret" ) || binds( "future", "secret" ) );
        assertFalse( binds( "baddate", "secret" ) );
        service.getSession( new Dn(), null ); // anonymous: no entry, no date check
    }

    @Test
    public void searchForUidAloneHidesNDUsersOutsideTheirWindow() throws Exception
    {
        Set<String> found = new TreeSet<>();
        // The presence of objectClass matches every entry one level below ou=users, and only uid
        // is returned.
        Cursor<Entry> cursor = service.getAdminSession().search( new Dn( "ou=users,ou=system" ), SearchScope.ONELEVEL,
            new PresenceNode( "objectClass" ), AliasDerefMode.NEVER_DEREF_ALIASES, "uid" );
        for( Entry entry : cursor )
            found.add( entry.get( "uid" ).getString() );
        // The TreeSet sorts the uids so the check ignores cursor order; "expired" and "future" are
        // hidden, but "baddate" is still listed.
        assertEquals( "[baddate, endstoday, plain, valid]", found.toString() );
    }
}
