/*
 * Shows a list of credit amount choices, each as a tappable label whose background reflects the
 * item's selected flag. The adapter keeps the backing list by reference. A tap on a label marks
 * that amount selected and passes its adapter position and value to the range listener.
 */
package app.adapter;

import af.edu.milera.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import h.a.a.listener.OnRangeChangeListener;
import app.model.CreditAmount;

import java.util.ArrayList;
import java.util.List;

public class CreditAmountAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public final LayoutInflater inflater;
    public OnRangeChangeListener listener;
    public List<CreditAmount> items = new ArrayList<>();

    public CreditAmountAdapter(Context context, OnRangeChangeListener listener, List<CreditAmount> items) {
        inflater = LayoutInflater.from(context);
        this.listener = listener;
        this.items = items;
    }

    public List<CreditAmount> getItems() {
        return items;
    }

    /**
     * Replaces the list by reference and redraws every row, since no item-level change is
     * computed.
     */
    public void setItems(List<CreditAmount> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        CreditAmount amount = items.get(position);
        // onCreateViewHolder only ever produces this holder type, so in practice every row is
        // bound here.
        if (holder instanceof CreditAmountViewHolder) {
            ((CreditAmountViewHolder) holder).bindAmount(amount);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CreditAmountViewHolder(inflater.inflate(R.layout.list_item_request_credit_amount, parent, false));
    }

    public class CreditAmountViewHolder extends RecyclerView.ViewHolder {
        public View customAmountLayout;
        public View backgroundLayout;
        public TextView amountText;

        public CreditAmountViewHolder(View itemView) {
            super(itemView);
            customAmountLayout = itemView.findViewById(R.id.layoutCustomAmount);
            backgroundLayout = itemView.findViewById(R.id.layoutBackgroundAmount);
            amountText = itemView.findViewById(R.id.tvAmount);
        }

        public void bindAmount(CreditAmount amount) {
            amountText.setText(amount.getLabel());
            // The background is chosen only at bind time, so a selected flag changed later shows
            // once the row is rebound.
            if (amount.isSelected())
                backgroundLayout.setBackgroundResource(R.drawable.shape_bg_gray_rounded_white_with_blue_stroke);
            else
                backgroundLayout.setBackgroundResource(R.drawable.shape_bg_square_rounded_with_orange_border);
            // The click handler is set again on every bind, so it always refers to the amount
            // currently bound to this recycled holder.
            amountText.setOnClickListener(v -> {
                amount.setSelected(true);
                amountText.setVisibility(View.VISIBLE);
                // The listener is optional; when it is null a tap only sets the flag and the
                // visibility.
                if (listener != null)
                    listener.onRangeChanged(getAdapterPosition(), amount.getValue());
            });
        }
    }
}
