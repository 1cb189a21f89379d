/*
 * Keeps one process-wide forecast list in the Application object; Forecast reads it, and it stays
 * null until setListForecast is called.
 */
package com.obmevia.eltiempo;

import android.app.Application;

import com.obmevia.eltiempo.beans.openWheatherMap.adapter.DayForecast;

import java.util.List;

public class MyApplication extends Application {
    private List<DayForecast> listForecast;

    public List<DayForecast> getListForecast() {
        return listForecast;
    }

    public void setListForecast(List<DayForecast> listForecast) {
        this.listForecast = listForecast;
    }
}
