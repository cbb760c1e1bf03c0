package net.almevan.frp.config.model;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.io.StringWriter;

import org.junit.Test;

/** etc/configuration.xml (and what GetModel.do returns) is the Castor-bound Model. */
public class ModelTest {

    @Test
    public void modelSurvivesMarshalAndUnmarshal() throws Exception {
        Model model = new Model();
        model.setSequence(7);
        LanMaster lan = new LanMaster();
        lan.setLanID("LAN1");
        lan.setEmailSMTP("127.0.0.1");
        ComputerMaster node = new ComputerMaster();
        node.setComputerID("C1");
        node.setHostName("nodeA");
        node.addShare("/data");
        lan.addComputerMaster(node);
        model.setLanMaster(lan);
        Connection connection = new Connection();
        connection.setConnectionID("CN1");
        connection.setComputerAID("C1");
        connection.setComputerBID("C2");
        Job job = new Job();
        job.setJobID("J1");
        job.setJobName("nightly");
        connection.addJob(job);
        model.addConnection(connection);

        StringWriter xml = new StringWriter();
        model.marshal(xml);
        Model back = Model.unmarshal(new StringReader(xml.toString()));

        assertEquals(7, back.getSequence());
        assertEquals("LAN1", back.getLanMaster().getLanID());
        assertEquals("nodeA", back.getLanMaster().getComputerMaster(0).getHostName());
        assertEquals("/data", back.getLanMaster().getComputerMaster(0).getShare(0));
        assertEquals("C2", back.getConnection(0).getComputerBID());
        assertEquals("nightly", back.getConnection(0).getJob(0).getJobName());
    }
}
