/*
 * Drives a company search screen: with an empty search box it pages through all companies and
 * shows category groups, and with text it waits 850 ms after the last keystroke and then pages
 * through results for that query. Both modes share loadNextPage, which picks currentPage or
 * searchPage by isSearching, fetches 20 companies per request and feeds them through
 * onCompaniesLoaded into one CompanySearchAdapter, while reaching the bottom of the nested scroll
 * view asks for the next page. isLoading keeps one page request in flight, and isLastPage stops
 * paging once a page does not hold exactly 20 items. The map opens from FilterItem events on the
 * EventBus, Enter in the search bar, the suggestion row and the map menu item.
 */
package ar.com.raltarex.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import android.support.v7.recyclerview.R;
import ar.com.raltarex.activities.map.MapsActivity;
import ar.com.raltarex.adapters.CompanySearchAdapter;
import ar.com.raltarex.adapters.ExpandableCategoryAdapter;
import ar.com.raltarex.adapters.filter.FilterAdapter;
import ar.com.raltarex.adapters.filter.FilterItem;
import ar.com.raltarex.adapters.filter.FilterRepository;
import ar.com.raltarex.db.AppQueries;
import ar.com.raltarex.db.Contact;
import ar.com.raltarex.errors.DexException;
import ar.com.raltarex.errors.DexIoException;
import ar.com.raltarex.net.pojo.CategoryListPojo;
import ar.com.raltarex.net.pojo.CategoryPojo;
import ar.com.raltarex.net.pojo.CompanyPojo;
import ar.com.raltarex.net.pojo.ContactPojo;
import ar.com.raltarex.net.pojo.EntityCategory;
import ar.com.raltarex.services.AnalyticsTracker;
import ar.com.raltarex.views.EmptyRecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SearchFragment extends BaseFragment {
    public static final String TAG = SearchFragment.class.getSimpleName();

    private EmptyRecyclerView companiesList;

    private EditText searchBar;
    /**
     * True while a loadNextPage request is in flight; it returns to false on success, failure or a
     * dropped stale page, so repeated scroll events do not stack requests.
     */
    private boolean isLoading;
    /**
     * Set when the last shown page did not hold exactly 20 companies; handlePage then discards
     * further pages, and a new query clears it.
     */
    private boolean isLastPage;
    private RecyclerView shortcutsList;
    private View shortcutsTitle;
    private View companiesTitle;
    private ProgressBar paginationProgress;
    private View searchOnboarding;

    /**
     * Accumulates every loaded page so filterCompanies can rebuild the filtered view from all of
     * them.
     */
    private List<CompanyPojo> allCompanies;
    /**
     * Replaced by each newly loaded page list, then refilled from allCompanies when
     * filterCompanies runs.
     */
    private List<CompanyPojo> filteredCompanies;
    private CompanySearchAdapter companiesAdapter;
    private RecyclerView categoriesList;

    /**
     * Used only to delay searches: each keystroke cancels the pending callback and posts a new
     * one.
     */
    Handler handler = new Handler();
    /**
     * Page indexes turn into request offsets as page * 20; currentPage serves browsing and
     * searchPage the active query.
     */
    private int currentPage;
    private int searchPage;
    private View suggestionRow;
    private TextView suggestionText;


    /**
     * Name filter last applied by filterCompanies; while it is non-empty, each new page is
     * filtered again in handlePage.
     */
    private String appliedFilter = "";
    /**
     * Text of the search box; empty while browsing, and set to null by loadCompanies once category
     * results arrive.
     */
    private String query;
    private Boolean isSearching = false;

    public static SearchFragment newInstance() {
        return new SearchFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentPage = 1;
        isLastPage = false;
        setHasOptionsMenu(true);
        // Loading starts before the view exists, while the success callback touches views built in
        // onCreateView, so the response must not arrive before the view is built.
        loadCompanies();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the options menu so onCreateOptionsMenu checks again whether the search
        // onboarding panel is visible.
        getBaseActivity().supportInvalidateOptionsMenu();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_search, container, false);
        shortcutsList = (RecyclerView)view.findViewById(R.id.activity_search_options);

        searchBar = (EditText)view.findViewById(R.id.activity_companies_search_bar);
        searchBar.clearFocus();

        searchBar.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String query = s.toString();
                if (TextUtils.isEmpty(query)) {
                    query = "";
                }

                SearchFragment.this.query = query;

                // Emptying the box returns to browsing: the adapter is dropped and loadCompanies
                // fetches the first unfiltered page again.
                if (query.isEmpty()) {
                    isSearching = false;
                    // A null adapter makes onCompaniesLoaded build a fresh list from the next page
                    // instead of appending to the old results.
                    companiesAdapter = null;
                    loadCompanies();
                } else {
                    isSearching = true;
                    // A new query restarts at offset 0 and clears isLastPage, so handlePage does
                    // not discard the first result page.
                    searchPage = 0;
                    isLastPage = false;
                    // Reset companies adapter
                    companiesAdapter = null;
                    categoriesList.setVisibility(View.GONE);
                    final String suggestion = getResources().getString(R.string.suggestion_row, SearchFragment.this.query);
                    suggestionRow.setVisibility(View.VISIBLE);
                    setSearching(true);

                    // Each keystroke cancels the previous pending search, so only text left
                    // unchanged for 850 ms sends a request; e.g. three letters typed 200 ms apart
                    // send one request, 850 ms after the third.
                    handler.removeCallbacksAndMessages(null);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The query is read again when the delay ends, since the box may have
                            // been emptied in the meantime.
                            if (!TextUtils.isEmpty(SearchFragment.this.query)) {
                                loadNextPage();
                                suggestionText.setText(suggestion);
                                suggestionRow.setVisibility(View.VISIBLE);
                                AnalyticsTracker.getInstance(getContext()).trackEvent("Search", "Company List Search", SearchFragment.this.query);
                            }
                        }
                    }, 850);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        searchBar.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-down events with a non-empty query are handled, and returning false
                // lets the EditText still process Back and Enter itself.
                if (event.getAction() == KeyEvent.ACTION_DOWN && !TextUtils.isEmpty(query)) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            searchBar.clearFocus();
                            break;
                        case KeyEvent.KEYCODE_ENTER:
                            // Enter does nothing while the search onboarding panel is on screen.
                            if (searchOnboarding != null && View.GONE != searchOnboarding.getVisibility()) {
                                break;
                            }
                            openMap(query);
                            break;
                        default:
                            break;
                    }
                }
                return false;
            }
        });

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setTitle("");
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));

        getBaseActivity().setSupportActionBar(toolbar);
        getBaseActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The up button shows a back icon on this screen.
        toolbar.setNavigationIcon(R.drawable.ic_menu_back);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        shortcutsList.setAdapter(new FilterAdapter(FilterRepository.getFilters(getContext())));
        shortcutsList.setLayoutManager(layoutManager);

        paginationProgress = (ProgressBar)view.findViewById(R.id.pagination_progress);

        shortcutsTitle = view.findViewById(R.id.activity_search_shortcuts_title);
        companiesTitle = view.findViewById(R.id.activity_search_companies_title);

        // These calls need searchBar, shortcutsTitle and the other views found above, because
        // initSearchOnboarding changes their visibility and focus.
        initSearchOnboarding(view);
        initSuggestionRow(view);
        initScrollListener(view);
        initCompaniesList(view);
        initCategoriesList(view);
        initMapMenuOnboarding(view);

        showWelcomeDialog();

        return view;
    }

    private void showWelcomeDialog() {
        SharedPreferences pref = getBaseActivity().getSharedPreferences("ar.com.raltarex", Context.MODE_PRIVATE);
        // The dialog sets this flag only through its continue button, so until then it is shown
        // again each time this view is created.
        boolean welcomeDialogWasShown = pref.getBoolean("WelcomeDialogWasShown", false);
        if(!welcomeDialogWasShown) {
            WelcomeDialogFragment dialogFragment = new WelcomeDialogFragment();
            dialogFragment.show(getFragmentManager(), "welcome_dialog");
        }
    }

    private void initMapMenuOnboarding(View view) {
        final View onboardingView = view.findViewById(R.id.map_menu_onboarding);
        View closeButton = view.findViewById(R.id.map_menu_onboarding_close);
        final SharedPreferences pref = getBaseActivity().getSharedPreferences("ar.com.raltarex", Context.MODE_PRIVATE);
        // The panel stays visible on every view creation until its close button stores the flag.
        boolean mapMenuOnBoardingWasShown = pref.getBoolean("MapMenuOnBoardingWasShown", false);
        if(mapMenuOnBoardingWasShown) {
            onboardingView.setVisibility(View.GONE);
        }
        else {
            onboardingView.setVisibility(View.VISIBLE);
        }
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pref.edit().putBoolean("MapMenuOnBoardingWasShown", true).apply();
                onboardingView.setVisibility(View.GONE);
            }
        });
    }

    private void initSearchOnboarding(View view) {
        final SharedPreferences pref = getActivity().getSharedPreferences("ar.com.raltarex", Context.MODE_PRIVATE);
        // Unlike the other onboarding flags, this one is written as soon as the panel is shown, so
        // the panel appears once; on later runs searchOnboarding stays null, which other methods
        // test for.
        boolean onboardingWasShown = pref.getBoolean("onboardingWasShown", false);
        if (!onboardingWasShown) {
            searchOnboarding = view.findViewById(R.id.search_onboarding);
            TextView text = (TextView) view.findViewById(R.id.search_onboarding_text);
            View button = view.findViewById(R.id.search_onboarding_button);

            shortcutsTitle.setVisibility(View.GONE);
            searchOnboarding.setVisibility(View.VISIBLE);
            button.setVisibility(View.VISIBLE);

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getContext(), MapsActivity.class);
                    startActivity(intent);
                }
            });

            text.setText(getText(R.string.search_onboarding));
            pref.edit().putBoolean("onboardingWasShown", true).apply();
        } else {
            // Focus goes to the search box only when no onboarding panel is shown.
            searchBar.requestFocus();
        }

    }

    private void initSuggestionRow(View view) {
        suggestionRow = view.findViewById(R.id.suggestions_row_container);
        suggestionText = (TextView) view.findViewById(R.id.suggestion_row_text);
        // The row starts hidden; typing shows it and a successful loadCompanies hides it again.
        suggestionRow.setVisibility(View.GONE);
        suggestionRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openMap(query);
            }
        });
    }

    private void initScrollListener(View view) {
        final NestedScrollView scrollView = (NestedScrollView) view.findViewById(R.id.nested_scrollview);
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // diff is the gap in pixels between the bottom of the scroll content, less the
                // pagination spinner's height, and the bottom of the visible area; e.g. content
                // bottom 2000, spinner 100, view height 1500 and scrollY 400 give 0, so paging
                // starts as the spinner comes into view.
                View view = scrollView.getChildAt(scrollView.getChildCount() - 1);
                int diff = (view.getBottom() - paginationProgress.getHeight() - (scrollView.getHeight() + scrollView
                        .getScrollY()));
                // if diff is zero or below, then the bottom has been reached
                if (diff <= 0 && companiesList.getRecyclerView().getAdapter().getItemCount() >= 20) {
                    // This fires on every scroll change at the bottom once the adapter holds at
                    // least 20 items; the isLoading check in loadNextPage keeps the repeats from
                    // sending duplicate requests.
                    loadNextPage();
                }
            }
        });
    }

    private void initCompaniesList(View view) {
        companiesList = (EmptyRecyclerView) view.findViewById(R.id.recyclerView);

        // Hidden until onCompaniesLoaded has data to show.
        companiesList.setVisibility(View.GONE);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        companiesList.setLayoutManager(layoutManager);

        filteredCompanies = new ArrayList<>();
        allCompanies = new ArrayList<>();
        // An empty starting adapter, replaced or appended to by onCompaniesLoaded.
        companiesAdapter = new CompanySearchAdapter(getContext(), new ArrayList<>(), app);
        companiesList.setAdapter(companiesAdapter);

        // Nested scrolling is turned off so the list scrolls with the outer NestedScrollView,
        // whose scroll listener drives paging.
        ViewCompat.setNestedScrollingEnabled(companiesList.getRecyclerView(), false);
    }

    private void initCategoriesList(View view) {
        categoriesList = (RecyclerView) view.findViewById(R.id.categories_recycler);
        LinearLayoutManager categoryLayoutManager = new LinearLayoutManager(getContext());
        ExpandableCategoryAdapter categoryAdapter = new ExpandableCategoryAdapter(new ArrayList(), app);

        // The categories adapter is attached only when loadCompanies succeeds with categories.
        categoriesList.setLayoutManager(categoryLayoutManager);
        ViewCompat.setNestedScrollingEnabled(categoriesList, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The check avoids registering twice, which EventBus rejects with an exception.
        if(!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        // Unregistering in onStop stops filter events from opening the map while the fragment is
        // not visible.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Receive selected filter and open the map with it
     * @param event
     */
    @Subscribe
    public void onEvent(FilterItem event) {
        // The label of the chosen filter becomes the filter text of the map screen.
        openMap(event.getLabel());
    }

    private void openMap(String filter) {
        startActivity(MapsActivity.createIntent(getContext(), filter));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The map item appears only when the search onboarding panel is absent or hidden;
        // otherwise the search bar takes full width with a right margin.
        if (searchOnboarding == null || searchOnboarding.getVisibility() != View.VISIBLE) {
            MenuItem mapItem = menu.add(getString(R.string.map));
            mapItem.setIcon(R.drawable.icon_map);
            MenuItemCompat.setShowAsAction(mapItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
            mapItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    Intent intent = new Intent(getContext(), MapsActivity.class);
                    startActivity(intent);
                    return false;
                }
            });
        } else {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 0, getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin), 0);
            searchBar.setLayoutParams(params);
        }
    }

    public void onCompaniesLoaded(List<CategoryPojo> categories, List<CompanyPojo> companies) {
        // The page list is sorted in place and then becomes filteredCompanies, while allCompanies
        // keeps a running total of every page.
        Collections.sort(companies);
        allCompanies.addAll(companies);
        filteredCompanies = companies;

        // A null adapter, left by a query change, starts a new list from this page; otherwise the
        // page is appended to the current one.
        if (companiesAdapter == null) {
            companiesAdapter = new CompanySearchAdapter(getContext(), filteredCompanies, app);
        } else {
            companiesAdapter.addCompanies(companies);
        }

        companiesList.setAdapter(companiesAdapter);
        companiesList.setVisibility(View.VISIBLE);
        // Only a page of exactly 20 means more may follow; e.g. 20 items keep the spinner visible,
        // 7 hide it and stop paging. loadCompanies clears the flag again when categories arrive.
        isLastPage = companies.size() != 20;
        if (paginationProgress != null) {
            paginationProgress.setVisibility(isLastPage ? View.GONE : View.VISIBLE);
        }
        isLoading = false;
    }

    private void setSearching(boolean searching) {
        shortcutsTitle.setVisibility(searching ? View.GONE : View.VISIBLE);
        shortcutsList.setVisibility(searching ? View.GONE : View.VISIBLE);
    }


    /**
     * List companies
     */
    public void showCompanies(final List<CompanyPojo> companies) {
        // Browse pages carry no categories, and onCompaniesLoaded does not read its categories
        // argument.
        onCompaniesLoaded(null, companies);
    }

    public void showSearchResults(CategoryListPojo searchResponse) {
        onCompaniesLoaded(searchResponse.getCategories(), searchResponse.getCompanies());
    }

    public void loadCompanies() {
        // The first page uses offset 0 with a size from the entity_pagination_size resource,
        // unlike the fixed 20 in loadNextPage; setting currentPage to 1 makes the next scroll page
        // start at offset 20.
        app.getApi().listCompanies(0, getResources().getInteger(R.integer.entity_pagination_size), new Callback<CategoryListPojo>() {
            @Override
            public void success(CategoryListPojo categoryListPojo, Response response) {
                currentPage = 1;
                // A response that arrives after typing began is ignored, so browse results are not
                // mixed into a search.
                if (!isSearching) {
                    showSearchResults(categoryListPojo);
                    List<CategoryPojo> categories = categoryListPojo.getCategories();
                    if (categories != null) {
                        List<EntityCategory> entityCategories = new ArrayList<>();
                        for (CategoryPojo cat : categories) {
                            entityCategories.add(EntityCategory.FromPojo(cat));
                        }
                        // Show results
                        categoriesList.setAdapter(new ExpandableCategoryAdapter(entityCategories, app));
                        categoriesList.setVisibility(View.VISIBLE);
                        // Clearing query and isLastPage puts the screen back in browse mode and
                        // lets scroll paging continue.
                        query = null;
                        isLastPage = false;
                        suggestionRow.setVisibility(View.GONE);
                        // Show title? title will be hidden when in search mode.
                        if (searchOnboarding != null && searchOnboarding.getVisibility() == View.VISIBLE) {
                            shortcutsTitle.setVisibility(View.GONE);
                        } else {
                            setSearching(false);
                        }
                    } else {
                        categoriesList.setVisibility(View.GONE);
                    }
                }

            }

            @Override
            public void failure(RetrofitError error) {
                Log.e(TAG, "Failure " + error.getMessage());
                // An empty list still runs through onCompaniesLoaded, which shows the list and
                // marks the last page because its size is 0.
                showCompanies(new ArrayList<CompanyPojo>());

                // The toast depends on the cause of the error: one for network trouble and one for
                // no companies found.
                if (error.getCause() instanceof DexIoException) {
                    Toast.makeText(getActivity(), getString(R.string.toast_error_internet_network), Toast.LENGTH_SHORT).show();
                }

                if (error.getCause() instanceof DexException) {
                    Toast.makeText(getActivity(), getString(R.string.toast_error_no_companies_found), Toast.LENGTH_SHORT).show();
                }
            }
        });

    }


    private void loadNextPage() {
        if (!isLoading) {
            // Browsing and searching keep separate page counters, chosen by isSearching.
            int page = 0;
            if (isSearching) {
                page = searchPage;
            } else {
                page = currentPage;
            }
            isLoading = true;
            Log.e("PAGINATE", "AUTOPAGINATING - PAGE: " + page);
            // The query is captured when the request is sent, so handlePage can tell whether the
            // results still match the box; browse requests send null. E.g. searchPage 2 asks for
            // offset 40, count 20.
            final String pageQuery = isSearching ? query : null;
            app.getApi().listCompanies(pageQuery, page * 20, 20, new Callback<List<CompanyPojo>>() {
                @Override
                public void success(final List<CompanyPojo> companies, final Response response) {
                    handlePage(companies, response);
                }

                public synchronized void handlePage(final List<CompanyPojo> companies, final Response response) {
                    // A page for a query the user has since changed is dropped, and the page of the
                    // current search, skipped while this one was loading, is asked for instead.
                    if (!TextUtils.equals(pageQuery, isSearching ? query : null)) {
                        isLoading = false;
                        if (isSearching) loadNextPage();
                        return;
                    }
                    // A page is shown only while the fragment is attached and the end has not been
                    // reached, and the page counters advance only when it is shown.
                    if (isAdded() && !isLastPage) {
                        showCompanies(companies);
                        if (isSearching) {
                            categoriesList.setVisibility(View.GONE);
                            searchPage++;
                        } else {
                            currentPage++;
                        }
                    }

                    // A filter that is already applied is run again so newly added companies are
                    // filtered too.
                    if (!appliedFilter.isEmpty()) {
                        filterCompanies(appliedFilter);
                    }
                    isLoading = false;
                }

                @Override
                public synchronized void failure(RetrofitError error) {
                    // The page counters stay unchanged on failure, so the next scroll at the
                    // bottom asks for the same page again.
                    isLoading = false;
                    Log.e(TAG, "Failure " + error.getMessage());

                    if (error.getCause() instanceof DexIoException) {
                        Toast.makeText(getActivity(), getString(R.string.toast_error_internet_network), Toast.LENGTH_SHORT).show();
                    }

                    if (error.getCause() instanceof DexException) {
                        Toast.makeText(getActivity(), getString(R.string.toast_error_no_companies_found), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }


    private void filterCompanies(final String category) {
        // companiesAdapter is null between a query change and the first page of results, so
        // filtering waits until then.
        if (filteredCompanies == null || companiesAdapter == null) return;

        filteredCompanies.clear();

        if (category.isEmpty()) {
            filteredCompanies.addAll(allCompanies);
            Log.e(TAG, "Refreshing companies");
        } else {
            // Matching is a case-insensitive substring test on the company name; e.g. filter "gas"
            // matches any name containing "GAS".
            for (CompanyPojo company : allCompanies) {
                if (company.getName().toLowerCase().contains(category.toLowerCase())) {
                    filteredCompanies.add(company);
                }
            }

            // Only a non-empty filter gets a new adapter over the filtered list; an empty filter
            // refills the list and keeps the current adapter.
            companiesAdapter = new CompanySearchAdapter(getContext(), filteredCompanies, app);
            companiesList.setAdapter(companiesAdapter);
        }
        addValidCompanies(filteredCompanies);

        // Stored after filtering so handlePage can apply it again to later pages.
        appliedFilter = category;
    }

    private void addValidCompanies(List<CompanyPojo> companies) {
        // Earlier marks are cleared first, so companies from a previous list keep no stale mark,
        // and a company with no contacts is never marked.
        companiesAdapter.clearSelection();
        for (CompanyPojo companyPojo : companies) {
            for (ContactPojo contact : companyPojo.getContacts()) {

                Contact contactDb = AppQueries.findContactByObjectId(app.getDatabase(), contact.getObjectId());
                if (contactDb != null && !contactDb.getPendingAction().equals(Contact.ApiAction.DELETE)) {
                    companiesAdapter.hasValidContact(companyPojo);
                }
                // Only the first contact of each company is checked
                break;
            }
        }
    }

}
