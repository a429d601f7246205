// Stands in for the LDAP test library's client interface.
package io.confluent.testing.ldap.client;

import com.unboundid.ldap.sdk.LDAPException;

public interface LdapCrud {

    void createUser(String user, String password) throws LDAPException;
}
