/*
 * Base class for request handlers. handle looks through the subclass's annotated public methods
 * for one whose HttpMethod value equals the path and returns that method's result. buildResponse
 * wraps a payload in a code/msg/data JSON envelope, with data embedded as JSON.
 */
package com.lanraro.android.sdm.adapter;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class MethodAdapter {

    private Context mContext = null;

    MethodAdapter(Context context) {
        this.mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Gson escapes data as a quoted string; parsing that string back inlines it as raw JSON, e.g.
     * "data":"{\"a\":1}" becomes "data":{"a":1}.
     */
    private String formatJsonString(String jsonString) {
        if (null == jsonString) {
            return null;
        }

        JsonObject response = JsonParser.parseString(jsonString).getAsJsonObject();
        // Data must itself parse as JSON; Gson leaves the key out when data is null, so nothing is
        // re-parsed then.
        if (response.has("data")) {
            response.add("data", JsonParser.parseString(response.get("data").getAsString()));
        }
        return response.toString();
    }

    /**
     * Keeps the default code 0 and msg "success"; e.g. data {"a":1} yields
     * {"code":0,"msg":"success","data":{"a":1}}.
     */
    public String buildResponse(String data) {
        return formatJsonString(new Gson().toJson(new MethodResponse(data)));
    }

    public String buildResponse(int code, String msg, String data) {
        return formatJsonString(new Gson().toJson(new MethodResponse(code, msg, data)));
    }

    public String handle(String path, String bodyString) {

        String responseString = null;

        // getMethods returns only public methods, inherited ones included, in no fixed order, so
        // handlers must be public and paths unique.
        Method[] methods = this.getClass().getMethods();

        for (Method method : methods) {
            HttpMethod annotaion = method.getAnnotation(HttpMethod.class);

            if (null == annotaion) {
                continue;
            }

            if (annotaion.value().equals(path)) {

                try {
                    // The handler gets the body as its only argument and must return a String; if
                    // it throws, the error is printed and null is returned.
                    responseString = (String) method.invoke(this, bodyString);
                } catch (IllegalAccessException | InvocationTargetException e) {
                    e.printStackTrace();
                }
                // Stops at the first path match even when invocation failed.
                break;
            }

        }

        return responseString;

    }

    /**
     * Defaults give code 0, msg "success" and an empty JSON object as data.
     */
    private class MethodResponse {

        @SerializedName("code")
        private int mCode = 0;

        @SerializedName("msg")
        private String mMessage = "success";

        @SerializedName("data")
        private String mData = "{}";

        MethodResponse(int code, String message) {
            this.mCode = code;
            this.mMessage = message;
        }

        MethodResponse(int code, String message, String data) {
            this.mCode = code;
            this.mMessage = message;
            this.mData = data;
        }

        MethodResponse(String data) {
            this.mData = data;
        }

    }
}
