package com.ixvimex.popcorntrivia;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.ixvimex.popcorntrivia.Utilities.CPLibrary;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import org.json.JSONObject;

public class shoppingFragment extends Fragment {
	
	View view;
	UserData userData = null;
	List<Movies> movies = new ArrayList<Movies>();
	Context localContext;
	Boolean isPortrait = true;
	PremiumContentAdapter premiumContentAdapter;
	IInAppBillingService mService;
	
	protected String startAt = "";
	int current_popcorn = 0;
	int initOnMovie = 1555;
	String screenUp = "MN";
	
	private Double[] mPrice = { .99, 4.99, 9.99, 19.99, 49.99, 99.99 };
	private Integer[] mPopcorns = { 10000, 60000, 13660000, 28660000, 756660000, 2000000 };
	private String[] mTitles = { "Popcorn Bucket", "Popcorn Popper", "Popcorn Machine", "Popcorn Stand", "Popcorn Truck", "Popcorn Factory"};
		
	static final String []buckets = {"popcorn.bucket" ,"popcorn.popper", "popcorn.machine", "popcorn.stand", "popcorn.truck", "popcorn.factory"};
		
	int origPendingPurchases;
	int pendingPurchasesbeingConsumed = 0;

	//Shows the selected popcorn pack in the middle, its neighbours faded on the sides
	private void updatePopImages() {
		((LinearLayout) view.findViewById(R.id.ll_Shopping_BP_Images)).setX(0f);
		ImageView pop_left_os = (ImageView) view.findViewById(R.id.img_Shopping_BP_PopsLeftOffScreen);
		ImageView pop_left = (ImageView) view.findViewById(R.id.img_Shopping_BP_PopsLeft);
		ImageView pop_mid = (ImageView) view.findViewById(R.id.img_Shopping_BP_PopsCenter);
		ImageView pop_right = (ImageView) view.findViewById(R.id.img_Shopping_BP_PopsRight);
		ImageView pop_right_os = (ImageView) view.findViewById(R.id.img_Shopping_BP_PopsRightOffScreen);
		
		NumberFormat format = NumberFormat.getCurrencyInstance(Locale.getDefault());
		format.setCurrency(Currency.getInstance("USD"));
		format.setMinimumFractionDigits(2);
		((TextView) view.findViewById(R.id.tv_Shopping_BP_Price)).setText(format.format(mPrice[current_popcorn]));
		((TextView) view.findViewById(R.id.tv_Shopping_BP_PopsBought)).setText(NumberFormat.getInstance().format(mPopcorns[current_popcorn]));
		((TextView) view.findViewById(R.id.tv_Shopping_BP_PopsTitle)).setText(mTitles[current_popcorn]);
		
		if(current_popcorn == 0) {
			pop_left_os.setAlpha(0f);
			pop_left.setAlpha(0f);
			pop_mid.setAlpha(1f);
			pop_right.setAlpha(.5f);
			pop_right_os.setAlpha(.5f);
			pop_left_os.setImageDrawable(ContextCompat.getDrawable(CPLibrary.contxt, R.drawable.bp1_buckets));
			pop_left.setImageDrawable(ContextCompat.getDrawable(CPLibrary.contxt, R.drawable.bp1_buckets));
			pop_mid.setImageDrawable(ContextCompat.getDrawable(CPLibrary.contxt, R.drawable.bp1_buckets));
			pop_right.setImageDrawable(ContextCompat.getDrawable(CPLibrary.contxt, R.drawable.bp2_popcorn_maker));
			pop_right_os.setImageDrawable(ContextCompat.getDrawable(CPLibrary.contxt, R.drawable.bp3_popcorn_machine));
		}
		
		if(current_popcorn == 1) {
			pop_left_os.setAlpha(0f);
			pop_left.setAlpha(.5f);
			pop_mid.setAlpha(1f);
			pop_right.setAlpha(.5f);
			pop_right_os.setAlpha(.5f);
			pop_left_os.setImageDrawable(ContextCompat.getDrawable(CPLibrary.contxt, R.drawable.bp1_buckets));
			pop_left.setImageDrawable(ContextCompat.getDrawable(CPLibrary.contxt, R.drawable.bp1_buckets));
			pop_mid.setImageDrawable(ContextCompat.getDrawable(CPLibrary.contxt, R.drawable.bp2_popcorn_maker));
			pop_right.setImageDrawable(ContextCompat.getDrawable(CPLibrary.contxt, R.drawable.bp3_popcorn_machine));
			pop_right_os.setImageDrawable(ContextCompat.getDrawable(CPLibrary.contxt, R.drawable.bp4_popcorn_small_cart));
		}
		
		if(current_popcorn == 2) {
			pop_left_os.setAlpha(.5f);
			pop_left.setAlpha(.5f);
			pop_mid.setAlpha(1f);
			pop_right.setAlpha(.5f);
			pop_right_os.setAlpha(.5f);
			pop_left_os.setImageDrawable(ContextCompat.getDrawable(CPLibrary.contxt, R.drawable.bp1_buckets));
			pop_left.setImageDrawable(ContextCompat.getDrawable(CPLibrary.contxt, R.drawable.bp2_popcorn_maker));
			pop_mid.setImageDrawable(ContextCompat.getDrawable(CPLibrary.contxt, R.drawable.bp3_popcorn_machine));
			pop_right.setImageDrawable(ContextCompat.getDrawable(CPLibrary.contxt, R.drawable.bp4_popcorn_small_cart));
			pop_right_os.setImageDrawable(ContextCompat.getDrawable(CPLibrary.contxt, R.drawable.bp5_popcorn_large_cart));
		}
		
		if(current_popcorn == 3) {
			pop_left_os.setAlpha(.5f);
			pop_left.setAlpha(.5f);
			pop_mid.setAlpha(1f);
			pop_right.setAlpha(.5f);
			pop_right_os.setAlpha(.5f);
			pop_left_os.setImageDrawable(ContextCompat.getDrawable(CPLibrary.contxt, R.drawable.bp2_popcorn_maker));
			pop_left.setImageDrawable(ContextCompat.getDrawable(CPLibrary.contxt, R.drawable.bp3_popcorn_machine));
			pop_mid.setImageDrawable(ContextCompat.getDrawable(CPLibrary.contxt, R.drawable.bp4_popcorn_small_cart));
			pop_right.setImageDrawable(ContextCompat.getDrawable(CPLibrary.contxt, R.drawable.bp5_popcorn_large_cart));
			pop_right_os.setImageDrawable(ContextCompat.getDrawable(CPLibrary.contxt, R.drawable.bp6_popcorn_buildings));
		}
		
		if(current_popcorn == 4) {
			pop_left_os.setAlpha(.5f);
			pop_left.setAlpha(.5f);
			pop_mid.setAlpha(1f);
			pop_right.setAlpha(.5f);
			pop_right_os.setAlpha(0f);
			pop_left_os.setImageDrawable(ContextCompat.getDrawable(CPLibrary.contxt, R.drawable.bp3_popcorn_machine));
			pop_left.setImageDrawable(ContextCompat.getDrawable(CPLibrary.contxt, R.drawable.bp4_popcorn_small_cart));
			pop_mid.setImageDrawable(ContextCompat.getDrawable(CPLibrary.contxt, R.drawable.bp5_popcorn_large_cart));
			pop_right.setImageDrawable(ContextCompat.getDrawable(CPLibrary.contxt, R.drawable.bp6_popcorn_buildings));
			pop_right_os.setImageDrawable(ContextCompat.getDrawable(CPLibrary.contxt, R.drawable.bp6_popcorn_buildings));
		}
		
		if(current_popcorn == 5) {
			pop_left_os.setAlpha(.5f);
			pop_left.setAlpha(.5f);
			pop_mid.setAlpha(1f);
			pop_right.setAlpha(0f);
			pop_right_os.setAlpha(0f);
			pop_left_os.setImageDrawable(ContextCompat.getDrawable(CPLibrary.contxt, R.drawable.bp4_popcorn_small_cart));
			pop_left.setImageDrawable(ContextCompat.getDrawable(CPLibrary.contxt, R.drawable.bp5_popcorn_large_cart));
			pop_mid.setImageDrawable(ContextCompat.getDrawable(CPLibrary.contxt, R.drawable.bp6_popcorn_buildings));
			pop_right.setImageDrawable(ContextCompat.getDrawable(CPLibrary.contxt, R.drawable.bp6_popcorn_buildings));
			pop_right_os.setImageDrawable(ContextCompat.getDrawable(CPLibrary.contxt, R.drawable.bp6_popcorn_buildings));
		}
	}
	
