/*
 * Shows case notes in a ListView row, with the patient name and the note text, and opens the
 * detail screen in edit mode when a row is tapped. getView reuses or inflates the row, fills it
 * from getItem, and sets a listener that calls openCaseHistory with that note.
 */
package app.ui2;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.briletro.amber.R;
import com.briletro.amber.ui.activity.CaseHistoryDetailActivity;

import java.util.List;

import model.CaseNote;

public class CaseNotesAdapter extends ArrayAdapter<CaseNote> {

    final Activity activity;

    public CaseNotesAdapter(Activity activity, List<CaseNote> caseNotes)
    {
        // The resource id is 0 because getView inflates its own layout and never uses
        // ArrayAdapter's default view.
        super(activity, 0, caseNotes);
        this.activity = activity;
    }

    /**
     * The detail screen receives the note's name, note text and username, with "from" set to
     * "edit".
     */
    private void openCaseHistory(CaseNote caseNote, View v) {
        Intent caseHistoryIntent = new Intent(activity, CaseHistoryDetailActivity.class);
        caseHistoryIntent.putExtra("name", caseNote.getName());
        caseHistoryIntent.putExtra("from", "edit");
        caseHistoryIntent.putExtra("note", caseNote.getNote());
        caseHistoryIntent.putExtra("username", caseNote.getUsername());
        activity.startActivity(caseHistoryIntent);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View view, @NonNull ViewGroup parent) {
        // getItem can return null, and the getName call below would then throw, so every list
        // entry has to be non-null.
        CaseNote caseNote = getItem(position);

        // A recycled convertView is reused, so every field below is set on each call to replace
        // the old row's values.
        if (view == null) {
            view = LayoutInflater.from(getContext())
                    .inflate(R.layout.layout_notes_item, parent, false);
        }

        TextView txtName = view.findViewById(R.id.textPatientName);
        TextView txtNote = view.findViewById(R.id.textCaseNotes);
        LinearLayout linearLayout = view.findViewById(R.id.llCaseHistory);

        if (!caseNote.getName().isEmpty()) {
            txtName.setText(caseNote.getName());
        } else {
            // An empty name falls back to the localized "anonymous" string resource.
            txtName.setText(activity.getString(R.string.anonymous));
        }
        txtNote.setText(caseNote.getNote());


        // The listener is replaced on each call, so a reused row opens the note it now shows.
        linearLayout.setOnClickListener(v -> {
            // open case history detail activity
            openCaseHistory(caseNote, v);
        });
        return view;
    }
}
