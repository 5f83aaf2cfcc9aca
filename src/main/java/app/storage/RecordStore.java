/*
 * Storage contract keyed by TransportContext: it lists contexts, counts, finds, inserts, updates
 * and deletes PersistedEvent rows by id, and reports a version number.
 */
package app.storage;

import java.io.Closeable;

import com.google.android.datatransport.runtime.EventInternal;
import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.scheduling.persistence.PersistedEvent;

/**
 * Extends Closeable, so whoever opens a store must close it, for example with try-with-resources.
 */
public interface RecordStore extends Closeable {

  int getVersion();

  Iterable<TransportContext> listTables();

  Iterable<PersistedEvent> findRows(TransportContext table);

  long countRows(TransportContext table);

  boolean hasTable(TransportContext table);

  PersistedEvent insertRow(TransportContext table, EventInternal row);

  void insertRows(Iterable<PersistedEvent> rows);

  void updateRows(Iterable<PersistedEvent> rows);

  void deleteById(TransportContext table, long _id);
}
