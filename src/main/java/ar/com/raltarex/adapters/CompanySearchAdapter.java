/*
 * Shows a growable list of company search results in a RecyclerView, using the item list and
 * selection state kept by SelectableAdapter. RecyclerView's create and bind calls go through
 * newViewHolder and bindCompany. Each bind reads the company at its position and asks the local
 * database whether it has a usable contact, and the holder draws the row from both.
 */
package ar.com.raltarex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import android.support.v7.recyclerview.DexApplication;
import android.support.v7.recyclerview.R;
import ar.com.raltarex.db.AppQueries;
import ar.com.raltarex.db.Contact;
import ar.com.raltarex.net.pojo.CompanyPojo;
import ar.com.raltarex.net.pojo.ContactPojo;
import ar.com.raltarex.views.holders.CompanyViewHolder;

import java.util.List;

public class CompanySearchAdapter extends SelectableAdapter<CompanyViewHolder, CompanyPojo> {

    private final Context context;
    private final DexApplication application;

    public CompanySearchAdapter(Context context, List<CompanyPojo> items, DexApplication application) {
        super(items);
        this.context = context;
        this.application = application;
    }

    /**
     * Appends to the shared items list, so that list must accept additions. The notified range
     * starts at the old size: 10 rows plus 5 new ones gives positions 10 to 14.
     */
    public void addCompanies(List<CompanyPojo> companies) {
        int previousSize = items.size();
        items.addAll(companies);
        notifyItemRangeInserted(previousSize, companies.size());
    }

    public CompanyViewHolder newViewHolder(ViewGroup parent, int viewType) {
        // Inflate the view
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_company, parent, false);
        // Create the holder
        return new CompanyViewHolder(view);
    }

    public void bindCompany(CompanyViewHolder holder, int position) {
        CompanyPojo company = items.get(position);
        holder.bind(company, hasValidContact(company));
    }

    /**
     * Looks up each contact of the company in the local database by object id and returns true at
     * the first one that exists there and is not pending DELETE. Contacts missing locally are
     * skipped, and a company with no contacts gives false.
     */
    public boolean hasValidContact(CompanyPojo company) {
        for (ContactPojo contact : company.getContacts()) {
            Contact localContact = AppQueries.findContactByObjectId(application.getDatabase(), contact.getObjectId());
            if (localContact != null && !localContact.getPendingAction().equals(Contact.ApiAction.DELETE)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public CompanyViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return newViewHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(CompanyViewHolder holder, int position) {
        bindCompany(holder, position);
    }

}
