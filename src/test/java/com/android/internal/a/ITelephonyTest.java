/*
 * Checks a round trip through ITelephony's Stub and Proxy under Robolectric: gY's true result
 * comes back, a single gZ call runs once on the stub, and asInterface(null) gives null.
 */
package com.android.internal.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ITelephonyTest {

    @Test
    public void proxyCarriesBothCallsAcrossTransact() throws RemoteException {
        final int[] ended = {0};
        ITelephony.Stub binder = new ITelephony.Stub() {
            @Override
            public boolean gY() {
                return true;
            }

            @Override
            public void gZ() {
                ended[0]++;
            }

            @Override
            public android.os.IBinder asBinder() {
                return this;
            }
        };
        // The Stub never makes an attachInterface call, so queryLocalInterface finds nothing and
        // asInterface returns a Proxy. That makes both calls go through transact and onTransact
        // inside the test process.
        ITelephony proxy = ITelephony.Stub.asInterface(binder);
        assertTrue(proxy != binder);
        assertTrue(proxy.gY());
        proxy.gZ();
        assertEquals(1, ended[0]);
        assertNull(ITelephony.Stub.asInterface(null));
    }
}
