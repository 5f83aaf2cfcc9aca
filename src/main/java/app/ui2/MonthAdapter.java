/*
 * Binds each MonthItem to a row inflated from layout_month, and MonthHolder looks up the single
 * text view once per row.
 */
package app.ui2;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.briletro.amber.R;

import java.util.List;

import model.MonthItem;

/**
 * Lists months with their years. The list is held by reference, not copied.
 */
public class MonthAdapter extends RecyclerView.Adapter<MonthAdapter.MonthHolder> {

    private final List<MonthItem> months;

    public MonthAdapter(List<MonthItem> months) {
        this.months = months;
    }

    @Override
    public int getItemCount() {
        // This reads the shared list at call time, so the caller must notify the adapter after it
        // changes that list.
        return months.size();
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull MonthHolder holder, int position) {
        MonthItem monthItem = months.get(position);
        // Renders the month name and year, e.g. "March (2021)". Concatenation is why SetTextI18n is
        // suppressed.
        holder.monthNameView.setText(monthItem.getMonthName()+" ("+ monthItem.getYear() +")");
    }

    @NonNull
    @Override
    public MonthHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passing false for attachToRoot makes the inflater use the parent's layout params while
        // letting RecyclerView attach the row itself.
        View rowItem = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_month, parent, false);
        return new MonthHolder(rowItem);
    }

    /**
     * A static holder keeps no reference to the adapter and only caches the month text view.
     */
    public static class MonthHolder extends RecyclerView.ViewHolder {
        private final TextView monthNameView;

        public MonthHolder(@NonNull View itemView) {
            super(itemView);
            monthNameView = itemView.findViewById(R.id.txtMonthName);
        }
    }
}
