package pl.bramevex.myconf;

import com.squareup.picasso.PicassoProvider;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import stub.StubServer;

/** Base of the tests that run the app against its server stand-in, started on the app's port for each test. */
public abstract class StubServerTest {
    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        // The device's part: the system starts the manifest's providers before the app; under Robolectric the base
        // starts Picasso's.
        Robolectric.setupContentProvider(PicassoProvider.class);
        server = StubServer.start(StubServer.DEFAULT_PORT);
    }

    @After
    public void stopServer() {
        server.stop();
    }
}
