/*
 * Fragment that lets the user edit a display name and send it to the server. On creation it reads
 * uid, currentName and a serialized UserData from its arguments, so arguments are required. It
 * also changes the shared CPLibrary.screenUp marker and forces the soft keyboard open. The Save
 * button posts an "updateUsername" request through CPLibrary. On a "success" reply it updates and
 * saves the UserData, calls backFromUpdateName on a MainActivity or MultiPlayer host, hides the
 * keyboard and pops the back stack. On a "fail" reply it shows the server's error text in a
 * dialog.
 */
package com.ixvimex.popcorntrivia;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.ixvimex.popcorntrivia.Utilities.CPLibrary;

import java.util.HashMap;

import org.json.JSONObject;

public class NameCharacter_fragment extends Fragment {
	
	View view;
	String currentName;
	int uid;
	UserData userData;
	EditText editText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Only the exact value "RN" becomes "RNNC"; every other value, including one set by an
		// earlier screen, becomes "MPNC".
		if (CPLibrary.screenUp.equals("RN"))
			CPLibrary.screenUp = "RNNC";
		else 
			CPLibrary.screenUp = "MPNC";
		
		view =  inflater.inflate(R.layout.name_character_fragment, container, false);
		Bundle extras = this.getArguments();
		// getArguments must not be null here; a missing "uid" falls back to 0 and is sent as "0".
		uid = extras.getInt("uid", 0);
		currentName = extras.getString("currentName"); 
		userData = (UserData) extras.getSerializable("userData");
		
		editText=(EditText) view.findViewById(R.id.et_namecharacter);
		editText.setText(currentName);
		// focus on the text and show the keyboard
		editText.requestFocus();
		InputMethodManager imm = (InputMethodManager)CPLibrary.contxt.getSystemService(
		Context.INPUT_METHOD_SERVICE);
		// SHOW_FORCED keeps the keyboard up until it is hidden explicitly, which happens only
		// after a successful save.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);


		view.findViewById(R.id.tv_NameCharacter_Save).setOnClickListener(
	    		  new View.OnClickListener() {
	  				@Override
	  				public void onClick(View v) {
	  					saveName();
	  					
	  				}
		});
		
		
		
	    	return view;

	}
	
	private void saveName() {
		
		 HashMap<String, String> params = new HashMap<String, String>();
	       	params.put("request", "updateUsername");
	       	// The text is sent as typed, untrimmed, and may be empty; the server decides whether
	       	// it is acceptable.
	       	params.put("name", editText.getText().toString());
	       	params.put("uid", Integer.toString(uid));
			
			CPLibrary.GeneratePostCall updateNameCall = new CPLibrary.GeneratePostCall(
					"https://api.trivia-app.example/v2/index-tv.php",
					new CPLibrary.GeneratePostCall.TaskListener() {

						@Override
						public void onFinished(String result) {
							
							
							try {
								// A reply starting with "ERR" gets no handling, and any exception
								// in parsing or UI work lands in the empty catch below, so in
								// those cases the user sees no feedback.
								if (!result.startsWith("ERR")) {
									JSONObject resultJSON = new JSONObject(
											result);
						
									String resultStatus = resultJSON
											.getString("status");
									
									if (resultStatus.equals("success")) {
									// The field is read again when the reply arrives, so text
									// edited while the request was pending is what gets stored
									// locally.
									userData.userNameV2 =   editText.getText().toString();
									userData.userNameUpdated = true;
									// The bonus entry is added only when absent, so an existing
									// value is never reset to "0".
									if (! userData.bonusStatus.containsKey("19") )
										userData.bonusStatus.put("19", "0");
									
								    userData.saveData();
								   
								    // if coming from main activity
								   if (getActivity().getClass().getSimpleName().equals("MainActivity"))
								     ((MainActivity) getActivity()).backFromUpdateName();
								   
								   if (getActivity().getClass().getSimpleName().equals("MultiPlayer"))
									     ((MultiPlayer) getActivity()).backFromUpdateName();
								    
								    
								    InputMethodManager imm = (InputMethodManager)CPLibrary.contxt.getSystemService(
								    		  Context.INPUT_METHOD_SERVICE);
								    		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
								    // if fragment was called from any place, it was a stack build going to this fragment
								    if (getActivity().getFragmentManager().getBackStackEntryCount()>0)
								    	getActivity().getFragmentManager().popBackStack();
								    
									}
									else if (resultStatus.equals("fail")) {
										String msg = resultJSON.getString("error");
										AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
												getActivity());
										alertDialogBuilder
												.setTitle("PopcornTrivia Error")
												.setMessage(msg)
												.setCancelable(false)
												.setPositiveButton(
														"OK",
														new DialogInterface.OnClickListener() {
															// The button has no action of its own; because the
															// dialog is not cancelable, tapping it is the only
															// way to dismiss it.
															public void onClick(
																	DialogInterface dialog,
																	int id) {
		
		
															}
														});
										AlertDialog alertDialog = alertDialogBuilder
												.create();
										// show the message dialog
										alertDialog.show();
									}
								}
							} catch (Exception e) {
							}
						}
					});
		     // Hands the call and its params to CPLibrary; the reply is delivered to onFinished
		     // above.
		     CPLibrary.goThroughCentralExecutor(updateNameCall, params);
		     	     
			
			
	
	}
	
	@Override
	  public void onAttach(Context context) {
	    super.onAttach(context);
    
	  }
	
	@Override
	public void onDetach() {
		super.onDetach();
		
	}
	

	
}
