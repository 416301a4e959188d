/*
 * Stand-in for the database driver class oracle.jdbc.OracleDriver that VolumeTest loads. It
 * accepts the jdbc:oracle: URLs and hands every connection on to an H2 database on this machine,
 * so the addresses VolumeTest names are never contacted. The database is the one the setting
 * volumetest.db.url names (default: an in-memory H2 database in its Oracle mode). Its table
 * DBA_SOURCE is filled, on the first connection, with the lines of the units in the folder the
 * setting volumetest.units names (default stubs/volumetest): NAME.pkb as a PACKAGE BODY, NAME.pks
 * as a PACKAGE, owned by APPS.
 */
package oracle.jdbc;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Properties;
import java.util.logging.Logger;

public class OracleDriver implements Driver {
    private static boolean loaded = false;

    static {
        try {
            DriverManager.registerDriver(new OracleDriver());
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public boolean acceptsURL(String url) {
        return url != null && url.startsWith("jdbc:oracle:");
    }

    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url))
            return null;
        // The URL beyond its jdbc:oracle: prefix and the user and password in info are ignored
        // here, unlike the real driver, which connects to the database they name.
        Connection c = new org.h2.Driver().connect(System.getProperty("volumetest.db.url",
                "jdbc:h2:mem:volumetest;MODE=Oracle;DB_CLOSE_DELAY=-1"), new Properties());
        // Unlike the real driver, the first connection also fills dba_source from unit files.
        synchronized (OracleDriver.class) {
            if (!loaded)
                load(c, new File(System.getProperty("volumetest.units", "stubs/volumetest")));
            loaded = true;
        }
        return c;
    }

    private static void load(Connection c, File folder) throws SQLException {
        c.createStatement().execute("create table if not exists dba_source (owner varchar2(128), name varchar2(128), "
                + "type varchar2(12), line number, text varchar2(4000))");
        File[] files = folder.listFiles();
        if (files == null)
            throw new SQLException("no units in " + folder.getAbsolutePath());
        Arrays.sort(files);
        PreparedStatement insert = c.prepareStatement("insert into dba_source (owner, name, type, line, text) values (?, ?, ?, ?, ?)");
        for (File file : files) {
            String fileName = file.getName();
            int dot = fileName.lastIndexOf('.');
            String type = fileName.endsWith(".pkb") ? "PACKAGE BODY" : fileName.endsWith(".pks") ? "PACKAGE" : null;
            if (type == null)
                continue;
            String text;
            try {
                text = new String(Files.readAllBytes(file.toPath()), "UTF-8");
            } catch (Exception e) {
                throw new SQLException(e);
            }
            int line = 0;
            int begin = 0;
            while (begin < text.length()) {
                int end = text.indexOf('\n', begin);
                end = end < 0 ? text.length() : end + 1;
                insert.setString(1, "APPS");
                insert.setString(2, fileName.substring(0, dot).toUpperCase());
                insert.setString(3, type);
                insert.setInt(4, ++line);
                insert.setString(5, text.substring(begin, end));
                insert.executeUpdate();
                begin = end;
            }
        }
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion() {
        return 1;
    }

    public int getMinorVersion() {
        return 0;
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() {
        return Logger.getLogger("oracle.jdbc");
    }
}
