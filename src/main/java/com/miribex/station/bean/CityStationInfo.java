/*
 * Serializable holder for a city (id, short name, full name, pinyin name) and two stations, one
 * labelled home and one labelled work, each with an id, a name and a time string. Values are set
 * and read through plain accessors, and copyInfo overwrites every field of this object from
 * another instance in one step. The city id starts at -1, while both station ids start at Java's
 * default of 0, so an unfilled object reports those values.
 */
package com.miribex.station.bean;

import java.io.Serializable;

public class CityStationInfo implements Serializable {
    
    /**
     * A fixed serial version keeps earlier serialized instances readable while the field layout
     * stays compatible.
     */
    private static final long serialVersionUID = 1L;
    
    //城市的id，默认为-1
    private int city=-1;
    private String city_name;
    private String city_name_full;
    private String city_name_pinyin;
    
    public int getCity() {
        return city;
    }
    
    public void setCity(int city) {
        this.city = city;
    }
    
    public String getCity_name() {
        return city_name;
    }
    
    public void setCity_name(String city_name) {
        this.city_name = city_name;
    }
    
    public String getCity_name_full() {
        return city_name_full;
    }
    
    public void setCity_name_full(String city_name_full) {
        this.city_name_full = city_name_full;
    }
    
    /**
     * The home station id is an int with no explicit default, so it reads 0 until set, unlike the
     * city id.
     */
    private int home_station;
    private String home_station_name;
    private String home_station_time;
    
    /**
     * The work station fields mirror the home ones: an int id that is 0 until set, plus a name and
     * a time string.
     */
    private int work_station;
    private String work_station_name;
    private String work_station_time;
    
    public int getHome_station() {
        return home_station;
    }
    
    public void setHome_station(int home_station) {
        this.home_station = home_station;
    }
    
    public String getHome_station_name() {
        return home_station_name;
    }
    
    public void setHome_station_name(String home_station_name) {
        this.home_station_name = home_station_name;
    }
    
    public String getHome_station_time() {
        return home_station_time;
    }
    
    public void setHome_station_time(String home_station_time) {
        this.home_station_time = home_station_time;
    }
    
    public int getWork_station() {
        return work_station;
    }
    
    public void setWork_station(int work_station) {
        this.work_station = work_station;
    }
    
    public String getWork_station_name() {
        return work_station_name;
    }
    
    public void setWork_station_name(String work_station_name) {
        this.work_station_name = work_station_name;
    }
    
    public String getWork_station_time() {
        return work_station_time;
    }
    
    public void setWork_station_time(String work_station_time) {
        this.work_station_time = work_station_time;
    }

    public String getCity_name_pinyin() {
        return city_name_pinyin;
    }

    public void setCity_name_pinyin(String city_name_pinyin) {
        this.city_name_pinyin = city_name_pinyin;
    }
    
    
    /**
     * Replaces all ten fields with the source's values, nulls included, so the result matches the
     * source exactly. A null argument leaves this object unchanged. Strings are copied by
     * reference, which is enough because Java strings are immutable.
     */
    public void copyInfo(CityStationInfo stationInfo){
        if(stationInfo!=null){
            city = stationInfo.getCity();
            city_name = stationInfo.getCity_name();
            city_name_full = stationInfo.getCity_name_full();
            city_name_pinyin = stationInfo.getCity_name_pinyin();
            home_station = stationInfo.getHome_station();
            home_station_name = stationInfo.getHome_station_name();
            home_station_time = stationInfo.getHome_station_time();
            work_station = stationInfo.getWork_station();
            work_station_name = stationInfo.getWork_station_name();
            work_station_time = stationInfo.getWork_station_time();
        }
    }
}
