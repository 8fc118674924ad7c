/*
 * Thin helpers over org.json and Gson. They turn a JSON object string into a map of its top-level
 * entries, serialize any object to JSON text, and test whether a string parses as a JSON object.
 */
package com.mobie.lib_tool.util;

import android.text.TextUtils;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * @Title: Json工具類
 */
public class JsonUtil {

    /**
     * Only top-level keys are copied. Nested values stay as JSONObject or JSONArray, and JSON null
     * stays as JSONObject.NULL. Any exception while parsing returns null rather than an empty map.
     */
    public static Map<String,Object> getMapForJson(String jsonStr){
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(jsonStr);

            Iterator<String> keyIter= jsonObject.keys();
            String key;
            Object value;
            Map<String,Object> valueMap = new HashMap<>();
            while( keyIter.hasNext()){
                key = keyIter.next();
                value = jsonObject.get(key);
                valueMap.put(key, value);
            }
            return valueMap;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static  String toJsonStr(Object object){
        Gson gson = new Gson();
        return  gson.toJson(object);
    }

    /**
     * Only an object counts: a valid array such as "[1,2]" fails the JSONObject constructor and
     * returns false.
     */
    public static  boolean isGoodJson(String json) {
        if(TextUtils.isEmpty(json))
            return false;
        try {
            new JSONObject(json);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

}
