package net.almevan.frp.engine.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

import net.almevan.frp.engine.Engine;
import net.almevan.frp.engine.FRPGlobals;
import net.almevan.frp.engine.FRPRuntime;
import net.almevan.frp.engine.NativeLibLoader;
import net.almevan.posix.FileStatus;
import net.almevan.util.Platform;

import org.junit.Test;

/** Safe mode: the BEFORE/AFTER marks of the woven native calls in ./logs/trace.xml. */
public class JNITrackFactoryTest {

    /** A new process: the next getInstance() reads ./logs/trace.xml again. */
    private static void nextStart() throws Exception {
        Field tracer = JNITrackFactory.class.getDeclaredField("tracer");
        tracer.setAccessible(true);
        tracer.set(null, null);
    }

    @Test
    public void callThatNeverReturnedDisablesItsFeatureAtNextStart() throws Exception {
        assertTrue(FRPGlobals.getInstance().isSafeModeRecovery());
        assertTrue(NativeLibLoader.isPosixLibLoaded());
        JNITrackFactory.getInstance().stop();

        // a native call that returned leaves its AFTER mark (the aspect is woven by the build)
        new FileStatus(".");
        String trace = new String(Files.readAllBytes(Paths.get("logs", TraceRecord.TRACE_FILENAME)));
        assertTrue(trace, trace.contains("AFTER FileStatus.stat("));
        nextStart();
        assertNull(FRPRuntime.getFailedFeature());

        // the mark the advice leaves when the process dies inside File.link
        JNITrackFactory.getInstance().trackCall(Platform.get_OSFamily(), JNITrackFactory.toFeature("File.link(..)"), "BEFORE File.link(..)");
        nextStart();
        assertEquals(JNITrackFactory.POSIX, FRPRuntime.getFailedFeature());
        assertFalse(FRPRuntime.isLinkTranferEnabled());
        Engine.recover();

        // reported at one start only
        JNITrackFactory.getInstance().stop();
        assertNull(FRPRuntime.getFailedFeature());
    }
}
