package net.almevan.frp.config.log.indexers;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.Test;

/** QUERY_CLEAN_LOGS filled and bound as the engine's log.LogCleaner does it. */
public class LogCleanerTest {

    private static final long DAY = 1000L * 60 * 60 * 24;

    @Test
    public void deletesOnlyRowsOlderThanTheRetention() throws Exception {
        Class.forName("org.hsqldb.jdbcDriver");
        Connection connection = DriverManager.getConnection("jdbc:hsqldb:mem:logcleaner", "sa", "");
        try {
            connection.createStatement().execute("CREATE TABLE LOGS (OBJ OBJECT, DATE BIGINT)");
            long now = System.currentTimeMillis();
            PreparedStatement insert = connection.prepareStatement("INSERT INTO LOGS VALUES (?,?)");
            long[] ages = {30 * DAY, 8 * DAY, 6 * DAY, 0};
            for (int i = 0; i < ages.length; i++) {
                insert.setObject(1, "age " + ages[i]);
                insert.setLong(2, now - ages[i]);
                insert.execute();
            }

            PreparedStatement clean = connection.prepareStatement(
                    LogCleaner.QUERY_CLEAN_LOGS.format(new Object[] {"LOGS", "DATE"}));
            clean.setLong(1, 7 * DAY);
            clean.execute();

            ResultSet rs = connection.createStatement().executeQuery("SELECT DATE FROM LOGS ORDER BY DATE");
            assertEquals(true, rs.next());
            assertEquals(now - 6 * DAY, rs.getLong(1));
            assertEquals(true, rs.next());
            assertEquals(now, rs.getLong(1));
            assertEquals(false, rs.next());
        } finally {
            connection.createStatement().execute("SHUTDOWN");
            connection.close();
        }
    }
}
