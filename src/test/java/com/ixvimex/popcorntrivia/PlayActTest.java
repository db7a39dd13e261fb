package com.ixvimex.popcorntrivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvimex.popcorntrivia.Utilities.CPLibrary;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;

/** Job 5: the three acts of a movie, started from its acts screen, cover the 12 question kinds. */
@RunWith(RobolectricTestRunner.class)
public class PlayActTest {
    private static final String API = "https://api.trivia-app.example/v1/index-tv.php";
    private MainActivity main;
    private PlayActsFragment acts;
    private ActivityController<GamesMovieMasterMain> gameCtl;
    private GamesMovieMasterMain game;
    private ShadowActivity.IntentForResult started;

    @Test
    public void threeActsScoreEveryKindAndReturnToTheActsScreen() {
        main = Host.startMainActivity("play-act-device");
        main.userData.sp_Points = Ranks.limits[15] - 20; // 20 points short of Visual Effects Genius
        main.userData.saveData();
        int points = main.userData.sp_Points;
        Movies movie = null;
        for (Movies m : Movies.getMoviesLocal()) if (m.id.equals("101")) movie = m;
        main.movieSelectedFromPick(null, movie); // as a tap on its cover in the pick grid
        Host.idle(500);
        acts = (PlayActsFragment) main.getFragmentManager().findFragmentById(R.id.prePlayFragment);

        // Act 1: trivia (11), who (12), plot info (6), superfan (10).
        startAct(1);
        click(R.id.btn_GMM_5050);
        int dimmed = 0;
        for (int i = 0; i < 4; i++) {
            if (!choice(i).hasOnClickListeners()) {
                dimmed++;
                assertFalse("only wrong answers dimmed", isRight(i));
            }
        }
        assertEquals(2, dimmed);
        answer("11", 0, 10);
        toQuestion("12");
        pickWrong(0);
        assertEquals(10, game.score);
        click(R.id.btn_GMM_Undo); // takes the wrong pick back: the right one still counts as a first try
        answer("12", 0, 20);
        answer("6", 1, 26);
        answer("10", 2, 28);
        finishAct(1, 28);
        assertEquals("0", UserData.getUserData(main.userName).bonusStatus.get("20"));

        // Act 2: vehicles (2), weapons (3), locations (4), quotes (7); a follow-up link gives gift 15.
        startAct(2);
        click(R.id.btn_GMM_Poll);
        choice(correct()).performClick();
        game.onBackPressed(); // left at once: the poll's reply and the answer's panels come after
        gameCtl.pause().stop().destroy();
        Host.idle(1000);
        shadowOf(main).receiveResult(started.intent, shadowOf(game).getResultCode(), null);
        startAct(2);
        answer("2", 0, 10);
        game.questionFragment.getView().findViewById(R.id.img_answer_link1).performClick();
        assertEquals(View.VISIBLE, game.findViewById(R.id.rl_GMM_Web).getVisibility());
        assertEquals("0", game.userData.bonusStatus.get("15"));
        click(R.id.btn_GMM_WebClose);
        toQuestion("3");
        pickWrong(2);
        click(R.id.btn_GMM_Undo); // the undone choice, tapped after another one, still counts as a pick
        answer("3", 3, 10);
        answer("4", 0, 20);
        answer("7", 1, 26);
        finishAct(2, 26);

        // Act 3: dilemma (1) with the poll and a choice (gift 16), music (5), recipe (8), shopping (9);
        // opened from the movie's highlighted cover after a spin with one BONUS reel, so its points count twice.
        main.activeBonus = 1;
        main.highlightedBoxartClick(movie.getcacheBoxart(main));
        Host.idle(500);
        acts = (PlayActsFragment) main.getFragmentManager().findFragmentById(R.id.prePlayFragment);
        startAct(3);
        assertEquals(1, started.intent.getIntExtra("activeBonus", 0));
        HashMap<String, String> vote = new HashMap<>();
        vote.put("request", "userChoice");
        vote.put("movie", "101");
        vote.put("type", "1");
        vote.put("linkID", game.getCurrentQuestion().LinkID);
        vote.put("hash", CPLibrary.md5Hash(game.getCurrentQuestion().choices.get(wrong(0)).get("Answer")));
        for (int k = 0; k < 3; k++) CPLibrary.performPostCall(API, vote); // three other players chose it
        click(R.id.btn_GMM_Poll);
        TextView right = pollLabel(correct());
        assertTrue("poll shown", Host.idleUntil(() -> right.getVisibility() == View.VISIBLE, 10000));
        assertEquals(share(vote, correct()), right.getText().toString());
        assertEquals(share(vote, wrong(0)), pollLabel(wrong(0)).getText().toString());
        answer("1", 0, 10);
        game.questionFragment.getView().findViewById(R.id.pb_MMG_Dilemmas_Question1).performClick();
        assertEquals("0", game.userData.bonusStatus.get("16"));
        toQuestion("5");
        GamesMovieMasterMusic music = (GamesMovieMasterMusic) game.questionFragment;
        assertTrue("clip plays", Host.idleUntil(() -> music.is_playing, 30000));
        gameCtl.pause().stop(); // the app goes to the background: the clip stops, and plays again on a tap after
        assertFalse(music.is_playing);
        gameCtl.start().resume();
        music.getView().findViewById(R.id.btn_question_play_pause).performClick();
        assertTrue("clip plays again", Host.idleUntil(() -> music.is_playing, 30000));
        answer("5", 3, 10);
        answer("8", 0, 20);
        assertNotNull("shop link shown", Host.findViewByText(game.questionFragment.getView(), "Chowder pot"));
        toQuestion("9");
        pickWrong(1);
        click(R.id.btn_GMM_Undo); // the same for shopping: picked again after another wrong one, it costs a try
        answer("9", 2, 22);
        finishAct(3, 22);

        assertEquals(points + 98, UserData.getUserData(main.userName).sp_Points);
        // The server has the points and the acts too.
        assertTrue(Host.idleUntil(() -> serverUser().optInt("sp_points") == points + 98, 10000));
        assertEquals(22, serverUser().optJSONObject("completed").optJSONObject("101").optInt("act3"));

        // A replay takes back all that the acts added, the bonus too.
        acts.userData.popcorn = 500;
        View replay = acts.getView().findViewById(R.id.tv_SPG_PP_Replay);
        replay.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue("server confirmed", Host.idleUntil(() -> serverUser().optInt("sp_points") == points, 15000));
        assertEquals(View.INVISIBLE, replay.getVisibility());
        assertEquals(points, UserData.getUserData(main.userName).sp_Points);
    }

