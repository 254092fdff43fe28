package com.android.internal.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class aTest {

    @Test
    public void proxyCarriesBothCallsAcrossTransact() throws RemoteException {
        final int[] ended = {0};
        a.a_2 binder = new a.a_2() {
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
        a proxy = a.a_2.e(binder);
        assertTrue(proxy != binder);
        assertTrue(proxy.gY());
        proxy.gZ();
        assertEquals(1, ended[0]);
        assertNull(a.a_2.e(null));
    }
}
