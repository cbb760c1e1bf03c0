/*
 * Prints an arrow line to standard output around each call to a native method declared in the
 * net.almevan packages. While FRPGlobals reports safe-mode recovery, it also passes
 * JNITrackFactory.trackCall a BEFORE or AFTER mark, together with the OS family and the feature
 * label from JNITrackFactory.toFeature. Each mark overwrites the last, so a BEFORE left as the
 * final mark shows which native call a run never returned from. The aspect is a single instance,
 * built in the static initializer and handed out by aspectOf.
 */
package net.almevan.frp.engine.utils;

import net.almevan.frp.engine.FRPGlobals;
import net.almevan.util.Platform;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;

/**
 * Aspect whose advice prints every traced call and, during safe-mode recovery, saves a BEFORE or
 * AFTER mark for it through JNITrackFactory. The build weaves it into every call of a native method
 * (aspectj-maven-plugin); ajc ignores advice methods named ajc$..., hence the plain names.
 */
@Aspect
public class TraceEngineNativeCalls {
    private static Throwable ajc$initFailureCause;
    public static TraceEngineNativeCalls ajc$perSingletonInstance;

    @Before("call(native * net.almevan..*(..))")
    public void beforeNativeCall(JoinPoint.StaticPart jp)
    {
        System.out.println("--> " + jp.getSignature());
        
        FRPGlobals globals = FRPGlobals.getInstance();
        if (globals.isSafeModeRecovery()) { 
            JNITrackFactory.getInstance().trackCall(Platform.get_OSFamily(),
                    JNITrackFactory.toFeature(jp.getSignature().toShortString()),
                    "BEFORE " + jp.getSignature().toShortString());
        }
    }
    
    @After("call(native * net.almevan..*(..))")
    public void afterNativeCall(JoinPoint.StaticPart jp)
    {
        System.out.println("<-- " + jp.getSignature());
        FRPGlobals globals = FRPGlobals.getInstance();
        if (globals.isSafeModeRecovery()) {
            JNITrackFactory.getInstance().trackCall(Platform.get_OSFamily(),
                    JNITrackFactory.toFeature(jp.getSignature().toShortString()),
                    "AFTER " + jp.getSignature().toShortString());
        }
    }

    TraceEngineNativeCalls() {
    }

    public static TraceEngineNativeCalls aspectOf() {
        // If the static initializer failed, the instance stays null and the stored cause is
        // attached to this exception.
        if (ajc$perSingletonInstance == null) {
            throw new NoAspectBoundException("net_almevan_frp_engine_utils_TraceEngineNativeCalls", ajc$initFailureCause);
        }
        return ajc$perSingletonInstance;
    }

    public static boolean hasAspect() {
        return ajc$perSingletonInstance != null;
    }

    private static void ajc$postClinit() {
        ajc$perSingletonInstance = new TraceEngineNativeCalls();
    }

    static {
        try {
            ajc$postClinit();
        } catch (java.lang.Throwable ajc$initFailureCauseAsThrowable) {
            ajc$initFailureCause = ajc$initFailureCauseAsThrowable;
        }
    }
}
