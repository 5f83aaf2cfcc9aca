/*
 * Loads the case notes when the view is created. It posts {"action": "getNotes"} to the URL in the
 * list_of_case_histories string and shows the progress holder until a reply or error arrives. On a
 * reply it turns result.data into CaseNote rows shown through a CaseNotesAdapter. An error only
 * hides the progress and leaves the list empty.
 */
package app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.briletro.amber.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import app.ui2.CaseNotesAdapter;
import model.CaseNote;

/**
 * The case-history page: the counsellor's notes, as the case-history screen loads them.
 */
public class HistoryFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_case_history_list, container, false);
        ListView list = view.findViewById(R.id.caseHistoryListView);
        View progress = view.findViewById(R.id.progressBarHolder);
        JSONObject body = new JSONObject();
        try {
            body.put("action", "getNotes");
        } catch (JSONException ignored) {
            // the key is a plain string
        }
        progress.setVisibility(View.VISIBLE);
        Request<JSONObject> request = new JsonObjectRequest(Request.Method.POST, getString(R.string.list_of_case_histories), body,
                response -> {
                    progress.setVisibility(View.GONE);
                    ArrayList<CaseNote> notes = new ArrayList<>();
                    try {
                        JSONObject result = response.getJSONObject("result");
                        JSONArray data = result.getJSONArray("data");
                        // The catch sits outside the loop, so a bad entry stops parsing but keeps
                        // the notes read before it: if the third entry lacks "note", the first two
                        // are still shown.
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject note = data.getJSONObject(i);
                            notes.add(new CaseNote(note.getString("username"), note.getString("name"), note.getString("note")));
                        }
                    } catch (JSONException ignored) {
                        // an answer without notes shows none
                    }
                    // The reply can arrive after the fragment has left its activity, when
                    // getActivity() is null; the list then gets no adapter.
                    if (getActivity() != null) {
                        list.setAdapter(new CaseNotesAdapter(getActivity(), notes));
                    }
                }, error -> progress.setVisibility(View.GONE));
        // A 60000 ms timeout, one retry and a backoff multiplier of 1, so the retry waits 60000 +
        // 60000 × 1 = 120000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1));
        Volley.newRequestQueue(inflater.getContext()).add(request);
        return view;
    }
}
