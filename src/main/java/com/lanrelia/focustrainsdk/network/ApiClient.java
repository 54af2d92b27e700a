/*
 * Sends the SDK's HTTP calls with OkHttp and turns the JSON replies into model objects. Each
 * public method builds a Request for the host returned by FocustrainSDK and enqueues it. It
 * answers through Callback on OkHttp's background thread: onError for transport failures, and
 * onResponse for any reply that arrives, whatever its status code. Parsing is lenient throughout:
 * missing fields fall back to empty strings, zero or false, and malformed JSON gives empty or
 * partly filled results instead of errors.
 */
package com.lanrelia.focustrainsdk.network;

import com.lanrelia.focustrainsdk.FocustrainSDK;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Same flow as publicWatermarks against the private-watermarks path, with the token sent in an
     * Authorization header.
     */
    public static void privateWatermarks(WatermarkRequest watermarkRequest, String token, final Callback<List<Watermark>> callback) {
        OkHttpClient client = new OkHttpClient();
        client.newCall(buildPrivateWatermarksRequest(watermarkRequest, token)).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onError();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // string() reads the whole body; a body that is not a JSON array, such as an error
                // object, reaches onResponse as an empty list.
                String responseText = response.body().string();
                callback.onResponse(parseWatermarks(responseText));
            }
        });
    }

    public static void publicWatermarks(WatermarkRequest watermarkRequest, final Callback<List<Watermark>> callback) {
        OkHttpClient client = new OkHttpClient();
        client.newCall(buildPublicWatermarksRequest(watermarkRequest)).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onError();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseText = response.body().string();
                callback.onResponse(parseWatermarks(responseText));
            }
        });
    }

    /**
     * Posts all statistics as one JSON array and hands the raw Response to the callback unparsed,
     * so the caller sees the status code.
     */
    public static void sendStat(List<Statistic> stats, final Callback<Response> callback) {
        String json = makeJson(stats);
        OkHttpClient client = new OkHttpClient();
        RequestBody body = RequestBody.create(JSON, json);
        Request request = new Request.Builder()
                .url(String.format("https://%s/analytics/track_usage/", FocustrainSDK.getInstance().getApiHost()))
                .post(body)
                .build();
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onError();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                callback.onResponse(response);
            }
        });
    }

    /**
     * The reply's name field, or an empty string if it is absent or unparseable, comes back in a
     * SponsorImageResponse.
     */
    public static void sponsorRequest(String token, final Callback<SponsorImageResponse> callback) {
        OkHttpClient client = new OkHttpClient();
        client.newCall(buildSponsorImageRequest(token)).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onError();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseText = response.body().string();
                callback.onResponse(parseSponsorResponse(responseText));
            }
        });

    }

    /**
     * Builds a GET for api/watermarks with eight query parameters, each rendered by
     * String.valueOf. Latitude 51.5 becomes 51.5, is_square false becomes false, and a null
     * search_query is sent as the text null. HttpUrl percent-encodes the values.
     */
    private static Request buildPublicWatermarksRequest(WatermarkRequest watermarkRequest) {
        HttpUrl url = HttpUrl.parse("https://" + FocustrainSDK.getInstance().getApiHost()).newBuilder()
                .addPathSegment("api")
                .addPathSegment("watermarks")
                .addQueryParameter("is_square", String.valueOf(watermarkRequest.is_square))
                .addQueryParameter("search_query", String.valueOf(watermarkRequest.search_query))
                .addQueryParameter("offset", String.valueOf(watermarkRequest.offset))
                .addQueryParameter("length", String.valueOf(watermarkRequest.length))
                .addQueryParameter("hashtag_2", String.valueOf(watermarkRequest.hashtag2))
                .addQueryParameter("latitude", String.valueOf(watermarkRequest.latitude))
                .addQueryParameter("longitude", String.valueOf(watermarkRequest.longitude))
                .addQueryParameter("max_distance", String.valueOf(watermarkRequest.max_distance)).build();
        return new Request.Builder().url(url).build();
    }

    /**
     * Uses the same eight parameters as the public request, under api/private-watermarks. Adds an
     * Authorization header made of the word token, a space, and the token.
     */
    private static Request buildPrivateWatermarksRequest(WatermarkRequest watermarkRequest, String auth_token) {
        HttpUrl url = HttpUrl.parse("https://" + FocustrainSDK.getInstance().getApiHost()).newBuilder()
                .addPathSegment("api")
                .addPathSegment("private-watermarks")
                .addQueryParameter("is_square", String.valueOf(watermarkRequest.is_square))
                .addQueryParameter("search_query", String.valueOf(watermarkRequest.search_query))
                .addQueryParameter("hashtag_2", String.valueOf(watermarkRequest.hashtag2))
                .addQueryParameter("offset", String.valueOf(watermarkRequest.offset))
                .addQueryParameter("length", String.valueOf(watermarkRequest.length))
                .addQueryParameter("latitude", String.valueOf(watermarkRequest.latitude))
                .addQueryParameter("longitude", String.valueOf(watermarkRequest.longitude))
                .addQueryParameter("max_distance", String.valueOf(watermarkRequest.max_distance)).build();
        return new Request.Builder().url(url).
                addHeader("Authorization", "token " + auth_token).build();
    }

    /**
     * Targets the sponsor_image path with no query parameters and the same token header form.
     */
    private static Request buildSponsorImageRequest(String auth_token) {
        HttpUrl url = HttpUrl.parse("https://" + FocustrainSDK.getInstance().getApiHost()).newBuilder()
                .addPathSegment("sponsor_image")
                .build();
        return new Request.Builder().url(url).
                addHeader("Authorization", "token " + auth_token).build();
    }

    private static String makeJson(String username, String password) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("username", username);
            jsonObject.put("password", password);
        } catch (JSONException e) {
            return "";
        }
        return jsonObject.toString();
    }

    private static AuthResponse parseAuthResponse(String json) {
        AuthResponse authResponse = new AuthResponse();
        try {
            JSONObject jsonObject  = new JSONObject(json);
            authResponse.token = jsonObject.getString("token");
        } catch (JSONException e) {
        }
        return authResponse;
    }

    /**
     * Returns an empty list when the text is not a JSON array.
     */
    private static List<Watermark> parseWatermarks(String json) {
        List<Watermark> list = new ArrayList<>();
        try {
            JSONArray watermarksList = new JSONArray(json);
            list = parseWatermarksList(watermarksList);
        } catch (JSONException e) {
        }
        return list;
    }

    /**
     * Stops at the first element that is not a JSON object and returns the watermarks parsed
     * before it; for an array of object, number, object only the first object is kept.
     */
    private static List<Watermark> parseWatermarksList(JSONArray list) {
        List<Watermark> watermarks = new ArrayList<>();
        try {
            for (int i = 0; i < list.length(); i++) {
                JSONObject watermarkJson = list.getJSONObject(i);
                Watermark watermark = parseWatermark(watermarkJson);
                watermarks.add(watermark);
            }
        } catch (JSONException e) {
        }
        return watermarks;
    }

    /**
     * Every field goes through a getter that defaults on error, so an object missing all keys
     * still yields a Watermark with empty strings, zero coordinates and is_free false; thumbnail
     * is not read from JSON.
     */
    private static Watermark parseWatermark(JSONObject jsonObject) {
        Watermark watermark = new Watermark();
        watermark.id = getString(jsonObject, "id");
        watermark.title = getString(jsonObject, "title");
        watermark.image = getString(jsonObject, "image");
        watermark.latitude = getDouble(jsonObject, "latitude");
        watermark.longitude = getDouble(jsonObject, "longitude");
        watermark.distance = getDouble(jsonObject, "distance");
        watermark.address = getString(jsonObject, "address");
        watermark.message = getString(jsonObject, "message");
        watermark.hashtag1 = getString(jsonObject, "hashtag_1");
        watermark.hashtag2 = getString(jsonObject, "hashtag_2");
        watermark.hashtag3 = getString(jsonObject, "hashtag_3");
        watermark.line1 = getString(jsonObject, "line1");
        watermark.line2 = getString(jsonObject, "line2");
        watermark.details = getString(jsonObject, "details");
        watermark.is_free = getBoolean(jsonObject, "is_free");
        watermark.product_id = getString(jsonObject, "product_id");

        return watermark;
    }

    private static SponsorImageResponse parseSponsorResponse(String json) {
        SponsorImageResponse sponsorResponse = new SponsorImageResponse();
        try {
            JSONObject jsonObject  = new JSONObject(json);
            sponsorResponse.name = getString(jsonObject, "name");
        } catch (JSONException e) {
        }
        return sponsorResponse;
    }

    /**
     * Android's getString coerces non-string values, so a numeric id of 42 becomes the text 42; a
     * missing key yields an empty string.
     */
    private static String getString(JSONObject jsonObject, String name) {
        String str = "";
        try {
            str = jsonObject.getString(name);
        } catch (JSONException e) {

        }
        return str;
    }

    /**
     * Numeric strings such as 12.5 are coerced by getDouble; a missing or non-numeric value yields
     * 0.
     */
    private static double getDouble(JSONObject jsonObject, String name) {
        double value = 0;
        try {
            value = jsonObject.getDouble(name);
        } catch (JSONException e) {

        }
        return value;
    }

    private static int getInt(JSONObject jsonObject, String name) {
        int value = 0;
        try {
            value = jsonObject.getInt(name);
        } catch (JSONException e) {

        }
        return value;
    }

    /**
     * Android's getBoolean also accepts the strings true and false in any case; anything else
     * yields false.
     */
    private static boolean getBoolean(JSONObject jsonObject, String name) {
        boolean value = false;
        try {
            value = jsonObject.getBoolean(name);
        } catch (JSONException e) {
        }
        return value;
    }

    /**
     * Produces one object per statistic in list order, such as id a with photo_count 2 and
     * video_count 0. A JSONException is printed, and the possibly incomplete object is still
     * added.
     */
    private static String makeJson(List<Statistic> stats) {
        JSONArray array = new JSONArray();
        for (Statistic stat : stats) {
            JSONObject object = new JSONObject();
            try {
                object.put("id", stat.id);
                object.put("photo_count", stat.photo_count);
                object.put("video_count", stat.video_count);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            array.put(object);
        }
        return array.toString();
    }

    /**
     * Both methods run on OkHttp's callback thread, not the main thread, so UI work must be posted
     * elsewhere.
     */
    public interface Callback<T> {
        void onResponse(T response);

        void onError();
    }
}
