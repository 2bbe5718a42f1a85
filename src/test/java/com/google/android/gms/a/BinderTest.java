/*
 * Checks the three outcomes of a_2.a_3.a: null gives null, an a_2.a_3 instance comes back as
 * itself, and any other binder is wrapped in b, whose asBinder returns that same binder.
 */
package com.google.android.gms.a;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Binder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BinderTest {

    @Test
    public void nullBinderGivesNull() {
        assertNull(a_2.a_3.a(null));
    }

    @Test
    public void localBinderGivesItsOwnObject() {
        a_2.a_3 local = new a_2.a_3();
        assertSame(local, a_2.a_3.a(local));
    }

    @Test
    public void otherBinderIsWrappedInProxy() {
        Binder remote = new Binder();
        a_2 proxy = a_2.a_3.a(remote);
        assertTrue(proxy instanceof b);
        assertSame(remote, proxy.asBinder());
    }
}
