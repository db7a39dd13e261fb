/*
 * Holds one avatar item's catalog data in public fields so it can be serialized, with helpers that
 * map a category name to a sort key or plural label and look up a part by id in a list.
 */
package com.ixvimex.popcorntrivia.Utilities;

import java.io.Serializable;
import java.util.List;

public class AvatarPart implements Serializable {
	public int id;
	public String category;
	public String name;
	public String fileName;
	public double bonus;
	public String bonusDescription;
	public String restriction;
	public int version =1;
	public int display =1;
	public int offsetx;
	public int offsety;
	public int price;

	/**
	 * Copies each argument into its matching field; version and display keep their default of 1.
	 */
	protected void AvatarPart(int pId, String pCategory, String pName, String pFileName, double pBonus,
			String pBonusDescription, String pRestriction, int pOffsetX, int pOffsetY, int pPrice) {
		
		this.id = pId;
		this.category = pCategory;
		this.name = pName;
		this.fileName = pFileName;
		this.bonus = pBonus;
		this.bonusDescription = pBonusDescription;
		this.restriction = pRestriction;
		this.offsetx = pOffsetX;
		this.offsety = pOffsetY;
		this.price = pPrice;

	}

	/**
	 * Known categories get a two-digit key in a fixed order; any other gets "99" plus its name, so
	 * "Shoes" becomes "99Shoes" and sorts after "08" as text.
	 */
	public String catSortOrder(String pCat) {
		return pCat.equals("Body") ? "01"
				: pCat.equals("Backdrop") ? "02": 
					pCat.equals("Hat") ? "03" : 
					pCat.equals("Eyes") ? "04" : pCat.equals("Mouth") ? "05" :
						pCat.equals("Left Arm") ? "06" : pCat.equals("Right Arm") ? "07" : pCat.equals("Weapon") ? "08"
							: "99" + pCat;
	}
	
	public static String catDisplayName(String pCat) {
		return pCat.equals("Body") ? "Bodies"
				: pCat.equals("Backdrop") ? "Backgrounds": 
					pCat.equals("Hat") ? "Hats" : 
					pCat.equals("Eyes") ? "Eyes" : pCat.equals("Mouth") ? "Mouths" :
						pCat.equals("Left Arm") ? "Left Arms" : pCat.equals("Right Arm") ? "Right Arms" : pCat.equals("Weapon") ? "Weapons"
							: "99" + pCat;
	}	

	/**
	 * Linear scan returning the first part whose id matches, or null when none does or the list is
	 * empty.
	 */
	public static AvatarPart getPartPlacementFromId(int pPartId, List<AvatarPart> pList) {
	    AvatarPart _ret = null;
		for (int ct = 0; ct < pList.size(); ct++) {
	    	if (pList.get(ct).id == pPartId) {
	    		_ret = pList.get(ct);
	    		break;
	    	}
	    }
	    return _ret;
	}
}
