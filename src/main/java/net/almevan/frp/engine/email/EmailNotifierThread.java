/*
 * Runs a background thread that collects job alerts in a static queue and periodically sends them
 * as one email through SMTPProvider. Other code calls addAlert at any time; every 15 seconds run
 * re-reads the mail settings through refreshEmailProps, checks the send interval, filters queued
 * alerts by the configured severity and joins their text into one message. The queue is shared by
 * all instances and guarded by the EmailNotifierThread class lock, which the synchronized static
 * addAlert also takes. The loop ends when the runtime requests a stop, when interrupt is called,
 * or when any Throwable escapes.
 */
package net.almevan.frp.engine.email;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

import net.almevan.email.SMTPProvider;
import net.almevan.frp.config.model.LanMaster;
import net.almevan.frp.config.model.Model;
import net.almevan.frp.config.model.ModelFactory;
import net.almevan.frp.engine.FRPRuntime;
import net.almevan.frp.engine.utils.Utils;
import net.almevan.log.Log;
import net.almevan.security.TwoWayEncrDecr;

public class EmailNotifierThread extends Thread {
    private boolean stop_requested = false;
    private Log log = Log.getLogFor(EmailNotifierThread.class);
    /**
     * Static, so alerts queued through addAlert are visible to whichever notifier thread is
     * running; alerts stay here while sending is postponed.
     */
    private static List queue = new ArrayList();
    /**
     * Starts at construction time, so the first email waits at least one full frequency interval
     * after the thread is created.
     */
    private long lastSendTime = System.currentTimeMillis();
    /**
     * Remembers whether the server asked for authentication on the last successful send; while
     * false, credentials are not set on new providers.
     */
    private boolean authRequired = true;

    /**
     * Each batch gets at most two send attempts before it is given up.
     */
    private static final int EMAIL_SEND_RETRIES = 2;

    public EmailNotifierThread() {
        setName("EmailNotifier");
    }

