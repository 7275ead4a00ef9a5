/*
 * Caches the six child views of an expanded weather row, looked up once by id in the constructor,
 * so a RecyclerView adapter can fill a recycled row through the getters without searching the view
 * tree again. The fields are protected, so subclasses can reach them directly as well as through
 * the getters; nothing here sets text or images.
 */
package ar.com.raltarex.views;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import android.support.v7.recyclerview.R;

public class WeatherViewHolder extends RecyclerView.ViewHolder {

    protected TextView titleView;
    protected ImageView iconView;
    protected TextView iconLabelView;
    protected TextView minValueView;
    protected TextView maxValueView;
    protected TextView humidityView;

    public WeatherViewHolder(View itemView) {
        super(itemView);
        // An id missing from itemView leaves its field null; no check is made here.
        iconView = (ImageView) itemView.findViewById(R.id.expanded_weather_row_icon);
        iconLabelView = (TextView) itemView.findViewById(R.id.expanded_weather_row_icon_label);
        titleView = (TextView) itemView.findViewById(R.id.expanded_weather_row_title);
        minValueView = (TextView) itemView.findViewById(R.id.expanded_weather_row_min_value);
        maxValueView = (TextView) itemView.findViewById(R.id.expanded_weather_row_max_value);
        humidityView = (TextView) itemView.findViewById(R.id.expanded_weather_row_humidity);

    }

    public TextView getTitleView() {
        return titleView;
    }

    public ImageView getIconView() {
        return iconView;
    }

    public TextView getIconLabelView() {
        return iconLabelView;
    }

    public TextView getHumidityView() {
        return humidityView;
    }

    public TextView getMaxValueView() {
        return maxValueView;
    }

    public TextView getMinValueView() {
        return minValueView;
    }
}
