/*
 * Puts rows aged 8 and 6 days into the LOGS and SUMMARY tables of the engine's HSQLDB log
 * database, and text logs of the same ages into logs/txt. It then runs the cleaner thread until
 * the old summary row is gone. With a 7-day limit, only the 8-day entries must be removed.
 */
package net.almevan.frp.engine.log;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Log housekeeping on logs/db/frp_engine.db and logs/txt, with the shipped s2s.log.days=7. */
public class LogCleanerTest {

    /**
     * One day in milliseconds, 86,400,000; a long so that day offsets are computed in long
     * arithmetic.
     */
    private static final long DAY = 1000L * 60 * 60 * 24;

    @Test
    public void removesOnlyWhatIsPastItsAge() throws Exception {
        Class.forName("org.hsqldb.jdbcDriver");
        // Creates the log tables if needed, so the inserts below find them even on a fresh
        // database.
        LogSender.createTables();
        long now = System.currentTimeMillis();
        Connection connection = DriverManager.getConnection("jdbc:hsqldb:file:logs/db/frp_engine.db", "sa", "");
        for (String table : new String[] {"LOGS", "SUMMARY"}) {
            // Positional VALUES: each row is a stored object followed by its time in milliseconds.
            PreparedStatement insert = connection.prepareStatement("INSERT INTO " + table + " VALUES (?,?)");
            for (int days : new int[] {8, 6}) {
                insert.setObject(1, "cleaner test " + days + " days");
                // Ages fall on both sides of the 7-day limit; 8 days gives now - 691,200,000.
                insert.setLong(2, now - days * DAY);
                insert.execute();
            }
        }
        File txt = new File("logs", "txt");
        txt.mkdirs();
        File oldLog = new File(txt, "CLEANER_8.txt"), newLog = new File(txt, "CLEANER_6.txt");
        oldLog.createNewFile();
        newLog.createNewFile();
        // File age is taken from the modification time, so the two empty files are back-dated the
        // same way as the rows.
        oldLog.setLastModified(now - 8 * DAY);
        newLog.setLastModified(now - 6 * DAY);

        LogCleaner cleaner = new LogCleaner();
        cleaner.start();
        // Polls every 100 ms for at most 10 s and stops as soon as the 8-day SUMMARY row is gone.
        for (int i = 0; i < 100 && rows(connection, "SUMMARY").contains("cleaner test 8 days"); i++) {
            Thread.sleep(100);
        }
        cleaner.interrupt();
        // Waits up to 5 s for the cleaner to finish after the interrupt, so its last pass ends
        // before the checks run.
        cleaner.join(5000);

        for (String table : new String[] {"LOGS", "SUMMARY"}) {
            List rows = rows(connection, table);
            assertEquals(table, false, rows.contains("cleaner test 8 days"));
            assertEquals(table, true, rows.contains("cleaner test 6 days"));
        }
        assertEquals(false, oldLog.exists());
        assertEquals(true, newLog.exists());
        connection.close();
    }

    /**
     * Returns the OBJ column of every row in the table, in the order the query gives them.
     */
    private static List rows(Connection connection, String table) throws Exception {
        List rows = new ArrayList();
        ResultSet rs = connection.createStatement().executeQuery("SELECT OBJ FROM " + table);
        while (rs.next()) {
            rows.add(rs.getObject(1));
        }
        return rows;
    }
}
