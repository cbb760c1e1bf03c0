package net.almevan.frp.engine;

import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import net.almevan.frp.config.model.CompAdapterDtl;
import net.almevan.frp.config.model.ComputerMaster;
import net.almevan.frp.config.model.DirectoryPair;
import net.almevan.frp.config.model.JobDailySchedule;
import net.almevan.frp.config.model.Job;
import net.almevan.frp.config.model.Connection;
import net.almevan.frp.config.model.LanMaster;
import net.almevan.frp.config.model.Model;
import net.almevan.frp.config.model.ModelFactory;
import net.almevan.frp.engine.model.AddressPort;
import net.almevan.frp.engine.tcp.server.Listener;
import net.almevan.security.PasswordService;

/**
 * The model a console writes into etc/configuration.xml for the nodes of the engine tests: every
 * node is password protected with PASSWORD, stored as its PasswordService hash.
 */
public class NodeModel {

    public static final String PASSWORD = "secret";

    public static final String LAN = "LAN1";

    /** A free port on the given loopback address. */
    public static int freePort(String ip) throws IOException {
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName(ip));
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }

    /** A model whose LAN holds the given computers. */
    public static Model model(ComputerMaster[] computers) {
        LanMaster lan = new LanMaster();
        lan.setLanID(LAN);
        lan.setLanName(LAN.toLowerCase());
        lan.setConsoleHostName("127.0.0.1");
        for (int i = 0; i < computers.length; i++) {
            lan.addComputerMaster(computers[i]);
        }
        Model model = new Model();
        model.setVersion("4.1");
        model.setSequence(System.currentTimeMillis());
        model.setLanMaster(lan);
        return model;
    }

    /** A password-protected computer with one adapter, as AddServer and ServerPassword store it. */
    public static ComputerMaster computer(String hostName, String ip, int port) {
        ComputerMaster computer = new ComputerMaster();
        computer.setHostName(hostName);
        computer.setComputerID(hostName);
        computer.setLanID(LAN);
        computer.setLicense("");
        computer.setVersion("4.1");
        computer.setPassword(PasswordService.getInstance().encrypt(PASSWORD));
        computer.setPasswordProtected(true);
        CompAdapterDtl adapter = new CompAdapterDtl();
        adapter.setLanID(LAN);
        adapter.setComputerID(hostName);
        adapter.setAdapterNum(1);
        adapter.setIPAddress(ip);
        adapter.setPort(port);
        computer.addCompAdapterDtl(adapter);
        return computer;
    }

    /** Starts a listener as the engine's main loop does for a local adapter, and waits until it accepts. */
    public static void listen(String ip, int port) throws Exception {
        Listener.startListening(ip, port);
        for (int i = 0; ; i++) {
            try {
                new Socket(ip, port).close();
                return;
            } catch (IOException notYet) {
                if (i == 50) throw notYet;
                Thread.sleep(100);
            }
        }
    }

    /**
     * This engine as one node on 127.0.0.2 (TCPConnection skips 127.0.0.1 as a peer), with its
     * model written and its listener started; gives its address.
     */
    public static AddressPort[] startNode() throws Exception {
        String ip = "127.0.0.2";
        int port = freePort(ip);
        write(model(new ComputerMaster[] {computer(FRPRuntime.getHostname(), ip, port)}));
        listen(ip, port);
        return new AddressPort[] {new AddressPort(ip, port)};
    }

    /** This node on 127.0.0.2 and PEER on 127.0.0.3, both served by this engine, with the connection between them. */
    public static void startTwoNodes(Connection connection) throws Exception {
        String localIp = "127.0.0.2", peerIp = "127.0.0.3";
        int localPort = freePort(localIp), peerPort = freePort(peerIp);
        Model model = model(new ComputerMaster[] {computer(FRPRuntime.getHostname(), localIp, localPort), computer("PEER", peerIp, peerPort)});
        model.addConnection(connection);
        write(model);
        listen(localIp, localPort);
        listen(peerIp, peerPort);
    }

    /** Writes etc/configuration.xml and makes the engine read it again. */
    public static void write(Model model) throws Exception {
        FileWriter writer = new FileWriter("etc/configuration.xml");
        model.marshal(writer);
        writer.close();
        ModelFactory.getInstance(false).refresh();
        FRPRuntime.resetConfigSequence();
    }

    /** A connection from computerA to computerB with one active copy job, as JobStruct saves it. */
    public static Connection copyJob(String jobId, String computerA, String computerB, String source, String target,
            JobDailySchedule schedule) {
        String connectionId = jobId + "_CONN";
        Connection connection = new Connection();
        connection.setConnectionID(connectionId);
        connection.setLan1ID(LAN);
        connection.setComputerAID(computerA);
        connection.setLan2ID(LAN);
        connection.setComputerBID(computerB);
        connection.setConnectionIP("");
        connection.setConnectionPort("");
        connection.setWhoConnects("A");
        Job job = new Job();
        job.setJobID(jobId);
        job.setConnectionID(connectionId);
        job.setJobName(jobId.toLowerCase());
        job.setUseBandwidthThrottling("N");
        job.setFileCompression("N");
        job.setFileEncryption("N");
        job.setSyncType("C");
        job.setJobActive("Y");
        schedule.setConnectionID(connectionId);
        schedule.setJobID(jobId);
        schedule.setInterval("1/1/70, 12:00 AM");
        schedule.setPauseEnabled("N");
        job.setJobDailySchedule(schedule);
        DirectoryPair pair = new DirectoryPair();
        pair.setPairID(jobId + "_PAIR");
        pair.setConnectionID(connectionId);
        pair.setJobID(jobId);
        pair.setItemsToInclude("");
        pair.setItemsToExclude("");
        pair.setPath1(source);
        pair.setPath2(target);
        pair.setWithDelete("C");
        job.addDirectoryPair(pair);
        connection.addJob(job);
        return connection;
    }
}
