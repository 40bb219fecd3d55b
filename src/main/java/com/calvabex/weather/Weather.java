package com.calvabex.weather;

import com.calvabex.model.WeatherDataModel;

/**
 * The weather: its listener for NetworkHelper.getWeather.
 */
public class Weather {

    public interface OnWeatherLoadedListner {
        void onWeatherLoaded(WeatherDataModel weatherDataModel);

        void onErrorInWeatherLoad();
    }
}
