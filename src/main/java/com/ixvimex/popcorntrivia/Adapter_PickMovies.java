/*
 * Backs the movie-pick grid. Each cell shows a movie's boxart, a lock badge for unowned paid
 * movies, a "new" badge and the summed score from past games, and a tap leads to MainActivity to
 * play or to buy. It also fills an alphabet bar inside MainActivity: resetLetters maps each first
 * letter to the first list position that has it. A tapped letter goes through getSectionPosition
 * and getPositionForSection to MainActivity.jumpOnLetterPressed. The context must be a
 * MainActivity holding ll_SPG_PickMovieLetters, and the letter index is rebuilt each time the list
 * changes.
 */
package com.ixvimex.popcorntrivia;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.ixvimex.popcorntrivia.Utilities.CPLibrary;
import com.facebook.FacebookSdk;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class Adapter_PickMovies extends BaseAdapter implements SectionIndexer {
	List<Movies> moviesToShow;
	Context context;
	/**
	 * Keyed by movie id; each inner map goes from an act key to a score array whose element 0
	 * holds the points, and keys ending in "p" are left out of the score.
	 */
	HashMap<String, HashMap<String, Integer[]>> allGamesPlayed;
	/**
	 * Static, so each new adapter replaces the inflater that every instance uses.
	 */
	private static LayoutInflater inflater = null;
	HashMap<String, Integer> alphaIndexer;
	String[] sections;
	UserData userData;
	boolean refreshViews=false;

	public Adapter_PickMovies(Context pContext, boolean isPortrait, List<Movies> pMoviesToShow, HashMap<String, HashMap<String, Integer[]>> pAllGamesPlayed) {
		moviesToShow = pMoviesToShow;
		context = pContext;
		allGamesPlayed = pAllGamesPlayed;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		userData = UserData.getUserData(CPLibrary.getUserId());
		// resetLetters reads moviesToShow, so the field has to be assigned before this call.
		resetLetters(pMoviesToShow);
	}

	@Override
	public int getCount() {
		return moviesToShow.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the Movies entry.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void changeMovieList(ArrayList<Movies> pMovies) {
		moviesToShow = pMovies;
		this.notifyDataSetChanged();
		resetLetters(pMovies);
	}

	// Rebuilds the alphabet jump bar and the letter-to-position index
	private void resetLetters(List<Movies> pMovies) {
		LinearLayout holder = (LinearLayout) ((MainActivity) context).findViewById(R.id.ll_SPG_PickMovieLetters);
		holder.removeAllViews();
		alphaIndexer = new HashMap<String, Integer>();
		for (int x = 0; x < pMovies.size(); x++) {
			// Reads from moviesToShow rather than pMovies, which is why both callers set the field
			// first.
			String _ch = moviesToShow.get(x).getSorttitle().toLowerCase().substring(0, 1).toUpperCase();
			// Any leading digit folds into the single section "0".
			if ("0123456789".contains(_ch))
				_ch = "0";
			final String ch = _ch;
			// Only the first movie with a given letter is indexed, so the letter points at that
			// position; the bar gets its letters in the order they first appear in the list.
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
		}
		Set<String> sectionLetters = alphaIndexer.keySet();
		ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);
		// Sections are sorted as strings, so "0" comes before "A". Example: sort titles "2012",
		// "Alien", "Aliens", "Batman" give alphaIndexer {0:0, A:1, B:3} and sections
		// ["0","A","B"].
		Collections.sort(sectionList);
		sections = new String[sectionList.size()];
		sectionList.toArray(sections);
	}

	public Object[] getSections() {
		return sections;
	}

	@Override
	public int getPositionForSection(int section) {
		return alphaIndexer.get(sections[section]);

	}

	@Override
	public int getSectionForPosition(int position) {
		return 0;
	}

	/**
	 * Linear search for a letter's index in sections; a letter that is not found falls back to 0,
	 * the first section.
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

	public View getView(final int position, View convertView, ViewGroup parent) {
		View grid;
		if (convertView == null) {
			grid = inflater.inflate(R.layout.item_pickmovie, null);
		} else {
			grid = convertView;
		}

		final Movies pMovie = moviesToShow.get(position);
		final HashMap<String, Integer[]> gamesPlayed = allGamesPlayed.get(pMovie.id);
		ImageView cover = (ImageView)grid.findViewById(R.id.iv_SPG_PickMovie_Boxart);
		ImageView newMovieBadge = (ImageView)grid.findViewById(R.id.iv_SPG_PickMovie_BadgeNew);
		TextView scoreText = (TextView)grid.findViewById(R.id.tv_SPG_PickMovie_AveragePoints);
		ImageView lockMovieBadge = (ImageView)grid.findViewById(R.id.iv_SPG_PickMovie_BadgeLocked);

		// A boxart cached under the app's files dir as <id>.jpg is tried first.
		String imageFilePath = FacebookSdk.getApplicationContext().getFilesDir() + "/boxarts/" + pMovie.id + ".jpg";
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Decodes at half width and half height, a quarter of the pixels, so 400x600 becomes
		// 200x300.
		options.inSampleSize = 2;
		try {
			Bitmap boxartImg = BitmapFactory.decodeFile(imageFilePath, options);
			// A null or throwing decode means the cached image is missing or unreadable: the cache
			// file is deleted, a re-download is queued when CPLibrary.contxt is a MainActivity,
			// and Picasso loads the remote boxart into the cell in the meantime.
			if (boxartImg == null) {
				(new File(pMovie.getcacheBoxart(context))).delete();
				if (CPLibrary.contxt.getClass().getSimpleName().equals("MainActivity"))
					((MainActivity) CPLibrary.contxt).imageDownloader.downloadThis(pMovie.getBoxart(), pMovie.getcacheBoxart(context));
				Picasso.with(context).load(pMovie.getBoxart()).into(cover);
			} else
				cover.setImageBitmap(boxartImg);
		} catch (Exception e) {
			(new File(pMovie.getcacheBoxart(context))).delete();
			if (CPLibrary.contxt.getClass().getSimpleName().equals("MainActivity"))
				((MainActivity) CPLibrary.contxt).imageDownloader.downloadThis(pMovie.getBoxart(), pMovie.getcacheBoxart(context));
			Picasso.with(context).load(pMovie.getBoxart()).into(cover);
		}
		// Views are recycled, so both branches reset the alpha, the lock badge and the click
		// target. A movie is locked when it has a price and its numeric id is not in the user's
		// owned list.
		if (pMovie.price>0 && !userData.myMovies.contains(Integer.parseInt(pMovie.id))) {
			cover.setAlpha((float) (.5));
			lockMovieBadge.setVisibility(View.VISIBLE);
			cover.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((MainActivity) context).gotoPremiumContent(v, pMovie);
				}
			});

		} else {
			cover.setAlpha((float) (1));
			lockMovieBadge.setVisibility(View.GONE);
			cover.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((MainActivity) context).movieSelectedFromPick(v, pMovie);
				}
			});
		}
		// Hidden first so that a recycled cell never keeps another movie's score.
		scoreText.setVisibility(View.INVISIBLE);
		if (gamesPlayed != null) {
			int _acts = 0;
			int _points = 0;
			// Example: keys "1"→[80], "2"→[60] and "1p"→[…] give _acts 2 and a score of 140.
			for (String thisAct : gamesPlayed.keySet()) {
				if (!thisAct.endsWith("p")) {
					_acts++;
					_points += gamesPlayed.get(thisAct)[0];
				}
			}
			int _totActs = 3;

			if (pMovie.series)
				_totActs = pMovie.episodes.size();
			scoreText.setText("Score: " + Integer.toString(_points));
			scoreText.setVisibility(View.VISIBLE);
		}
		if (pMovie.isNew) {
			newMovieBadge.setVisibility(View.VISIBLE);
		} else {
			newMovieBadge.setVisibility(View.INVISIBLE);
		}


		return grid;
	}

	private void jumpOnClick(String pCh) {
		// Maps the letter to its section index, then to the list position of its first movie.
		int pos = getPositionForSection(getSectionPosition(pCh));
		((MainActivity) context).jumpOnLetterPressed(pos);
	}
}
