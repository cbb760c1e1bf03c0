/*
 * Swing window that listens for configuration-server announcements on the network and lists the
 * URLs built from them. The constructor picks an FRP or S2S label from Configurator, builds a
 * label, a list and four buttons, and starts a Receiver on a separate MulticastReceiverLauncher
 * thread with this frame registered as its listener. Each announcement reaches handleRequest(),
 * which turns the host, port and sender address into two config URLs and appends any that are not
 * yet listed. The buttons and a left double-click act on the selected entry: copy it, open it in a
 * browser, clear the list or exit the process.
 */
package net.almevan.frp.config;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.almevan.frp.config.multicast.receiver.MulticastReceiver;
import net.almevan.frp.config.multicast.receiver.Receiver;
import net.almevan.log.Log;

/**
 * <p>Title: Configuration Server Locator</p>
 * <p>Description: This class performs auto-detection of configuration
 * servers on the network</p>
 */
public class ConfigLocator extends JFrame   implements ActionListener,
                                                        MulticastReceiver,
                                                        MouseListener
{

    /**
     * Window size in pixels; the constructor centres a window of this size on the screen.
     */
    private static final int    WIDTH = 450;
    private static final int    HEIGHT = 350;
    /**
     * Action commands that link each button to its branch in actionPerformed().
     */
    private static final String COPY_CLP_ACTION = "COPY_CLP_ACTION";
    private static final String EXIT_ACTION = "EXIT_ACTION";
    private static final String CLEAR_ACTION = "CLEAR_ACTION";
    private static final String LAUNCH_ACTION = "LAUNCH_ACTION";

    private DefaultListModel    listModel = null;
    private JList               list = null;
    private Clipboard           clipbd = null;
    private JLabel              label = null;
    private Log                 log = null;
    private String              appType = null;


    public  ConfigLocator() throws HeadlessException
    {
        log = Log.getLogFor(getClass());
        clipbd = this.getToolkit().getSystemClipboard();
        
        // Only ALMEVAN_FRP is labelled "FRP"; every other application type is shown as "S2S".
        // getApplicationType() also writes the config file.
        if (Configurator.getInstance().getApplicationType().equals(Globals.APP_TYPE_ALMEVAN_FRP)) {
            appType = "FRP";
        }
        else {
            appType = "S2S";
        }
        
        setTitle("Configuration Server Locator");
        Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
        // Centring example: on a 1920 by 1080 screen the window starts at x = (1920-450)/2 = 735
        // and y = (1080-350)/2 = 365.
        int locX = (dim.width - WIDTH)/2;
        int locY = (dim.height - HEIGHT)/2;
        this.setBounds(locX,locY,WIDTH,HEIGHT);
        Container con = getContentPane();

        label = new JLabel();
        label.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
        label.setText("<html>Searching for " + appType + " configuration server.<br> This may take upto 30\tseconds. Please wait...</html>");
        con.add("North",label);

        listModel = new DefaultListModel();
        list = new JList(listModel);
        list.addMouseListener(this);
        con.add("Center",new JScrollPane(list));

        JPanel btnPnl = new JPanel(new FlowLayout());
        JButton btn = new JButton("Copy to Clipboard");
        btn.setActionCommand(COPY_CLP_ACTION);
        btn.addActionListener(this);
        btnPnl.add(btn);
        btn = new JButton("Launch URL");
        btn.setActionCommand(LAUNCH_ACTION);
        btn.addActionListener(this);
        btnPnl.add(btn);
        btn = new JButton("Clear");
        btn.setActionCommand(CLEAR_ACTION);
        btn.addActionListener(this);
        btnPnl.add(btn);
        btn = new JButton("Exit");
        btn.setActionCommand(EXIT_ACTION);
        btn.addActionListener(this);
        btnPnl.add(btn);

        con.add("South",btnPnl);

        try
        {
            // If the receiver cannot be created or started, the error is only logged, and the
            // window stays open with an empty list.
            Receiver receiver = new Receiver();
            receiver.addListener(this);
            MulticastReceiverLauncher frl = new MulticastReceiverLauncher(receiver);
            frl.start();
        }
        catch(Exception e)
        {
            log.error(e.getMessage());
        }


    }

    public static void main(String[] args)
    {

        ConfigLocator listener = new ConfigLocator();
        listener.show();
    }

    public void actionPerformed(ActionEvent e)
    {
        String action = e.getActionCommand(); 

        // Ends the whole JVM, which also stops the receiver thread.
        if (action.equals(EXIT_ACTION)){
            System.exit(0);
        }

        else if(action.equals(COPY_CLP_ACTION))
        {
            String selValue = (String)list.getSelectedValue();
            // The StringSelection is also passed as the clipboard owner, since StringSelection
            // implements ClipboardOwner.
            clipbd.setContents(new StringSelection(selValue),new StringSelection(selValue));
        }
        else if(action.equals(CLEAR_ACTION))
        {
            listModel.clear();
        }
        else if(action.equals(LAUNCH_ACTION))
        {
            String url = (String)list.getSelectedValue();
            if(url == null)
            {
                return;
            }
            if(url.indexOf(";") != -1)
            {
                url = url.substring(0,url.indexOf(";"));
            }
            BrowserControl.displayURL(url);
        }
    }

    /**
     * Reads HOST, PORT and Sender_IP from the announcement map as strings. When no sender IP is
     * given, the host name is resolved instead, and a failed lookup is only printed.
     */
    public boolean handleRequest(Map replicationData)
    {

        String host = (String)replicationData.get("HOST");
        String port = (String)replicationData.get("PORT");
        String ip = (String)replicationData.get("Sender_IP");
        String url = null;

        try{

            if(ip == null)
            {
                ip = InetAddress.getByName(host).getHostAddress();
            }
        }
        catch(UnknownHostException ue)
        {
            ue.printStackTrace();
        }

        url = "http://" + host + ":" + port + "/s2s/config/";
        String IPURL = "http://" + ip + ":" + port + "/s2s/config/";

        // The contains() checks drop repeats, so a server that announces itself many times is
        // listed once; the label changes only when the host-name URL is new.
        if(!listModel.contains(url))
        {
            listModel.addElement(url);
            label.setText("<html>A configuration server was located on your network.<br> " +
                          "The URLs to reach this server are listed below.</html>");
        }
        if(!listModel.contains(IPURL))
        {
            listModel.addElement(IPURL);
        }
        return false;
    }


    /**
     * Runs Receiver.execute() on its own thread, so the constructor returns without waiting for
     * it.
     */
    class MulticastReceiverLauncher extends Thread
    {
        private Receiver receiver = null;

        public MulticastReceiverLauncher(Receiver receiver)
        {
            this.receiver = receiver;
        }

        public void run()
        {
            receiver.execute();
        }
    }

    public void mouseClicked(MouseEvent e)
    {
        int etn = e.getButton();
        int cnt = e.getClickCount();
        // A left-button double-click opens the selected URL, cut at the first semicolon, the same
        // way the Launch URL button does.
        if(cnt == 2 && etn == MouseEvent.BUTTON1)
        {
            String url = (String)list.getSelectedValue() ;
            if(url == null)
            {
                return;
            }
            if(url.indexOf(";") != -1)
            {
                url = url.substring(0,url.indexOf(";"));
            }
            BrowserControl.displayURL(url);
        }
    }
    /**
     * The remaining MouseListener callbacks are required by the interface and do nothing.
     */
    public void mouseEntered(MouseEvent e)
    {
    }
    public void mouseExited(MouseEvent e)
    {
    }
    public void mousePressed(MouseEvent e)
    {
    }
    public void mouseReleased(MouseEvent e)
    {
    }

}
