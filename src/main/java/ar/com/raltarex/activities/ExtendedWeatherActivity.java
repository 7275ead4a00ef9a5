/*
 * Shows the forecasts passed in the intent under "LIST" in a vertical RecyclerView, sorted by
 * date, with a toolbar back arrow that acts like the Back key.
 */
package ar.com.raltarex.activities;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import android.support.v7.recyclerview.R;
import ar.com.raltarex.adapters.WeatherAdapter;
import ar.com.raltarex.net.pojo.ForecastPojo;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ExtendedWeatherActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_extended_weather);

        // The "LIST" extra must hold a serializable List of ForecastPojo; the cast is unchecked.
        @SuppressWarnings("unchecked")
        List<ForecastPojo> extendedForecasts = (List<ForecastPojo>) getIntent().getSerializableExtra("LIST");

        // Sorts in place by each forecast's calendar time, earliest first.
        Collections.sort(extendedForecasts, new Comparator<ForecastPojo>() {
            @Override
            public int compare(ForecastPojo lhs, ForecastPojo rhs) {
                return lhs.getCalendar().getTime().compareTo(rhs.getCalendar().getTime());
            }
        });

        WeatherAdapter mAdapter = new WeatherAdapter(extendedForecasts);
        RecyclerView mRecyclerView = (RecyclerView) findViewById(R.id.extended_weather_recycler);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(mAdapter);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationIcon(R.drawable.ic_menu_back);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up goes through Back, returning to the previous screen; returning true marks the event
        // handled.
        onBackPressed();
        return true;
    }
}
