package com.sollano;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Starts the stub server and points the JVM at it before the first test builds the app, whose
 * HTTP clients take the trust store when they are made (Surefire listener, see pom.xml).
 */
public class StubServerListener extends RunListener {
    @Override
    public void testRunStarted(Description description) {
        StubServerSupport.start();
    }
}