	public void purchaseOneProduct(View view) {
    	try {
    		Bundle buyIntentBundle = mService.getBuyIntent(3, this.getActivity().getPackageName(), buckets[current_popcorn], "inapp", "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEApUU6WK3gThcAcKiKlmxwyIFRufP8W+2S3Q5hP9Vxydgb0e/HImZc/Jb1KjZ7qI+IAj4fv2kzLv3iutGLqO99Yhfz7gkt8aklucA2t36NNxpRpqCUEahcS9gPKS9KyEeRD/o0OHm3QB7plOIQ52rhNAFV5EE2X9qfRYReLzPAAZvSo+adMXLQtE9ckCtKA25AKaonfQ6Dns5I+YW5MWeFTs5enUDa9IQVtIFxocaIG7mEhlTSlCEaCSkS0XpZbmx4LWe1Qn+5b7x3hg8vskvpQi7pWJWcNJYCE+asW0DKB0r2McBExjPlObAObkwOv+3m+x5pMzhxiNXI61Pw/f7prQIDAQAB");
    		PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
    		this.getActivity().startIntentSenderForResult(pendingIntent.getIntentSender(), 10001, new Intent(), 0, 0, 0);
    	} catch (RemoteException e) {
    		e.printStackTrace();
    	} catch (IntentSender.SendIntentException e) {
    		e.printStackTrace();
    	}
    }
	
