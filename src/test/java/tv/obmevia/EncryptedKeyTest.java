/*
 * Runs Utils's encrypted key storage against an in-memory AndroidKeyStore provider. The provider
 * is put in again before each test because it is JVM-wide.
 */
package tv.obmevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.obmevia.stubs.AndroidKeyStoreStub;
import tv.obmevia.utils.Utils;

/** The encrypted key storage, with the stand-in for the device's Android Keystore installed as the host's part. */
@RunWith(RobolectricTestRunner.class)
public class EncryptedKeyTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Before
    public void installKeyStore() {
        // Replaces any provider that an earlier sandbox's class loader registered. Keys are in a
        // static map, so a key saved by one test class could still be there.
        AndroidKeyStoreStub.install();
    }

    @Test
    public void savedKeyComesBackAndTheLatestWins() {
        Utils.saveEncryptedKey(context, "first-key");
        Utils.saveEncryptedKey(context, "second-key");
        assertEquals("second-key", Utils.retrieveEncryptedKey(context));
    }

    @Test
    public void neverSavedGivesNull() {
        assertNull(Utils.retrieveEncryptedKey(context));
    }
}
