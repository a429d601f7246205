// Stands in for the LDAP test library's client for the dc=example,dc=com directory.
package io.confluent.testing.ldap.client;

import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;

import java.util.ArrayList;
import java.util.List;

/**
 * Users are uid=NAME,ou=users,dc=example,dc=com and groups cn=NAME,ou=groups,dc=example,dc=com,
 * on the LDAP server at localhost:port. Each call opens and closes its own connection.
 */
public class ExampleComLdapCrud implements LdapCrud {

    private static final String USERS = "ou=users,dc=example,dc=com";
    private static final String GROUPS = "ou=groups,dc=example,dc=com";

    private final int port;

    public ExampleComLdapCrud(int port) {
        this.port = port;
    }

    @Override
    public void createUser(String user, String password) throws LDAPException {
        add(new Entry(userDn(user), new Attribute("objectClass", "inetOrgPerson"),
            new Attribute("uid", user), new Attribute("userPassword", password)));
    }

    public void createGroup(String group, String[] members) throws LDAPException {
        Entry entry = new Entry(groupDn(group), new Attribute("objectClass", "groupOfNames"),
            new Attribute("cn", group));
        for (String member : members) {
            entry.addAttribute("member", userDn(member));
        }
        add(entry);
    }

    public List<String> listUsers() throws LDAPException {
        return list(USERS, "uid");
    }

    public List<String> listGroups() throws LDAPException {
        return list(GROUPS, "cn");
    }

    public void deleteUser(String user) throws LDAPException {
        delete(userDn(user));
    }

    public void deleteGroup(String group) throws LDAPException {
        delete(groupDn(group));
    }

    /**
     * A simple bind as the user: true when the directory accepts the password, false when it
     * refuses it. Only a failure to reach the directory throws.
     */
    public boolean authenticate(String user, String password) throws LDAPException {
        try (LDAPConnection connection = connect()) {
            try {
                connection.bind(userDn(user), password);
                return true;
            } catch (LDAPException e) {
                return false;
            }
        }
    }

    private List<String> list(String base, String attribute) throws LDAPException {
        List<String> names = new ArrayList<>();
        try (LDAPConnection connection = connect()) {
            for (SearchResultEntry entry
                : connection.search(base, SearchScope.ONE, "(" + attribute + "=*)", attribute)
                    .getSearchEntries()) {
                names.add(entry.getAttributeValue(attribute));
            }
        }
        return names;
    }

    private void add(Entry entry) throws LDAPException {
        try (LDAPConnection connection = connect()) {
            connection.add(entry);
        }
    }

    private void delete(String dn) throws LDAPException {
        try (LDAPConnection connection = connect()) {
            connection.delete(dn);
        }
    }

    private LDAPConnection connect() throws LDAPException {
        return new LDAPConnection("localhost", port);
    }

    private static String userDn(String user) {
        return "uid=" + user + "," + USERS;
    }

    private static String groupDn(String group) {
        return "cn=" + group + "," + GROUPS;
    }
}