	private class NetworkProductConsumeRequest extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... args) {
			String token = args[1];
			String sku = args[0];
			try {
				int response = mService.consumePurchase(3, getActivity().getPackageName(), token);
				if (response != 0) {
					sku = "fail";
				}
			} catch (RemoteException e) {
				e.printStackTrace();
				sku = "fail";
			}
			return sku;
		}
		@Override
	    protected void onPostExecute(String result) {
			if(result.equals("fail")) {
				//Something's wrong
				Toast.makeText(getActivity(), "Sorry, Your Purchase Failed...", Toast.LENGTH_LONG).show();
			} else {
				//Give user his points here...
				giveUserPopcorn(result);
			}
		}
	}

	public void consumePopcornPurchase(String sku, String token) {
		
		CPLibrary.savePendingPurchases(sku, token);
		NetworkProductConsumeRequest task = new NetworkProductConsumeRequest();
		if(CPLibrary.threadPoolExecutor == null) {
			resetThreadPoolExecutor();
		}
		if(CPLibrary.threadPoolExecutor != null) {
			task.executeOnExecutor(CPLibrary.threadPoolExecutor, new String[] {sku, token});
		} else {
			task.execute(new String[] {sku, token});
		}
	}


	
	//Aqui dar o Popcorn ao user...
	public void giveUserPopcorn(String sku) {
		int popsAcquired = 0;
		if(sku.equals(buckets[0])) {
			CPLibrary.sendLogFull("107");
			popsAcquired = mPopcorns[0];
		}
		
		if(sku.equals(buckets[1])) {
			CPLibrary.sendLogFull("108");
			popsAcquired = mPopcorns[1];
		}
		
		if(sku.equals(buckets[2])) {
			CPLibrary.sendLogFull("109");
			popsAcquired = mPopcorns[2];
		}
		
		if(sku.equals(buckets[3])) {
			CPLibrary.sendLogFull("110");
			popsAcquired = mPopcorns[3];
		}

		if(sku.equals(buckets[4])) {
			CPLibrary.sendLogFull("111");
			popsAcquired = mPopcorns[4];
		}
		
		if(sku.equals(buckets[5])) {
			CPLibrary.sendLogFull("112");
			popsAcquired = mPopcorns[5];
		}

		userData.popcorn = userData.popcorn + popsAcquired;
		
		CPLibrary.clearPendingPurchases(sku);
		
		if(popsAcquired > 0) {
			final int pops = popsAcquired;
			HashMap<String,String> params = userData.saveSyncDataV2("");
			CPLibrary.GeneratePostCall saveUserData = new CPLibrary.GeneratePostCall("https://api.maker.example/v2/index-tv.php",
					new CPLibrary.GeneratePostCall.TaskListener() {
				@Override
				public void onFinished(String result) {
					try {
						JSONObject resultJSON = new JSONObject(result);
						String resultStatus = resultJSON.getString("status");
						if(resultStatus.equals("success")) {
							//All went up well...
							pendingPurchasesbeingConsumed--;
							if(origPendingPurchases > 0) {
								checkPendingConsumed();
							}
							if(CPLibrary.screenUp.equals("SHBP")) {
								((TextView) view.findViewById(R.id.tv_Shopping_BP_CurrentPops)).setText(NumberFormat.getInstance().format(userData.popcorn));		
							}
							userData.saveData();							
						} else if(resultStatus.equals("fail")) {
							//in case of failure, put it back...
							userData.updatePopcorn(-pops);
							userData.saveData();				
							//TODO: Check what error this is and take in
							//account, just in case
							String msg = resultJSON.getString("error");	
							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
							alertDialogBuilder
							.setTitle("PopcornTrivia")
							.setMessage(msg)
							.setCancelable(false)
							.setNegativeButton("OK... :(",null);
							AlertDialog alertDialog = alertDialogBuilder.create();
							alertDialog.show();							
						}
					} catch(Exception e) {
						e.printStackTrace();												
					}
				}
			});
			if(CPLibrary.threadPoolExecutor == null) {
				resetThreadPoolExecutor();
			}
			if(CPLibrary.threadPoolExecutor != null) {
				saveUserData.executeOnExecutor(CPLibrary.threadPoolExecutor, params);
			} else {
				saveUserData.execute(params);
			}
		}
	}
	
	private void checkPendingPurchases() {
		HashMap<String,String> pendingPurchases = CPLibrary.getPendingPurchases();
		origPendingPurchases = pendingPurchases.size();
		for (String thisSku : pendingPurchases.keySet()) {
			pendingPurchasesbeingConsumed++;
			consumePopcornPurchase(thisSku, pendingPurchases.get(thisSku));
		}
	}
	
	private void checkPendingConsumed() {
		final Handler dh=new Handler();
		if(origPendingPurchases > 0) {
			dh.postDelayed(new Runnable() {
				public void run() {
					if(pendingPurchasesbeingConsumed > 0) { //This has to be here because it can be that it started consuming but by now finished up
						dh.postDelayed(this, 400);
					} else {
						String msg = "We noticed you had some pending purchases; we have just credited you the corresponding popcorn.";
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
						alertDialogBuilder
						.setTitle("PopcornTrivia")
						.setMessage(msg)
						.setCancelable(false)
						.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int id) {
							}
						});
						AlertDialog alertDialog = alertDialogBuilder.create();
						alertDialog.show();
					}
				}
		    }, 200);  
		}
	}
	
    private void setupPC() {
    	CPLibrary.screenUp = "SHPC";
    	List<Movies> toShow = new ArrayList<Movies>();
    	for(int ct=0;ct<movies.size();ct++) {
    		if(movies.get(ct).price > 0) {
    			toShow.add(movies.get(ct));
    		}
    	}
    	Collections.sort(toShow, new Comparator<Movies>() {

			@Override
			public int compare(Movies o1, Movies o2) {
				String o1sortValue = ((o1.isNew ? "0" : "1")+o1.sorttitle);
				String o2sortValue = ((o2.isNew ? "0" : "1")+o2.sorttitle);
				return o1sortValue.compareTo(o2sortValue);
			}			
		});
    	((TextView) view.findViewById(R.id.tv_Shopping_PC_availPops)).setText(NumberFormat.getNumberInstance(Locale.US).format(userData.popcorn));
		ListView listview = (ListView) view.findViewById(R.id.lv_shopping_PC);
		premiumContentAdapter = new PremiumContentAdapter(localContext, isPortrait, toShow);
		listview.setAdapter(premiumContentAdapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) { }
		});
		
		if(initOnMovie > 0) {
			int movieposition = -1;
			for(int i=0;i<toShow.size();i++) {
				if(Integer.parseInt(toShow.get(i).getId()) == initOnMovie) {
					movieposition = i;
					break;
				}
			}
			if(movieposition > -1) {
				listview.setSelection(movieposition);				
			}
		}
	}
    
    private void buyPC(final Movies pMovieToBuy) {
    	if(userData.popcorn >= pMovieToBuy.price) {
    		String msg = "It will cost you "+pMovieToBuy.price+" popcorn to purchase this content.";
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
			alertDialogBuilder
			.setTitle("PopcornTrivia")
			.setMessage(msg)
			.setCancelable(false)
			.setPositiveButton("Go for it!",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					buyMovie(pMovieToBuy);
				}
			})
			.setNegativeButton("Cancel",null);
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();    		
    	} else {
			String msg = "Sorry, it seems you don't have enough popcorn to purchase the content...\n ";
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
			alertDialogBuilder
			.setTitle("PopcornTrivia")
			.setMessage(msg)
			.setCancelable(false)
			.setPositiveButton("Buy Popcorn",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					startAt = "";
					closePremiumScreen();	
					goBuyPopcornScreen(null);					
				}
			})
			.setNegativeButton("OK... :(",null);
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
    	}
    }
}