    public void run() {
        EmailInfo emailInfo = null;
        boolean run = true;

        try {
            while (!FRPRuntime.isStopRequestPending() && !stop_requested) {
                Utils.pause(15000);

                // Settings are reloaded every cycle, so configuration changes take effect without
                // restarting the thread.
                emailInfo = refreshEmailProps();

                if (emailInfo == null) {
                    // Email server not configured - clear the queue
                    run = false;
                    synchronized (EmailNotifierThread.class) {
                        queue.clear();
                    }
                } else {
                    long currTime = System.currentTimeMillis();
                    long delay = 0;
                    try {
                        // The frequency is in minutes; for example "5" gives 5 × 60000 = 300000
                        // ms, so after a send at time T, alerts wait until T + 300000 ms, checked
                        // every 15 seconds.
                        delay = Integer.parseInt(emailInfo.getFrequency()) * 60000;
                    } catch (NumberFormatException e) {
                        // Frequency unset or not a number counts as 0.
                        log.debug(e.getMessage());
                    }
                    if (currTime < (this.lastSendTime + delay)) {
                        // too soon
                        run = false;
                    }

                    if (queue.isEmpty()) {
                        run = false;
                    }
                }

                // Extract the elements from the queue for the job
                // alerts we require
                Object[] alerts;
                synchronized (EmailNotifierThread.class) {
                    // Copying under the lock lets the loop below iterate without holding it while
                    // addAlert keeps appending.
                    alerts = queue.toArray();
                }
                List tmpArr = new ArrayList();
                if (run) {
                    for (int i = 0; i < alerts.length; i++) {
                        // Keep only the alerts matching the configured
                        // severity level; every alert leaves the queue.
                        JobAlert jobAlert = (JobAlert) alerts[i];
                        String jobSeverity = jobAlert.getSeverity();

                        // Filtering works like a threshold: SUCCESS keeps every alert, ERROR keeps
                        // ERROR and FAILURE alerts, FAILURE keeps only FAILURE alerts, and any
                        // other level keeps none.
                        if (emailInfo.getSeverity().equals(
                                JobAlert.SEVERITY_SUCCESS)) {
                            tmpArr.add(jobAlert);
                        } else if (emailInfo.getSeverity().equals(
                                JobAlert.SEVERITY_ERROR)) {
                            if (jobSeverity.equals(JobAlert.SEVERITY_ERROR)
                                    || jobSeverity
                                            .equals(JobAlert.SEVERITY_FAILURE)) {
                                tmpArr.add(jobAlert);
                            }
                        } else if (emailInfo.getSeverity().equals(
                                JobAlert.SEVERITY_FAILURE)) {
                            if (jobSeverity.equals(JobAlert.SEVERITY_FAILURE)) {
                                tmpArr.add(jobAlert);
                            }
                        }

                        // Removing inside the loop means alerts that do not match the level are
                        // discarded, not kept for later.
                        synchronized (EmailNotifierThread.class) {
                            queue.remove(jobAlert);
                        }
                    }
                }

                // Stops sending when filtering left nothing, even though the queue was drained.
                if (tmpArr.size() < 1) {
                    run = false;
                }

                if (run) {
                    // Time to send the email
                    String message = "";
                    for (int i = 0; i < tmpArr.size(); i++) {
                        // Create the Message
                        JobAlert jobAlert = (JobAlert) tmpArr.get(i);
                        String summaryFilePath = null;

                        if ((summaryFilePath = jobAlert.getSummaryFilePath()) != null) {
                            FileInputStream fis = null;
                            try {
                                // Read the summary into a buffer for sending it
                                // out in the E-mail
                                File inFile = new File(summaryFilePath);
                                fis = new FileInputStream(
                                        inFile);
                                FileChannel inChannel = fis.getChannel();
                                ByteBuffer buf = ByteBuffer
                                        .allocate((int) inChannel.size());
                                inChannel.read(buf);
                                inChannel.close();
                                // The whole summary file is read in one buffer sized from the
                                // channel and decoded with the platform default charset.
                                message += new String(buf.array());
                            } catch (Exception e) {
                                log.error(e.getMessage());
                            } finally {
                                if (fis != null) {
                                    Utils.closeInStream(fis);
                                }
                            }
                        } else {
                            // Each plain message ends on its own line; for example "Job done"
                            // becomes "Job done \n", while "Job done\n" is used unchanged.
                            message += (jobAlert.getMessage().endsWith("\n") ? jobAlert
                                    .getMessage()
                                    : jobAlert.getMessage() + " \n");
                        }
                    }

                    SMTPProvider provider = new SMTPProvider(emailInfo
                            .getEmailSMTP(), emailInfo.getSmtpPort(), emailInfo
                            .isSslEnabled(), emailInfo.getEmailTo(), null,
                            message, emailInfo.getEmailFrom(), emailInfo
                                    .getEmailSubject());

                    boolean authEnabled = emailInfo.isAuthEnabled();

                    int i = 0;
                    while (i < EMAIL_SEND_RETRIES) {
                        // Credentials are set only when enabled in the settings and the last
                        // attempt did not show them to be unneeded.
                        if (authEnabled && authRequired) {
                            // set the AUTH info
                            String userName = emailInfo.getUserName();
                            String password = emailInfo.getPassword();
                            provider.setAuthMethod(SMTPProvider.AUTH_PLAIN);
                            provider.setUsername(userName);
                            provider.setPassword(password);
                        }

                        try {
                            provider.send();
                            // Updating lastSendTime only on success means a failed batch does not
                            // delay the next one; the failed alerts are already out of the queue.
                            authRequired = provider.wasAuthRequired();
                            lastSendTime = System.currentTimeMillis();
                            // The one-minute sleep after a send spaces out emails beyond the
                            // configured frequency; an interrupt here reaches the catch below.
                            Thread.sleep(1 * 60 * 1000);
                            break;
                        } catch (Exception e) {
                            // If this is an interrupted exception, we will stop
                            // processing.
                            if (e instanceof InterruptedException) {
                                // Setting the flag ends the outer loop at its next check, so an
                                // interrupted sleep stops the thread.
                                this.stop_requested = true;
                                break;
                            } else {
                                authRequired = true; // in case it is a new
                                                        // Auth problem
                                log.warn("Failed to send email notification: "
                                        + e.getMessage());
                            }
                        }

                        i++;
                    } // END:while
                }

                // Resets the flag so each cycle starts from the assumption that sending is
                // allowed.
                run = true;
            } // END:while
        } catch (Throwable t) {
            log.error("Error in Email Notification thread: " + t.getMessage());
            log.debug("", t);
        }
    } // END:run

