/*
 * Serializable data for one question. Its followup map supplies CharacterName, PerformerName and
 * BioLink, and each entry in choices supplies "Answer" and "IsCorrect" to the who fragment.
 */
package com.ixvimex.popcorntrivia;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class MoviemasterData implements Serializable {

	private static final long serialVersionUID = 1L;
	String movieId;
	String movieTitle;
	String Question;
	String PlayOrder;
	String FK_GameTypeID;
	String FK_WhoLUID;
	String LinkID;
	String SnapShotFrame;
	String SnapShotFrame2;
	HashMap<String, String> followup = null;
	ArrayList<HashMap<String, String>> choices = null;

	public MoviemasterData() {

		super();
		FK_GameTypeID = FK_GameTypeID;
		FK_WhoLUID = FK_WhoLUID;
		LinkID = LinkID;
		SnapShotFrame = SnapShotFrame;
		SnapShotFrame2 = SnapShotFrame2;
		Question = Question;
		PlayOrder = PlayOrder;
		followup = followup;
		choices = choices;

	}
}
