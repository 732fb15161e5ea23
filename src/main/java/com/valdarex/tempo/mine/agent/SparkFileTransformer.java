/*
 * Rewrites the bytecode of three classes as the JVM loads them and leaves every other class as it
 * was. For each target it parses the incoming bytes with Javassist, injects source into methods
 * chosen by name, and returns the recompiled bytes. The injected code starts a bridge proxy when
 * the submit class's main begins. It closes that proxy after the YARN client stops or cleans its
 * staging directory, and before the third class's exit method runs.
 */
package com.valdarex.tempo.mine.agent;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;

public class SparkFileTransformer implements ClassFileTransformer {

    /**
     * These names use the JVM internal form with slashes, which is how transform receives
     * className.
     */
    private static final String SUBMIT_CLASS_NAME = "org/apache/spark/deploy/SparkSubmit";
    private static final String CLIENT_CLASS_NAME = "org/apache/spark/deploy/yarn/Client";
    private static final String MINE_CLASS_NAME = "com/valdarex/tempo/mine/operator/MineSystem$";

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
                            ProtectionDomain protectionDomain, byte[] classfileBuffer) throws IllegalClassFormatException {
        // Each branch returns its own rewritten bytes, and a failed rewrite falls through to the
        // unchanged buffer at the end.
        if (SUBMIT_CLASS_NAME.equals(className)) {
            CtClass ctclass = null;
            try {
                // The default pool is shared across calls and searches the system class path when
                // the inserted source is compiled.
                ClassPool pool = ClassPool.getDefault();
                ctclass = pool.makeClass(new ByteArrayInputStream(classfileBuffer));
                CtMethod[] methods = ctclass.getDeclaredMethods();
                for(CtMethod method : methods) {
                    // Every declared method named main gets this code, whatever its parameters.
                    if("main".equals(method.getName())) {
                        // The injected code runs before the original body, sets the YARN client
                        // logger to ERROR and then starts the proxy.
                        method.insertBefore("System.out.println(\"Print Main Add By JAVAASSIST © EXAMPLECO.\");" +
                                "org.apache.log4j.Logger.getLogger(\"org.apache.spark.deploy.yarn.Client\").setLevel(org.apache.log4j.Level.ERROR);" +
                                "com.valdarex.tempo.mine.server.sync.proxy.LocalYarnBridgeProxy.start();");
                    }
                }
                // toBytecode writes out the modified class and freezes it in the pool.
                return ctclass.toBytecode();

            } catch (CannotCompileException | IOException e) {
                // Only the message is printed, and the class then loads unmodified.
                System.err.println("Error: " + e.getMessage());
            }
        } else if (CLIENT_CLASS_NAME.equals(className)) {
            CtClass ctclass = null;
            try {
                ClassPool pool = ClassPool.getDefault();
                ctclass = pool.makeClass(new ByteArrayInputStream(classfileBuffer));
                CtMethod[] methods = ctclass.getDeclaredMethods();
                for(CtMethod method : methods) {
                    // Both stop and cleanupStagingDir close the proxy, so close may run more than
                    // once in a single run.
                    if("stop".equals(method.getName())) {
                        // Code added with insertAfter runs when the method returns normally, after
                        // its original body.
                        method.insertAfter("System.out.println(\"Print Stop Add By JAVAASSIST © EXAMPLECO.\");" +
                                "com.valdarex.tempo.mine.server.sync.proxy.LocalYarnBridgeProxy.close();");
                    } else if("cleanupStagingDir".equals(method.getName())) {
                        method.insertAfter("System.out.println(\"Print CleanUp Add By JAVAASSIST © EXAMPLECO.\");" +
                                "com.valdarex.tempo.mine.server.sync.proxy.LocalYarnBridgeProxy.close();");
                    }
                }
                return ctclass.toBytecode();

            } catch (CannotCompileException | IOException e) {
                System.err.println("Error: " + e.getMessage());
            }
        } else if (MINE_CLASS_NAME.equals(className)) {
            CtClass ctclass = null;
            try {
                ClassPool pool = ClassPool.getDefault();
                ctclass = pool.makeClass(new ByteArrayInputStream(classfileBuffer));
                CtMethod[] methods = ctclass.getDeclaredMethods();
                for(CtMethod method : methods) {
                    // Here the proxy is closed before the exit method's own body runs, unlike the
                    // client's hooks, which run after return.
                    if("exit".equals(method.getName())) {
                        method.insertBefore("System.out.println(\"Print Exit Add By JAVAASSIST © EXAMPLECO.\");" +
                                "com.valdarex.tempo.mine.server.sync.proxy.LocalYarnBridgeProxy.close();");
                    }
                }
                return ctclass.toBytecode();

            } catch (CannotCompileException | IOException e) {
                System.err.println("Error: " + e.getMessage());
            }
        }
        // Classes that are not targeted, and rewrites that failed, keep the bytes the JVM
        // supplied.
        return classfileBuffer;
    }
}
