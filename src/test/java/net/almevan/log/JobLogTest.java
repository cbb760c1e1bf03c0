package net.almevan.log;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/** Two job runs open at once, each under the NDC that JobLauncher pushes for its run. */
public class JobLogTest {

    @Test
    public void eachRunsFileHoldsOnlyItsOwnEvents() throws Exception {
        JobLog first = JobLog.getJobLog("FIRST", "1");
        JobLog second = JobLog.getJobLog("SECOND", "1");
        try {
            first.pushContext("FIRST_1");
            first.warn("first run");
            first.popContext();
            second.pushContext("SECOND_1");
            second.warn("second run");
            second.removeContext();
        } finally {
            first.close();
            second.close();
        }
        assertEquals("first run", only(first));
        assertEquals("second run", only(second));
    }

    /** The message of the one line in the run's txt log. */
    private static String only(JobLog log) throws Exception {
        String[] lines = new String(Files.readAllBytes(Paths.get(log.getSummaryFile()))).split("\n");
        assertEquals(1, lines.length);
        return lines[0].substring(lines[0].indexOf(" - ") + 3);
    }
}
