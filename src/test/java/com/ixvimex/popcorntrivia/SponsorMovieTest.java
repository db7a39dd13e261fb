/*
 * Walks the shop's sponsor-a-movie screens against the server that Host posts to. It sets the
 * player's popcorn, adds a searched movie to the voting list, checks three sort orders, casts one
 * vote each by popcorn, share and ad, reads the winners list, and finally checks that another
 * player's movie with an empty title still lists. The field a holds the activity so the vote,
 * confirm and titles helpers can reach its views. confirm answers the latest alert dialog, and
 * titles reads the shown order straight from the vote grid's adapter. The balance goes 110 to 10
 * after sponsoring, then to 0 after the popcorn vote.
 */
package com.ixvimex.popcorntrivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvimex.popcorntrivia.Utilities.CPLibrary;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 14: sponsor a movie: countdown, search and add, the three sorts, votes by popcorn, share and ad, winners. */
@RunWith(RobolectricTestRunner.class)
public class SponsorMovieTest {

    /**
     * Set by the test before any helper runs; every helper reads its views through it.
     */
    private MainActivity a;

    @Test
    public void sponsorSortVoteAndWinners() throws Exception {
        Host.prepare("sponsor-test-device");
        // This device's player has 110 popcorn: 100 to sponsor, 10 for one vote.
        String uid = Host.post("request", "getUserInfo", "uuid", "sponsor-test-device").getString("uid");
        // The uid from getUserInfo is needed because saveUserInfo takes both the device uuid and
        // the uid; writing before the activity starts lets the app begin with 110.
        Host.postText("request", "saveUserInfo", "uuid", "sponsor-test-device", "uid", uid, "popcorn", "110");

        a = Host.startMainActivity("sponsor-test-device");
        a.findViewById(R.id.tv_Main_ShopBtn).performClick();
        Host.idle(200);
        a.findViewById(R.id.iv_Shopping_SponsorMovie).performClick();
        // The sponsor screen is ready only once its loading view is gone, for up to 10 seconds.
        assertTrue(Host.idleUntil(() -> a.findViewById(R.id.v_sponsor_loading).getVisibility() == View.GONE, 10000));
        assertEquals("Vote for the next movie to join PopcornTrivia!", Host.text(a, R.id.tv_Shopping_SponsorMovie_MarqueeText));
        // Gives the countdown time to fill in before the days number is read.
        Host.idle(1200);
        assertEquals("6", Host.text(a, R.id.tv_Shopping_SponsorMovie_DaysNumber)); // a 7-day period has just begun

        a.findViewById(R.id.btn_movievote_sponsor).performClick();
        EditText search = a.findViewById(R.id.txt_sponsor_sponsor_search);
        search.setText("apple");
        // Sending the IME search action starts the search, as the keyboard's search key would;
        // three result rows are expected for this query.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ViewGroup rows = a.findViewById(R.id.v_sponsor_sponsor_wrapper);
        assertTrue(Host.idleUntil(() -> rows.getChildCount() == 3, 10000));
        assertEquals("Apple", ((TextView) rows.getChildAt(0).findViewById(R.id.lbl_item_sponsored_search_title)).getText().toString());
        // The year label must hold exactly four digits.
        assertTrue(((TextView) rows.getChildAt(0).findViewById(R.id.lbl_item_sponsored_search_year)).getText().toString().matches("\\d{4}"));
        rows.getChildAt(0).performClick();
        confirm("Would You like to add \"Apple\" to the voting list for 100 Popcorn?");
        assertTrue(Host.idleUntil(() -> a.findViewById(R.id.pickMovieLayout).getVisibility() == View.VISIBLE, 10000));
        // Read from the cached UserData: 110 minus the 100 the confirm dialog names leaves 10.
        assertEquals(10, UserData.getUserData(CPLibrary.getUserId()).popcorn);

        // Latest after an add, then A-Z and vote count from the sort panel in the host's layout.
        assertEquals(Arrays.asList("Apple", "Midnight Recipe", "Cloud Harbor"), titles());
        a.findViewById(R.id.tv_SH_Sponsor_SortBtn).performClick();
        a.findViewById(R.id.radio_sponsor_az).performClick();
        // A to Z moves Cloud Harbor ahead of Midnight Recipe.
        assertEquals(Arrays.asList("Apple", "Cloud Harbor", "Midnight Recipe"), titles());
        a.findViewById(R.id.radio_sponsor_votecount).performClick();
        // By vote count the new Apple, with 0 votes, comes last.
        assertEquals(Arrays.asList("Cloud Harbor", "Midnight Recipe", "Apple"), titles());
        // Back closes the sort panel; pressing the sort button again and waiting 500 ms must show
        // the pick screen's sort options, which the second back closes.
        a.onBackPressed();
        a.findViewById(R.id.tv_SH_Sponsor_SortBtn).performClick();
        Host.idle(500);
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_SPG_Pick_SortOptions).getVisibility());
        a.onBackPressed();

        GridView grid = a.bonusMoviesFragment.getView().findViewById(R.id.gv_SPG_PickMovie);
        // Position 2 is Apple, since the vote-count order left it third.
        grid.getAdapter().getView(2, null, grid).findViewById(R.id.iv_SPG_PickMovie_Boxart).performClick();
        assertEquals("Apple", Host.text(a, R.id.lbl_sponsor_vote_details_title));
        assertEquals("0 votes", Host.text(a, R.id.lbl_sponsor_vote_details_votes));
        // Each vote adds one to the label, 0 to 1 to 2 to 3, and only the popcorn vote costs
        // popcorn: 10 minus 10 leaves 0.
        vote(R.id.btn_vote_popcorn, "Cast a vote for \"Apple\" for 10 Popcorn?", "1 votes");
        assertEquals(0, UserData.getUserData(CPLibrary.getUserId()).popcorn);
        vote(R.id.btn_vote_share, "Cast a vote for \"Apple\" by sharing it on Facebook?", "2 votes");
        vote(R.id.btn_vote_watchtrailer, "Cast a vote for \"Apple\" by watching an ad?", "3 votes");

        // Two backs leave the vote details and the vote grid for the sponsor menu with the winners
        // button.
        a.onBackPressed();
        a.onBackPressed();
        a.findViewById(R.id.btn_movievote_winners).performClick();
        ListView winners = a.findViewById(R.id.v_sponsor_winners_list);
        assertEquals(2, winners.getAdapter().getCount());
        View first = winners.getAdapter().getView(0, null, winners);
        assertEquals("Alice", ((TextView) first.findViewById(R.id.lbl_sponsor_name)).getText().toString());
        // A winner's entry joins title, status, vote count and reason on separate lines.
        assertEquals("Paper Crowns\nStatus: Available in the app!\nReceived 41 votes.\nWinner by Votes.",
                ((TextView) first.findViewById(R.id.lbl_sponsor_titleinfo)).getText().toString());

        // Another player's movie with an empty title still lists.
        String other = Host.post("request", "getUserInfo", "uuid", "sponsor-test-other").getString("uid");
        // The movie is added on the server for another player, so the app sees it only after
        // reloading the list.
        Host.post("request", "movieSponsorAdd", "uid", other, "itunesid", "900199", "title", "", "boxart", "https://api.trivia-data.example/boxart/s900199.jpg");
        // Two backs and a fresh tap on the sponsor tile make the screen load again, waiting for
        // the loading view to go.
        a.onBackPressed();
        a.onBackPressed();
        a.findViewById(R.id.iv_Shopping_SponsorMovie).performClick();
        assertTrue(Host.idleUntil(() -> a.findViewById(R.id.v_sponsor_loading).getVisibility() == View.GONE, 10000));
        a.findViewById(R.id.btn_movievote_vote).performClick();
        assertTrue(titles().contains(""));
    }

    /**
     * Clicks a vote button, accepts its dialog, waits up to 10 seconds for the expected count,
     * then checks that button no longer takes clicks.
     */
    private void vote(int button, String question, String votes) {
        a.findViewById(button).performClick();
        confirm(question);
        assertTrue(votes, Host.idleUntil(() -> Host.text(a, R.id.lbl_sponsor_vote_details_votes).equals(votes), 10000));
        assertTrue(!a.findViewById(button).isClickable());
    }

    /**
     * Fails unless the latest dialog asks exactly this question, then presses its positive button.
     */
    private void confirm(String question) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(question, shadowOf(d).getMessage().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private List<String> titles() throws Exception {
        // The adapter's moviesToShow holds the grid's current order, so the result follows
        // whichever sort was picked last; a missing title key throws.
        JSONArray shown = ((Adapter_VoteMovies) ((GridView) a.bonusMoviesFragment.getView().findViewById(R.id.gv_SPG_PickMovie)).getAdapter()).moviesToShow;
        List<String> t = new ArrayList<>();
        for (int i = 0; i < shown.length(); i++) t.add(shown.getJSONObject(i).getString("title"));
        return t;
    }
}
