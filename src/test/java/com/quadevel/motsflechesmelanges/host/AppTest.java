package com.quadevel.motsflechesmelanges.host;

import java.io.File;
import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.PublisherServer;

/** Base of the app's tests: the stand-in publisher server with the sample content, and the host. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    public static final File CONTENT = new File("stubs/content");

    protected PublisherServer server;
    protected Host host;

    @Before
    public void startServerAndHost() throws IOException {
        server = new PublisherServer(CONTENT);
        host = new Host();
    }

    @After
    public void stopServer() {
        host.end();
        server.stop();
    }
}
