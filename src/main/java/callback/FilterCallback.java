package callback;

import java.util.ArrayList;

import model.FilterCriteria;

/** Applies the client filter. */
public interface FilterCallback {
    void applyFilter(ArrayList<FilterCriteria> criteria);
}
