/*
 * Supplies walkthrough pages. The first three positions each get their own layout, and every later
 * position shares a generic one. Pages are static, so the EmptyRecord list only sets how many
 * pages exist.
 */
package app.adapter;

import af.edu.milera.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.model.EmptyRecord;

import java.util.List;

public class WalkthroughAdapter extends RecyclerView.Adapter<WalkthroughAdapter.PageViewHolder> {

    public LayoutInflater inflater;
    public List<EmptyRecord> items;

    public WalkthroughAdapter(Context ctx, List<EmptyRecord> items) {
        this.items = items;
        inflater = LayoutInflater.from(ctx);
    }

    @NonNull
    @Override
    public PageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        switch (viewType){
            case 1:
                return new PageViewHolder(inflater.inflate(R.layout.layout_walk_throug_page1, parent, false));
            case 2:
                return new PageViewHolder(inflater.inflate(R.layout.layout_walk_throug_page2, parent, false));

            case 3:
                return new PageViewHolder(inflater.inflate(R.layout.layout_walk_throug_page3, parent, false));

            default:
                return new PageViewHolder(inflater.inflate(R.layout.layout_walk_throug_page, parent, false));

        }
    }

    @Override
    public void onBindViewHolder(@NonNull PageViewHolder holder, int position) {
        EmptyRecord page = items.get(position);
        holder.bind(page);
    }

    public void setItems(List<EmptyRecord> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Positions 0 to 2 map to view types 1 to 3. From position 3 on the type is 0, which
        // onCreateViewHolder turns into the generic layout; for example, position 4 gives type 0.
        switch (position) {
            case 0:
                return 1;
            case 1:
                return 2;
            case 2:
                return 3;
            default:
                return 0;
        }
    }

    public class PageViewHolder extends RecyclerView.ViewHolder {

        public PageViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        /**
         * Left empty because all page content comes from the inflated layout.
         */
        public void bind(EmptyRecord item) {

        }
    }
}
