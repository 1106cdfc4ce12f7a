/*
 * Tests the AidLAction binder interface from both sides: Stub dispatch guarded by the interface
 * token, the proxy that asInterface builds for a binder it can only reach through transact, and
 * the fallback to a default implementation when transact fails.
 */
package com.jalridor.guard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AidLActionTest {
    /**
     * The interface token that the stub expects at the head of every call parcel.
     */
    private static final String DESCRIPTOR = "com.jalridor.guard.AidLAction";

    /** The receiving side, as a process that serves startPos implements it. */
    static class Counter extends AidLAction.Stub {
        int calls;
        RuntimeException failure;

        @Override
        public void startPos() {
            calls++;
            if (failure != null) {
                throw failure;
            }
        }
    }

    /** A binder that reaches the stub only through transact, as one from another process does. */
    private static IBinder remote(Binder stub) {
        // An anonymous Binder has no interface attached, so asInterface cannot find a local one in
        // it and must wrap it in a proxy.
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return stub.transact(code, data, reply, flags);
            }
        };
    }

    @Test
    public void stubRunsStartPosOnlyForItsToken() throws Exception {
        Counter stub = new Counter();
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken(DESCRIPTOR);
        // Code 1 is taken as the startPos transaction; readException throws if the stub wrote a
        // failure into the reply.
        assertTrue(stub.transact(1, data, reply, 0));
        reply.readException();
        assertEquals(1, stub.calls);

        Parcel wrong = Parcel.obtain();
        Parcel refused = Parcel.obtain();
        wrong.writeInterfaceToken("another.Interface");
        // A foreign token does not throw here; the stub writes a SecurityException into the reply,
        // and the call count stays at 1.
        stub.transact(1, wrong, refused, 0);
        assertThrows(SecurityException.class, refused::readException);
        assertEquals(1, stub.calls);
    }

    @Test
    public void proxyCarriesStartPosAndItsFailureAcross() throws Exception {
        Counter stub = new Counter();
        // Given the stub itself, asInterface returns the same local object; given null, it returns
        // null.
        assertSame(stub, AidLAction.Stub.asInterface(stub));
        assertNull(AidLAction.Stub.asInterface(null));

        IBinder binder = remote(stub);
        AidLAction proxy = AidLAction.Stub.asInterface(binder);
        assertNotSame(stub, proxy);
        assertSame(binder, proxy.asBinder());
        proxy.startPos();
        assertEquals(1, stub.calls);

        stub.failure = new IllegalStateException("refused");
        // An exception thrown inside startPos is carried back in the reply and rethrown by the
        // proxy.
        assertThrows(IllegalStateException.class, proxy::startPos);
    }

    @Test
    public void proxyFallsBackToTheFirstDefaultWhenTransactFails() throws Exception {
        Counter fallback = new Counter();
        // Only the first non-null default is accepted; null and any later default are refused.
        assertFalse(AidLAction.Stub.setDefaultImpl(null));
        assertTrue(AidLAction.Stub.setDefaultImpl(fallback));
        assertFalse(AidLAction.Stub.setDefaultImpl(new AidLAction.Default()));
        assertSame(fallback, AidLAction.Stub.getDefaultImpl());

        // A plain Binder knows no code 1, so its transact returns false.
        AidLAction.Stub.asInterface(new Binder()).startPos();
        assertEquals(1, fallback.calls);
    }
}
