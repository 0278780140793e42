package com.selvario.quran_alkareem;

import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start command's main(): Robolectric builds its sandbox only through its JUnit runner, so this
 * hands StartApp (or the class named in the first argument) to JUnitCore.
 * Usage: mvn -q test-compile exec:java
 */
public class LaunchMain {
    /**
     * Each run leaves the process through System.exit, so the result code is what exec:java
     * reports.
     */
    public static void main(String[] args) throws Exception {
        // An unknown class name throws ClassNotFoundException here, before JUnit starts.
        Class<?> startClass = Class.forName(args.length > 0 ? args[0] : StartApp.class.getName());
        Result result = new JUnitCore().run(Request.aClass(startClass));
        // JUnitCore.run has no listener attached, so failures are printed here or not at all.
        for (Failure f : result.getFailures()) {
            System.out.println("FAILURE: " + f + "\n" + f.getTrace());
        }
        // the sandbox's looper thread would keep exec:java alive
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
