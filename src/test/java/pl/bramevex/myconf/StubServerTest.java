package pl.bramevex.myconf;

import org.junit.After;
import org.junit.Before;
import stub.StubServer;

/** Base of the tests that run the app against its server stand-in, started on the app's port for each test. */
public abstract class StubServerTest {
    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(StubServer.DEFAULT_PORT);
    }

    @After
    public void stopServer() {
        server.stop();
    }
}
