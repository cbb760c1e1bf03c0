/*
 * Saves jobs through JobStruct into a model that NodeModel writes fresh, with computers A, B and C
 * on 127.0.0.1. Two jobs from A to B share one connection. Saving one of them again with target C
 * moves it to a second connection and leaves the first connection with the other job. A second
 * test checks that two UIDGenerator instances made back to back give different job ids.
 */
package net.almevan.frp.config.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.HashMap;

import net.almevan.frp.config.model.ComputerMaster;
import net.almevan.frp.config.model.Connection;
import net.almevan.frp.config.model.Model;
import net.almevan.frp.config.model.ModelFactory;
import net.almevan.frp.engine.NodeModel;
import net.almevan.util.UIDGenerator;

import org.junit.Test;

/** Jobs as the console's job pages save them into the model. */
public class JobStructTest {

    @Test
    public void jobWhoseTargetChangesLeavesTheOtherJobsOfItsConnection() throws Exception {
        NodeModel.write(NodeModel.model(new ComputerMaster[] {
            NodeModel.computer("A", "127.0.0.1", 1), NodeModel.computer("B", "127.0.0.1", 2), NodeModel.computer("C", "127.0.0.1", 3)}));
        // An empty connection id makes this save start a connection. Its id is then read back as
        // connection 0 and passed to J2, so that J2 joins it.
        job("J1", "B", "").save();
        String shared = ModelFactory.getInstance().getModel().getConnection(0).getConnectionID();
        job("J2", "B", shared).save();
        // Both jobs now belong to the one connection.
        assertEquals(2, ModelFactory.getInstance().getModel().getConnection(0).getJobCount());

        // Same key and connection id, new target: this is the change that has to split J2 off.
        job("J2", "C", shared).save();
        Model model = ModelFactory.getInstance().getModel();
        assertEquals(2, model.getConnectionCount());
        assertEquals("J1", model.getConnection(0).getJob(0).getJobID());
        Connection moved = model.getConnection(1);
        assertEquals("C", moved.getComputerBID());
        assertEquals("J2", moved.getJob(0).getJobID());
        // The moved job's own connection id must follow it to the new connection.
        assertEquals(moved.getConnectionID(), moved.getJob(0).getConnectionID());
    }

    /** Ids made one after the other, as by two saves at once, differ. */
    @Test
    public void idsMadeInTheSameMillisecondDiffer() {
        // Two fresh generators called one right after the other will likely run in the same
        // millisecond.
        assertNotEquals(new UIDGenerator().generateUIDFor("Job"), new UIDGenerator().generateUIDFor("Job"));
    }

    /** A job from A to the given server, of the given connection ("" for a new one). */
    private static JobStruct job(String key, String target, String connectionID) {
        JobStruct job = new JobStruct();
        job.setJob_key(key);
        job.setJob_name(key);
        job.setConnectionID(connectionID);
        // Server keys have the form "<LAN>~<computer>", and every job starts at A.
        job.setSrc_server_key(NodeModel.LAN + "~A");
        job.setDst_server_key(NodeModel.LAN + "~" + target);
        // The remaining fields are fixed values that give an inactive job with an immediate
        // schedule and no run-on days.
        job.setJob_type("C");
        job.setJob_active("N");
        job.setJob_freq_type("IMMED");
        job.setJob_start_year("2030");
        job.setJob_start_month("1");
        job.setJob_start_day("1");
        job.setJob_start_hour("1");
        job.setJob_start_min("0");
        job.setJob_start_ampm("AM");
        job.setJob_except_start_hour("0");
        job.setJob_except_end_hour("0");
        job.setJob_run_on(new HashMap());
        return job;
    }
}
