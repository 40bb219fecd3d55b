package com.calvabex.model;

/**
 * The weather for a zip code, as the weather service's JSON gives it.
 */
public class WeatherDataModel {
    private int zip_code;
    private String city;
    private String temperature;
    private String condition;

    public int getZip_code() {
        return zip_code;
    }

    public void setZip_code(int zip_code) {
        this.zip_code = zip_code;
    }

    public String getCity() {
        return city;
    }

    public String getTemperature() {
        return temperature;
    }

    public String getCondition() {
        return condition;
    }
}