    /** Choice i's share of the stand-in's counts for the question, the right answer getting one vote more. */
    private String share(HashMap<String, String> question, int i) {
        HashMap<String, String> ask = new HashMap<>(question);
        ask.put("request", "audienceHelp");
        try {
            JSONArray counts = new JSONObject(CPLibrary.performPostCall(API, ask)).getJSONArray("data");
            int total = 1, votes = isRight(i) ? 1 : 0;
            for (int k = 0; k < counts.length(); k++) {
                int n = Integer.parseInt(counts.getJSONObject(k).getString("count"));
                total += n;
                if (counts.getJSONObject(k).getString("hash").equals(CPLibrary.md5Hash(game.getCurrentQuestion().choices.get(i).get("Answer")))) votes += n;
            }
            return (int) (votes * 1F / total * 100F) + "%";
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    private static JSONObject serverUser() {
        return Host.post("request", "getUserInfo", "uuid", CPLibrary.android_id);
    }

    private void startAct(int act) {
        ListView list = (ListView) acts.getView().findViewById(R.id.lv_SPG_PrePlay_Acts);
        shadowOf(list).populateItems();
        list.getChildAt(act - 1).performClick();
        assertTrue("act started", Host.idleUntil(() -> shadowOf(main).peekNextStartedActivityForResult() != null, 30000));
        started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(act, started.intent.getIntExtra("act", 0));
        gameCtl = Robolectric.buildActivity(GamesMovieMasterMain.class, started.intent).setup();
        game = gameCtl.get();
        waitForQuestion();
    }

    private void waitForQuestion() {
        assertTrue("question shown", Host.idleUntil(() -> game.isQuestionPresented && game.questionFragment.getView() != null, 5000));
    }

    /** Wrong picks first, then the right one unless there are three wrong; checks the kind and the score after. */
    private void answer(String kind, int wrongPicks, int score) {
        toQuestion(kind);
        for (int k = 0; k < wrongPicks; k++) pickWrong(k);
        if (wrongPicks < 3) choice(correct()).performClick();
        assertTrue("answer shown", Host.idleUntil(() -> game.findViewById(R.id.btn_GMM_Next).getVisibility() == View.VISIBLE, 5000));
        assertEquals(score, game.score);
        assertTrue(((TextView) game.findViewById(R.id.tv_GMM_Score)).getText().toString().endsWith("Score: " + score));
    }

    /** Goes on from an answered question; checks that the next one has the kind and its fragment. */
    private void toQuestion(String kind) {
        if (game.findViewById(R.id.btn_GMM_Next).getVisibility() == View.VISIBLE) {
            click(R.id.btn_GMM_Next);
            waitForQuestion();
        }
        assertEquals(kind, game.getCurrentQuestion().FK_GameTypeID);
        assertEquals(GamesMovieMasterMain.questionFragments[Integer.parseInt(kind) - 1], game.questionFragment.getClass());
    }

    private void pickWrong(int k) {
        choice(wrong(k)).performClick();
    }

    private void finishAct(int act, int score) {
        click(R.id.btn_GMM_Next);
        assertTrue("act ended", game.isFinishing());
        ShadowActivity g = shadowOf(game);
        shadowOf(main).receiveResult(started.intent, g.getResultCode(), g.getResultIntent());
        Host.idle(300);
        ListView list = (ListView) acts.getView().findViewById(R.id.lv_SPG_PrePlay_Acts);
        shadowOf(list).populateItems();
        assertEquals("Your Score: " + score + " points",
                ((TextView) list.getChildAt(act - 1).findViewById(R.id.tv_SPG_PlayActs_ActScore)).getText().toString());
    }

    private void click(int id) {
        game.findViewById(id).performClick();
    }

    private boolean isRight(int i) {
        return "1".equals(game.getCurrentQuestion().choices.get(i).get("IsCorrect"));
    }

    private int correct() {
        for (int i = 0; i < 4; i++) if (isRight(i)) return i;
        return -1;
    }

    private int wrong(int k) {
        for (int i = 0; i < 4; i++) if (!isRight(i) && k-- == 0) return i;
        return -1;
    }

    /** The answer view the player taps for choice i, whichever kind of question is shown. */
    private View choice(int i) {
        View v = game.questionFragment.getView();
        for (String name : new String[] {"v_choice", "v_Sh_choice", "img_Mus_choice", "img_choice"}) {
            View c = v.findViewById(game.getResources().getIdentifier(name + (i + 1), "id", game.getPackageName()));
            if (c != null) return c;
        }
        throw new AssertionError("no answer view " + i);
    }

    private TextView pollLabel(int i) {
        return (TextView) game.questionFragment.getView().findViewById(
                game.getResources().getIdentifier("tv_Choice" + (i + 1) + "_Perc", "id", game.getPackageName()));
    }
}
