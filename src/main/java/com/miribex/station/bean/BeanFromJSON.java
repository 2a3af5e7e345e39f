/*
 * Contract for objects that fill their own fields by parsing a JSON string.
 */
package com.miribex.station.bean;

import org.json.JSONException;

public interface BeanFromJSON {
    public void createBeanFromJSON(String jsonString)throws JSONException;
}
