package app.storage;

import java.io.Closeable;

import p2.i_2;
import p2.o_2;

/**
 * Extends Closeable, so callers should close it, for example with try-with-resources, when done.
 */
public interface RecordStore extends Closeable {

  int getVersion();

  Iterable<o_2> listTables();

  Iterable<Row> findRows(o_2 table);

  long countRows(o_2 table);

  boolean hasTable(o_2 table);

  Row insertRow(o_2 table, i_2 row);

  void insertRows(Iterable<Row> rows);

  void updateRows(Iterable<Row> rows);

  void deleteById(o_2 table, long _id);
}
