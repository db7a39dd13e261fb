/*
 * Supplies award badge rows to an adapter view, one row per Bonus in the given list, inflating a
 * fresh bonuses_item layout on every getView call. The Bonus status string selects the row's look
 * and tap behaviour: "NA" shows the plain badge and opens a popup, "0" pulses with a glow and
 * collects the award on tap, and "1" shows the lit badge and a completed popup. Taps look up the
 * BonusMovies fragment in the screensfragment container of the hosting activity, so the Context
 * must be a MainActivity or a MultiPlayer. Bonus turns a numeric id from 0 to 24 into its sort
 * rank, drawables and texts.
 */
package com.ixvimex.popcorntrivia;

import android.annotation.SuppressLint;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The adapter builds each row and wires its click handlers; the award state itself lives in the
 * Bonus objects it is given.
 */
public class AwardsAdapter extends BaseAdapter {

	/**
	 * Used both for the inflater and, in the click handlers, cast to MainActivity when its simple
	 * class name matches and to MultiPlayer otherwise, so any other Context type fails the cast on
	 * the first tap.
	 */
	Context context;
	/**
	 * The empty list is replaced by the constructor argument, which is kept by reference, so later
	 * changes to the caller's list show up in getCount and getView.
	 */
	List<Bonus> bonusList = new ArrayList<Bonus>();	
	/**
	 * Static, so it is shared by every instance, and each new adapter overwrites it with the
	 * inflater of its own Context.
	 */
	private static LayoutInflater inflater = null;
	

	/**
	 * pbonusList must be non-null, because getCount calls size() on it.
	 */
	public AwardsAdapter(Context pContext, List<Bonus> pbonusList) {
		
		this.bonusList = pbonusList;
		context = pContext;
		
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
	}
	
	@Override
	public int getCount() {
		// An empty list gives zero rows, and getView is then never called.
		return bonusList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the boxed position rather than the Bonus, so a caller that wants the award must
		// index bonusList itself.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	@SuppressWarnings("deprecation")
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		// A new Holder is made on every call and never stored as a tag; it exists so the click
		// listeners can capture the row's views.
		final Holder holder=new Holder();
		View rowView;
		
		// convertView is ignored, so every call inflates a new row. Inflating with a null parent
		// means the layout_ attributes on the layout's root are not applied.
		rowView = inflater.inflate(R.layout.bonuses_item, null);		
		holder.imgBadge = (ImageView) rowView.findViewById(R.id.iv_AwardBadge);
		holder.title = (TextView) rowView.findViewById(R.id.iv_AwardText);
		holder.title.setText(bonusList.get(position).title);
		holder.imgGlow = (ImageView) rowView.findViewById(R.id.iv_AwardBadgeGlow);
		
		// status must be non-null, because equals is called on it. A value other than "NA", "0" or
		// "1" gets only its title: no badge image and no click listener.
		if(bonusList.get(position).status.equals("NA")){
			
			holder.imgBadge.setImageResource((bonusList.get(position).getImage()));
			holder.imgGlow.setVisibility(View.GONE);
			rowView.setOnClickListener(new OnClickListener() {			
				public void onClick(View v) {
					BonusMovies frag;
					// The host is chosen by simple class name. findFragmentById may return null,
					// which the check below skips; a fragment of another type in that container
					// would fail the BonusMovies cast.
					if(context.getClass().getSimpleName().equals("MainActivity")){
					    frag = (BonusMovies)((MainActivity) context).getFragmentManager().findFragmentById(R.id.screensfragment);
					}else{
						 frag = (BonusMovies)((MultiPlayer) context).getFragmentManager().findFragmentById(R.id.screensfragment);
					}
																					
					if(frag != null){
						frag.showAwardPopup(bonusList.get(position), v);
					}				
				}
			});
			
		}else if(bonusList.get(position).status.equals("0")){
			
			//BOUNCE ANIMATION		
			holder.imgBadge.setImageResource((bonusList.get(position).getImage()));
			holder.imgGlow.setVisibility(View.VISIBLE);
			final AnimatorSet animSetXY = new AnimatorSet();
			// The scaling targets the badge's parent, which is cast to FrameLayout, so in
			// bonuses_item the badge must sit directly inside a FrameLayout.
			ObjectAnimator animX= ObjectAnimator.ofFloat((FrameLayout)holder.imgBadge.getParent(), "scaleX", 1f, 1.15f, 1f);
			// Each child repeats forever, so the set never ends on its own; only end(), on tap or
			// detach, stops it.
			animX.setRepeatCount(ObjectAnimator.INFINITE);
			ObjectAnimator animY = ObjectAnimator.ofFloat((FrameLayout)holder.imgBadge.getParent(), "scaleY", 1f, 1.15f, 1f);
			animY.setRepeatCount(ObjectAnimator.INFINITE);
			animSetXY.playTogether(animX, animY);		
			// The set's duration applies to both children, so one pulse cycle lasts 1400 ms: 1.0
			// to 1.15 to 1.0, peaking 15% larger at about 700 ms, and repeating until it is ended.
			animSetXY.setDuration(1400);
			animSetXY.start();
		
			// A row the grid lets go of (every row when onResume sets a new adapter) leaves the
			// window, and its pulse ends with it.
			rowView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
				public void onViewAttachedToWindow(View v) {}
				public void onViewDetachedFromWindow(View v) { animSetXY.end(); }
			});
			
