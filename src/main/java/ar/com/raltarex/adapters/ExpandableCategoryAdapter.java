/*
 * Shows companies grouped by category in a two-level list, using the thoughtbot expandable
 * RecyclerView adapter. Each group is an EntityCategory drawn by a CategoryViewHolder. Each child
 * is one of its companies, drawn by a CompanyViewHolder with the same item_company row used for
 * search results. Binding a child also checks the local database for a usable contact, and the
 * holder receives that flag alongside the company.
 */
package ar.com.raltarex.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import android.support.v7.recyclerview.DexApplication;
import android.support.v7.recyclerview.R;
import ar.com.raltarex.db.AppQueries;
import ar.com.raltarex.db.Contact;
import ar.com.raltarex.net.pojo.CompanyPojo;
import ar.com.raltarex.net.pojo.ContactPojo;
import ar.com.raltarex.net.pojo.EntityCategory;
import ar.com.raltarex.views.holders.CategoryViewHolder;
import ar.com.raltarex.views.holders.CompanyViewHolder;

import com.thoughtbot.expandablerecyclerview.ExpandableRecyclerViewAdapter;
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;

import java.util.List;

public class ExpandableCategoryAdapter extends ExpandableRecyclerViewAdapter<CategoryViewHolder, CompanyViewHolder> {

    private final DexApplication application;

    public ExpandableCategoryAdapter(List<EntityCategory> groups, DexApplication application) {
        super(groups);
        this.application = application;
    }

    @Override
    public CategoryViewHolder onCreateGroupViewHolder(ViewGroup parent, int viewType) {
        // Inflate the view
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_entity_category, parent, false);
        // Create the holder
        return new CategoryViewHolder(view);
    }

    @Override
    public CompanyViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
        // Inflate the view
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_company, parent, false);
        // Create the holder
        return new CompanyViewHolder(view);
    }

    @Override
    public void onBindChildViewHolder(CompanyViewHolder holder, int flatPosition, ExpandableGroup group, int childIndex) {
        // The group's items are taken to be CompanyPojo instances. childIndex counts within the
        // group, while flatPosition, the row in the whole list, is not used.
        CompanyPojo company = (CompanyPojo)group.getItems().get(childIndex);
        holder.bind(company, hasValidContact(company));
    }

    @Override
    public void onBindGroupViewHolder(CategoryViewHolder holder, int flatPosition, ExpandableGroup group) {
        // The cast holds because the constructor only takes a list of EntityCategory groups.
        holder.bind((EntityCategory)group);
    }

    /**
     * Same rule as CompanySearchAdapter.hasValidContact: true at the first contact found locally
     * whose pending action is not DELETE, false otherwise, including when the company has no
     * contacts.
     */
    private boolean hasValidContact(CompanyPojo company) {
        for (ContactPojo contact : company.getContacts()) {
            Contact localContact = AppQueries.findContactByObjectId(application.getDatabase(), contact.getObjectId());
            if (localContact != null && !localContact.getPendingAction().equals(Contact.ApiAction.DELETE)) {
                return true;
            }
        }

        return false;
    }

}
