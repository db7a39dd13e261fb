/*
 * Maps a player's point total to one of 25 ranks using two parallel arrays: rank names and
 * ascending minimum-point thresholds at the same index. getRankData walks the thresholds upward
 * and stops at the first one above the points. It returns the name, drawable id, rank index and
 * the next threshold, each as a String. getRankImage maps indexes 0 to 24 to rank drawables.
 * getListOfRanks combines all three into Rank objects.
 */
package com.ixvimex.popcorntrivia;

import java.util.ArrayList;
import java.util.List;

public class Ranks {

	static String ranks[] = { 
		
		"Overnight Cleaning Crew Member",
		"Studio Security Guard",
		"Overachieving Movie Extra",
		"Craft Food Services Chef",
		"Hard-Working Production Assistant",
		"Diligent Boom Operator",
		"Daring Stunt Man",
		"Resourceful Prop Master",
		"Well-Traveled Location Scout",
		"Creative Make-Up Artist",
		"World-Class Stunt Coordinator",
		"Lead Camera Operator",
        "Sought-After Costume Designer",
        "Acclaimed Screenwriter",
        "Instinctive Casting Director",
        "Visual Effects Genius",
        "Versatile Voice Performer",
        "Brilliant Editor",
        "Revered Film Composer",
        "Beloved Supporting Character",
        "Iconic Lead Performer",
        "Renowned Cinematographer",
        "Legendary Film Director",
        "High-Powered Producer",
        "Major Hollywood Studio Head" };
		
	/**
	 * Must stay ascending and the same length as ranks, because getRankData stops at the first
	 * threshold it fails to reach and indexes both arrays with the same x.
	 */
	static int limits[] = {0,200,500,800,1100,1500,2000,2500,3000,4000,5000,7000,9000,11000,13000,16000,19000,22000,25000,30000,35000,40000,45000,50000,55000};
	
	
	   /**
	    * Example: 2600 points passes thresholds up to 2500 at index 7, so it returns "Resourceful
	    * Prop Master", its drawable id, "7" and the next threshold "3000". Negative points fail
	    * index 0 and leave all four entries null. At 55000 or more, index 24 is the last rank, so
	    * entry 3 repeats its own threshold "55000".
	    */
	   public static String[] getRankData(int pTotPoints, int pTotMovies){
		   String _returnData[] = new String[4];
		   int[] workLimits = setRanksLimits(pTotMovies);
		   
		      for (int x = 0; x < ranks.length; x++) {
		      
		    	   if (pTotPoints >= workLimits[x]) {
		    		   _returnData[0]= ranks[x];
		    		   _returnData[1] = Integer.toString(getRankImage(x));
		    		   _returnData[2] = Integer.toString(x);
		    		   if (x+1< ranks.length)
		    		      _returnData[3] = Integer.toString(workLimits[x+1]);
		    		   else
		    			  _returnData[3] = Integer.toString(workLimits[x]);
		    	   }
		       	   else {
		    		   break;
		    	   }
		      }
		      
		      
		   
		   return _returnData;
	   }
	   
	   /**
	    * Returns the shared static array itself, and pTotMovies has no effect; writing into the
	    * result changes thresholds for every later call.
	    */
	   private static  int[] setRanksLimits(int pTotMovies) {
		   
		   return limits;
	   }
	   
	   
	   /**
	    * Any index outside 0 to 24 leaves the result 0, which is not a drawable id.
	    */
	   public static int getRankImage(int pRank) {
	 	
	 		int _ret = 0;
	 				if (pRank ==0)
	 					_ret =  R.drawable.img_rank_0;
	 				
	 				if (pRank ==1)
	 					_ret =  R.drawable.img_rank_1;
	 				
	 				if (pRank ==2)
	 					_ret =  R.drawable.img_rank_2;
	 					
	 				if (pRank ==3)
	 					_ret = R.drawable.img_rank_3;
	 					
	 				if (pRank ==4)
	 					_ret =  R.drawable.img_rank_4;
	 				
	 				if (pRank ==5)
	 					_ret =  R.drawable.img_rank_5;
	 				
	 			if (pRank ==6)
	 					_ret =   R.drawable.img_rank_6;
		            
	 				if (pRank ==7)
	 					_ret =  R.drawable.img_rank_7;
	 				
	 				if (pRank ==8)
	 					_ret =  R.drawable.img_rank_8;
	 				
	 				if (pRank ==9)
	 					_ret =  R.drawable.img_rank_9;
	 				
	 				if (pRank ==10)
	 					_ret =  R.drawable.img_rank_10;
	 				
	 				if (pRank ==11)
	 					_ret =  R.drawable.img_rank_11;
	 				
	 			if (pRank ==12)
	 					_ret =   R.drawable.img_rank_12;
		            
	 				if (pRank ==13)
	 					_ret =  R.drawable.img_rank_13;
	 				
	 				if (pRank ==14)
	 					_ret =  R.drawable.img_rank_14;
	 				
	 				if (pRank ==15)
	 					_ret =  R.drawable.img_rank_15;
	 				
	 				if (pRank ==16)
	 					_ret =  R.drawable.img_rank_16;
	 				
	 				if (pRank ==17)
	 					_ret =  R.drawable.img_rank_17;
	 				
	 			if (pRank ==18)
	 					_ret =   R.drawable.img_rank_18;
		            
	 				if (pRank ==19)
	 					_ret =  R.drawable.img_rank_19;
	 				
	 				if (pRank ==20)
	 					_ret =  R.drawable.img_rank_20;
	 				
	 				if (pRank ==21)
	 					_ret =  R.drawable.img_rank_21;
	 				
	 				if (pRank ==22)
	 					_ret =  R.drawable.img_rank_22;
	 				
	 				if (pRank ==23)
	 					_ret =  R.drawable.img_rank_23;
	 				
	 			if (pRank ==24)
	 					_ret =   R.drawable.img_rank_24;
		 				
	 		return _ret;
	 	}

	   public static List<Rank> getListOfRanks() {
	   	List<Rank> _retList = new ArrayList<Rank>();
	   	
	   	// Iterates over limits.length and reads ranks at the same index, so ranks must have at
	   	// least as many entries as limits.
	   	for (int ct=0;ct < limits.length;ct++) {
	   		_retList.add(new Rank(ct,ranks[ct],limits[ct],getRankImage(ct)));
	   	}
	   	
	   	return _retList;
	   }
	   
	   /**
	    * One entry per rank: id is its index, floorLimit is the minimum points needed to reach it,
	    * and image is its drawable resource id.
	    */
	   public static class Rank {

	   	   public int id;
	       public String Name;
	       public int floorLimit;
	       public int image;
	  

	       public Rank(int pId, String pName, int pLimit, int pImage){
	           id = pId;
	           Name = pName;
	           floorLimit = pLimit;
	           image = pImage;
	          
	       }
	   }
}
