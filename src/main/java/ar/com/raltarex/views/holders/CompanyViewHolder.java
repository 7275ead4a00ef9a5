/*
 * Binds one CompanyPojo into a search row and reports taps through EventBus. bind stores the
 * company that onClick later posts, so a recycled holder posts the company it was last bound to.
 * The checkbox state is passed in by the caller rather than computed here.
 */
package ar.com.raltarex.views.holders;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import android.support.v7.recyclerview.R;
import ar.com.raltarex.events.CompanyEvent;
import ar.com.raltarex.net.pojo.CompanyPojo;

import com.squareup.picasso.Picasso;
import com.thoughtbot.expandablerecyclerview.viewholders.ChildViewHolder;

import de.hdodenhof.circleimageview.CircleImageView;

import org.greenrobot.eventbus.EventBus;

/**
 * Company row of the search lists. The checkbox is checked when the company already has a usable
 * local contact; tapping the row posts a CompanyEvent for the company.
 */
public class CompanyViewHolder extends ChildViewHolder implements View.OnClickListener {

    protected CircleImageView logo;
    protected TextView title;
    protected CheckBox checkbox;
    protected ImageView arrow;

    private CompanyPojo company;

    public CompanyViewHolder(View itemView) {
        super(itemView);
        logo = (CircleImageView) itemView.findViewById(R.id.logo);
        title = (TextView) itemView.findViewById(R.id.title);
        checkbox = (CheckBox) itemView.findViewById(R.id.checkbox);
        arrow = (ImageView) itemView.findViewById(R.id.arrow);
        // The checkbox only shows state, so taps go to the row.
        checkbox.setClickable(false);
        itemView.setOnClickListener(this);
    }

    public void bind(CompanyPojo company, boolean hasValidContact) {
        this.company = company;
        // Made visible on every bind so the row shows it whatever state the recycled view had.
        checkbox.setVisibility(View.VISIBLE);
        checkbox.setChecked(hasValidContact);
        if (company.getLogo() != null) {
            // A logo URL is loaded by Picasso without a fade, scaled to the view's size and
            // center-cropped, with the placeholder shown until it arrives.
            Picasso.with(itemView.getContext())
                    .load(company.getLogo())
                    .noFade()
                    .fit()
                    .centerCrop()
                    .placeholder(R.drawable.placeholder_logo)
                    .into(logo);
        } else {
            // A missing logo sets the placeholder directly, replacing any image from the row's
            // previous company.
            logo.setImageResource(R.drawable.placeholder_logo);
        }
        title.setText(company.getName());
    }

    @Override
    public void onClick(View view) {
        // The default bus delivers the event, carrying the bound company, to whichever subscribers
        // are registered.
        EventBus.getDefault().post(new CompanyEvent(company));
    }
}
