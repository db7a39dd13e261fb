/*
 * Runs one music question of a trivia round: four scene stills are shown, and the player picks the
 * one in which a named song is played while a short preview of that song is looked up and
 * streamed. onCreateView reads the current question, movie and episode from the hosting
 * GamesMovieMasterMain and builds the asset folder path. It then shows either the question or,
 * when the player cannot answer, the answer card at once. Music goes through fetchMusic,
 * BackgroundTask, parseMusicData and playSoundclip in that order. The shared fields tmpMP,
 * is_playing and isWindowActive tie playback to the play/pause buttons and to the fragment
 * lifecycle, and scoring, 50/50, redo and poll all work on the same per-choice state and report
 * through the activity.
 */
package com.ixvimex.popcorntrivia;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvimex.popcorntrivia.Utilities.CPLibrary;
import com.google.android.gms.internal.zzir;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GamesMovieMasterMusic extends Fragment {

    View view = null;
    /**
     * Replaced in onCreateView by the activity's current question. Its choices list is read at
     * indices 0 to 3 throughout, so it must hold at least four entries, each with "Answer" and
     * "IsCorrect" keys.
     */
    MoviemasterData item = new MoviemasterData();
    /**
     * Folder of this movie's or episode's downloaded assets, always ending in a slash; frame
     * images and the album cover are read from its AppleTVAssets subfolder.
     */
    String docDir = "";
    MediaPlayer mp = null;
    /**
     * Set from the first search hit's previewUrl. linkURL below copies trackViewUrl and stays ""
     * until a search succeeds, which keeps the store icon hidden on the answer card.
     */
    String audioURL = "";
    String trackURL;
    GamesMovieMasterMain activity;
    WebView wv;
    String linkURL = "";
    /**
     * True from tmpMP.start() until the clip completes or is paused; musicPlayPause and closeAll
     * use it to decide whether there is anything to stop.
     */
    boolean is_playing = false;
    /**
     * Counts scoring picks for this question and drives the point award and the reveal after three
     * wrong picks.
     */
    int attempt = 0;
    /**
     * One flag per choice image, set when it is picked, so the same image is ignored until
     * optionRedo clears its flag.
     */
    boolean[] choices = new boolean[4];
    /**
     * Becomes true only on a correct pick, and then blocks every later pick.
     */
    boolean answered = false;
    /**
     * Index of the most recent pick, -1 until the first one; optionRedo undoes exactly this pick.
     */
    int lastSelection = -1;
    HashMap<String, String> episode = null;
    boolean musicMuted = false;
    /**
     * False between onStop or onDestroyView and the next onStart or onCreateView; background
     * playback checks it before starting a clip or touching views.
     */
    boolean isWindowActive = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.games_moviemaster_music, container, false);
        musicMuted = CPLibrary.getMusicSoundsPreference();
        activity = ((GamesMovieMasterMain) getActivity());
        item = activity.getCurrentQuestion();
        Movies movie = activity.getCurrentMovie();
        episode = activity.getEpisode();

        // Example: for an SPG game and a non-series movie with id m1 the folder is
        // <filesDir>/movies/m1/. A series uses the episode's id instead, and any other game type
        // uses <filesDir>/MultiGame<mpgGameID>/<movie id>/.
        if(activity.gameType.equals("SPG")) {
            docDir = getActivity().getApplicationContext().getFilesDir() + "/movies/";
            if (!movie.series)
                docDir += movie.id + "/";
            else
                docDir += episode.get("id") + "/";
        } else {
            docDir = getActivity().getApplicationContext().getFilesDir() + "/MultiGame" + activity.mpgGameID + "/" + movie.id + "/";
        }

        // Both cards start hidden; presentQuestion or presentAnswer makes the needed one visible.
        view.findViewById(R.id.v_answer).setVisibility(View.GONE);
        view.findViewById(R.id.v_question).setVisibility(View.GONE);

        ImageButton btn_question_play_pause = (ImageButton) view.findViewById(R.id.btn_question_play_pause);
        // Stays INVISIBLE, keeping its space in the layout, until playSoundclip has a working
        // player; the answer card's button below follows the same rule.
        btn_question_play_pause.setVisibility(View.INVISIBLE);
        btn_question_play_pause.setSoundEffectsEnabled(false);
        btn_question_play_pause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                musicPlayPause();
            }
        });

        ImageView btn_answer_play_pause = (ImageView) view.findViewById(R.id.btn_answer_play_pause);
        btn_answer_play_pause.setVisibility(View.INVISIBLE);
        btn_answer_play_pause.setSoundEffectsEnabled(false);
        btn_answer_play_pause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                musicPlayPause();
            }
        });
        // Poll percentages stay hidden until optionPoll fills them in.
        setPercentagesViews(false);

        // When the activity reports that this player cannot answer, the answer card is shown
        // directly and the choice images never get click listeners.
        if(activity.canAnswerMP)
            presentQuestion();
        else
            try {
                presentAnswer();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

        boolean appMuted = CPLibrary.getGameSoundsPreference();
        // The condition reduces to appMuted && musicMuted, so the song lookup is skipped only when
        // both preferences are true; with either one false the search runs.
        if ((appMuted) && ((!appMuted) || (musicMuted))) {
            ((TextView) view.findViewById(R.id.tv_loadingsong)).setText("Music playback disabled (see settings)");
            ((TextView) view.findViewById(R.id.tv_MMM_LoadingSongText)).setText("Music playback disabled (see settings)");
        } else {
            // The search starts 300 ms later, and the isAdded check drops it if the fragment is no
            // longer attached by then.
            Handler delayHandler = new Handler();
            delayHandler.postDelayed(new Runnable() {
                public void run() {
                    if (!isAdded()) return;
                    try {
                        fetchMusic();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }, 300);
        }
        // Set again here so that a fragment whose view is recreated after onDestroyView plays
        // music again.
        isWindowActive=true;

        return view;
    }

    public void fetchMusic() throws UnsupportedEncodingException {
        // Uses the substitute song and artist unless Substitute is "0"; presentAnswer builds the
        // same term. Example: Song "Help", Artist "The Beatles", Substitute "0" gives "Help The
        // Beatles", encoded as Help+The+Beatles.
        String searchterm = item.followup.get("SubSong") + " " + item.followup.get("SubArtist");
        if (item.followup.get("Substitute").equals("0")) {
            searchterm = item.followup.get("Song") + " " + item.followup.get("Artist");
        }
        // The iTunes Search API answers with up to 20 songs as JSON; parseMusicData uses only the
        // first one.
        final String url = "https://itunes.apple.com/search?term="+URLEncoder.encode(searchterm, "utf-8")+"&entity=song&media=music&limit=20";
        view.findViewById(R.id.tv_loadingsong).setVisibility(View.VISIBLE);
        ((TextView) view.findViewById(R.id.tv_loadingsong)).setText("Loading song for playback....");
        ((TextView) view.findViewById(R.id.tv_MMM_LoadingSongText)).setText("Loading song for playback....");

        // The task is created and launched from a new thread, on CPLibrary's shared executor when
        // one exists and otherwise on AsyncTask's default executor. The reference is kept so
        // onStop can cancel it.
        new Thread(new Runnable() {
            public void run() {
                backgroundTask = new BackgroundTask();
                if(CPLibrary.threadPoolExecutor!=null)
                    backgroundTask.executeOnExecutor(CPLibrary.threadPoolExecutor, new String[]{url});
                else
                    backgroundTask.execute(new String[]{url});
            }
        }).start();
    }

    /* Fetches the song search results in the background */
    BackgroundTask backgroundTask;
    public class BackgroundTask extends AsyncTask<String, Integer, String> {

        /**
         * Cleared by onCancelled; it is checked before reading, on each line of the read loop and
         * again before parsing.
         */
        private boolean running = true;

        @Override
        protected String doInBackground(String... params) {

            // Plain GET with 10 s connect and read timeouts. A non-200 code or any exception
            // yields "", which onPostExecute ignores, so the loading text stays on screen.
            String requestURL = params[0];
            String response = "";
            try {
                URL url = new URL(requestURL);
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(10000);
                conn.setRequestMethod("GET");
                int responseCode = conn.getResponseCode();

                if (responseCode == HttpsURLConnection.HTTP_OK&running) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String line;
                    // Lines are joined with no separator, which leaves JSON content intact.
                    while ((line = br.readLine()) != null&running) {
                        response += line;
                    }
                } else {
                    response = "";

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return response;
        }

        @Override
        protected void onCancelled(){
            running=false;
        }

        @Override
        protected void onPostExecute(String result) {
            // A parse or playback error is only logged along with the raw response; the user keeps
            // seeing the loading text.
            if(result.length()>0&running) {
                try {
                    parseMusicData(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.v("CP","MUSIC REQUEST ERROR:  "+result);

                } catch (IOException e) {
                    e.printStackTrace();
                    Log.v("CP","MUSIC PLAY ERROR:  "+result);
                }
            }
        }
    }

    public void parseMusicData(String data) throws JSONException, IOException {
        JSONObject res = new JSONObject(data);
        if(res!=null&&res.getString("results")!=null) {
            // The "results" value is read as a string and parsed again as an array; an empty array
            // plays nothing and leaves the loading text as it was.
            JSONArray array = new JSONArray(res.getString("results"));
            if (array.length() > 0) {
                JSONObject match = array.getJSONObject(0);
                // getString throws JSONException if the first hit lacks previewUrl or
                // trackViewUrl, and onPostExecute catches and logs it.
                audioURL = match.getString("previewUrl");
                trackURL=match.getString("trackViewUrl");
                linkURL=trackURL;

                // Called from onPostExecute on the main thread; playSoundclip moves the blocking
                // player creation onto its own thread.
                playSoundclip();
            }
        }else {
            zzir.runOnUiThread(new Thread(new Runnable() {
                public void run() {
                    ((TextView) view.findViewById(R.id.tv_loadingsong)).setText("Could not play song");
                    ((TextView) view.findViewById(R.id.tv_MMM_LoadingSongText)).setText("Could not play song");
                }
            }));
        }
    }

    MediaPlayer tmpMP;

    public void playSoundclip() {

        new Thread(new Runnable() {
            public void run() {

                // MediaPlayer.create prepares the stream synchronously and returns null on
                // failure, so it must not run on the main thread. Each call replaces tmpMP with a
                // new player.
                tmpMP = MediaPlayer.create(getActivity().getApplicationContext(), Uri.parse(audioURL));
                // Checked after create returns, so a clip that finishes loading after onStop or
                // onDestroyView is not started.
                if(isWindowActive) {
                    if (tmpMP != null) {
                        zzir.runOnUiThread(new Thread(new Runnable() {
                            public void run() {
                                // Checked again because this update may run after the view is
                                // gone.
                                if (view != null&&isWindowActive) {
                                    view.findViewById(R.id.tv_loadingsong).setVisibility(View.GONE);
                                    view.findViewById(R.id.tv_MMM_LoadingSongText).setVisibility(View.GONE);

                                    ImageButton btn_question_play_pause = (ImageButton) view.findViewById(R.id.btn_question_play_pause);
                                    btn_question_play_pause.setVisibility(View.VISIBLE);
                                    // Both buttons show the pause icon while the clip plays.
                                    btn_question_play_pause.setImageResource(R.drawable.btn_musicpause);

                                    ImageView btn_answer_play_pause = (ImageView) view.findViewById(R.id.btn_answer_play_pause);
                                    btn_answer_play_pause.setVisibility(View.VISIBLE);
                                    btn_answer_play_pause.setImageResource(R.drawable.btn_musicpause);
                                }
                            }
                        }));
                        tmpMP.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        // When the clip ends, both icons go back to play and is_playing is
                        // cleared, so the next tap replays through playSoundclip.
                        tmpMP.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            public void onCompletion(MediaPlayer mp) {

                                if(isWindowActive) {
                                    ImageButton btn_question_play_pause = (ImageButton) view.findViewById(R.id.btn_question_play_pause);
                                    btn_question_play_pause.setImageResource(R.drawable.btn_musicplay);

                                    ImageView btn_answer_play_pause = (ImageView) view.findViewById(R.id.btn_answer_play_pause);
                                    btn_answer_play_pause.setImageResource(R.drawable.btn_musicplay);
                                }

                                is_playing = false;
                            }
                        });

                        // The clip starts and is_playing is set on this background thread, not on
                        // the main thread.
                        tmpMP.start();
                        is_playing = true;
                    } else {
                        zzir.runOnUiThread(new Thread(new Runnable() {
                            public void run() {
                                ((TextView) view.findViewById(R.id.tv_loadingsong)).setText("Could not play song");
                                ((TextView) view.findViewById(R.id.tv_MMM_LoadingSongText)).setText("Could not play song");
                            }
                        }));
                        is_playing = false;
                    }
                }else
                    Log.d("PT","Did not play window is off");
            }
        }).start();
    }

    /**
     * Pausing calls stop rather than pause on tmpMP. A later tap therefore goes through
     * playSoundclip and plays the clip from the start with a new player.
     */
    public void musicPlayPause() {
        ImageButton btn_question_play_pause = (ImageButton) view.findViewById(R.id.btn_question_play_pause);
        ImageView btn_answer_play_pause = (ImageView) view.findViewById(R.id.btn_answer_play_pause);

        if (is_playing) {
            is_playing = false;
            tmpMP.stop();
            btn_question_play_pause.setImageResource(R.drawable.btn_musicplay);
            btn_answer_play_pause.setImageResource(R.drawable.btn_musicplay);
        } else {
            playSoundclip();
        }
    }

    public void presentQuestion() {
        view.findViewById(R.id.v_question).setVisibility(View.VISIBLE);

        // These flags tell the activity which card is showing; presentAnswer flips both.
        activity.isQuestionPresented = true;
        activity.isAnswerPresented = false;

        //construct question label
        TextView lbl_question = (TextView) view.findViewById(R.id.lbl_question);
        String song = item.followup.get("Song");
        // Example: song "Help" gives "In which of these four scenes is Help played?". The span
        // covers indices 33 to 37, because the fixed prefix is 33 characters and indexOf finds the
        // first match. An empty song gets no span.
        String text = "In which of these four scenes is " + song + " played?";
        SpannableString spanText = new SpannableString(text);
        if (song.length() > 0)
            spanText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.CPblue)),
                    text.indexOf(song), text.indexOf(song) + song.length(), 0);
        lbl_question.setText(spanText);

        //setup the image
        ImageView img_choice1 = (ImageView) view.findViewById(R.id.img_Mus_choice1);
        ImageView img_choice2 = (ImageView) view.findViewById(R.id.img_Mus_choice2);
        ImageView img_choice3 = (ImageView) view.findViewById(R.id.img_Mus_choice3);
        ImageView img_choice4 = (ImageView) view.findViewById(R.id.img_Mus_choice4);

        String imagePath = "";

        // Each image is frame_<Answer>.jpg in the asset folder, so a choice's Answer value is also
        // its frame name; presentAnswer loads the correct frame the same way.
        imagePath = docDir + "AppleTVAssets/frame_" + item.choices.get(0).get("Answer") + ".jpg";
        CPLibrary.loadImage(imagePath,img_choice1,460);

        imagePath = docDir + "AppleTVAssets/frame_" + item.choices.get(1).get("Answer") + ".jpg";
        CPLibrary.loadImage(imagePath,img_choice2,460);

        imagePath = docDir + "AppleTVAssets/frame_" + item.choices.get(2).get("Answer") + ".jpg";
        CPLibrary.loadImage(imagePath,img_choice3,460);

        imagePath = docDir + "AppleTVAssets/frame_" + item.choices.get(3).get("Answer") + ".jpg";
        CPLibrary.loadImage(imagePath,img_choice4,460);

        //animate choices in
        img_choice1.setSoundEffectsEnabled(false);
        img_choice2.setSoundEffectsEnabled(false);
        img_choice3.setSoundEffectsEnabled(false);
        img_choice4.setSoundEffectsEnabled(false);

        // Listener index 0 to 3 matches the order of item.choices; without canAnswerMP the images
        // cannot be tapped.
        if(activity.canAnswerMP) {

            img_choice1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    answerSelected(0);
                }
            });
            img_choice2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    answerSelected(1);
                }
            });
            img_choice3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    answerSelected(2);
                }
            });
            img_choice4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    answerSelected(3);
                }
            });
        }

        // In landscape only, each image slides in from the right edge, from the display width to
        // 0, and each starts 75 ms after the previous. AnimatorSet.setDuration gives every child
        // 300 ms. The game menu appears when the set ends; in portrait it appears at once.
        if(!activity.getIsPortrait()){
            ObjectAnimator anim1 = ObjectAnimator.ofFloat(img_choice1, "translationX", getActivity().getWindowManager().getDefaultDisplay().getWidth(), 0);
            ObjectAnimator anim2 = ObjectAnimator.ofFloat(img_choice2, "translationX", getActivity().getWindowManager().getDefaultDisplay().getWidth(), 0);
            ObjectAnimator anim3 = ObjectAnimator.ofFloat(img_choice3, "translationX", getActivity().getWindowManager().getDefaultDisplay().getWidth(), 0);
            ObjectAnimator anim4 = ObjectAnimator.ofFloat(img_choice4, "translationX", getActivity().getWindowManager().getDefaultDisplay().getWidth(), 0);
            anim1.setStartDelay(0);
            anim2.setStartDelay(75);
            anim3.setStartDelay(150);
            anim4.setStartDelay(225);
            final AnimatorSet set = new AnimatorSet();
            set.setDuration(300);
            set.playTogether(anim1, anim2, anim3, anim4);
            set.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    activity.playSound(-7);
                }
                @Override
                public void onAnimationEnd(Animator animator) {
                    getActivity().findViewById(R.id.ll_Game_Menu).setVisibility(View.VISIBLE);
                }
                @Override
                public void onAnimationCancel(Animator animator) {

                }
                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            // Posted to the main looper, so the set starts in a later message on the main thread
            // rather than inside this call.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    set.start();
                }
            });
        } else {
            getActivity().findViewById(R.id.ll_Game_Menu).setVisibility(View.VISIBLE);
        }
    }

    public void answerSelected(int selection) {

        // Repeat picks of the same image and any pick after a correct answer are ignored;
        // selection must be 0 to 3.
        if (choices[selection]||answered)
            return;

        GamesMovieMasterMain activity = (GamesMovieMasterMain) getActivity();
        choices[selection] = true;
        lastSelection = selection;

        attempt++;

        // Only the first pick of a question is reported, with the movie or episode id and the MD5
        // of the chosen Answer. optionPoll reads the tallies back by the same hash.
        if(attempt==1) {
            String movieid = ((GamesMovieMasterMain) getActivity()).getCurrentMovie().id;
            if (episode != null)
                movieid = episode.get("id");

            CPLibrary.goThroughCentralSendChoiceExecutor(
                        new CPLibrary.sendUserChoice(), movieid,"5", item.LinkID,
                        CPLibrary.md5Hash(item.choices.get(selection).get("Answer")));
        }

        // Points by attempt are 1 gives 10, 2 gives 6 and 3 gives 2. A fourth pick, possible once
        // three wrong picks have revealed the answer, only raises attempt and changes nothing
        // shown.
        if (attempt < 4) {
            if (item.choices.get(selection).get("IsCorrect").equals("1")) {
                int pointaward = 0;
                if (attempt == 1){
                    pointaward = 10;
                } else if (attempt == 2){
                    pointaward = 6;
                } else if (attempt == 3){
                    pointaward = 2;
                }
                answered = true;
                activity.questionAnswered(true, pointaward);
            } else {
                // A wrong pick is still reported, with 0 points, and leaves answered false so
                // further picks are allowed.
                activity.questionAnswered(false, 0);
            }
            ImageView img_choice = null;
            switch (selection) {
                case 0:
                    img_choice = (ImageView) view.findViewById(R.id.img_Mus_choice1);
                    break;
                case 1:
                    img_choice = (ImageView) view.findViewById(R.id.img_Mus_choice2);
                    break;
                case 2:
                    img_choice = (ImageView) view.findViewById(R.id.img_Mus_choice3);
                    break;
                case 3:
                    img_choice = (ImageView) view.findViewById(R.id.img_Mus_choice4);
                    break;
                default:
                    break;
            }
            // Correct picks get a green border and open the answer card; wrong picks get a red
            // one.
            if (answered) {
                img_choice.setBackgroundResource(R.drawable.bg_border_green);
                try {
                    presentAnswer();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            } else {
                img_choice.setBackgroundResource(R.drawable.bg_border_red);
            }

            //Third wrong choice: reveal the correct one
            if (attempt == 3 && !answered) {
                ImageView img_choice1;
                if (!choices[0])
                    img_choice1 = (ImageView) view.findViewById(R.id.img_Mus_choice1);
                else if (!choices[1])
                    img_choice1 = (ImageView) view.findViewById(R.id.img_Mus_choice2);
                else if (!choices[2])
                    img_choice1 = (ImageView) view.findViewById(R.id.img_Mus_choice3);
                else
                    img_choice1 = (ImageView) view.findViewById(R.id.img_Mus_choice4);

                img_choice1.setBackgroundResource(R.drawable.bg_border_green);
                activity.stopTimer();
                try {
                    presentAnswer();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void presentAnswer() throws UnsupportedEncodingException {

        activity.isQuestionPresented = false;
        activity.isAnswerPresented = true;

        TextView lbl_answer = (TextView) view.findViewById(R.id.lbl_answer);
        String song = "";
        String snapshot = "";
        for (int i = 0; i < 4; i++) {
            // If several choices are marked correct, the last one sets the snapshot. If none is,
            // song and snapshot stay "", the label reads " was used in:" and the frame path names
            // frame_.jpg.
            if (item.choices.get(i).get("IsCorrect").equals("1")) {
                song = item.followup.get("Song");
                snapshot = item.choices.get(i).get("Answer");
            }
        }

        String text = song + " was used in:";

        SpannableString spanText = new SpannableString(text);
        if (song.length() > 0)
            spanText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.CPblue)),
                    text.indexOf(song), text.indexOf(song) + song.length(), 0);
        lbl_answer.setText(spanText);

        //configure the (hidden) web view
        wv = (WebView) view.findViewById(R.id.webView);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.setWebViewClient(new CPLibrary.myWebViewClient());
        wv.setWebChromeClient(new CPLibrary.MyWebChromeClient());

        String defWebViewUserAgent = wv.getSettings().getUserAgentString();
        String userAgent = "Mozilla/5.0 (Linux; Android 4.4.4; One Build/KTU84L.H4) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/33.0.0.0 Mobile Safari/537.36 [FB_IAB/FB4A;FBAV/28.0.0.20.16;]";
        wv.getSettings().setUserAgentString(userAgent);

        String searchterm = item.followup.get("SubSong") + " " + item.followup.get("SubArtist");
        if (item.followup.get("Substitute").equals("0"))
            searchterm = item.followup.get("Song") + " " + item.followup.get("Artist");
        String url = "http://play.google.com/store/search?q="+URLEncoder.encode(searchterm, "utf-8")+"&c=music";
        wv.getSettings().setUseWideViewPort(true);
        wv.getSettings().setLoadWithOverviewMode(true);
        wv.setVisibility(View.GONE);

        //set the image
        ImageView img_answer_snapshot = (ImageView) view.findViewById(R.id.img_answer_snapshot);
        // Same frame file the question showed for the correct choice; decodeFile returns null when
        // the file is missing, leaving the image empty.
        Bitmap bgImg = BitmapFactory.decodeFile(docDir + "AppleTVAssets/frame_" + snapshot + ".jpg");
        img_answer_snapshot.setImageBitmap(bgImg);

        ImageView img_answer_artwork = (ImageView) view.findViewById(R.id.img_answer_artwork);

        // Album cover is read from the asset folder under the name given by the AlbumCover field.
        String imagePath = docDir + "AppleTVAssets/" + item.followup.get("AlbumCover") + ".jpg";
        CPLibrary.loadImage(imagePath,img_answer_artwork,320);

        //set labels
        TextView lbl_answer_song = (TextView) view.findViewById(R.id.lbl_answer_song);
        TextView lbl_answer_artist = (TextView) view.findViewById(R.id.lbl_answer_artist);
        TextView lbl_answer_album = (TextView) view.findViewById(R.id.lbl_answer_album);
        lbl_answer_song.setText(item.followup.get("Song"));
        lbl_answer_artist.setText(item.followup.get("Artist"));
        lbl_answer_album.setText(item.followup.get("Album"));

        // Shown only when the song search finished before this point; the length test rejects the
        // initial "". The click handler checks again, logs event "105" and opens the track link in
        // an external app.
        if (linkURL.length() > 5) {
            view.findViewById(R.id.iv_MMM_GrooveIcon).setVisibility(View.VISIBLE);
            view.findViewById(R.id.iv_MMM_GrooveIcon).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (linkURL.length() > 5) {
                        CPLibrary.sendLogFull("105");

                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(linkURL)));
                    }
                }
            });
        } else {
            view.findViewById(R.id.iv_MMM_GrooveIcon).setVisibility(View.INVISIBLE);
        }

        //reveal answer
        Handler handler = new Handler();
        // After 600 ms the cards swap, unless the fragment has been detached by then.
        handler.postDelayed(new Runnable() {
            public void run() {
                if (!isAdded()) return;

                //animate changing views
                final RelativeLayout v_question = (RelativeLayout) view.findViewById(R.id.v_question);
                final RelativeLayout v_answer = (RelativeLayout) view.findViewById(R.id.v_answer);
                v_answer.setVisibility(View.VISIBLE);
                Animation slideViewOut = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.out_to_bottom_translate);
                slideViewOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        view.findViewById(R.id.v_question).setVisibility(View.GONE);
                        activity.showNextQuestionButton();
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                // The question card slides out only if it is visible. When onCreateView calls
                // presentAnswer directly it is still GONE, so only the answer card slides in, and
                // its end shows the next-question button.
                if (v_question.getVisibility() == View.VISIBLE)
                    v_question.startAnimation(slideViewOut);
                Animation slideViewIn = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.in_from_top_translate);
                slideViewIn.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        activity.showNextQuestionButton();
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                // The answer card slides in from the top at the same time as the question card
                // leaves.
                v_answer.startAnimation(slideViewIn);
            }
        }, 600);
    }

    /**
     * Dims two wrong choices and makes them untappable.
     */
    public void option5050() {

        List<Integer> dimmed = new ArrayList<Integer>();

        // Runs for x equal to 1 and 2, so two choices are dimmed. nextFloat()*4 truncated gives 0
        // to 3, and the draw repeats until the index is neither already dimmed nor correct. This
        // needs at least two wrong choices among the four, or the loop would not end.
        for (int x = 1; x < 3; x++) {
            int nextOne = (int) (new Random().nextFloat() * 4);
            while (dimmed.contains(nextOne) | item.choices.get(nextOne).get("IsCorrect").equals("1"))
                nextOne = (int) (new Random().nextFloat() * 4);
            dimmed.add(nextOne);

            ImageView img_choice = null;

            switch (nextOne) {
                case 0:
                    img_choice = (ImageView) view.findViewById(R.id.img_Mus_choice1);
                    break;
                case 1:
                    img_choice = (ImageView) view.findViewById(R.id.img_Mus_choice2);
                    break;
                case 2:
                    img_choice = (ImageView) view.findViewById(R.id.img_Mus_choice3);
                    break;
                case 3:
                    img_choice = (ImageView) view.findViewById(R.id.img_Mus_choice4);
                    break;
                default:
                    break;
            }

            if (img_choice != null) {
                RelativeLayout pParent = (RelativeLayout) img_choice.getParent();
                // The image's parent container fades to 25% opacity over 1.2 s. Removing the
                // listener stops the image from being picked, but its choices flag stays unset.
                ObjectAnimator animator = ObjectAnimator.ofFloat(pParent, View.ALPHA, 1f, 0.25f);
                animator.setDuration(1200);
                animator.start();

                img_choice.setOnClickListener(null);
            }
        }
    }

    /**
     * True once at least one pick has been counted.
     */
    public boolean canRedo() {

        return (attempt > 0);
    }

    /**
     * Call only when canRedo is true: lastSelection is -1 until a pick has been made, and
     * choices[-1] would throw. The undo lowers attempt, clears the flag and restores the plain
     * border, but points already sent and the answered flag stay as they were.
     */
    public void optionRedo() {

        attempt--;

        ImageView img_choice = null;

        switch (lastSelection) {
            case 0:
                img_choice = (ImageView) view.findViewById(R.id.img_Mus_choice1);
                break;
            case 1:
                img_choice = (ImageView) view.findViewById(R.id.img_Mus_choice2);
                break;
            case 2:
                img_choice = (ImageView) view.findViewById(R.id.img_Mus_choice3);
                break;
            case 3:
                img_choice = (ImageView) view.findViewById(R.id.img_Mus_choice4);
                break;
            default:
                break;
        }

        choices[lastSelection] = false;
        img_choice.setBackgroundResource(R.drawable.bg_border);

    }

    public void optionPoll() {
        // The request fetches per-answer vote tallies for this question; receiveData turns them
        // into one percentage per choice.
        CPLibrary.audienceHelpRequest theRequest = new CPLibrary.audienceHelpRequest() {
            @Override
            public void receiveData(JSONArray receivedArray) {
                if (!isAdded()) return;

                // Starts at 1 for this player's own vote, which is added to the correct choice
                // below so the shares account for it.
                int totalVotes = 1;
                int x,y,thePercentage,totalPercentage = 0;

                try {
                    //count up votes and tally into total
                    for(y=0;y<receivedArray.length();y++){
                        // Sums every returned count; counts arrive as strings and are parsed as
                        // integers.
                        totalVotes += Integer.parseInt(receivedArray.getJSONObject(y).getString("count"));
                    }

                    String answerHash;
                    String choiceHash;

                    for(x = 0; x < item.choices.size(); x++)
                    {
                        // A choice is matched to a tally by comparing the MD5 of its Answer with
                        // the returned hash; a choice with no tally gets 0 votes.
                        choiceHash = CPLibrary.md5Hash(item.choices.get(x).get("Answer"));
                        TextView txt_choice = null;
                        if(x==0)
                            txt_choice = (TextView) view.findViewById(R.id.tv_Choice1_Perc);
                        if(x==1)
                            txt_choice = (TextView) view.findViewById(R.id.tv_Choice2_Perc);
                        if(x==2)
                            txt_choice = (TextView) view.findViewById(R.id.tv_Choice3_Perc);
                        if(x==3)
                            txt_choice = (TextView) view.findViewById(R.id.tv_Choice4_Perc);

                        int votes = 0;
                        for(y=0;y<receivedArray.length();y++){
                            answerHash = receivedArray.getJSONObject(y).getString("hash");
                            if (choiceHash.equals(answerHash))
                                votes = Integer.parseInt(receivedArray.getJSONObject(y).getString("count"));
                        }

                        //correct answer votes get +1 for the person who actually played
                        if (item.choices.get(x).get("IsCorrect").equals("1"))
                            votes += 1;

                        // Example: tallies of 3 for the correct choice and 1, 1 and 0 for the
                        // others give totalVotes 6. If the correct choice is first it gets 4
                        // votes, so 4/6 is 66; the next two get 16 each and the last 0. The
                        // running total is then 98, so the last value becomes 0-(98-100)=2 and the
                        // shown values add up to 100.
                        thePercentage = (int)((1.0f *votes)/(1.0f * totalVotes)*100);
                        totalPercentage += thePercentage;

                        //truncate correctly
                        if(totalPercentage>100)
                            thePercentage = thePercentage-(totalPercentage-100);

                        if(txt_choice!=null)
                            txt_choice.setText(Integer.toString(thePercentage)+"%");

                        //adjust for all under 100%
                        if((totalPercentage != 100) & (x==item.choices.size()-1))
                            thePercentage=thePercentage-(totalPercentage-100);

                        if(txt_choice!=null)
                            txt_choice.setText(Integer.toString(thePercentage)+"%");

                    }

                    if(receivedArray.length() > 0)
                        receivedArray.getJSONObject(0).getString("count");

                    // Percentages appear only after every label has been set.
                    setPercentagesViews(true);

                }catch (JSONException e) {
                    e.printStackTrace();
                    Log.v("CP","MOVIE DATA REQUEST ERROR:  ");


                }
            }
        };

        // The episode id replaces the movie id when an episode is set, as in answerSelected.
        String _id = activity.getCurrentMovie().id;
        if(episode != null)
            _id = episode.get("id");
        CPLibrary.goThroughCentralgetPollExecutor(theRequest,_id,"5", item.LinkID);
    }

    /**
     * Toggles the four percentage labels and their backgrounds together; INVISIBLE keeps their
     * layout space.
     */
    private void setPercentagesViews(boolean pShowIt) {

        if (pShowIt) {
            view.findViewById(R.id.iv_Choice1_PercBackground).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tv_Choice1_Perc).setVisibility(View.VISIBLE);
            view.findViewById(R.id.iv_Choice2_PercBackground).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tv_Choice2_Perc).setVisibility(View.VISIBLE);
            view.findViewById(R.id.iv_Choice3_PercBackground).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tv_Choice3_Perc).setVisibility(View.VISIBLE);
            view.findViewById(R.id.iv_Choice4_PercBackground).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tv_Choice4_Perc).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.iv_Choice1_PercBackground).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.tv_Choice1_Perc).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.iv_Choice2_PercBackground).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.tv_Choice2_Perc).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.iv_Choice3_PercBackground).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.tv_Choice3_Perc).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.iv_Choice4_PercBackground).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.tv_Choice4_Perc).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onStop() {
        isWindowActive=false;
        super.onStop();
        // Stops and releases the clip's player, as when the view goes.
        closeAll();
        if(backgroundTask!=null)
            backgroundTask.cancel(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Back from onStop, the play button starts the clip again in playSoundclip.
        isWindowActive=true;
    }

    private boolean playPause;
    private boolean intialStage = true;

    class theMusicPlayer extends AsyncTask<String, Void, Boolean> {

        CallBackListener taskListener;

        public theMusicPlayer(CallBackListener pListener){

            taskListener = pListener;
            tmpMP = new MediaPlayer();
        }

        @Override
        protected Boolean doInBackground(String... strings) {

            Boolean prepared;
            try {

                tmpMP.setDataSource(strings[0]);

                tmpMP.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        intialStage = true;
                        playPause = false;
                        mediaPlayer.stop();
                        mediaPlayer.reset();

                        taskListener.callback();
                    }
                });
                tmpMP.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                    }
                });
                tmpMP.prepareAsync();

                prepared = true;
            } catch (IllegalArgumentException e) {
                Log.d("PT", e.getMessage());
                prepared = false;
                e.printStackTrace();
            } catch (SecurityException e) {
                prepared = false;
                e.printStackTrace();
            } catch (IllegalStateException e) {
                prepared = false;
                e.printStackTrace();
            } catch (IOException e) {
                prepared = false;
                e.printStackTrace();
            }
            return prepared;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);

            intialStage = false;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();

        // Cleared first so that playback finishing on its background thread neither starts nor
        // updates the view. view is set to null only after closeAll, because closeAll may call
        // musicPlayPause, which reads view.
        isWindowActive=false;
        closeAll();
        view=null;
    }

    /**
     * The web view is pointed at a blank page. If a clip is playing, musicPlayPause stops it and
     * resets the icons and is_playing; the player is then released and set to null, so a second
     * call, such as onStop followed by onDestroyView, skips it.
     */
    protected void closeAll(){
        //close webview
        if (wv != null)
            wv.loadUrl("about:blank");
        if (tmpMP != null) {
            if (is_playing)
                musicPlayPause();
            tmpMP.stop();
            tmpMP.release();
            tmpMP = null;
        }
        //close music player
        if (mp != null) {
            if (is_playing)
                musicPlayPause();
            mp.stop();
            mp.release();
            mp = null;
        }
    }


    interface CallBackListener {

        public void callback();
    }
}
