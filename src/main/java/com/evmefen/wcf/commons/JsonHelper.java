/*
 * Converts between JSON and Java objects with Gson, and bridges org.json JSONObject/JSONArray and
 * Gson JsonElement trees by round-tripping through a JSON string. Every conversion builds a fresh
 * default Gson through createGson, so no custom type adapters or naming rules apply. Most methods
 * catch failures, log them and return null for single objects, or the elements converted so far
 * for lists. createFromJsonString(String) and toJsonObject do not catch, so parse errors reach the
 * caller.
 */
package com.evmefen.wcf.commons;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonHelper {

    /* ! ------------------------------------------------------------------------------------------- +
    	Use this class to convert JSON to Java Object or back!!!
	+ ---------------------------------------------------------------------------------------------- */

    public static <T> T createFromJsonObject(JSONObject jsonObject, Class<T> clazz) {
        T model = null;
        try {
            // The org.json object is serialized to text and re-parsed by Gson, which matches JSON
            // keys to the fields of clazz.
            Gson gson = createGson();
            String jsonString = jsonObject.toString();
            EOMLog.d("JsonHelper", "CreateFromJson" + jsonString);
            model = gson.fromJson(jsonString, clazz);
        } catch (Exception exc) {
            EOMLog.e("JsonHelper", "Error on parsing " + clazz.getSimpleName() + " json: " + jsonObject.toString() + ". Caused by: " + exc.getMessage());
        }

        return model;
    }

    public static <T> T createFromJsonObjectElement(JsonElement jsonObjectElement, Class<T> clazz) {
        T model = null;
        try {
            Gson gson = createGson();
            // Binds directly from the Gson tree, with no string round trip.
            model = gson.fromJson(jsonObjectElement, clazz);
        } catch (Exception exc) {
            EOMLog.e("JsonHelper", "Error on parsing " + clazz.getSimpleName() + " json: " + jsonObjectElement.toString() + ". Caused by: " + exc.getMessage());
        }

        return model;
    }

    public static <T> ArrayList<T> createFromJsonArray(JSONArray jsonArray, Class<T> clazz) {
        ArrayList<T> list = new ArrayList<T>();
        try {
            Gson gson = createGson();
            String jsonString = jsonArray.toString();
            EOMLog.d("JsonHelper", "CreateFromJson" + jsonString);
            // Elements are bound one at a time, so a failure at element k keeps elements 0 to k-1,
            // e.g. [{ok}, 5, {ok}] for an object class returns a one-item list.
            JsonArray modelArray = new JsonParser().parse(jsonString).getAsJsonArray();
            for (int i = 0; i < modelArray.size(); i++) {
                T model = gson.fromJson(modelArray.get(i), clazz);
                list.add(model);
            }
        } catch (Exception exc) {
            EOMLog.e("JsonHelper", "Error on parsing " + clazz.getSimpleName() + " json: " + jsonArray.toString() + ". Caused by: " + exc.getMessage());
        }

        return list;
    }

    public static <T> List<T> createFromJsonArrayElement(JsonElement jsonArrayElement, Class<T> clazz) {
        ArrayList<T> list = new ArrayList<T>();
        try {
            Gson gson = createGson();
            // A JSON object or JSON null is not an array, so an empty list comes back without any
            // log entry.
            if (jsonArrayElement.isJsonArray()) {
                JsonArray modelArray = (JsonArray) jsonArrayElement;
                for (int i = 0; i < modelArray.size(); i++) {
                    T model = gson.fromJson(modelArray.get(i), clazz);
                    list.add(model);
                }
            }
        } catch (Exception exc) {
            EOMLog.e("JsonHelper", "Error on parsing " + clazz.getSimpleName() + " json: " + jsonArrayElement.toString() + ". Caused by: " + exc.getMessage());
        }


        return list;
    }

    public static JsonElement createFromJsonString(String jsonString) {
        // Malformed text makes the parser throw JsonSyntaxException straight to the caller.
        return new JsonParser().parse(jsonString);
    }

    public static Gson createGson() {
        GsonBuilder gsonBuilder = new GsonBuilder();
        // A default Gson omits null fields when serializing and does no pretty printing.
        return gsonBuilder.create();
    }

    public static <T> T createFromJsonString(String jsonString, Class<T> clazz) {
        T model = null;
        // Null and empty strings both return null without invoking Gson.
        if (jsonString != null) {
            try {
                if (!jsonString.isEmpty()) {
                    Gson gson = createGson();
                    model = gson.fromJson(jsonString, clazz);
                }
            } catch (Exception exc) {
                EOMLog.e("JsonHelper", "Error on parsing " + clazz.getSimpleName() + " json: " + jsonString + ". Caused by: " + exc.getMessage());
            }
        }

        return model;
    }

    public static <T> JsonElement toJSONElement(T object) {
        EOMLog.d(JsonHelper.class.getName(), "toJSONElement");
        JsonElement jsonElement = null;

        if (object != null) {
            try {
                Gson gson = createGson();
                // Serializing with the runtime class rather than T keeps the fields of a subclass
                // even when T is a supertype.
                jsonElement = gson.toJsonTree(object, object.getClass());
            } catch (Exception exc) {
                EOMLog.e("JsonHelper", "Error on toJSONElement for class " + object.getClass().getSimpleName() + ". Caused by: " + exc.getMessage());
            }
        }

        return jsonElement;
    }

    public static <T> String toJSONString(T object) {
        EOMLog.d(JsonHelper.class.getName(), "toJSONString");
        String jsonString = null;

        if (object != null) {
            try {
                Gson gson = createGson();
                jsonString = gson.toJson(object, object.getClass());
            } catch (Exception exc) {
                EOMLog.e("JsonHelper", "Error on toJSONString for class " + object.getClass().getSimpleName() + ". Caused by: " + exc.getMessage());
            }
        }

        return jsonString;
    }

    public static <T> JSONObject toJSONObject(T object) {
        JSONObject json = null;
        try {
            // Goes through Gson text that org.json then re-parses; text that is not an object,
            // such as "[1,2]" from a list, raises JSONException and leaves the result null.
            json = new JSONObject(toJSONString(object));
        } catch (JSONException exc) {
            EOMLog.e("JsonHelper", "Error on toJSONObject for class " + object.getClass().getSimpleName() + ". Caused by: " + exc.getMessage());
        }
        return json;
    }


    public static JsonObject toJsonObject(JSONObject json) {
        // JSONObject.toString always produces an object literal, so the cast below holds.
        JsonElement e = new JsonParser().parse(json.toString());  // JSONObject to JsonElement
        return (JsonObject) e;  // JsonElement to JsonObject
    }
}
