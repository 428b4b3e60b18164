package net.melronex.carrentalchecklist;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import app.checklist.ChecklistSession;
import gateway.GatewayServer;

/**
 * Shared test plumbing: the gateway stand-in on the manifest's port, waiting for the app's
 * background requests, and a session logged in the way IntroActivity and IntroAuthActivity do it.
 */
public final class TestSupport {

    private TestSupport() {
    }

    public static GatewayServer gateway() throws Exception {
        return GatewayServer.start(8765);
    }

    /** Runs the main looper until the condition holds, failing after 30 seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Authenticates the identifier from the device udid and logs the base manager in. */
    public static ChecklistSession login(Context context, String identifier, String udid, String password) throws InterruptedException {
        context.getSharedPreferences("Model", Context.MODE_PRIVATE).edit().putString("UDID", udid).commit();
        ChecklistSession session = ChecklistSession.getInstance();
        AtomicReference<String> result = new AtomicReference<>();
        session.authenticate(context, identifier, (error, ok) -> result.set(error == null ? "ok" : error));
        waitFor(() -> result.get() != null);
        assertTrue(result.get(), "ok".equals(result.get()));
        result.set(null);
        session.login(context, password, (error, ok) -> result.set(error == null ? "ok" : error));
        waitFor(() -> result.get() != null);
        assertTrue(result.get(), "ok".equals(result.get()));
        return session;
    }
}
