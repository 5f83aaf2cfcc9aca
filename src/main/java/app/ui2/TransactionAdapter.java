/*
 * Shows call transactions in a RecyclerView with date, time, duration, caller and amount.
 * onBindViewHolder splits each record's date-time string on a space into a date part and a time
 * part. It reorders the date by a "dateFormatDDMM" flag read from the SessionManager for the
 * activity. TransactionHolder caches the five text views once per inflated row.
 */
package app.ui2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import model.CallTransaction;

import com.briletro.amber.R;

import java.util.ArrayList;

import util.ErrorReporter;
import util.SessionManager;

public class TransactionAdapter extends RecyclerView.Adapter<TransactionAdapter.TransactionHolder> {

    private final ArrayList<CallTransaction> transactions;
    /**
     * Used only to get the SessionManager instance while binding.
     */
    private final Activity activity;

    public TransactionAdapter(ArrayList<CallTransaction> transactions, Activity activity) {
        this.transactions = transactions;
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        return transactions.size();
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull TransactionHolder holder, int position) {
        CallTransaction transaction = transactions.get(position);
        // The date-time must have the form "YYYY-MM-DD hh:mm…": the part before the first space is
        // the date, and the part after it is shown as the time. If there is no space, index 1
        // below throws, and a date shorter than 10 characters makes substring throw.
        String date = transaction.getDateTime().split(" ")[0];

        // With the flag set, "YYYY-MM-DD" is shown as "DD-MM-YYYY" from the slices (8,10), (5,7)
        // and (0,4). Otherwise it is shown as "MM-DD-YYYY".
        if (SessionManager.getInstance(activity).getBoolean("dateFormatDDMM")){
            holder.dateView.setText(date.substring(8, 10) + "-" + date.substring(5, 7) + "-" + date.substring(0, 4));
        } else {
            holder.dateView.setText(date.substring(5, 7) + "-" + date.substring(8, 10) + "-" + date.substring(0, 4));
        }

        holder.timeView.setText(transaction.getDateTime().split(" ")[1]);
        holder.durationView.setText(transaction.getDuration());

        // Both branches go through ErrorReporter.formatName with the same argument 6, so
        // "Anonymous" is formatted just like a real caller name.
        if (!transaction.getCaller().isEmpty()) {
            holder.callerView.setText(ErrorReporter.formatName(transaction.getCaller(), 6));
        } else {
            holder.callerView.setText(ErrorReporter.formatName("Anonymous", 6));
        }

        // The amount string is shown after a fixed "$" sign, with no number formatting applied.
        holder.amountView.setText("$"+transaction.getAmount());

    }

    @NonNull
    @Override
    public TransactionHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View rowItem = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_transactions, parent, false);
        return new TransactionHolder(rowItem);
    }

    public class TransactionHolder extends RecyclerView.ViewHolder {
        private final TextView dateView;
        private final TextView timeView;
        private final TextView durationView;
        private final TextView callerView;
        private final TextView amountView;

        public TransactionHolder(@NonNull View itemView) {
            super(itemView);
            dateView = itemView.findViewById(R.id.txtDate);
            timeView = itemView.findViewById(R.id.txtTime);
            durationView = itemView.findViewById(R.id.txtDuration);
            callerView = itemView.findViewById(R.id.txtCaller);
            amountView = itemView.findViewById(R.id.txtBillingAmount);
        }
    }
}
