package com.sollano.uu;

import static com.sollano.uu.UiSupport.offline;

import com.sollano.StubServerSupport;

import org.junit.After;
import org.junit.BeforeClass;

/** Screen tests against the stub server: it runs for the class, and each test ends with the network back on. */
public abstract class StubScreenTest {

    @BeforeClass
    public static void startStub() {
        StubServerSupport.start();
    }

    @After
    public void online() {
        offline(false);
    }
}
