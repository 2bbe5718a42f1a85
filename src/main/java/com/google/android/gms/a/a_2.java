/*
 * Declares a binder interface for the IObjectWrapper descriptor. Its nested a_3 registers itself
 * under that descriptor, and a_3.a turns an IBinder into an a_2.
 */
package com.google.android.gms.a;

import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.internal.adv;

public interface a_2 extends IInterface {

    public class a_3 extends adv implements a_2 {

        public static a_2 a(IBinder ibinder) {
            // A null binder gives null; a binder in the same process returns its local object
            // directly, and any other binder is wrapped in b.
            if (ibinder == null) {
                return null;
            }
            IInterface iinterface = ibinder.queryLocalInterface("com.google.android.gms.dynamic.IObjectWrapper");
            if (iinterface instanceof a_2) {
                return (a_2) iinterface;
            } else {
                return new b(ibinder);
            }
        }

        public a_3() {
            super();
            attachInterface(this, "com.google.android.gms.dynamic.IObjectWrapper");
        }
    }
}
