/*
 * Queues two failure alerts, each pointing at a small job log file, plus one success alert. It
 * then starts the notifier and checks that a local GreenMail SMTP server gets exactly one mail
 * containing both logs and leaving out the success. The run is repeated with the alert frequency
 * stored as "0" and as empty.
 */
package net.almevan.frp.engine.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import javax.mail.internet.MimeMessage;

import net.almevan.frp.config.model.LanMaster;
import net.almevan.frp.config.model.Model;
import net.almevan.frp.config.model.ModelFactory;

import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

public class EmailNotifierThreadTest {

    /** Two failed runs queued in one cycle reach the SMTP server in one mail holding both job logs. */
    @Test(timeout = 60000)
    public void failedJobAlertsAreMailedInOneBatch() throws Exception {
        mailsFailedRuns("0");
    }

    /** The console stores a frequency of 0 typed on its page as an empty one. */
    @Test(timeout = 60000)
    public void emptyFrequencySendsAtOnce() throws Exception {
        mailsFailedRuns("");
    }

    /**
     * The frequency argument is written into the LAN's alert settings as given; the rest of the
     * mail setup is the same for both tests.
     */
    private void mailsFailedRuns(String frequency) throws Exception {
        int port;
        // Binds port 0 to get a free port from the system, then frees it again for GreenMail.
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
            port = s.getLocalPort();
        }
        GreenMail smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", "smtp"));
        smtp.start();
        try {
            Model model = new Model();
            LanMaster lan = new LanMaster();
            lan.setLanID("LAN1");
            lan.setAlertEmailServer("127.0.0.1");
            lan.setSmtpPort(port);
            lan.setAlertFromEmailAddr("frp@localhost");
            lan.setAlertToEmailAddr("admin@localhost");
            lan.setAlertEmailSubj("FRP alert");
            lan.setAlertEmailFreq(frequency);
            // Failure is the alert level, so the success alert queued below must not show up in
            // the mail.
            lan.setAlertEmailLevel(JobAlert.SEVERITY_FAILURE);
            lan.setEmailPassword("");
            model.setLanMaster(lan);
            // FileWriter does not create the etc directory, so it must exist before the model is
            // written.
            new File("etc").mkdirs();
            try (FileWriter out = new FileWriter("etc/configuration.xml")) {
                model.marshal(out);
            }
            // Makes the engine read the file it just wrote; without this the notifier would use
            // whatever model was loaded before.
            ModelFactory.getInstance(false).refresh();

            // Each alert points at a temp file whose text is what the body check looks for, so the
            // mail has to carry the files' contents, not just the alert summary.
            for (String job : new String[] {"first", "second"}) {
                File jobLog = File.createTempFile("job", ".txt");
                Files.write(jobLog.toPath(), ("Job " + job + " failed\n").getBytes());
                JobAlert alert = new JobAlert(JobAlert.SEVERITY_FAILURE, "summary");
                alert.setSummaryFilePath(jobLog.getPath());
                EmailNotifierThread.addAlert(alert);
            }
            EmailNotifierThread.addAlert(new JobAlert(JobAlert.SEVERITY_SUCCESS, "Job ok"));
            // The notifier starts only after all three alerts are queued, so they are all in its
            // first cycle.
            EmailNotifierThread notifier = new EmailNotifierThread();
            notifier.start();
            // Waits at most 40 s for one mail, which leaves room inside the 60 s test timeout.
            assertTrue(smtp.waitForIncomingEmail(40000, 1));
            notifier.interrupt();

            MimeMessage[] mails = smtp.getReceivedMessages();
            // A count of one shows both failures went out as one batch, not one mail each.
            assertEquals(1, mails.length);
            assertEquals("FRP alert", mails[0].getSubject());
            String body = GreenMailUtil.getBody(mails[0]);
            assertTrue(body, body.contains("Job first failed") && body.contains("Job second failed"));
            assertTrue(body, !body.contains("Job ok"));
        } finally {
            smtp.stop();
        }
    }
}
