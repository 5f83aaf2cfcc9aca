package callback;

/** Clears the client filter. */
public interface ResetCallback {
    void clearFilters();
}
