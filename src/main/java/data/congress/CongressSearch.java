/*
 * Searches the congress directory by keyword and parses the results into Congress objects.
 * searchByKeyword fetches a signed response for the keyword endpoint, trying the master server
 * list, and returns only the body after the signature. parseSearchResults then reads its
 * "tCongresses" array the same way the listing parser does, but it also takes the "priv" field and
 * writes nothing to preferences.
 */
package data.congress;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.network.ApiException;
import app.network.NetworkUtils;
import pl.bramevex.euromit2023.R;

public class CongressSearch {

    public static String searchByKeyword(String key, Context context) {
        String[] mSignatureDomains = context.getResources().getStringArray(R.array.master_servers);
        // The keyword is appended to the path as given; when the fetch returns null, that null is
        // returned unchecked.
        String response = NetworkUtils.getStringWithFallback("/availableCon2/resources/entities.tcongresses/keyword/" + key,
                mSignatureDomains, null);

        if (response != null) {
            // A failed signature check throws ApiException instead of returning the text.
            if (!NetworkUtils.verifySignature(context, response)) {
                throw new ApiException("Server response failed authentication.");
            }

            // Keeps the text after the first ';', dropping the signature prefix; if there is no
            // ';', the whole text remains.
            int split = response.indexOf(';');
            response = response.substring(split + 1);
        }

        return response;
    }

    public static ArrayList<Congress> parseSearchResults(String input) throws ParseException, JSONException {
        ArrayList<Congress> result = new ArrayList<>();
        // Dates need a numeric zone offset such as +0200 after the seconds; one bad date throws
        // ParseException, and then no results are returned.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);

        JSONObject json = new JSONObject(input);
        JSONArray listCon = json.getJSONArray("tCongresses");
        for (int i = 0; i < listCon.length(); i++){
            JSONObject jsonResult = listCon.getJSONObject(i);
            Congress d;
            // The first element of a non-empty "ver" array supplies the version; otherwise the
            // version stays null.
            if (jsonResult.has("ver") && jsonResult.getJSONArray("ver").length() > 0) {
                d = new Congress(
                        dateFormatter.parse(jsonResult.getString("startDate")),
                        dateFormatter.parse(jsonResult.getString("endDate")),
                        jsonResult.getString("path"),
                        jsonResult.getInt("id"),
                        jsonResult.getInt("localId"),
                        jsonResult.getString("name"),
                        jsonResult.getString("longname"),
                        jsonResult.getString("place"),
                        jsonResult.getJSONArray("ver").getJSONObject(0).getString("version")
                );
            } else {
                d = new Congress(
                        dateFormatter.parse(jsonResult.getString("startDate")),
                        dateFormatter.parse(jsonResult.getString("endDate")),
                        jsonResult.getString("path"),
                        jsonResult.getInt("id"),
                        jsonResult.getInt("localId"),
                        jsonResult.getString("name"),
                        jsonResult.getString("longname"),
                        jsonResult.getString("place"));
            }
            d.setJson(jsonResult);

            // keyV/valV pairs become the parameter map, with a repeated key keeping its last
            // value; without pairs the map is left null.
            if(jsonResult.has("and_p") && jsonResult.getJSONArray("and_p").length() > 0) {
                JSONArray jsonArrayParams = jsonResult.getJSONArray("and_p");
                HashMap<String, String> params = new HashMap<>(jsonArrayParams.length());
                for (int j = 0; j < jsonArrayParams.length(); j++) {
                    JSONObject jsonParam = jsonArrayParams.getJSONObject(j);
                    params.put(jsonParam.getString("keyV"), jsonParam.getString("valV"));
                }
                d.setParameters(params);
            }

            if(jsonResult.has("icon")) {
                d.setIcon(jsonResult.getString("icon"));
            }

            if(jsonResult.has("banner")) {
                d.setBanner(jsonResult.getString("banner"));
            }

            // Unlike the listing parser, search results also carry the priv value when the entry
            // has one.
            if(jsonResult.has("priv")) {
                d.setPriv(jsonResult.getString("priv"));
            }

            result.add(d);
        }
        return result;
    }
}