			rowView.setOnClickListener(new OnClickListener() {			
				public void onClick(final View v) {
					// Ending the set jumps both scales to their last value, 1f, so the badge
					// returns to normal size before it is hidden.
					animSetXY.end();
					
					BonusMovies frag;
					if(context.getClass().getSimpleName().equals("MainActivity")){
					    frag = (BonusMovies)((MainActivity) context).getFragmentManager().findFragmentById(R.id.screensfragment);
					}else{
						 frag = (BonusMovies)((MultiPlayer) context).getFragmentManager().findFragmentById(R.id.screensfragment);
					}
																		
					if(frag != null){
						// This handler does not change bonus.status, so the row keeps its "0"
						// state until the list it reads is changed and the rows are rebuilt.
						frag.collectAward(bonusList.get(position));
					}
					
					// With glow and badge gone, only the title remains visible in the row.
					holder.imgGlow.setVisibility(View.GONE);
					holder.imgBadge.setVisibility(View.GONE);
					
					//HIDE POPUP							
					v.setOnClickListener(new OnClickListener() {							
						public void onClick(View v) {
							//IF WE ARE IN SINGLEPLAYER, AND WE CLICK THE SCREEN AFTER COIN IS COLLECTED, PLAYGAME
							if(context.getClass().getSimpleName().equals("MainActivity")){
								((MainActivity) context).findViewById(R.id.bonusLayout).setVisibility(View.GONE);						
								((MainActivity) context).findViewById(R.id.rl_bonusScreen).setVisibility(View.GONE);
								((MainActivity) context).selectedBonusMovie(bonusList.get(position).movie);
							}										
						}
					});
				}
			});		    		    
			
		}else if(bonusList.get(position).status.equals("1")){
			
			// A completed award uses the lit drawable variant, and its glow stays hidden.
			holder.imgBadge.setImageResource((bonusList.get(position).getImageOn()));
			holder.imgGlow.setVisibility(View.GONE);
			
			rowView.setOnClickListener(new OnClickListener() {			
				public void onClick(View v) {
					BonusMovies frag;
					if(context.getClass().getSimpleName().equals("MainActivity")){
					    frag = (BonusMovies)((MainActivity) context).getFragmentManager().findFragmentById(R.id.screensfragment);
					}else{
						 frag = (BonusMovies)((MultiPlayer) context).getFragmentManager().findFragmentById(R.id.screensfragment);
					}
																					
					if(frag != null){
						frag.showAwardPopupCompleted(bonusList.get(position), v);
					}				
				}
			});
			
		}
		
		return rowView;
		
	}


	/**
	 * Holds the row's badge, glow and title views, so the collect handler can hide them after the
	 * tap.
	 */
	public class Holder{
		ImageView imgBadge, imgGlow;		
		TextView title;
	}

	/**
	 * One award, keyed by id. Everything except status and movie is derived from id when the
	 * object is built.
	 */
	public static class Bonus{
		
		
		public int id;
		public String title, description, descriptionCompleted;
		public Movies movie;		
		public String status;
		public int order;
		
		/**
		 * The lookups run before status is set, but they read only id. An id outside 0 to 24 gives
		 * empty strings and order 0. Since id is public, changing it later does not refresh title,
		 * descriptions or order.
		 */
		public Bonus(int pId, String pStatus){		
			this.id  = pId;
			this.title = this.getTitle();
			this.description = this.getDescription();
			this.descriptionCompleted = this.getDescriptionCompleted();			
			this.status = pStatus;
			this.order = this.getOrder();
		}
		
		/**
		 * Maps id to a display rank. Each test is separate and ids are distinct, so at most one
		 * matches. For example, id 4 gives 1, id 5 gives 2, id 0 gives 3 and id 13 gives 4; id 14
		 * gives 99, so it sorts after every other rank. This adapter itself shows rows in list
		 * order.
		 */
		public int getOrder(){
			int _ret = 0;
			if(this.id==0)  _ret = 3;
			if(this.id==1)_ret = 5;
			if(this.id==2)_ret = 6;
			if(this.id==3)_ret = 7;
			if(this.id==4)_ret = 1;
			if(this.id==5)_ret = 2;
			if(this.id==6)_ret = 8;
			if(this.id==7)_ret = 9;
			if(this.id==8)_ret = 10;
			if(this.id==9)_ret = 22;
			if(this.id==10)_ret = 18;
			if(this.id==11)_ret = 13;
			if(this.id==12)_ret = 23;
			if(this.id==13)_ret = 4;
			if(this.id==14)_ret = 99;
			if(this.id==15)_ret = 11;
			if(this.id==16)_ret = 12;
			if(this.id==17)_ret = 14;
			if(this.id==18)_ret = 15;
			if(this.id==19)_ret = 16;
			if(this.id==20)_ret = 17;
			if(this.id==21)_ret = 19;
			if(this.id==22)_ret = 20;
			if(this.id==23)_ret = 21;
			if(this.id==24)_ret = 24;
			return _ret;
			
		}

		/**
		 * Returns the drawable for a badge not yet done. Ids 5 and 9 use each other's numbered
		 * drawables, badge_9 and badge_5; every other id uses the drawable with its own number. An
		 * unknown id returns 0.
		 */
		public int getImage(){
			int _ret = 0;
			if(this.id==0)_ret = R.drawable.img_award_badge_0;
			if(this.id==1)_ret = R.drawable.img_award_badge_1;
			if(this.id==2)_ret = R.drawable.img_award_badge_2;
			if(this.id==3)_ret = R.drawable.img_award_badge_3;
			if(this.id==4)_ret = R.drawable.img_award_badge_4;
			if(this.id==5)_ret = R.drawable.img_award_badge_9;
			if(this.id==6)_ret = R.drawable.img_award_badge_6;
			if(this.id==7)_ret = R.drawable.img_award_badge_7;
			if(this.id==8)_ret = R.drawable.img_award_badge_8;
			if(this.id==9)_ret = R.drawable.img_award_badge_5;
			if(this.id==10)_ret = R.drawable.img_award_badge_10;
			if(this.id==11)_ret = R.drawable.img_award_badge_11;
			if(this.id==12)_ret = R.drawable.img_award_badge_12;
			if(this.id==13)_ret = R.drawable.img_award_badge_13;
			if(this.id==14)_ret = R.drawable.img_award_badge_14;
			if(this.id==15)_ret = R.drawable.img_award_badge_15;
			if(this.id==16)_ret = R.drawable.img_award_badge_16;
			if(this.id==17)_ret = R.drawable.img_award_badge_17;
			if(this.id==18)_ret = R.drawable.img_award_badge_18;
			if(this.id==19)_ret = R.drawable.img_award_badge_19;
			if(this.id==20)_ret = R.drawable.img_award_badge_20;
			if(this.id==21)_ret = R.drawable.img_award_badge_21;
			if(this.id==22)_ret = R.drawable.img_award_badge_22;
			if(this.id==23)_ret = R.drawable.img_award_badge_23;
			if(this.id==24)_ret = R.drawable.img_award_badge_24;
			return _ret;
			
		}
		
		/**
		 * Same id mapping as getImage, including the swap for ids 5 and 9, but for the _on
		 * variants used when status is "1".
		 */
		public int getImageOn(){
			int _ret = 0;
			if(this.id==0)_ret = R.drawable.img_award_badge_0_on;
			if(this.id==1)_ret = R.drawable.img_award_badge_1_on;
			if(this.id==2)_ret = R.drawable.img_award_badge_2_on;
			if(this.id==3)_ret = R.drawable.img_award_badge_3_on;
			if(this.id==4)_ret = R.drawable.img_award_badge_4_on;
			if(this.id==5)_ret = R.drawable.img_award_badge_9_on;
			if(this.id==6)_ret = R.drawable.img_award_badge_6_on;
			if(this.id==7)_ret = R.drawable.img_award_badge_7_on;
			if(this.id==8)_ret = R.drawable.img_award_badge_8_on;
			if(this.id==9)_ret = R.drawable.img_award_badge_5_on;
			if(this.id==10)_ret = R.drawable.img_award_badge_10_on;
			if(this.id==11)_ret = R.drawable.img_award_badge_11_on;
			if(this.id==12)_ret = R.drawable.img_award_badge_12_on;
			if(this.id==13)_ret = R.drawable.img_award_badge_13_on;
			if(this.id==14)_ret = R.drawable.img_award_badge_14_on;
			if(this.id==15)_ret = R.drawable.img_award_badge_15_on;
			if(this.id==16)_ret = R.drawable.img_award_badge_16_on;
			if(this.id==17)_ret = R.drawable.img_award_badge_17_on;
			if(this.id==18)_ret = R.drawable.img_award_badge_18_on;
			if(this.id==19)_ret = R.drawable.img_award_badge_19_on;
			if(this.id==20)_ret = R.drawable.img_award_badge_20_on;
			if(this.id==21)_ret = R.drawable.img_award_badge_21_on;
			if(this.id==22)_ret = R.drawable.img_award_badge_22_on;
			if(this.id==23)_ret = R.drawable.img_award_badge_23_on;
			if(this.id==24)_ret = R.drawable.img_award_badge_24_on;
			return _ret;			
		}
		
		/**
		 * Title shown in the row's text view; an unknown id gives "".
		 */
		public String getTitle(){
			String _ret = "";
			if(this.id==0)_ret = "5 Stars";
			if(this.id==1)_ret = "Facebook";
			if(this.id==2)_ret = "Twitter";
			if(this.id==3)_ret = "Instagram";
			if(this.id==4)_ret = "Starter";
			if(this.id==5)_ret = "Winner";
			if(this.id==6)_ret = "Perfect Act";
			if(this.id==7)_ret = "Perfect Movie";
			if(this.id==8)_ret = "Ultimate";
			if(this.id==9)_ret = "Challenger";
			if(this.id==10)_ret = "Epic Fail";
			if(this.id==11)_ret = "Gamer";
			if(this.id==12)_ret = "Producer";
			if(this.id==13)_ret = "Follower";
			if(this.id==14)_ret = "Listener";
			if(this.id==15)_ret = "Explorer";
			if(this.id==16)_ret = "Judge";
			if(this.id==17)_ret = "Loyal";
			if(this.id==18)_ret = "Anniversary";
			if(this.id==19)_ret = "Hello";
			if(this.id==20)_ret = "VFX Genius";
			if(this.id==21)_ret = "Fan";
			if(this.id==22)_ret = "Chef";
			if(this.id==23)_ret = "VIP";
			if(this.id==24)_ret = "Bonus";
			return _ret;
		}
		
		/**
		 * Text that says how to earn the award. The constructor copies it into description; an
		 * unknown id gives "".
		 */
		public String getDescription(){
			String _ret = "";
			if(this.id==0)_ret = "Rate PopcornTrivia In The App Store";
			if(this.id==1)_ret = "Share PopcornTrivia On Facebook";
			if(this.id==2)_ret = "Share PopcornTrivia On Twitter";
			if(this.id==3)_ret = "Share PopcornTrivia On Instagram";
			if(this.id==4)_ret = "Play 3 Single-Player Acts";
			if(this.id==5)_ret = "Win 5 Multi-Player Games";
			if(this.id==6)_ret = "Score A Perfect 100 In A Single-Player Act";
			if(this.id==7)_ret = "Score A Perfect 300 On A Movie In Single-Player";
			if(this.id==8)_ret = "Score A Perfect 100 In A Multiplayer Game";
			if(this.id==9)_ret = "Challenge Another Player to a Multi-Player Game";
			if(this.id==10)_ret = "Score ZERO Points In A Single-Player Act";
			if(this.id==11)_ret = "Play PopcornTrivia 5 Days In A Row";
			if(this.id==12)_ret = "Cast Your 1st Vote For The Next Movie We Make In The Extras Section";
			if(this.id==13)_ret = "Follow PopcornTrivia On Any Of Our Social Media Platforms";
			if(this.id==14)_ret = "Visit The iTunes Store By Tapping The Button On The Follow Up Page Of A Music Question";
			if(this.id==15)_ret = "Visit A Website By Tapping a Link On The Follow Up Page";
			if(this.id==16)_ret = "Choose One Of The Two Moral Principles On The Follow Up Page Of A Dilemma Question";
			if(this.id==17)_ret = "Play At Least Once A Week For Five Consecutive Weeks";
			if(this.id==18)_ret = "Unlocks Automatically On Your 6 Month Anniversary";
			if(this.id==19)_ret = "Name Your Popcorn Avatar";
			if(this.id==20)_ret = "Earn Enough Points To Reach The Visual Effects Genius Level";
			if(this.id==21)_ret = "Play A New Addition To Our Movie Library In Single Player Mode";
			if(this.id==22)_ret = "Check Out Our Movie Inspired Cookbook";
			if(this.id==23)_ret = "Unlocked Any Premium Content TV Season";
			if(this.id==24)_ret = "Unlocks When Your Avatar Bonus Is Over 40%";
			return _ret;
		}		
			
		/**
		 * Text for an award already earned, copied into descriptionCompleted at construction. Each
		 * entry names the avatar part or Popcorn amount granted for the same id.
		 */
		public String getDescriptionCompleted(){
			String _ret = "";
			if(this.id==0)_ret = "You Received A Popcorn Avatar Hat For Rating PopcornTrivia In The App Store";
			if(this.id==1)_ret = "You Received Popcorn Avatar Eyes For Sharing PopcornTrivia On Facebook";
			if(this.id==2)_ret = "You Received A Popcorn Avatar Mouth For Sharing PopcornTrivia On Twitter";
			if(this.id==3)_ret = "You Received A Popcorn Avatar Body For Sharing PopcornTrivia On Instagram";
			if(this.id==4)_ret = "You Received A Popcorn Avatar Arm For Playing 3 Single-Player Acts";
			if(this.id==5)_ret = "You Received A Popcorn Avatar Arm For Winning 5 Multiplayer Games";
			if(this.id==6)_ret = "You Received 500 Popcorn For Scoring A Perfect 100 In A Single-Player Act";
			if(this.id==7)_ret = "You Received 1,000 Popcorn For Scoring A Perfect 300 On A Movie In Single-Player";
			if(this.id==8)_ret = "You Received 1,000 Popcorn For Scoring A Perfect 100 In A Multiplayer Game";
			if(this.id==9)_ret = "You Received 500 Popcorn For Challenging Another Player To A Multiplayer Game";
			if(this.id==10)_ret = "You Received 5,000 Popcorn For Scoring ZERO Points In A Single-Player Act";
			if(this.id==11)_ret = "You Received 2,000 Popcorn For Playing PopcornTrivia 5 Days In A Row";
			if(this.id==12)_ret = "You Received 1,000 Popcorn For Casting Your 1st Vote For The Next Movie We Make";
			if(this.id==13)_ret = "You Received An Avatar Background For Following PopcornTrivia On Social Media";
			if(this.id==14)_ret = "You Received 1,000 Popcorn For Visiting The iTunes Store From A Music Question";
			if(this.id==15)_ret = "You Received 2,000 Popcorn For Visiting A Website From A Follow up";
			if(this.id==16)_ret = "You Received 500 Popcorn For Choosing A Moral Principle On A Dilemma Question";
			if(this.id==17)_ret = "You Received 1,000 Popcorn For Playing At Least Once A Week For Five Consecutive Weeks";
			if(this.id==18)_ret = "You Received 1,000 Popcorn For Coming Back On Your 6 Month Anniversary";
			if(this.id==19)_ret = "You Received 500 Popcorn For Naming Your Avatar";
			if(this.id==20)_ret = "You Received 2,000 Popcorn For Reaching The Visual Effects Genius Level";
			if(this.id==21)_ret = "You Received 1,000 Popcorn For Playing The New Addition To Our Movie Library";
			if(this.id==22)_ret = "You Received A New Avatar Weapon For Checking Out Our Movie Inspired Cookbook: Film And Fork";
			if(this.id==23)_ret = "You Received 5,000 Popcorn For Unlocking A Premium Content TV Season";
			if(this.id==24)_ret = "You Received 2,500 Popcorn For Having An Avatar Bonus Over 40%";
			return _ret;
		}
	}

}
