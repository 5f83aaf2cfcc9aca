/*
 * Contract for reporting a millisecond timestamp with a LogEventDropped.Reason and a message,
 * opening a session that yields ClientMetrics, and flushing.
 */
package app.storage;

import com.google.android.datatransport.runtime.firebase.transport.ClientMetrics;
import com.google.android.datatransport.runtime.firebase.transport.LogEventDropped;

public interface EventHandler {

  void report(long timeMs, LogEventDropped.Reason type, String message);

  ClientMetrics openSession();

  void flush();

}
