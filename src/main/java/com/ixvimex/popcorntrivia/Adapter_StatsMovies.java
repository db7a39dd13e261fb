/*
 * Backs the stats list. Each row shows a movie's boxart and a two-line summary of acts or episodes
 * played and points scored, read from the shared games-played map. Tapping a row sends the movie
 * to whichever screen CPLibrary.contxt is, MainActivity or MultiPlayer.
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
import android.widget.TextView;

import com.ixvimex.popcorntrivia.Utilities.CPLibrary;
import com.facebook.FacebookSdk;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Adapter_StatsMovies extends BaseAdapter {
	/**
	 * The empty initial list is replaced by the constructor argument.
	 */
	List<Movies> moviesList = new ArrayList<Movies>();
	Context context;
	int onDensity;
	HashMap<String, HashMap<String, Integer[]>> allGamesPlayed;
	private static LayoutInflater inflater = null;

	public Adapter_StatsMovies(Context pContext, boolean isPortrait, List<Movies> pMoviesList, HashMap<String, HashMap<String, Integer[]>> pMovieGamesPlayed) {
		moviesList = pMoviesList;
		onDensity = (isPortrait) ? 960 : 480;
		allGamesPlayed = pMovieGamesPlayed;
		context = pContext;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return moviesList.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView;
		String msg;
		if (convertView == null) {
			rowView = inflater.inflate(R.layout.item_statsmovies, null);
		} else {
			rowView = convertView;
		}

		// Null when the movie has never been played, which leaves both counts at 0.
		final HashMap<String, Integer[]> movieGamesPlayed = allGamesPlayed.get(moviesList.get(position).id);
		final Movies pMovie = moviesList.get(position);

		int _acts = 0;
		int _points = 0;

		if (movieGamesPlayed != null) {
			for (String thisAct : movieGamesPlayed.keySet()) {
				// Keys ending in "p" count toward neither acts nor points.
				if (!thisAct.endsWith("p")) {
					_acts++;
					_points += movieGamesPlayed.get(thisAct)[0];
				}
			}
		}

		// A film has three acts and a series counts its episodes; each unit is worth 100 points.
		int _totActs = 3;
		if (pMovie.series)
			_totActs = pMovie.episodes.size();

		msg = "Played " + _acts + " of " + _totActs;
		if (pMovie.series)
			msg += " Ep.\n";
		else
			msg += " Acts\n";

		// Example: a film with two acts scored 80 and 60 shows "Played 2 of 3 Acts" and "Scored
		// 140 of 300".
		msg += "Scored " + _points + " of " + _totActs * 100;

		ImageView cover = (ImageView) rowView.findViewById(R.id.it_Cover);
		TextView text = (TextView) rowView.findViewById(R.id.tv_stats_SPG_ItemText);

		String imageFilePath = FacebookSdk.getApplicationContext().getFilesDir() + "/boxarts/" + pMovie.id + ".jpg";

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 2;
		// The remote fallback runs only when decoding throws: the cached file is deleted, a
		// re-download is queued for MainActivity, and Picasso loads the remote image.
		try {
			Bitmap boxartImg = BitmapFactory.decodeFile(imageFilePath, options);
			cover.setImageBitmap(boxartImg);
		} catch (Exception e) {
			(new File(pMovie.getcacheBoxart(context))).delete();
			if (CPLibrary.contxt.getClass().getSimpleName().equals("MainActivity"))
				((MainActivity) CPLibrary.contxt).imageDownloader.downloadThis(pMovie.getBoxart(), pMovie.getcacheBoxart(context));
			Picasso.with(context).load(pMovie.getBoxart()).into(cover);
		}
		text.setText(msg);

		rowView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMovie(pMovie);
			}
		});

		return rowView;
	}

	private void showMovie(Movies pMovie) {
		// Dispatch goes by the context's simple class name. MultiPlayer also gets the source tag
		// "stats", and any other context ignores the tap.
		if (CPLibrary.contxt.getClass().getSimpleName().equals("MainActivity"))
			((MainActivity) CPLibrary.contxt).movieSelectedFromStats(pMovie);
		else if (CPLibrary.contxt.getClass().getSimpleName().equals("MultiPlayer"))
			((MultiPlayer) CPLibrary.contxt).movieSelectedFromStats(pMovie, "stats");
	}
}
