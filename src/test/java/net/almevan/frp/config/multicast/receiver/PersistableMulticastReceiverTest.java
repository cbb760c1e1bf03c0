/*
 * Checks that a multicast announcement sent over loopback is turned into a saved packet file, and
 * that a console started afterwards sees that file as a live console. The first test deletes the
 * file and picks a free UDP port. It starts a ReceiverThread whose only listener is a
 * PersistableMulticastReceiver, then resends the Sender packet until the file appears. Last, it
 * loads the console class in a class loader of its own and calls its start-up check by reflection,
 * first on the fresh file and then on a file aged two minutes. The second test checks how
 * announcement text is split into pairs.
 */
package net.almevan.frp.config.multicast.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.almevan.frp.config.multicast.Sender;

import org.junit.Test;

/** Helper: a console announcement received on loopback lands in etc/multicast.ser, which the console's start-up check reads. */
public class PersistableMulticastReceiverTest {

    private static final String GROUP = "239.255.0.1";

    @Test
    public void receivedAnnouncementIsSavedAndSeenByConsoleCheck() throws Exception {
        File ser = new File(PersistableMulticastReceiver.SERIALIZED_MULTICAST_FILE);
        // The file is deleted first so that the send loop below waits for a file written by this
        // run, not one left from an earlier run.
        ser.delete();
        // Binding to port 0 lets the system choose a free UDP port; the socket is closed at once
        // so the receiver can bind that port number.
        DatagramSocket probe = new DatagramSocket(0);
        int port = probe.getLocalPort();
        probe.close();
        InetAddress loopback = InetAddress.getByName("127.0.0.1");

        List listeners = new ArrayList();
        listeners.add(new PersistableMulticastReceiver());
        ReceiverThread receiver = new ReceiverThread(new ThreadGroup("test"), "Receiver test", listeners, loopback, GROUP, port);
        receiver.start();

        String packet = Sender.constructPacket();
        byte[] data = packet.getBytes();
        MulticastSocket out = new MulticastSocket();
        out.setInterface(loopback);
        try {
            // Sends at most 50 times, 100 ms apart (about five seconds), and stops as soon as the
            // file exists, because a datagram that reaches the group before the receiver is ready
            // is not delivered again.
            for (int i = 0; i < 50 && !ser.exists(); i++) {
                out.send(new DatagramPacket(data, data.length, InetAddress.getByName(GROUP), port));
                Thread.sleep(100);
            }
        } finally {
            out.close();
            // Interrupting the receiver in the finally block stops it even when a send throws.
            receiver.interrupt();
        }
        // Gives the receiver time to finish writing, since the file can exist before the write is
        // complete.
        Thread.sleep(200);

        Map saved = PersistableMulticastReceiver.getPacket();
        assertEquals("REPL_PKT", saved.get("Sender_ID"));
        // The sender address is the loopback address because the packet went out on the loopback
        // interface.
        assertEquals("127.0.0.1", saved.get("Sender_IP"));

        // The console singleton fixes its listener when first loaded: load it apart, so a console
        // started later by another test in this JVM is not affected
        String[] path = System.getProperty("java.class.path").split(File.pathSeparator);
        URL[] urls = new URL[path.length];
        for (int i = 0; i < path.length; i++) urls[i] = new File(path[i]).toURI().toURL();
        URLClassLoader apart = new URLClassLoader(urls, ClassLoader.getPlatformClassLoader());
        // The property is set only while the separately loaded console runs, and it is cleared in
        // the finally block.
        System.setProperty("JETTY_NO_SHUTDOWN_HOOK", "true");
        try {
            Class server = Class.forName("net.almevan.frp.config.Server", true, apart);
            Object console = server.getMethod("getInstance").invoke(null);
            // getDeclaredMethod together with setAccessible reaches the check even if it is not
            // public.
            Method check = server.getDeclaredMethod("externalServerPresent");
            check.setAccessible(true);
            String found = (String) check.invoke(console);
            // The found string is the failure message, so a mismatch shows the value that came
            // back; its tail is built from the PORT field of the saved packet.
            assertTrue(found, found.endsWith("; http://127.0.0.1:" + saved.get("PORT") + "/s2s/config/"));

            // An announcement older than a minute no longer counts as a live console
            ser.setLastModified(System.currentTimeMillis() - 120000);
            assertNull(check.invoke(console));
        } finally {
            System.clearProperty("JETTY_NO_SHUTDOWN_HOOK");
            apart.close();
            // The file is deleted even when an assertion fails, so later tests start without an
            // announcement.
            ser.delete();
        }
    }

    /** A pair without a value is skipped, and the pairs after it are still read. */
    @Test
    public void pairWithoutValueKeepsTheRest() {
        Map data = new HashMap();
        // LAN_ID has an empty value. HOST and PORT come after it and must still be parsed.
        ReceiverThread.parseData("Sender_ID=REPL_PKT;LAN_ID=;HOST=h;PORT=9", data);
        assertEquals("h", data.get("HOST"));
        assertEquals("9", data.get("PORT"));
    }
}
