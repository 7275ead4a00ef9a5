/*
 * Shows a list of forecasts, one extended_weather_row per ForecastPojo, with a title, an optional
 * icon, an icon label, minimum and maximum temperatures and humidity. RecyclerView's create and
 * bind calls go through newViewHolder and bindWeather. These reach the row views through
 * WeatherViewHolder's getters.
 */
package ar.com.raltarex.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import android.support.v7.recyclerview.R;
import ar.com.raltarex.net.pojo.ForecastPojo;
import ar.com.raltarex.views.WeatherViewHolder;

import java.util.List;

public class WeatherAdapter extends RecyclerView.Adapter<WeatherViewHolder> {

    private final List<ForecastPojo> items;

    public WeatherAdapter(List<ForecastPojo> items) {
        this.items = items;
    }

    public WeatherViewHolder newViewHolder(ViewGroup parent, int viewType) {
        // Inflate the view
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.extended_weather_row, parent, false);
        // Create the holder
        return new WeatherViewHolder(view);
    }

    public void bindWeather(WeatherViewHolder holder, int position) {
        ForecastPojo forecast = items.get(position);

        holder.getTitleView().setText(forecast.getTitle());

        // A resource id of 0 or less means no icon, so a forecast with getIconRes() 0 hides the
        // icon view. A positive id sets the image and makes the view visible again, which a
        // recycled row needs after being hidden.
        if (forecast.getIconRes() > 0) {
            holder.getIconView().setImageResource(forecast.getIconRes());
            holder.getIconView().setVisibility(View.VISIBLE);
        } else {
            holder.getIconView().setVisibility(View.GONE);
        }
        holder.getIconLabelView().setText(forecast.getIconLabel());
        holder.getMinValueView().setText(forecast.getMinTemperature());
        holder.getMaxValueView().setText(forecast.getMaxTemperature());
        holder.getHumidityView().setText(forecast.getHumidity());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public WeatherViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return newViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(WeatherViewHolder holder, int position) {
        bindWeather(holder, position);
    }

}
