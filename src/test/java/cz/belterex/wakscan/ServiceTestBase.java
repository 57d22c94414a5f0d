package cz.belterex.wakscan;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import erpstub.ErpStub;

/**
 * Runs each test of a job against a fresh stand-in service, started in-process.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServiceTestBase {

    protected ErpStub stub;

    @Before
    public void startService() throws Exception {
        // A new service per test, so data one test changes (orders stored, types emptied) does not
        // carry into the next.
        stub = new ErpStub(0);
    }

    @After
    public void stopService() {
        // @After also runs when a test fails, so the service is always stopped.
        stub.stop();
    }
}
