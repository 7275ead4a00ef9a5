/*
 * Keeps one static list of map filter items, filled on the first call that passes a non-null
 * Context. The labels come from string resources and the icons from drawable resources. Every
 * caller gets the same list instance.
 */
package ar.com.raltarex.adapters.filter;

import android.content.Context;

import android.support.v7.recyclerview.R;

import java.util.ArrayList;
import java.util.List;

public final class FilterRepository {

    /**
     * Shared by all callers for the life of the process; labels stay as they were resolved at
     * first load.
     */
    private static final List<FilterItem> filters = new ArrayList<FilterItem>();

    public static List<FilterItem> getFilters(final Context context) {
        // With a null context and an empty list, the empty list is returned and loading waits for
        // a later call.
        if (filters.isEmpty() && context != null) {
            loadFilters(context);
        }
        return filters;
    }

    private static void loadFilters(final Context context) {
        // The order added here is the order the filters are listed in.
        filters.add(new FilterItem(context.getString(R.string.map_filter_bank), R.drawable.map_filter_bank));
        filters.add(new FilterItem(context.getString(R.string.map_filter_locksmith), R.drawable.map_filter_locksmith));
        filters.add(new FilterItem(context.getString(R.string.map_filter_pharmacy), R.drawable.map_filter_pharmacy));
        filters.add(new FilterItem(context.getString(R.string.map_filter_hospital), R.drawable.map_filter_hospital));
        filters.add(new FilterItem(context.getString(R.string.map_filter_bakery), R.drawable.map_filter_bakery));
        filters.add(new FilterItem(context.getString(R.string.map_filter_hairdresser), R.drawable.map_filter_hairdresser));
        filters.add(new FilterItem(context.getString(R.string.map_filter_restaurant), R.drawable.map_filter_restaurant));
        filters.add(new FilterItem(context.getString(R.string.map_filter_taxi), R.drawable.map_filter_taxis));
    }
}
