/*
 * Holds one movie's catalogue data as a Serializable object with plain getters and setters, and
 * stores or restores a whole list of movies as one serialized string in the "myPreferences"
 * SharedPreferences under the key "movies". Both static methods read CPLibrary.contxt, so that
 * context must be set before either runs. saveMoviesLocal writes only when serialization succeeds.
 * getMoviesLocal always returns a non-null list: it is empty when nothing was saved or when
 * deserialization throws an IOException.
 */
package com.ixvimex.popcorntrivia;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixvimex.popcorntrivia.Utilities.CPLibrary;
import com.ixvimex.popcorntrivia.Utilities.ObjectSerializer;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class Movies implements Serializable{

	/**
	 * Java serialization rejects stored objects whose serialVersionUID differs from the class's,
	 * so changing this affects movie lists that were already saved.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Fields are package-private, so other classes in this package can read and write them
	 * directly, bypassing the accessors.
	 */
	String background, background_portrait, boxart, datapack;
	String id, hashtags, mapdate, rating, title, sorttitle, version, year, releasedate, bonus, bonusDesc, bonusTtitle;
	String genres[];
	Boolean isNew = false;
	int trending = 0;
	Boolean showMovie = true;
	int price = 0;
	boolean series = false;
	/**
	 * Starts empty; no constructor here fills it, so it only gains entries through direct field
	 * access.
	 */
	HashMap<Integer, HashMap<String,String>> episodes = new HashMap<Integer, HashMap<String,String>>() ;
	

	/**
	 * Full constructor; the genres array is kept as passed, not copied, so later changes the
	 * caller makes to that array show up here.
	 */
	public Movies(String pBackground, String pBackground_portrait, String pBoxart,
			String pDatapack, String pGenres[], String pHashtags, String pID,
			String pMapdate, String pRating,
			String pSorttitle, String pTitle, String pVersion,
			String pYear, String pReleasedate) {
		super();
		background = pBackground;
		background_portrait = pBackground_portrait;
		boxart = pBoxart;
		datapack = pDatapack;
		genres = pGenres;
		hashtags = pHashtags;
		id = pID;
		mapdate = pMapdate;
		rating = pRating;
		sorttitle = pSorttitle;
		title = pTitle;
		version = pVersion;
		year = pYear;
		releasedate = pReleasedate;
	}
	
	

	/**
	 * Leaves background_portrait and releasedate null, so getBackgroundPortrait and getReleasedate
	 * return null for movies built this way.
	 */
	public Movies(String pBackground, String pBoxart,
			String pDatapack, String pGenres[], String pHashtags, String pID,
			String pMapdate, String pRating,
			String pSorttitle, String pTitle, String pVersion,
			String pYear) {
		super();
		background = pBackground;
		boxart = pBoxart;
		datapack = pDatapack;
		genres = pGenres;
		hashtags = pHashtags;
		id = pID;
		mapdate = pMapdate;
		rating = pRating;
		sorttitle = pSorttitle;
		title = pTitle;
		version = pVersion;
		year = pYear;
	}
	
	

	public String getBackground() {
		return background;
	}



	public void setBackground(String pBackground) {
		background = pBackground;
	}

	public String getBackgroundPortrait() {
		return background_portrait;
	}



	public String getBoxart() {
		return boxart;
	}



	public void setBoxart(String pBoxart) {
		boxart = pBoxart;
	}



	/**
	 * Per-movie folder path, for example filesDir + "/movies/42/Boxart.jpg" when id is "42"; a
	 * null id yields the text "null" in the path.
	 */
	public String getLocalBoxart(Context pContxt) {
		return pContxt.getFilesDir() + "/movies/" + id + "/" +"Boxart.jpg";
	}
	
	/**
	 * Flat cache path, for example filesDir + "/boxarts/42.jpg"; it differs from getLocalBoxart,
	 * so callers must pick the one their files were written to.
	 */
	public String getcacheBoxart(Context pContxt) {
		return pContxt.getFilesDir() + "/boxarts/" + id  + ".jpg";
	}


	public String getDatapack() {
		return datapack;
	}



	public void setDatapack(String pDatapack) {
		datapack = pDatapack;
	}



	public String[] getGenres() {
		return genres;
	}



	public void setGenres(String[] pGenres) {
		genres = pGenres;
	}



	public String getHashtags() {
		return hashtags;
	}



	public void setHashtags(String pHashtags) {
		hashtags = pHashtags;
	}



	public String getId() {
		return id;
	}



	public void setId(String pID) {
		id = pID;
	}



	public String getMapdate() {
		return mapdate;
	}



	public void setMapdate(String pMapdate) {
		mapdate = pMapdate;
	}



	public String getRating() {
		return rating;
	}



	public void setRating(String pRating) {
		rating = pRating;
	}



	public String getSorttitle() {
		return sorttitle;
	}



	public void setSorttitle(String pSorttitle) {
		sorttitle = pSorttitle;
	}



	public String getTitle() {
		return title;
	}



	public void setTitle(String pTitle) {
		title = pTitle;
	}



	public String getVersion() {
		return version;
	}



	public void setVersion(String pVersion) {
		version = pVersion;
	}



	

	public String getReleasedate() {
		return releasedate;
	}



	public void setReleasedate(String pReleasedate) {
		releasedate = pReleasedate;
	}



	public String getYear() {
		return year;
	}



	public void setYear(String pYear) {
		year = pYear;
	}



	// save movies locally
		public static void saveMoviesLocal(ArrayList<Movies> pMovies) {

			String movies_string = null;
			try {
				// The list and each movie in it must serialize; a failure leaves movies_string
				// null.
				movies_string = ObjectSerializer.serialize(pMovies);
			} catch (IOException e1) {
				e1.printStackTrace();
			}

			// On a serialization failure nothing is written, so the previously stored list
			// remains.
			if (movies_string != null) {
				// save the movie list to preference
				SharedPreferences prefs = CPLibrary.contxt
						.getSharedPreferences("myPreferences",
								CPLibrary.contxt.MODE_PRIVATE);
				// commit writes synchronously and blocks until the value is stored.
				prefs.edit().putString("movies", movies_string).commit();
			}
		}

		// get the movie list saved locally
		  static public ArrayList<Movies> getMoviesLocal() {
			ArrayList<Movies> ret_movies = new ArrayList<Movies>();

			// get the movie list from preference
			SharedPreferences prefs = CPLibrary.contxt
					.getSharedPreferences("myPreferences",
							CPLibrary.contxt.MODE_PRIVATE);

			// A null default marks "never saved" and is told apart from a stored value.
			String movies_string = prefs.getString("movies", null);
			if (movies_string != null) {
				// The stored value must be an ArrayList of Movies written by saveMoviesLocal,
				// because the unchecked cast relies on it; on an IOException the empty list from
				// above is returned.
				try {

					// get the local data from the phone
				
									ret_movies = (ArrayList<Movies>) ObjectSerializer
											.deserialize(movies_string);
							
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				ret_movies = new ArrayList<Movies>();
			}

			return ret_movies;
		}

	
}
