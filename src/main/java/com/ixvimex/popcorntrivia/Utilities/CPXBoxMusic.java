/*
 * Looks up a track on a music web service and hands its preview URL and browser link to a caller.
 * Construction starts a chain of callbacks: an OAuth client-credentials POST saves the token, and
 * its callback runs search. The search callback saves the matching tracks and runs getDeepLink,
 * whose callback saves the preview URL and calls returnValue. Each step reads the fields set by
 * the step before, and a missing token or a JSON or encoding error ends the chain without calling
 * the listener.
 */
package com.ixvimex.popcorntrivia.Utilities;

import android.provider.Settings;

import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CPXBoxMusic {
    String serviceauth = "https://datamarket.accesscontrol.windows.net/v2/OAuth2-13";
    String serviceapi = "https://music.xboxlive.com/1/content";

    String clientId = "YOUR_CLIENT_ID";
    String clientSecret = "YOUR_CLIENT_SECRET";
    String scope = "http://music.xboxlive.com";
    String grantType = "client_credentials";

    String token;
    String previewLink;
    String browserLink;

    JSONArray theTracks;
    String searchTerm;

    private final TaskListener taskListener;

    /**
     * The listener and search term are stored before functionAuth starts the chain, because later
     * callbacks read both.
     */
    public CPXBoxMusic(String pSearchTerm, TaskListener pLlistener) {
        taskListener = pLlistener;
        searchTerm = pSearchTerm;
        token = "";
        functionAuth();
        previewLink = "";
        browserLink = "";
    }


    /**
     * Posts the four form fields to the auth endpoint. A response with access_token saves the
     * token and starts search; any other response clears the token, nothing further runs and the
     * listener is never called.
     */
    public void functionAuth() {
        HashMap<String, String> params = new HashMap<>();
        params.put("client_id", clientId);
        params.put("client_secret", clientSecret);
        params.put("scope", scope);
        params.put("grant_type", grantType);

        CPLibrary.GeneratePostCall authorizeOnGroove = new CPLibrary.GeneratePostCall(serviceauth, new CPLibrary.GeneratePostCall.TaskListener() {
            @Override
            public void onFinished(String result) {
                try {
                    JSONObject jsonRes = new JSONObject(result);
                    if (jsonRes.has("access_token")) {
                        token = jsonRes.getString("access_token");
                        search();
                    } else {
                        token = "";
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        authorizeOnGroove.execute(params);
    }


    /**
     * Both values are URL-encoded as UTF-8, and the token follows "Bearer+", where the plus
     * decodes to a space. A response without Tracks.Items throws JSONException, which is printed
     * and ends the chain.
     */
    public void search() {
        String searchterm = searchTerm;
        try {
            final String theSearchURL = this.serviceapi + "/music/search";
            final String parameters = "q=" + URLEncoder.encode(searchterm, "utf-8") + "&accessToken=Bearer+" + URLEncoder.encode(this.token, "utf-8");

            CPLibrary.GenerateGetCall callMusic = new CPLibrary.GenerateGetCall(theSearchURL, new CPLibrary.GenerateGetCall.TaskListener() {
                @Override
                public void onFinished(String result) {
                    try {
                        JSONObject theResults = new JSONObject(result);
                        theTracks = theResults.getJSONObject("Tracks").getJSONArray("Items");
                        getDeepLink();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            callMusic.execute(parameters);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the first hit is used: its Id fills the {0} slot, so Id "abc" gives serviceapi +
     * "/abc/preview", and its Link becomes browserLink. An empty Items array makes
     * getJSONObject(0) throw, and the chain stops.
     */
    private void getDeepLink() {
        String playbackURL = "/{0}/preview";
        try {
            playbackURL = playbackURL.replace("{0}", theTracks.getJSONObject(0).getString("Id"));
            this.browserLink= theTracks.getJSONObject(0).getString("Link");

            final String theSearchURL = this.serviceapi + playbackURL;

            // Needs CPLibrary.contxt to be set; the device ID read here is also stored in the
            // shared CPLibrary.android_id.
            CPLibrary.android_id = Settings.Secure.getString(CPLibrary.contxt.getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            // The client instance id is the device ID repeated three times, so "ab" is sent as
            // "ababab".
            final String parameters = "clientInstanceId=" + URLEncoder.encode((CPLibrary.android_id+CPLibrary.android_id+CPLibrary.android_id), "utf-8") + "&accessToken=Bearer+" + URLEncoder.encode(this.token, "utf-8");
            CPLibrary.GenerateGetCall getPreview = new CPLibrary.GenerateGetCall(theSearchURL, new CPLibrary.GenerateGetCall.TaskListener() {
                @Override
                public void onFinished(String result) {
                    try {
                        JSONObject theResults = new JSONObject(result);
                        previewLink = theResults.getString("Url");
                        returnValue();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            getPreview.execute(parameters);

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Results arrive as a two-element array with the preview URL at index 0 and the browser link
     * at index 1; with a null listener they are dropped.
     */
    private void returnValue() {
        if(this.taskListener != null) {
            this.taskListener.onFinished(new String[] {this.previewLink, this.browserLink});
        }
    }

    public interface TaskListener {
        void onFinished(String[] results);
    }
}