    /**
     * Synchronized on the class, the same lock run uses around the queue.
     */
    public static synchronized void addAlert(JobAlert jobAlert) {
        queue.add(jobAlert);
    }

    /**
     * Returns null when the model factory is absent, when all six address and scheduling fields
     * are null, when all four address fields are empty, or when any exception occurs; run treats
     * null as "not configured" and clears the queue.
     */
    private EmailInfo refreshEmailProps() {
        ModelFactory modelFactory = null;
        Model model = null;
        EmailInfo emailInfo = null;

        try {
            modelFactory = ModelFactory.getInstance(false);

            // The only time modelFactory will be null is during the switch
            // to/from embedded admin.
            // Just return null and things will be ok once everything gets
            // sorted out.
            if (modelFactory == null) {
                return null;
            }

            model = modelFactory.getModel();

            LanMaster lanMaster = null;
            lanMaster = model.getLanMaster();

            emailInfo = new EmailInfo();

            String fromEmailAddr = lanMaster.getAlertFromEmailAddr();
            String smtpServer = lanMaster.getAlertEmailServer();
            String emailSubj = lanMaster.getAlertEmailSubj();
            String emailToAddress = lanMaster.getAlertToEmailAddr();
            String freq = lanMaster.getAlertEmailFreq();
            String level = lanMaster.getAlertEmailLevel();
            boolean authEnabled = lanMaster.getEmailAuthEnabled();
            String userName = lanMaster.getEmailUsername();
            boolean sslEnabled = lanMaster.getSslEnabled();
            int smtpPort = lanMaster.getSmtpPort();

            // if none of these are set, there is no need to even try.
            if (fromEmailAddr == null && smtpServer == null
                    && emailSubj == null && emailToAddress == null
                    && freq == null && level == null) {
                return null;
            }

            if (fromEmailAddr.equals("") && smtpServer.equals("")
                    && emailSubj.equals("") && emailToAddress.equals("")) {
                return null;
            }

            // decrypt the password
            String password = null;
            TwoWayEncrDecr twoWayEncrDecr = null;
            // The stored password is decrypted with a TwoWayEncrDecr keyed by the LAN ID before it
            // is handed to SMTPProvider.
            twoWayEncrDecr = new TwoWayEncrDecr(lanMaster.getLanID());
            twoWayEncrDecr.setLog(log);
            password = lanMaster.getEmailPassword();
            password = twoWayEncrDecr.decrypt(password);

            emailInfo.setEmailFrom(fromEmailAddr);
            emailInfo.setEmailSMTP(smtpServer);
            emailInfo.setEmailSubject(emailSubj);
            emailInfo.setEmailTo(emailToAddress);
            emailInfo.setFrequency(freq);
            emailInfo.setSeverity(level);
            emailInfo.setAuthEnabled(authEnabled);
            emailInfo.setUserName(userName);
            emailInfo.setPassword(password);
            emailInfo.setSslEnabled(sslEnabled);
            emailInfo.setSmtpPort(smtpPort);

        } catch (Exception e) {
            emailInfo = null;
            log.debug(e.getMessage());
        }

        return emailInfo;
    } // END:refreshEmailProps

    /**
     * Setting the flag before interrupting lets the loop exit even when the interrupt arrives
     * outside a sleep.
     */
    public void interrupt() {

        this.stop_requested = true;
        super.interrupt();

    } // END: interrupt

} // END: EmailNotifierThread
