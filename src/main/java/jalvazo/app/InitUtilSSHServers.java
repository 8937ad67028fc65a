/*
 * Splits the setting "ssh_servers" on ';' and checks each trimmed, non-empty entry against the
 * "[user@]host[:port]" pattern. Each entry is logged either with its port, which defaults to 22,
 * or as ignored; nothing is stored.
 */
package jalvazo.app;

import jalvazo.com.env.Environments;

import java.util.regex.Pattern;

/**
 * Reads the SSH servers of the setting "ssh_servers" (entries "[user@]host[:port]" separated by
 * ';') and reports them; an entry not of that form is ignored.
 */
final class InitUtilSSHServers {

    private static final String PROP_SSH_SERVERS = "ssh_servers";

    /**
     * The user and host may not contain '@', ':', ';' or whitespace, and a port must be digits:
     * "user@example:2222" matches, while "example:" and "a@b@c" do not.
     */
    private static final Pattern SERVER_PATTERN = Pattern.compile("([^@\\s:;]+@)?[^@\\s:;]+(:[0-9]+)?");

    private InitUtilSSHServers() {
    }

    static void initializeSSHServers() {
        String servers = Environments.getProp().getProperty(PROP_SSH_SERVERS, null);
        servers = servers == null ? null : servers.trim();
        if (servers == null || servers.isEmpty()) {
            return;
        }

        for (String server : servers.split(";")) {
            server = server == null ? null : server.trim();
            if (server == null || server.isEmpty()) {
                continue;
            }

            if (SERVER_PATTERN.matcher(server).matches()) {
                // An entry without ':' has ":22" added, so "user@example" is logged as
                // "user@example:22".
                System.out.println("[SSH] server: " + (server.indexOf(':') < 0 ? server + ":22" : server));
            } else {
                System.out.println("[SSH] illegal server, ignored: " + server);
            }
        }
    }
}
