package ar.com.raltarex.views.holders;

import android.view.View;
import android.widget.TextView;

import android.support.v7.recyclerview.R;
import ar.com.raltarex.net.pojo.EntityCategory;

import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder;

/**
 * Group row of the category list: shows the category title. Tapping it expands or collapses the
 * category's companies.
 */
public class CategoryViewHolder extends GroupViewHolder {

    protected TextView title;

    public CategoryViewHolder(View itemView) {
        super(itemView);
        title = (TextView) itemView.findViewById(R.id.title);
    }

    public void bind(EntityCategory category) {
        title.setText(category.getTitle());
    }
}
