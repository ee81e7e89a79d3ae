/*
 * Renders a list of Institute records, each with its title, address, average rating as text and as
 * stars, a compact review count and a circular icon. The list starts empty, so no rows appear
 * until setInstitutions supplies a list. That call replaces the reference and redraws everything.
 * getItem lets callers read the institute at a row index from the same list.
 */
package app.adapter;

import af.edu.milera.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.Institute;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import org.jetbrains.annotations.NotNull;

// This class is used to show list of the Institutions
public final class InstitutionsAdapter extends RecyclerView.Adapter<InstitutionsAdapter.InstitutionViewHolder> {

    /**
     * Starts as an empty list, so getItemCount returns 0 before the first setInstitutions.
     */
    private List<? extends Institute>       institutions;
    private final LayoutInflater            inflater;

    public InstitutionsAdapter(@NotNull Context context) {
        this.inflater = LayoutInflater.from(context);
        this.institutions = new ArrayList();
    }

    @NotNull
    public final Institute getItem(int index) {
        // An index outside the current list throws IndexOutOfBoundsException.
        return (Institute)this.institutions.get(index);
    }

    public void onBindViewHolder(@NotNull InstitutionViewHolder holder, int position) {
        holder.bind(this.institutions.get(position));
    }

    @NotNull
    public InstitutionViewHolder onCreateViewHolder(@NotNull ViewGroup parent, int viewType) {
        View layoutInflater = this.inflater.inflate(R.layout.list_item_institutions, parent, false);
        return new InstitutionViewHolder(layoutInflater);
    }

    public final void setInstitutions(@NotNull List<? extends Institute> institutions) {
        this.institutions = institutions;
        this.notifyDataSetChanged();
    }

    public int getItemCount() {
        return this.institutions.size();
    }

    final class InstitutionViewHolder extends RecyclerView.ViewHolder {
        private final TextView title;
        private final TextView location;
        private final TextView review;
        private final RatingBar ratingBar;
        private final TextView reviewCount;
        private final ImageView icon;

        public InstitutionViewHolder(@NotNull View itemView) {
            super(itemView);
            View findViewById = itemView.findViewById(R.id.tvInstitutionTitle);
            this.title = (TextView)findViewById;
            findViewById = itemView.findViewById(R.id.tvInstitutionLocation);
            this.location = (TextView)findViewById;
            findViewById = itemView.findViewById(R.id.tvInstitutionReview);
            this.review = (TextView)findViewById;
            findViewById = itemView.findViewById(R.id.rbInstitutionReview);
            this.ratingBar = (RatingBar)findViewById;
            findViewById = itemView.findViewById(R.id.tvInstitutionNumReviews);
            this.reviewCount = (TextView)findViewById;
            findViewById = itemView.findViewById(R.id.ivInstitutionIcon);
            this.icon = (ImageView)findViewById;
        }

        public final void bind(@NotNull Institute institution) {
            this.title.setText(institution.getTitle());
            this.location.setText(institution.getAddress());
            // Locale.ENGLISH keeps a dot as the decimal separator. With one decimal place, an
            // average of 3.76 shows "3.8".
            String format = String.format(Locale.ENGLISH, "%.01f", new Object[]{(float) institution.getReviewsAverage()});
            this.review.setText(format);
            this.ratingBar.setRating((float)institution.getReviewsAverage());
            // Counts of 1000 or more are shown in thousands with one decimal: 1500 gives "(1.5K)"
            // and 12340 gives "(12.3K)". Counts from 1 to 999 are shown as is, such as "(42)".
            // Zero or any negative count shows "(0)".
            if (institution.getCommentsCount() > 0) {
                if (institution.getCommentsCount() >= 1000) {
                    CharSequence charSequence = "(";
                    String format2 = String.format(Locale.ENGLISH, "%.01fK", new Object[]{institution.getCommentsCount() / (double)1000});
                    this.reviewCount.setText(charSequence + format2 + ")");
                } else {
                    this.reviewCount.setText("(" + institution.getCommentsCount() + ")");
                }
            } else {
                this.reviewCount.setText("(0)");
            }
            // Glide runs only when an icon URL is present. The same drawable is shown while
            // loading and on error.
            if (institution.getIconUrl() != null) {
                Glide.with(this.itemView.getContext())
                        .load(institution.getIconUrl())
                        .apply(RequestOptions.circleCropTransform())
                        .placeholder(R.drawable.ic_fields)
                        .error(R.drawable.ic_fields)
               .into(this.icon);
            }
        }
    }
}
