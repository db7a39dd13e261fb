/*
 * Backs the rank list on the stats screen. Each rank shows its coin once the player's points reach
 * its floor, or else a dimmed blank coin, and names appear only up to one rank past the last
 * reached one.
 */
package com.ixvimex.popcorntrivia;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class Adapter_StatsRanks extends BaseAdapter
{
	int points;
	List<Ranks.Rank> ranksList = new ArrayList<Ranks.Rank>();
	Context context;
	private static LayoutInflater inflater = null;
	/**
	 * Set as rows render, so it holds the last reached position among the rows drawn so far; the
	 * name rule depends on rows rendering in order.
	 */
	int lastAchievedRank;
	
	public Adapter_StatsRanks( Context pContext, int pPoints, List<Ranks.Rank> pRanksList )
	{
		points = pPoints;
		ranksList=pRanksList;
		context = pContext;
		inflater = ( LayoutInflater )context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
	}
	@Override
	public int getCount()
	{
		return ranksList.size();
	}

	@Override
	public Object getItem( int position )
	{
		return position;
	}

	@Override
	public long getItemId( int position )
	{
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		Holder holder = new Holder();
		View rowView;

		// Inflates a fresh row on every call and ignores convertView, so no alpha or text carries
		// over between rows.
		rowView = inflater.inflate(R.layout.item_statsranks, null);
		holder.image=(ImageView)rowView.findViewById(R.id.iv_SPG_StatsRankItem);
		holder.rankName = (TextView)rowView.findViewById(R.id.tv_SPG_StatsRankItemName);
		
		// A rank counts as reached once points reach its floor, as in Ranks.getRankData: with a
		// floor of 500, 500 points shows the rank's coin.
		if (ranksList.get(position).floorLimit<=points) {
			holder.image.setImageResource(ranksList.get(position).image);
			// Example: floors 0, 500, 1000 and 2000 with 700 points reach positions 0 and 1;
			// position 2 then shows its name and position 3 does not.
			lastAchievedRank= position;
		} else {
			holder.image.setImageResource(R.drawable.blank_token_coin);
			holder.image.setAlpha((float) .5);
		}
		// Only the achieved ranks and the next one show their names
		if (position - lastAchievedRank <=1)
			holder.rankName.setText(ranksList.get(position).Name);
		
		rowView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
			}
		});

		return rowView;
	}

	public class Holder
	{
		ImageView image;
		TextView rankName;
	}
}
