/*
 * Lists TitledItem rows for selection. Each row shows a circular logo loaded from the item's
 * subtitle, the item's title and a navigation arrow, and a tap hands the item to the fragment's
 * CompanySelectedListener. The list can mix Company objects with other TitledItem types, and the
 * placeholder image tells them apart.
 */
package ar.com.raltarex.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import android.support.v7.recyclerview.R;
import ar.com.raltarex.db.Company;
import ar.com.raltarex.db.TitledItem;
import ar.com.raltarex.fragments.CompanyListFragment;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class CompanyAdapter extends RecyclerView.Adapter<CompanyAdapter.CompanyViewHolder> {

    /**
     * Holds Company and other TitledItem types alike; the adapter tells them apart only with
     * instanceof.
     */
    private final List<TitledItem> companies;
    private final Context context;
    private final CompanyListFragment.CompanySelectedListener listener;

    public CompanyAdapter(final Context context, final List<TitledItem> companies,
                          final CompanyListFragment.CompanySelectedListener listener) {
        this.context = context;
        this.companies = companies;
        this.listener = listener;
    }

    @Override
    public CompanyAdapter.CompanyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_company, parent, false);
        return new CompanyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final CompanyAdapter.CompanyViewHolder holder, int position) {
        TitledItem item = companies.get(position);
        int placeholder = R.drawable.placeholder_logo;
        // Visibility is reset on every bind so a recycled row always shows the arrow and hides the
        // checkbox; INVISIBLE keeps the checkbox's space in the layout.
        holder.checkbox.setVisibility(View.INVISIBLE);
        holder.arrow.setVisibility(View.VISIBLE);
        // Any item that is not a Company gets the user placeholder instead of the generic logo.
        if (!(item instanceof Company)) {
            placeholder = R.drawable.placeholder_user_logo;
        }
        // The subtitle is used as the image URL here. When it is null, the placeholder is set
        // directly so a recycled row drops its old logo.
        if (item.getSubtitle() != null) {
            Picasso.with(context)
                    .load(item.getSubtitle())
                    .noFade()
                    .fit()
                    .centerCrop()
                    .placeholder(placeholder)
                    .into(holder.logo);
        } else {
            holder.logo.setImageResource(placeholder);
        }
        holder.title.setText(item.getTitle());
    }

    @Override
    public int getItemCount() {
        return companies.size();
    }

    public class CompanyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        protected CircleImageView logo;
        protected TextView title;
        protected CheckBox checkbox;
        protected ImageView arrow;

        public CompanyViewHolder(View itemView) {
            super(itemView);
            logo = (CircleImageView) itemView.findViewById(R.id.logo);
            title = (TextView) itemView.findViewById(R.id.title);
            checkbox = (CheckBox) itemView.findViewById(R.id.checkbox);
            arrow = (ImageView) itemView.findViewById(R.id.arrow);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Passes the item at the row's current position, which may be a Company or another
            // TitledItem.
            listener.onCompanySelected(companies.get(getPosition()));
        }
    }
}
