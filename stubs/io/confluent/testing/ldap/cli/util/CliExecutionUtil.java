// Stands in for the LDAP test library's command-line tool, run in-process.
package io.confluent.testing.ldap.cli.util;

import com.unboundid.ldap.sdk.LDAPException;

import io.confluent.testing.ldap.client.ExampleComLdapCrud;

public final class CliExecutionUtil {

    private static final String USAGE = "Usage: --port PORT (users | groups"
        + " | user NAME (create | delete | authenticate) | group NAME (create | delete))";

    /**
     * Runs one command against the directory at localhost:PORT and returns what it prints. A user
     * created here gets its own name as password, and authenticate tries the name as password.
     */
    public static String runCli(String[] args) {
        if (args.length < 3 || !args[0].equals("--port")) {
            return USAGE;
        }
        try {
            ExampleComLdapCrud ldap = new ExampleComLdapCrud(Integer.parseInt(args[1]));
            if (args.length == 3 && args[2].equals("users")) {
                return String.join("\n", ldap.listUsers());
            }
            if (args.length == 3 && args[2].equals("groups")) {
                return String.join("\n", ldap.listGroups());
            }
            if (args.length != 5) {
                return USAGE;
            }
            String name = args[3];
            switch (args[2] + " " + args[4]) {
                case "user create":
                    ldap.createUser(name, name);
                    return "Created user " + name;
                case "user delete":
                    ldap.deleteUser(name);
                    return "Deleted user " + name;
                case "user authenticate":
                    return ldap.authenticate(name, name)
                        ? "Authenticated " + name : "Failed to authenticate " + name;
                case "group create":
                    ldap.createGroup(name, new String[0]);
                    return "Created group " + name;
                case "group delete":
                    ldap.deleteGroup(name);
                    return "Deleted group " + name;
                default:
                    return USAGE;
            }
        } catch (NumberFormatException e) {
            return USAGE;
        } catch (LDAPException e) {
            return "LDAP error: " + e.getMessage();
        }
    }
}
