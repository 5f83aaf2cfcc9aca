package app.storage;

public interface EventHandler {

  /**
   * timeMs is a time in milliseconds, given with the event type and message.
   */
  void report(long timeMs, s2.c_2.b_2 type, String message);

  s2.a_2 openSession();

  void flush();

}
