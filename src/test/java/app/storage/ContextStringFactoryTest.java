/*
 * Runs under Robolectric to check that ContextStringFactory yields the application's package name
 * from a supplied Context, and that EventHandler can be implemented with the transport library's
 * ClientMetrics and LogEventDropped types. The handler test records reports in a list, reads the
 * namespace back from a built session and empties the list on flush.
 */
package app.storage;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.google.android.datatransport.runtime.firebase.transport.ClientMetrics;
import com.google.android.datatransport.runtime.firebase.transport.LogEventDropped;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContextStringFactoryTest {

    @Test
    public void theStorageNameIsThePackageName() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("com.briletro.amber", ContextStringFactory.create(() -> context).get());
    }

    @Test
    public void anEventHandlerTakesTheTransportTypes() {
        List<String> reported = new ArrayList<>();
        EventHandler handler = new EventHandler() {
            public void report(long timeMs, LogEventDropped.Reason type, String message) {
                reported.add(timeMs + " " + type.getNumber() + " " + message);
            }

            public ClientMetrics openSession() {
                return ClientMetrics.newBuilder().setAppNamespace("com.briletro.amber").build();
            }

            public void flush() {
                reported.clear();
            }
        };
        handler.report(5L, LogEventDropped.Reason.CACHE_FULL, "full");
        // The middle field is the reason's protobuf number, which this assertion pins to 2 for
        // CACHE_FULL.
        assertEquals(List.of("5 2 full"), reported);
        assertEquals("com.briletro.amber", handler.openSession().getAppNamespace());
        handler.flush();
        assertEquals(List.of(), reported);
    }
}
