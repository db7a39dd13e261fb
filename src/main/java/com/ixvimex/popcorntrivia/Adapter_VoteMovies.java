/*
 * Backs the vote grid of a shopping fragment. It shows each entry of a JSON array by its "boxart"
 * URL with every badge hidden, and tapping a cover hands that JSON object to the fragment's
 * showSponsoredVoteDetails. It also fills an alphabet bar found in the passed-in view, mapping
 * each first title letter to the first position that has it. A tapped letter reaches the
 * fragment's jumpOnLetterPressed through the same section lookup. The fragment must be a
 * shoppingFragment, and changeMovieList rebuilds the letters for a new array.
 */
package com.ixvimex.popcorntrivia;

import android.app.Fragment;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Adapter_VoteMovies extends BaseAdapter implements SectionIndexer {
	JSONArray moviesToShow;
	Context context;
	Fragment fragment;
	/**
	 * Static, so each new adapter replaces it for every instance.
	 */
	private static LayoutInflater inflater = null;
	HashMap<String, Integer> alphaIndexer;
	String[] sections;
	/**
	 * The view that holds ll_SPG_PickMovieLetters; the letters go there rather than into an
	 * activity.
	 */
	View view;

	public Adapter_VoteMovies(Context pContext, Fragment pFragment, View pView, boolean isPortrait, JSONArray pMoviesToShow) {
		moviesToShow = pMoviesToShow;
		context = pContext;
		fragment = pFragment;
		view = pView;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// resetLetters reads moviesToShow, so the field is assigned before this call.
		resetLetters(pMoviesToShow);
	}

	@Override
	public int getCount() {
		return moviesToShow.length();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void changeMovieList(JSONArray pMovies) {
		moviesToShow = pMovies;
		this.notifyDataSetChanged();
		resetLetters(pMovies);
	}

	// Rebuilds the alphabet jump bar and the letter-to-position index
	private void resetLetters(JSONArray pMovies) {
		LinearLayout holder = (LinearLayout) view.findViewById(R.id.ll_SPG_PickMovieLetters);
		holder.removeAllViews();
		alphaIndexer = new HashMap<String, Integer>();
		for (int x = 0; x < pMovies.length(); x++) {
			try {
				// The raw title is upper-cased with no sort-title handling. A missing or empty
				// "title" is logged and that entry gets no letter.
				String _ch = moviesToShow.getJSONObject(x).getString("title").substring(0, 1).toUpperCase();
				// Any leading digit folds into the single section "0".
				if ("0123456789".contains(_ch))
					_ch = "0";
				final String ch = _ch;
				// Only the first entry with each letter is indexed, and the bar keeps the order in
				// which letters first appear.
				if (!alphaIndexer.containsKey(ch)) {
					alphaIndexer.put(ch, x);
					TextView tv = new TextView(context);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					params.setMargins(1, 1, 1, 1);
					tv.setLayoutParams(params);
					tv.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
					tv.setText(ch);
					tv.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							jumpOnClick(ch);
						}
					});
					holder.addView(tv);
				}
			} catch (JSONException | StringIndexOutOfBoundsException e) {
				// The failing entry is skipped and the loop goes on, so later titles still get
				// their letters.
				e.printStackTrace();
			}

		}
		Set<String> sectionLetters = alphaIndexer.keySet();
		ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);
		// Sorted as strings, so "0" comes before any letter in sections.
		Collections.sort(sectionList);
		sections = new String[sectionList.size()];
		sectionList.toArray(sections);
	}

	public Object[] getSections() {
		Log.d("ListView", "Get sections");
		return sections;
	}

	@Override
	public int getPositionForSection(int section) {
		// section must be an index into sections as built by resetLetters.
		return alphaIndexer.get(sections[section]);
	}

	@Override
	public int getSectionForPosition(int position) {
		return 0;
	}

	/**
	 * A letter that is not found falls back to section 0.
	 */
	private int getSectionPosition(String pCh) {
		int _ret=0;
		for (int y=0;y<sections.length;y++){
			if (sections[y].equals(pCh)) {
				_ret = y;
				break;
			}
		}
		return _ret;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View grid;
		if (convertView == null) {
			grid = inflater.inflate(R.layout.item_pickmovie, null);
		} else {
			grid = convertView;
		}

		ImageView cover = (ImageView) grid.findViewById(R.id.iv_SPG_PickMovie_Boxart);
		ImageView newMovieBadge = (ImageView) grid.findViewById(R.id.iv_SPG_PickMovie_BadgeNew);
		TextView scoreText = (TextView) grid.findViewById(R.id.tv_SPG_PickMovie_AveragePoints);
		ImageView lockMovieBadge = (ImageView) grid.findViewById(R.id.iv_SPG_PickMovie_BadgeLocked);

		// Every badge is hidden on each bind, so a recycled cell of the shared pick layout shows
		// only its cover.
		newMovieBadge.setVisibility(View.GONE);
		scoreText.setVisibility(View.GONE);
		lockMovieBadge.setVisibility(View.GONE);

		try {
			final JSONObject pMovie = moviesToShow.getJSONObject(position);
			// Picasso loads the "boxart" URL directly; no local cache is read here.
			Picasso.with(context).load(pMovie.getString("boxart")).into(cover);
			cover.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((shoppingFragment)fragment).showSponsoredVoteDetails(pMovie);
				}
			});

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return grid;
	}

	private void jumpOnClick(String pCh) {
		// Goes from letter to section index to first list position, then hands the position to the
		// fragment.
		int pos = getPositionForSection(getSectionPosition(pCh));
		((shoppingFragment) fragment).jumpOnLetterPressed(pos);
	}
}
