// Stand-in for the host platform's OLAP connection: names the cube (catalog) commands go to.
// The connection string is "key=value" pairs separated by ';' with the cube as Catalog (or
// Database / Initial Catalog); a string without '=' is the cube itself. A string naming a server
// by URL (http://host:port/...) opens only when the host is one the in-process cube answers: the
// system property bcm.olap.address (comma-separated, default localhost,127.0.0.1).
package kd.bos.olap.dataSources;

import java.io.UncheckedIOException;
import java.net.ConnectException;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OlapConnection {

    private static final Pattern URL_HOST = Pattern.compile("://([^:/;?#\\s]+)");

    private final String connectionString;

    private final String catalog;

    private String userName;

    private String password;

    private int opened;

    public OlapConnection(String connectionString) {
        this.connectionString = connectionString;
        this.catalog = catalogOf(connectionString);
    }

    private static String catalogOf(String connectionString) {
        if (connectionString == null || connectionString.trim().isEmpty()) {
            throw new IllegalArgumentException("An OLAP connection needs the cube it connects to");
        }
        if (!connectionString.contains("=")) {
            return connectionString.trim();
        }
        for (String part : connectionString.split(";")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                String key = part.substring(0, eq).trim().toLowerCase(Locale.ROOT);
                if ("catalog".equals(key) || "database".equals(key) || "initial catalog".equals(key)) {
                    return part.substring(eq + 1).trim();
                }
            }
        }
        throw new IllegalArgumentException("The OLAP connection string names no Catalog: " + connectionString);
    }

    public String getConnectionString() {
        return connectionString;
    }

    /** The cube this connection's commands go to. */
    public String getCatalog() {
        return catalog;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /** Opens a session; nested opens need as many closes. */
    public void Open() {
        Matcher url = URL_HOST.matcher(connectionString);
        if (url.find() && Arrays.stream(System.getProperty("bcm.olap.address", "localhost,127.0.0.1").split(","))
                .noneMatch(a -> a.trim().equalsIgnoreCase(url.group(1)))) {
            throw new UncheckedIOException(new ConnectException("Connection refused: " + connectionString));
        }
        opened++;
    }

    public void Close() {
        if (opened == 0) {
            throw new IllegalStateException("The OLAP connection to " + catalog + " is not open");
        }
        opened--;
    }

    public boolean isOpen() {
        return opened > 0;
    }
}
