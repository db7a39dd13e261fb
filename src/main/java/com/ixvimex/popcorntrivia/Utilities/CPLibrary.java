/*
 * Static helper hub for the app. It holds process-wide state (context, executor, sound pool,
 * Picasso instance, device and user identifiers) and provides image loading and resizing, HTTPS
 * POST/GET helpers wrapped in AsyncTasks, SharedPreferences persistence through ObjectSerializer,
 * and layered avatar rendering. Many methods read the static contxt, so it has to be assigned, and
 * checkVariables called, before they run. Network requests go from callers through
 * goThroughCentral* or a direct execute into GeneratePostCall, GenerateGetCall or the request
 * tasks, which call performPostCall or readStream on a background thread and pass the string
 * result back on the main thread. Avatars are built by stacking body-part files from
 * files/bodyparts on a canvas and caching the result in files/rankscache; any part that won't
 * decode is deleted and queued for download through ImageDownloaderToFile.
 */
package com.ixvimex.popcorntrivia.Utilities;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.ixvimex.popcorntrivia.R;
import com.ixvimex.popcorntrivia.UserData;
import com.google.android.gms.internal.zzir;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CPLibrary {
	public static String device_Name;
	public static String PROJECT_NUMBER;
	/**
	 * Shared context read by nearly every helper below (preferences, resources, system services,
	 * files dir); it is null until some caller assigns it, and a helper called before then throws
	 * a NullPointerException.
	 */
	public static Context contxt;
	/**
	 * When non-null, every task launch in this class uses executeOnExecutor with this executor;
	 * when null, it falls back to AsyncTask.execute and the platform's default executor.
	 */
	public static Executor threadPoolExecutor = null;

	public static AudioManager audioManager;
	/**
	 * Playback volume levels; prepareSounds sets volume to 0.99.
	 */
	public static float actVolume, maxVolume, volume;
	
	/**
	 * Filled by checkVariables from Settings.Secure.ANDROID_ID; sendLogFull skips the upload while
	 * it is null or empty.
	 */
	public static String android_id;
	public static String screenUp = "";
	public static String prevScreen = "";
	/**
	 * Defaults to MP until a caller changes it.
	 */
	public static screens MPscreenUp = screens.MP;
	public enum screens {
		MM, SP, SPPM, MP, PA, RN, GI, GISP, SH, SHBA, SHPC
	}
	
	public static String userName;
	
	/**
	 * Built once by preparePicasso with a memory cache sized from the device memory class.
	 */
	public static Picasso picasso;
	
	/**
	 * Created lazily by checkVariables through prepareSounds; the sound* fields hold the IDs it
	 * returns from load.
	 */
	public static SoundPool sounds;
	/**
	 * Uses DisplayMetrics.DENSITY_DEFAULT (160 dpi) as the source density.
	 */
	public static void loadImage(String fileLocation, ImageView imageView) {
		loadImage(fileLocation, imageView, DisplayMetrics.DENSITY_DEFAULT);
	}
	
	/**
	 * inDensity tells the decoder which screen density the resource pixels were made for, so
	 * decodeResource can scale them to the device density before the bitmap reaches the view.
	 */
	public static void loadImage(int pResource, ImageView imageView, int inDensity) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inDensity = inDensity;
		
		Bitmap myBitmap = BitmapFactory.decodeResource(CPLibrary.contxt.getResources(), pResource, options);	    
	    imageView.setImageBitmap(myBitmap);
	}
	
	/**
	 * If no file exists at the path, the ImageView keeps whatever it showed before; a file that
	 * exists but won't decode sets a null bitmap.
	 */
	public static void loadImage(String fileLocation, ImageView imageView, int inDensity) {
		File imgFile = new  File(fileLocation);
		   
		if(imgFile.exists()) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inDensity = inDensity;
			Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath(), options);

			imageView.setImageBitmap(myBitmap);
		}
	}
	
	/**
	 * Scales bm by one factor so its aspect ratio is kept and both requested limits are met, and
	 * -1 marks a dimension as unconstrained. Example: a 1504x1000 bitmap with (752, -1) gives
	 * scaleWidth 0.5 and scaleHeight 100, so 0.5 wins and the result is 752x500. bm is recycled
	 * before returning, so callers must stop using the source bitmap.
	 */
	public static Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        
        // When no usable width is given and height is unconstrained, the target width falls back
        // to 752 px; the non-short-circuit & evaluates both sides.
        if( newWidth <= 0 & newHeight == -1) {
        	newWidth = 752;
        }
        
        // Variable scale depending on the max or min wanted
        float scaleWidth, scaleHeight;
        if(newWidth == -1) { 
        	// 100 acts as "no limit": the other dimension's smaller factor always wins the
        	// comparison below unless both are -1, which the check above rules out.
        	scaleWidth = 100;
        } else {
        	scaleWidth = ((float) newWidth) / width;
        }
        
        if(newHeight == -1) { 
        	scaleHeight = 100;
        } else {
        	scaleHeight = ((float) newHeight) / height;
        }
        
        // The smaller factor is applied to both axes so the image fits inside the box without
        // distortion.
        if(scaleWidth < scaleHeight) {
        	scaleHeight = scaleWidth;
        } else {
        	scaleWidth = scaleHeight;
        }
        // End of variable Scale
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);

		Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);

		// Recycling frees the source pixels right away; the returned bitmap owns its own pixels.
		if(bm != null && !bm.isRecycled()) {
			bm.recycle();
		}
        return resizedBitmap;
    }
	
	/**
	 * Sends params as an application/x-www-form-urlencoded body over HTTPS and returns the
	 * response body with line breaks removed. Errors come back as strings, not exceptions: "ERR -
	 * <code>" for a non-200 status and "ERR - <exception>" for any thrown failure, including
	 * encoding errors and a timeout after 12 s. Callers that parse JSON treat these prefixes as
	 * unparseable input.
	 */
	public static String performPostCall(String requestURL, HashMap<String, String> postDataParams) {
		String response = "";
		try {
			URL url = new URL(requestURL);
			// The cast requires an https URL; an http URL raises a ClassCastException, which the
			// catch below turns into an "ERR - " result.
			HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
			conn.setReadTimeout(12000);
			conn.setConnectTimeout(12000);
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);

			OutputStream os = conn.getOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
			// The body must be fully written and the stream closed before getResponseCode, which
			// is what actually completes the request.
			writer.write(getPostDataString(postDataParams));
			writer.flush();
			writer.close();
			os.close();
			int responseCode = conn.getResponseCode();

			if (responseCode == HttpsURLConnection.HTTP_OK){
				BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String line;
				while ((line = br.readLine()) != null) {
					// Lines are joined with nothing in between, so multi-line responses lose their
					// line breaks; JSON still parses.
					response += line;
				}
			} else {
				response = "ERR - " + responseCode;
			}
		} catch (Exception e) {
			e.printStackTrace();
			response = "ERR - " + e.toString();
		}

		return response;
	}

	/**
	 * Builds key1=value1&key2=value2 with UTF-8 URL encoding, in HashMap iteration order, which
	 * the server must not depend on. An empty map yields "". A null key or value makes URLEncoder
	 * throw a NullPointerException, which performPostCall reports as an "ERR - " string.
	 */
	public static String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException {
		StringBuilder result = new StringBuilder();
		boolean first = true;

		for(Map.Entry<String, String> entry : params.entrySet()){
			if (first){
				first = false;
			} else {
				result.append("&");
			}

			result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
			result.append("=");
			result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
		}

		return result.toString();
	}

	/**
	 * Reads the whole stream as text and joins lines with no separator. A read failure returns
	 * whatever arrived before it, and the reader (and so the stream) is closed in every case.
	 */
	private static String readStream(InputStream in) {
		BufferedReader reader = null;
		StringBuffer response = new StringBuffer();
		try {
			reader = new BufferedReader(new InputStreamReader(in));
			String line = "";
			while ((line = reader.readLine()) != null) {
				response.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return response.toString();
	}
	
	/**
	 * Returns the MD5 digest as 32 lowercase hex digits, two per byte; the input is turned into
	 * bytes with the platform default charset. Example: byte 0x0A gives "a", padded to "0a", and
	 * byte -1 masked with 0xFF becomes 255, giving "ff". Returns "" if the MD5 algorithm is
	 * missing.
	 */
	public static String md5Hash(String string) {
    	String _cryptedHash = "";
		try {
	        MessageDigest md = MessageDigest.getInstance("MD5");
	        final byte[] digest = md.digest(string.getBytes());
	        
	        final StringBuilder hexString = new StringBuilder();
	        for (final byte b : digest) {
	        	String h = Integer.toHexString(0xFF & b);
	        	while (h.length() < 2) {
	        		h = "0" + h;
	        	}	        	
	            hexString.append(h);
	        }
	       
	        _cryptedHash = hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
        return _cryptedHash;
    }
	
	/**
	 * The static contxt wins whenever it is set; pContxt is only read when contxt is null, so it
	 * must be non-null in that case. The result is one of the Configuration.SCREENLAYOUT_SIZE_*
	 * constants.
	 */
	public static int getScreenSize(Context pContxt) {
		int _screenSize = 0;
		if(contxt != null) {
			_screenSize = (contxt.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
		} else {
			_screenSize = (pContxt.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
		}

        return _screenSize;
	}
	
	/**
	 * Returns {height, width} in dp, computed as pixels / density. Example: 1080x1920 px at
	 * density 3.0 gives {640, 360}.
	 */
	public static float[] getSizeInDp() {
		DisplayMetrics metrics = contxt.getResources().getDisplayMetrics();

		float dpHeight = metrics.heightPixels / metrics.density;
		float dpWidth = metrics.widthPixels / metrics.density;

		WindowManager wm = (WindowManager) contxt.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
				
		return new float[] { dpHeight, dpWidth };
	}
	
	/**
	 * Returns false only when both dp dimensions are at least 720, whatever the current
	 * orientation, so a 640x360 dp phone gives true and a 1280x800 dp tablet gives false.
	 */
	public static boolean isPortrait() {
		boolean _isportrait = true;
		float[] screenSize = getSizeInDp();
		if(screenSize.length == 2) {
			if(screenSize[0] >= 720 && screenSize[1] >= 720) {
				_isportrait = false;
			} else {
				_isportrait = true;
			}
		}
		
		return _isportrait;
	}
	
    /**
     * Implemented by audienceHelpRequest subclasses to receive the parsed "data" array on the main
     * thread.
     */
    public interface CallbackReceiver {
        public void receiveData(JSONArray data);
    }

    /**
     * Appends the elements of each array in argument order into a new array; nested JSON objects
     * are shared, not copied. Passing no arrays returns an empty array.
     */
    public static JSONArray concatArray(JSONArray... arrs)
            throws JSONException {
        JSONArray result = new JSONArray();
        for (JSONArray arr : arrs) {
            for (int i = 0; i < arr.length(); i++) {
                result.put(arr.get(i));
            }
        }
        return result;
    }
    
    /**
     * Returns the index of the first element equal to item, or -1 if there is none; despite the
     * return type, it is not a boolean test.
     */
    public static int contains(int[] arr, int item) {
        for (int n = 0; n < arr.length; ++n) {
            if (item == arr[n]) {
               return n;
            }
        }
        return -1;
    }
    
    public static void sendLogFull(String pEvent) {
    	sendLogFull(pEvent, "");
    }
    
    /**
     * Posts one event to the logging endpoint without waiting for a result, tagged with device
     * type, app version, user id and the optional push token. A stored "userlog" list acts as an
     * allow-list: when it exists, only the events named in it are sent, and when it has never been
     * saved, every event is sent. pExtra is only included when non-empty, so it must not be null.
     */
    public static void sendLogFull(String pEvent, String pExtra) {
    	String[] userLog = getLocalData("userlog");
		if(userLog != null && !Arrays.asList(userLog).contains(pEvent)) {
			return;
		}
		String _device = "Android Phone";
		int screenSize = CPLibrary.getScreenSize(contxt);
		// Everything smaller than a large screen is reported as a phone.
		if (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE | screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			_device = "Android Tablet";
		}
		
		// Fallback used when the package lookup fails; a null versionName is turned into an empty
		// string below so the encoder never gets null.
		String versionName = "3.1.1";
		try {
			versionName = contxt.getPackageManager().getPackageInfo(contxt.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		if( versionName == null ) {
			versionName = "";
		}	

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("request", "logEventLogs");
		params.put("uuid", android_id);
		params.put("event", pEvent);
		params.put("device", _device);
		// Platform code sent with every log; the server decides what it means.
		params.put("platform", "2");
		params.put("uid", CPLibrary.getUserId()); 

		params.put("version", versionName);
 
		if (pExtra.length() > 0) {
			params.put("extra", pExtra);
		}
		
		if (token != null && token.length() > 0) {
			params.put("token", token);
		}
		
		// Without a device id or an event name the request isn't queued at all; the task has no
		// listener, so the response is dropped.
		if (android_id != null && android_id.length() > 0 && pEvent.length() > 0) {
			GeneratePostCall newLogs = new GeneratePostCall("https://api.trivia-app.example/v2/index-tv.php", null);
			if(CPLibrary.threadPoolExecutor != null) {
				newLogs.executeOnExecutor(CPLibrary.threadPoolExecutor, params);
			} else {
				newLogs.execute(params);
			}
		}
    }
    
    /**
     * Push token added to event logs when non-empty; nothing in this class assigns it.
     */
    public static String token;
    
    /**
     * Initialises shared state that depends on contxt, which must already be set. The sound pool
     * and Picasso are created only on the first call and reused after; android_id and userName are
     * read again on every call.
     */
    public static void checkVariables() {
    	PROJECT_NUMBER ="YOUR_PROJECT_NUMBER";
		android_id = Settings.Secure.getString(contxt.getContentResolver(), Settings.Secure.ANDROID_ID); 
		if(sounds == null) {
			prepareSounds();
		}
		
		if(picasso == null) {
			preparePicasso();
		}
		
		userName = getUserId();
    }
    
	public static int soundPick, soundError, soundPoints, soundAnswerSwoops, soundQuestionSwoop, soundPopcornPop, soundAward;
	/**
	 * Creates a pool that plays up to 10 streams at once on the music stream and loads the raw
	 * sound resources. load returns immediately with an ID while decoding continues in the
	 * background, so a play call right after this may be silent until loading finishes.
	 */
	public static void prepareSounds() {
		audioManager = (AudioManager) contxt.getSystemService(contxt.AUDIO_SERVICE);
			
		volume = 0.99f;
		sounds = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
			
		soundPick = sounds.load(contxt, R.raw.popcorn_consume, 1); 
		soundError = sounds.load(contxt, R.raw.error, 1); 
		soundPoints = sounds.load(contxt, R.raw.success, 1);
		soundAnswerSwoops = sounds.load(contxt, R.raw.answer_4_swoops, 1);
		soundQuestionSwoop = sounds.load(contxt, R.raw.question_swoop, 1);
	} 
	
	public static int soundID;
	public static int soundAnswerFlip;
	
	/**
	 * getMemoryClass gives the app heap limit in MB, and one third of it becomes the Picasso
	 * memory cache in bytes. Example: memoryClass 96 gives 1024*1024*96/3 = 33,554,432 bytes (32
	 * MB).
	 */
	public static void preparePicasso() {
		ActivityManager am = (ActivityManager) contxt.getSystemService(Context.ACTIVITY_SERVICE);
    	int memoryClass = am.getMemoryClass();
    	int cacheSize = 1024 * 1024 * memoryClass / 3;
    			
    	picasso = new Picasso.Builder(contxt).memoryCache(new LruCache(cacheSize)).build();
	}
	
    /**
     * Stores the list as one serialized string under "avatarparts" in myPreferences; commit writes
     * synchronously. If serialization fails, nothing is written and the previous value stays.
     */
    public static void saveAvatarPartsLocal(ArrayList<AvatarPart> pAvatarParts) {
    	String serializedParts = null;
		try {
			serializedParts = ObjectSerializer.serialize(pAvatarParts);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		if(serializedParts != null) {
			contxt.getSharedPreferences("myPreferences", Context.MODE_PRIVATE).edit().putString("avatarparts", serializedParts).commit(); 
		}
	}
		
	/**
	 * Returns an empty list when nothing has been saved or the stored string fails to deserialize,
	 * so callers never get null from this path.
	 */
	public static ArrayList<AvatarPart> getAvatarPartsLocal() {
		ArrayList<AvatarPart> ret_avatarParts = new ArrayList<AvatarPart>();
		String avatarparts_string = contxt.getSharedPreferences("myPreferences", Context.MODE_PRIVATE).getString("avatarparts", null);
		if(avatarparts_string != null) {
			try {
				ret_avatarParts = (ArrayList<AvatarPart>) ObjectSerializer.deserialize(avatarparts_string);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		} else {
			ret_avatarParts = new ArrayList<AvatarPart>();
		}
			
		return ret_avatarParts;
	}
	
	/**
	 * Returns "0" when no id has been stored; sendLogFull and checkVariables pass this value on
	 * as-is.
	 */
	public static String getUserId() {
		return contxt.getSharedPreferences("myPreferences", Context.MODE_PRIVATE).getString("uidV2", "0");
	}
	
	/**
	 * Stores the given value under "uidV2", the same key getUserId reads.
	 */
	public static void saveUserId(String pUserName) {
		contxt.getSharedPreferences("myPreferences", Context.MODE_PRIVATE).edit().putString("uidV2", pUserName).commit(); 
	}
	
	/**
	 * Returns an empty string when no account is stored.
	 */
	public static String getAccount() {
		return contxt.getSharedPreferences("myPreferences", Context.MODE_PRIVATE).getString("account", "");
	}
	
	public static void saveAccount(String pUserName) {
		contxt.getSharedPreferences("myPreferences", Context.MODE_PRIVATE).edit().putString("account", pUserName).commit(); 
	}
	
	public static Bitmap createAvatar(int[] pAvatarParts, List<AvatarPart> pAvatarPartsList) {
    	Bitmap _retBM = null;
    			
    	Thread t = new Thread(new Runnable() {
    		public void run() {
    		}
    	});
    	return _retBM;
    }
	
	/**
	 * Renders at size 1 (90x125) on a new thread, so the canvas and file work stays off the
	 * calling thread, and then hands the view update to zzir.runOnUiThread.
	 */
	public static void createAvatar(final int[] pAvatarParts, final List<AvatarPart> pAvatarPartsList, final ImageView pContainer) {
		Thread t = new Thread(new Runnable() {
    		public void run() {
    			final Bitmap avatar = createAvatar(pAvatarParts, pAvatarPartsList, 1);
    			zzir.runOnUiThread(new Runnable() {
    				@Override
    				public void run() {
    					pContainer.setImageBitmap(avatar);
    				}
    			});
    		}
    	});
    		t.start();
    }
    
	/**
	 * Same as the overload above, but the caller picks the output size as a multiple of 90x125.
	 */
	public static void createAvatar(final int[] pAvatarParts, final List<AvatarPart> pAvatarPartsList, final ImageView pContainer, final int pSize) {
		Thread t = new Thread(new Runnable() {
    		public void run() {
    			final Bitmap avatar = createAvatar(pAvatarParts, pAvatarPartsList, pSize);
    			zzir.runOnUiThread(new Runnable() {
    				@Override
    				public void run() {
    					pContainer.setImageBitmap(avatar);
    				}
    			});
    		}
    	});
    		t.start();
    }

    /**
     * pAvatarParts holds eight part ids, indices 0 to 7 and 0 meaning none, and the layers are
     * drawn in index order, so later ones cover earlier ones; 6 is the arm and 7 the weapon. Each
     * layer is drawn full-size at 0,0 on a 900x1250 canvas, which is then scaled to 90*pSize x
     * 125*pSize, e.g. 270x375 for pSize 3. The result is also written to files/rankscache and
     * returned.
     */
    public static Bitmap createAvatar(int[] pAvatarParts, List<AvatarPart> pAvatarPartsList, int pSize) {
        Bitmap big = Bitmap.createBitmap(900, 1250, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(big);
        // Looked up before checking for id 0 so the weapon layer can use the arm's offsets below.
        AvatarPart rightArm = AvatarPart.getPartPlacementFromId(pAvatarParts[6], pAvatarPartsList);
		String canHavegun = "";
		// With no arm, canHavegun is "1", so no gun variant is chosen. Otherwise the arm's
		// restriction decides, and only "0" allows the gun.
		if(pAvatarParts[6] == 0) {
			canHavegun = "1";
		} else {
			canHavegun = rightArm.restriction;
		}
		boolean withGun = (pAvatarParts[7] != 0 && canHavegun.equals("0"));
		// When a weapon is equipped and allowed, "_right_" in the arm file name is swapped for
		// "_gun_" to pick the arm drawn holding it. Example: arm_right_02.png becomes
		// arm_gun_02.png, and the same swapped name is used both to load the file and to download
		// it again.
		String pDisplayArm = ( pAvatarParts[6] == 0 ? "" : withGun ? contxt.getFilesDir() + "/bodyparts/"+ rightArm.fileName.replace("_right_", "_gun_"): contxt.getFilesDir() + "/bodyparts/"+ rightArm.fileName);
		String pDisplayArmFilename = ( pAvatarParts[6] == 0 ? "" : withGun ? rightArm.fileName.replace("_right_", "_gun_"): rightArm.fileName);

		// Parts that can't be decoded are deleted and downloaded again for a later render
		if(pAvatarParts[0] > 0) {
            // Each layer has its own try so that an exception in one lookup or decode only drops
            // that layer and the rest still draw.
            try {
                Bitmap _img = BitmapFactory.decodeFile(contxt.getFilesDir() + "/bodyparts/"+ AvatarPart.getPartPlacementFromId(pAvatarParts[0], pAvatarPartsList).fileName);
                // A file that is missing or corrupt decodes to null. It is deleted and a download
                // to the same path is queued, and this render goes on without the layer, so it
                // only shows up on a later render.
                if(_img == null) {
					String filename =  contxt.getFilesDir() + "/bodyparts/"+ AvatarPart.getPartPlacementFromId(pAvatarParts[0], pAvatarPartsList).fileName;
					File filenameFile = new File(filename);
					if(filenameFile.exists()) filenameFile.delete();
					String url = "https://api.trivia-app.example/pops_bodyparts/" + AvatarPart.getPartPlacementFromId(pAvatarParts[0], pAvatarPartsList).fileName;
					ImageDownloaderToFile download = new ImageDownloaderToFile(filename);
					if(CPLibrary.threadPoolExecutor != null) {
						download.executeOnExecutor(CPLibrary.threadPoolExecutor, url);
					} else {
						download.execute(url);
					}
                } else {
                    canvas.drawBitmap(_img, 0, 0, null);
                }
            } catch(Exception e) { }
        }

        if(pAvatarParts[1] > 0) {
            try {
                Bitmap _img = BitmapFactory.decodeFile(contxt.getFilesDir() + "/bodyparts/"+ AvatarPart.getPartPlacementFromId(pAvatarParts[1], pAvatarPartsList).fileName);
                if(_img == null) {
					String filename =  contxt.getFilesDir() + "/bodyparts/"+ AvatarPart.getPartPlacementFromId(pAvatarParts[1], pAvatarPartsList).fileName;
					File filenameFile = new File(filename);
					if(filenameFile.exists()) filenameFile.delete();
					String url = "https://api.trivia-app.example/pops_bodyparts/" + AvatarPart.getPartPlacementFromId(pAvatarParts[1], pAvatarPartsList).fileName;
					ImageDownloaderToFile download = new ImageDownloaderToFile(filename);
					if(CPLibrary.threadPoolExecutor != null) {
						download.executeOnExecutor(CPLibrary.threadPoolExecutor, url);
					} else {
						download.execute(url);
					}
                } else {
                    canvas.drawBitmap(_img, 0, 0, null);
                }
            } catch(Exception e) { }
        }
        
        if(pAvatarParts[2] > 0) {
            try {
                Bitmap _img = BitmapFactory.decodeFile(contxt.getFilesDir() + "/bodyparts/"+ AvatarPart.getPartPlacementFromId(pAvatarParts[2], pAvatarPartsList).fileName);
                if(_img == null) {
					String filename =  contxt.getFilesDir() + "/bodyparts/"+ AvatarPart.getPartPlacementFromId(pAvatarParts[2], pAvatarPartsList).fileName;
					File filenameFile = new File(filename);
					if(filenameFile.exists()) filenameFile.delete();
					String url = "https://api.trivia-app.example/pops_bodyparts/" + AvatarPart.getPartPlacementFromId(pAvatarParts[2], pAvatarPartsList).fileName;
					ImageDownloaderToFile download = new ImageDownloaderToFile(filename);
					if(CPLibrary.threadPoolExecutor != null) {
						download.executeOnExecutor(CPLibrary.threadPoolExecutor, url);
					} else {
						download.execute(url);
					}
                } else {
                    canvas.drawBitmap(_img, 0, 0, null);
                }
            } catch(Exception e) { }
        }
        
        if(pAvatarParts[3] > 0) {
            try {
                Bitmap _img = BitmapFactory.decodeFile(contxt.getFilesDir() + "/bodyparts/"+ AvatarPart.getPartPlacementFromId(pAvatarParts[3], pAvatarPartsList).fileName);
                if(_img == null) {
					String filename =  contxt.getFilesDir() + "/bodyparts/"+ AvatarPart.getPartPlacementFromId(pAvatarParts[3], pAvatarPartsList).fileName;
					File filenameFile = new File(filename);
					if(filenameFile.exists()) filenameFile.delete();
					String url = "https://api.trivia-app.example/pops_bodyparts/" + AvatarPart.getPartPlacementFromId(pAvatarParts[3], pAvatarPartsList).fileName;
					ImageDownloaderToFile download = new ImageDownloaderToFile(filename);
					if(CPLibrary.threadPoolExecutor != null) {
						download.executeOnExecutor(CPLibrary.threadPoolExecutor, url);
					} else {
						download.execute(url);
					}
                } else {
                    canvas.drawBitmap(_img, 0, 0, null);
                }
            } catch(Exception e) { }
        }
        
        if(pAvatarParts[4] > 0) {
            try {
                Bitmap _img = BitmapFactory.decodeFile(contxt.getFilesDir() + "/bodyparts/"+ AvatarPart.getPartPlacementFromId(pAvatarParts[4], pAvatarPartsList).fileName);
                if(_img == null) {
					String filename =  contxt.getFilesDir() + "/bodyparts/"+ AvatarPart.getPartPlacementFromId(pAvatarParts[4], pAvatarPartsList).fileName;
					File filenameFile = new File(filename);
					if(filenameFile.exists()) filenameFile.delete();
					String url = "https://api.trivia-app.example/pops_bodyparts/" + AvatarPart.getPartPlacementFromId(pAvatarParts[4], pAvatarPartsList).fileName;
					ImageDownloaderToFile download = new ImageDownloaderToFile(filename);
					if(CPLibrary.threadPoolExecutor != null) {
						download.executeOnExecutor(CPLibrary.threadPoolExecutor, url);
					} else {
						download.execute(url);
					}
                } else {
                    canvas.drawBitmap(_img, 0, 0, null);
                }
            } catch(Exception e) { }
        }
        
        if(pAvatarParts[5] > 0) {
            try {
                Bitmap _img = BitmapFactory.decodeFile(contxt.getFilesDir() + "/bodyparts/"+ AvatarPart.getPartPlacementFromId(pAvatarParts[5], pAvatarPartsList).fileName);
                if(_img == null) {
					String filename =  contxt.getFilesDir() + "/bodyparts/"+ AvatarPart.getPartPlacementFromId(pAvatarParts[5], pAvatarPartsList).fileName;
					File filenameFile = new File(filename);
					if(filenameFile.exists()) filenameFile.delete();
					String url = "https://api.trivia-app.example/pops_bodyparts/" + AvatarPart.getPartPlacementFromId(pAvatarParts[5], pAvatarPartsList).fileName;
					ImageDownloaderToFile download = new ImageDownloaderToFile(filename);
					if(CPLibrary.threadPoolExecutor != null) {
						download.executeOnExecutor(CPLibrary.threadPoolExecutor, url);
					} else {
						download.execute(url);
					}
                } else {
                    canvas.drawBitmap(_img, 0, 0, null);
                }
            } catch(Exception e) { }
        }

        if(pAvatarParts[6] > 0) { // Arm
            try {
                Bitmap _img = BitmapFactory.decodeFile(pDisplayArm);
                if(_img == null) {
					String filename = pDisplayArm;
					File filenameFile = new File(filename);
					if(filenameFile.exists()) filenameFile.delete();
					String url = "https://api.trivia-app.example/pops_bodyparts/" + pDisplayArmFilename;
					ImageDownloaderToFile download = new ImageDownloaderToFile(filename);
					if(CPLibrary.threadPoolExecutor != null) {
						download.executeOnExecutor(CPLibrary.threadPoolExecutor, url);
					} else {
						download.execute(url);
					}
                } else {
                    canvas.drawBitmap(_img, 0, 0, null);
                }
            } catch(Exception e) { }
        }
        
        if(pAvatarParts[7] > 0) { // Weapon
            try {
				AvatarPart weapon =  AvatarPart.getPartPlacementFromId(pAvatarParts[7], pAvatarPartsList);
				Bitmap _img = BitmapFactory.decodeFile(contxt.getFilesDir() + "/bodyparts/"+weapon.fileName);

				if(_img == null) {
					String filename =  contxt.getFilesDir() + "/bodyparts/"+ AvatarPart.getPartPlacementFromId(pAvatarParts[7], pAvatarPartsList).fileName;
					File filenameFile = new File(filename);
					if(filenameFile.exists()) filenameFile.delete();
					String url = "https://api.trivia-app.example/pops_bodyparts/" + AvatarPart.getPartPlacementFromId(pAvatarParts[7], pAvatarPartsList).fileName;
					ImageDownloaderToFile download = new ImageDownloaderToFile(filename);
					if(CPLibrary.threadPoolExecutor != null) {
						download.executeOnExecutor(CPLibrary.threadPoolExecutor, url);
					} else {
						download.execute(url);
					}
                } else {
					// ratio is 900 over the canvas width, which is 1 here, so the arm's
					// offsetx/offsety, given in full-size pixels, are used unchanged;
					// createAvatarIcon uses the same formula with a smaller canvas.
					float ratio  = 900 / (float)canvas.getWidth();
					float offsetX = (float) rightArm.offsetx / ratio;
					float offsetY = (float) rightArm.offsety / ratio;

                    canvas.drawBitmap(_img, offsetX, offsetY, null);
                }
            } catch(Exception e) { }
        }
        
        // The final bilinear-filtered scale from the full-size canvas; pSize 1, 3 and 4 give
        // 90x125, 270x375 and 360x500.
        Bitmap newOne = Bitmap.createScaledBitmap(big, 90*pSize, 125*pSize, true);
        try {
			// The cache name is the eight ids, each zero-padded to four digits, joined together,
			// with "x<size>" added when pSize is above 1. Example: {12,3,0,0,0,0,7,0} at size 3
			// gives 00120003000000000000000700000000x3; ids above 9999 make longer segments.
			String fileName = contxt.getFilesDir() + "/rankscache/"+String.format("%04d", pAvatarParts[0]) + String.format("%04d", pAvatarParts[1]) + String.format("%04d", pAvatarParts[2]) + String.format("%04d", pAvatarParts[3]) + String.format("%04d", pAvatarParts[4]) + String.format("%04d", pAvatarParts[5]) + String.format("%04d", pAvatarParts[6] )+ String.format("%04d", pAvatarParts[7] );
			if(pSize > 1) fileName += "x"+pSize;
			// FileOutputStream doesn't create the rankscache directory. If it is missing the write
			// throws an IOException, which is logged, and the bitmap is still returned.
			FileOutputStream out = new FileOutputStream(fileName);
            // The PNG format is lossless, so the quality value 75 has no effect.
            newOne.compress(Bitmap.CompressFormat.PNG, 75, out);
            out.flush();
            out.close();
        } catch(IOException e) {
			Log.d("PT", "IOException" + e.toString());
            e.printStackTrace();
        }

        return newOne;
    }
    
    /**
     * Renders the size 3 and size 4 versions synchronously on the calling thread, but only those
     * whose cache file is missing. It relies on createAvatar using the same naming rule for the
     * file names.
     */
    public static void checkAvatarCreated(int[] pAvatarParts, List<AvatarPart> pAvatarPartsList) {
		String fileName = contxt.getFilesDir() + "/rankscache/"+String.format("%04d", pAvatarParts[0]) + String.format("%04d", pAvatarParts[1]) + String.format("%04d", pAvatarParts[2]) + String.format("%04d", pAvatarParts[3]) + String.format("%04d", pAvatarParts[4]) + String.format("%04d", pAvatarParts[5]) + String.format("%04d", pAvatarParts[6] )+ String.format("%04d", pAvatarParts[7] )+"x"+3;
		File f = new File(fileName);
		if(!f.exists()) {
			createAvatar(pAvatarParts, pAvatarPartsList, 3);
		}
  		String fileName2 = fileName.replace("x3", "x4");
		File f2 = new File(fileName2);
		if(!f2.exists()) {
			createAvatar(pAvatarParts, pAvatarPartsList, 4);		
		}
    }
    
    /**
     * Builds a 56x78 icon from the same layers as createAvatar, decoding each part at 1/16
     * resolution instead of scaling a full canvas. Unlike createAvatar, the layers aren't wrapped
     * in try blocks, so an exception from a lookup or decode reaches the caller. The icon is
     * written under the unsuffixed cache name and returned unscaled.
     */
    public static Bitmap createAvatarIcon(int[] pAvatarParts, List<AvatarPart> pAvatarPartsList) {
        Bitmap big = Bitmap.createBitmap(56, 78, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(big);
        AvatarPart rightArm = AvatarPart.getPartPlacementFromId(pAvatarParts[6], pAvatarPartsList);
		String canHavegun = "";
		if(pAvatarParts[6] == 0) {
			canHavegun = "1";
		} else {
			canHavegun = rightArm.restriction;
		}
		boolean withGun = (pAvatarParts[7] != 0 && canHavegun.equals("0"));
		String pDisplayArm = ( pAvatarParts[6] == 0 ? "" : withGun ? contxt.getFilesDir() + "/bodyparts/"+ rightArm.fileName.replace("_right_", "_gun_"): contxt.getFilesDir() + "/bodyparts/"+ rightArm.fileName);
		String pDisplayArmFilename = ( pAvatarParts[6] == 0 ? "" : withGun ? rightArm.fileName.replace("_right_", "_gun_"): rightArm.fileName);
        
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A sample size of 16 makes a 900x1250 part decode to about 56x78, which is why the canvas
        // has that size and every layer is drawn at 0,0.
        options.inSampleSize = 16;
        
        if(pAvatarParts[0] > 0) {
            Bitmap _img = BitmapFactory.decodeFile( contxt.getFilesDir() + "/bodyparts/"+ AvatarPart.getPartPlacementFromId(pAvatarParts[0], pAvatarPartsList).fileName, options);
            if(_img == null) {
				String filename =  contxt.getFilesDir() + "/bodyparts/"+ AvatarPart.getPartPlacementFromId(pAvatarParts[0], pAvatarPartsList).fileName;
				File filenameFile = new File(filename);
				if(filenameFile.exists()) filenameFile.delete();
				String url = "https://api.trivia-app.example/pops_bodyparts/" + AvatarPart.getPartPlacementFromId(pAvatarParts[0], pAvatarPartsList).fileName;
				ImageDownloaderToFile download = new ImageDownloaderToFile(filename);
				if(CPLibrary.threadPoolExecutor != null) {
					download.executeOnExecutor(CPLibrary.threadPoolExecutor, url);
				} else {
					download.execute(url);
				}
            } else {
                canvas.drawBitmap(_img, 0, 0, null);
            }
        }
        
        if(pAvatarParts[1] > 0) {
            Bitmap _img = BitmapFactory.decodeFile(contxt.getFilesDir() + "/bodyparts/"+ AvatarPart.getPartPlacementFromId(pAvatarParts[1], pAvatarPartsList).fileName, options);
            if(_img == null) {
				String filename =  contxt.getFilesDir() + "/bodyparts/"+ AvatarPart.getPartPlacementFromId(pAvatarParts[1], pAvatarPartsList).fileName;
				File filenameFile = new File(filename);
				if(filenameFile.exists()) filenameFile.delete();
				String url = "https://api.trivia-app.example/pops_bodyparts/" + AvatarPart.getPartPlacementFromId(pAvatarParts[1], pAvatarPartsList).fileName;
				ImageDownloaderToFile download = new ImageDownloaderToFile(filename);
				if(CPLibrary.threadPoolExecutor != null) {
					download.executeOnExecutor(CPLibrary.threadPoolExecutor, url);
				} else {
					download.execute(url);
				}
            } else {
                canvas.drawBitmap(_img, 0, 0, null);
            }
        }
        
        if(pAvatarParts[2] > 0) {
            Bitmap _img = BitmapFactory.decodeFile(contxt.getFilesDir() + "/bodyparts/"+ AvatarPart.getPartPlacementFromId(pAvatarParts[2], pAvatarPartsList).fileName, options);
            if(_img == null) {
				String filename =  contxt.getFilesDir() + "/bodyparts/"+ AvatarPart.getPartPlacementFromId(pAvatarParts[2], pAvatarPartsList).fileName;
				File filenameFile = new File(filename);
				if(filenameFile.exists()) filenameFile.delete();
				String url = "https://api.trivia-app.example/pops_bodyparts/" + AvatarPart.getPartPlacementFromId(pAvatarParts[2], pAvatarPartsList).fileName;
				ImageDownloaderToFile download = new ImageDownloaderToFile(filename);
				if(CPLibrary.threadPoolExecutor != null) {
					download.executeOnExecutor(CPLibrary.threadPoolExecutor, url);
				} else {
					download.execute(url);
				}
            } else {
                canvas.drawBitmap(_img, 0, 0, null);
            }
        }
        
        if(pAvatarParts[3] > 0) {
            Bitmap _img = BitmapFactory.decodeFile(contxt.getFilesDir() + "/bodyparts/"+ AvatarPart.getPartPlacementFromId(pAvatarParts[3], pAvatarPartsList).fileName, options);
            if(_img == null) {
				String filename =  contxt.getFilesDir() + "/bodyparts/"+ AvatarPart.getPartPlacementFromId(pAvatarParts[3], pAvatarPartsList).fileName;
				File filenameFile = new File(filename);
				if(filenameFile.exists()) filenameFile.delete();
				String url = "https://api.trivia-app.example/pops_bodyparts/" + AvatarPart.getPartPlacementFromId(pAvatarParts[3], pAvatarPartsList).fileName;
				ImageDownloaderToFile download = new ImageDownloaderToFile(filename);
				if(CPLibrary.threadPoolExecutor != null) {
					download.executeOnExecutor(CPLibrary.threadPoolExecutor, url);
				} else {
					download.execute(url);
				}
            } else {
                canvas.drawBitmap(_img, 0, 0, null);
            }
        }
        
        if(pAvatarParts[4] > 0) {
            Bitmap _img = BitmapFactory.decodeFile(contxt.getFilesDir() + "/bodyparts/"+ AvatarPart.getPartPlacementFromId(pAvatarParts[4], pAvatarPartsList).fileName, options);
            if(_img == null) {
				String filename =  contxt.getFilesDir() + "/bodyparts/"+ AvatarPart.getPartPlacementFromId(pAvatarParts[4], pAvatarPartsList).fileName;
				File filenameFile = new File(filename);
				if(filenameFile.exists()) filenameFile.delete();
				String url = "https://api.trivia-app.example/pops_bodyparts/" + AvatarPart.getPartPlacementFromId(pAvatarParts[4], pAvatarPartsList).fileName;
				ImageDownloaderToFile download = new ImageDownloaderToFile(filename);
				if(CPLibrary.threadPoolExecutor != null) {
					download.executeOnExecutor(CPLibrary.threadPoolExecutor, url);
				} else {
					download.execute(url);
				}
            } else {
                canvas.drawBitmap(_img, 0, 0, null);
            }
        }
        
        if(pAvatarParts[5] > 0) {
            Bitmap _img = BitmapFactory.decodeFile(contxt.getFilesDir() + "/bodyparts/"+ AvatarPart.getPartPlacementFromId(pAvatarParts[5], pAvatarPartsList).fileName, options);
            if(_img == null) {
				String filename =  contxt.getFilesDir() + "/bodyparts/"+ AvatarPart.getPartPlacementFromId(pAvatarParts[5], pAvatarPartsList).fileName;
				File filenameFile = new File(filename);
				if(filenameFile.exists()) filenameFile.delete();
				String url = "https://api.trivia-app.example/pops_bodyparts/" + AvatarPart.getPartPlacementFromId(pAvatarParts[5], pAvatarPartsList).fileName;
				ImageDownloaderToFile download = new ImageDownloaderToFile(filename);
				if(CPLibrary.threadPoolExecutor != null) {
					download.executeOnExecutor(CPLibrary.threadPoolExecutor, url);
				} else {
					download.execute(url);
				}
            } else {
                canvas.drawBitmap(_img, 0, 0, null);
            }
        }
        
        if(pAvatarParts[6] > 0) {
            Bitmap _img = BitmapFactory.decodeFile(pDisplayArm, options);
            if(_img == null) {
				String filename = pDisplayArm;
				File filenameFile = new File(filename);
				if(filenameFile.exists()) filenameFile.delete();
				String url = "https://api.trivia-app.example/pops_bodyparts/" + pDisplayArmFilename;
				ImageDownloaderToFile download = new ImageDownloaderToFile(filename);
				if(CPLibrary.threadPoolExecutor != null) {
					download.executeOnExecutor(CPLibrary.threadPoolExecutor, url );
				} else {
					download.execute(url );
				}
            } else {
                canvas.drawBitmap(_img, 0, 0, null);
            }
        }
        
        if(pAvatarParts[7] > 0) {
			AvatarPart weapon =  AvatarPart.getPartPlacementFromId(pAvatarParts[7], pAvatarPartsList);
			Bitmap _img = BitmapFactory.decodeFile(contxt.getFilesDir() + "/bodyparts/"+weapon.fileName, options);

            if(_img == null) {
				String filename =  contxt.getFilesDir() + "/bodyparts/"+ AvatarPart.getPartPlacementFromId(pAvatarParts[7], pAvatarPartsList).fileName;
				File filenameFile = new File(filename);
				if(filenameFile.exists()) filenameFile.delete();
				String url = "https://api.trivia-app.example/pops_bodyparts/" + AvatarPart.getPartPlacementFromId(pAvatarParts[7], pAvatarPartsList).fileName;
				ImageDownloaderToFile download = new ImageDownloaderToFile(filename);
				if(CPLibrary.threadPoolExecutor != null) {
					download.executeOnExecutor(CPLibrary.threadPoolExecutor, url);
				} else {
					download.execute(url);
				}
            } else {
				// Here ratio is 900/56, about 16.07, so arm offsets given in full-size pixels
				// shrink to match the 1/16 decode. Example: offsetx 160 becomes about 9.96.
				float ratio  = 900 / (float)canvas.getWidth();
				float offsetX = (float) rightArm.offsetx / ratio;
				float offsetY = (float) rightArm.offsety / ratio;

				canvas.drawBitmap(_img, offsetX, offsetY, null);
            }
        }
        
        try {
			String fileName = contxt.getFilesDir() + "/rankscache/"+String.format("%04d", pAvatarParts[0]) + String.format("%04d", pAvatarParts[1]) + String.format("%04d", pAvatarParts[2]) + String.format("%04d", pAvatarParts[3]) + String.format("%04d", pAvatarParts[4]) + String.format("%04d", pAvatarParts[5]) + String.format("%04d", pAvatarParts[6] )+ String.format("%04d", pAvatarParts[7] );

			FileOutputStream out = new FileOutputStream(fileName);
            big.compress(Bitmap.CompressFormat.PNG, 75, out);
            out.flush();
            out.close();
        } catch(IOException e) {
			Log.d("PT", "IOException" + e.toString());
            e.printStackTrace();
        }
		
        return big;
    }

	/**
	 * Copies each element as a string. If getString throws, the loop stops and the remaining slots
	 * stay null; the array always has the input's length.
	 */
	public static String[] jsonArrayToArray(JSONArray pJA) {
		String _Ret[] = new String[pJA.length()];
		try {
			for(int i = 0; i < pJA.length(); i++) {
				_Ret[i] = pJA.getString(i);
	        }
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return _Ret;
	}

    /**
     * Serializes the array into myLocalData under pVariable. A null array or a serialization
     * failure writes nothing, so the previous value stays and a key can't be cleared this way.
     */
    public static void saveLocalData(String pVariable, String[] pData) {
		String serializedData = "";
		if(pData != null) {
			try {
				serializedData = ObjectSerializer.serialize(pData);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		if(serializedData.length() > 0) {
			contxt.getSharedPreferences("myLocalData", Context.MODE_PRIVATE).edit().putString(pVariable, serializedData).commit(); 
		}
	}
		
	/**
	 * Returns null when the key was never saved or fails to deserialize; sendLogFull relies on
	 * that null to mean "no filter". The key must have been saved by the String[] overload, or the
	 * cast fails.
	 */
	public static String[] getLocalData(String pVariable) {
		String theData[] = null;
		String theData_string = contxt.getSharedPreferences("myLocalData", Context.MODE_PRIVATE).getString(pVariable, null);
		if(theData_string != null) {
			try {
                theData = (String[]) ObjectSerializer.deserialize(theData_string);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
					
		return theData;
	}

    /**
     * String version of the save above, with the same rule: a null value or a failure leaves the
     * stored entry unchanged.
     */
    public static void saveLocalData(String pVariable, String pData) {
        String serializedData = "";
        if(pData != null) {
            try {
                serializedData = ObjectSerializer.serialize(pData);
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        if(serializedData.length() > 0) {
            contxt.getSharedPreferences("myLocalData", Context.MODE_PRIVATE).edit().putString(pVariable, serializedData).commit();
        }
    }

    /**
     * The boolean only selects this overload and is never read. Returns "" for a missing key, and
     * the key must have been saved by the String overload for the cast to succeed.
     */
    public static String getLocalData(String pVariable, boolean isNotArray) {
        String theData = "";
        String theData_string = contxt.getSharedPreferences("myLocalData", Context.MODE_PRIVATE).getString(pVariable, null);
        if(theData_string != null) {
            try {
                theData = (String) ObjectSerializer.deserialize(theData_string);
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }

        return theData;
    }
    /**
     * Stores the single-player progress map as one serialized string under "spGames" in
     * myLocalData, replacing the whole previous map.
     */
    public static void saveLocalProgress(HashMap<String, HashMap<String, Integer[]>> pSPGames) {
		String serializedspGames = "";

		try {
			serializedspGames = ObjectSerializer.serialize(pSPGames);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		if(serializedspGames.length() > 0) {
			contxt.getSharedPreferences("myLocalData", Context.MODE_PRIVATE).edit().putString("spGames", serializedspGames).commit(); 
		}

	}
	
	/**
	 * Returns an empty map when "spGames" was never saved or fails to deserialize.
	 */
	public static HashMap<String, HashMap<String, Integer[]>> getLocalSPProgress() {
		HashMap<String, HashMap<String, Integer[]>> _retData = new HashMap<String, HashMap<String, Integer[]>>();
		SharedPreferences settings = contxt.getSharedPreferences("myLocalData", Context.MODE_PRIVATE);		
		String spGames_string = settings.getString("spGames", null);
		String mpGames_string = settings.getString("mpGames", "");
			
		if(spGames_string != null) {
			try {
				_retData = (HashMap<String, HashMap<String, Integer[]>>) ObjectSerializer.deserialize(spGames_string);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		
		return _retData;
	}

	/**
	 * Read-modify-write of the serialized sku-to-token map in myPreferences. A new token for an
	 * existing sku replaces the old one, and if the stored map can't be read, the write starts
	 * from an empty map holding only this entry.
	 */
	public static void savePendingPurchases(String pSku, String pToken) {
		HashMap<String, String> pendingPurchases = new HashMap<String, String>();
		String penPurch_string = contxt.getSharedPreferences("myPreferences", Context.MODE_PRIVATE).getString("pendingPurchases", null);
		if(penPurch_string != null) {
			try {
				pendingPurchases = (HashMap<String, String>) ObjectSerializer.deserialize(penPurch_string);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}

		pendingPurchases.put(pSku, pToken);
		String serializedpendPurch = "";

		try {
			serializedpendPurch = ObjectSerializer.serialize(pendingPurchases);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
			
		if(serializedpendPurch.length() > 0) {
			contxt.getSharedPreferences("myPreferences", Context.MODE_PRIVATE).edit().putString("pendingPurchases", serializedpendPurch).commit(); 
		}
	}
		
	/**
	 * Removing an sku that isn't present still rewrites the map unchanged. Once the last entry is
	 * removed, an empty serialized map is stored rather than the key being deleted.
	 */
	public static void clearPendingPurchases(String pSku) {
			
		HashMap<String, String> pendingPurchases = new HashMap<String, String>();
			
		String penPurch_string = contxt.getSharedPreferences("myPreferences", Context.MODE_PRIVATE).getString("pendingPurchases", null);
		if(penPurch_string != null) {
			try {
				pendingPurchases = (HashMap<String, String>) ObjectSerializer.deserialize(penPurch_string);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}

		pendingPurchases.remove(pSku);
		String serializedpendPurch = "";

		try {
			serializedpendPurch = ObjectSerializer.serialize(pendingPurchases);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
			
		if(serializedpendPurch.length() > 0) {
			contxt.getSharedPreferences("myPreferences", Context.MODE_PRIVATE).edit().putString("pendingPurchases", serializedpendPurch).commit(); 
		}
	}
		
	/**
	 * Returns an empty map when nothing is pending or the stored value can't be deserialized.
	 */
	public static HashMap<String, String> getPendingPurchases() {
		HashMap<String, String> pendingPurchases = new HashMap<String, String>();
			
		String penPurch_string = contxt.getSharedPreferences("myPreferences", Context.MODE_PRIVATE).getString("pendingPurchases", null);
        if(penPurch_string != null) {
            try {
                pendingPurchases = (HashMap<String, String>) ObjectSerializer.deserialize(penPurch_string);
            } catch (IOException e1) {
            	e1.printStackTrace();
            }
        }

		return pendingPurchases;
    }

	/********************/
    /** Transfer Data  **/
    /*******************/
    
    public abstract static class audienceHelpRequest extends AsyncTask<String, Void, String> implements CallbackReceiver {
        public audienceHelpRequest() { }

        /**
         * Expects exactly three params, in order: movie, type, linkID; fewer throws an
         * ArrayIndexOutOfBoundsException on the worker thread.
         */
        @Override
        protected String doInBackground(String... params) {
            String requestURL = "https://api.trivia-app.example/v1/index-tv.php";

            HashMap<String, String> post = new HashMap<String, String>();
            post.put("request", "audienceHelp");
            post.put("movie", params[0]);
            post.put("type", params[1]);
            post.put("linkID", params[2]);

            return performPostCall(requestURL, post);
        }

        /**
         * Runs on the main thread. An empty "data" value yields an empty array, so receiveData
         * still gets called. A non-JSON result, such as an "ERR - " string from performPostCall,
         * throws a JSONException, and receiveData is not called at all.
         */
        @Override
        protected void onPostExecute(String result) {
            try {
                JSONObject jobj = new JSONObject(result);

                JSONArray rArray = new JSONArray();
                if(jobj.get("data").toString().length() > 0) {
                    rArray = jobj.getJSONArray("data");
                }
                receiveData(rArray);

            } catch (JSONException e) {
                e.printStackTrace();

                Log.v("CP", "MOVIE DATA REQUEST ERROR:  " + result);
            }
        }

        public void populateData(String jsonString) throws JSONException {
            JSONObject jobj = new JSONObject(jsonString);
        }
    }
    
	public static class BackgroundLogUseractivity extends AsyncTask<String, String, String> {
		public BackgroundLogUseractivity() {	}

		/**
		 * Expects 13 params: device, platform, movie id, act, event, movie picked, score, pops
		 * spent, pops earned, the three lifeline counts at 9 to 11, and the user id at index 12.
		 * The device id comes from the static android_id, not from the params.
		 */
		protected String doInBackground(String... arg0) {
			String requestURL = "https://api.trivia-app.example/v1/index-tv.php";

			HashMap<String,String> post = new HashMap<String,String>();
			post.put("request", "logEventWithLifelines");
			post.put("uuid", CPLibrary.android_id);
			post.put("uid", arg0[12]);
			post.put("device", arg0[0]);
			post.put("platform", arg0[1]);
			post.put("movieid", arg0[2]);
			post.put("act", arg0[3]);
			post.put("event", arg0[4]);
			post.put("moviepicked",arg0[5]);
			post.put("score",arg0[6]);
			post.put("popspent",arg0[7]);
			post.put("popearned",arg0[8]);
			post.put("lifeline_5050",arg0[9]);
			post.put("lifeline_audience",arg0[10]);
			post.put("lifeline_undo",arg0[11]);
			
			return performPostCall(requestURL, post);
		}

		/**
		 * The server reply is discarded; the task only sends.
		 */
		protected void onPostExecute(String result){
			
		}
	}
	
	public static class sendUserChoice extends AsyncTask<String, Void, String> {
		boolean CANCELLED_FLAG = false;
		public sendUserChoice() { }

		/**
		 * Expects four params: movie, type, linkID and hash, matching the order
		 * goThroughCentralSendChoiceExecutor passes them in.
		 */
		@Override
		protected String doInBackground(String... params) {
			String requestURL = "https://api.trivia-app.example/v1/index-tv.php";

			HashMap<String, String> post = new HashMap<String, String>();
			post.put("request", "userChoice");
			post.put("movie", params[0]);
			post.put("type", params[1]);
			post.put("linkID", params[2]);
			post.put("hash", params[3]);

			return performPostCall(requestURL, post);
		}

		@Override
		protected void onPostExecute(String result) {
			
		}
	}
	
	public static class myWebViewClient extends WebViewClient  {

   	    @Override
   	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
   	        view.loadUrl(url);
   	        return true;
   	     }
    }
	
	public static class MyWebChromeClient extends WebChromeClient {
		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
		    new AlertDialog.Builder(view.getContext())
		        .setMessage(message)
		        .setCancelable(true)
		        .show();

		    result.confirm();
		    return true;
		}
	}
	
	
	/**
	 * Saves the user data locally first, then posts the sync parameters built for "GI" without the
	 * body-parts entry. The local save happens whether or not the upload later succeeds.
	 */
	public static void saveGifts(UserData pUserData) {
		pUserData.saveData();
		
		HashMap<String, String> params = pUserData.saveSyncDataV2("GI");
		params.remove("mybodyparts");
		GeneratePostCall saveUserData = new GeneratePostCall("https://api.trivia-app.example/v2/index-tv.php", new GeneratePostCall.TaskListener() {
			@Override
			public void onFinished(String result) {
				// Handle the response here
				try {
					// An "ERR - " string or any other non-JSON reply throws here and is only
					// printed; the user sees a dialog only when the server answers with status
					// "fail".
					JSONObject resultJSON = new JSONObject(result);
					String resultStatus = resultJSON.getString("status");
					if( resultStatus.equals("success")) {
						
					}  else if( resultStatus.equals("fail")) {
						// Give information to the user in case of error
						String msg = resultJSON.getString("error");
						// Built on the static contxt, so showing it needs contxt to be a context
						// that can host a dialog.
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(contxt);

						// set title
						alertDialogBuilder.setTitle("PopcornTrivia");

						// set dialog message
						alertDialogBuilder
							.setMessage(msg)
							.setCancelable(false)
							.setNegativeButton("OK... :(",null);
						
						// create alert dialog
						AlertDialog alertDialog = alertDialogBuilder.create();

						// show it
						alertDialog.show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} 
		});
		goThroughCentralExecutor(saveUserData, params);
	}
	

	/*****************************/
    /** AsyncTask objects       **/
    /**************************/
    public static class GenerateGetCall extends AsyncTask<String, Void, String> {
        String requestURL = "";

        private final TaskListener taskListener;

        public interface TaskListener {
            public void onFinished(String result);
        }

        /**
         * A listener may be null; the result is then dropped.
         */
        public GenerateGetCall(String pRequestURL, TaskListener pLlistener) {
            this.taskListener = pLlistener;
            this.requestURL = pRequestURL;
        }

        @Override
        protected String doInBackground(String... params) {
            String thisRequest = this.requestURL;
            // params[0] is appended after "?" as-is, so it must already be a URL-encoded query
            // string, and at least one param is required.
            String thisParams = params[0];
            String responseStr = "";
            // URLs of five characters or fewer are skipped, and the task returns "" without
            // connecting.
            if(thisRequest != null && thisRequest.length() > 5) {
                try {
                    URL url = new URL(thisRequest + "?" + thisParams);
                    HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                    // Any status other than 200, and any exception, leaves the result as "", so a
                    // listener can't tell a failure from an empty reply.
                    if(urlConnection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                        responseStr = readStream(urlConnection.getInputStream());
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return responseStr;
        }

        @Override
        protected void onPostExecute(String result) {
            if (this.taskListener != null) {
                this.taskListener.onFinished(result);
            }
        }
    }

    public static class GeneratePostCall extends AsyncTask<HashMap<String, String>, Void, String> {
        boolean isRequestURLPresent = false;
        String requestURL = "";

        private final TaskListener taskListener;

        public interface TaskListener {
            public void onFinished(String result);
        }

        /**
         * Each instance can run only once; AsyncTask throws an IllegalStateException on a second
         * execute, so callers need a fresh task per request.
         */
        public GeneratePostCall(String pRequestURL, TaskListener pLlistener) {
            this.taskListener = pLlistener;
            this.requestURL = pRequestURL;
        }

        @Override
        protected String doInBackground(HashMap<String, String>... params) {
            String result = "";
            if(this.requestURL != null && this.requestURL.length() > 5) {
                // Started with no arguments, the task posts an empty form instead of failing on
                // params[0].
                HashMap<String, String> post = params.length > 0 ? params[0] : new HashMap<String, String>();
                // The returned string may be an "ERR - " message rather than a server reply;
                // listeners see it unchanged.
                result = performPostCall(this.requestURL, post);
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result)  {
            if (this.taskListener != null) {
                this.taskListener.onFinished(result);
            }
        }
    }

    /**
     * Sends the call with an empty map, which the overload below runs with no arguments.
     */
    public static void goThroughCentralExecutor(GeneratePostCall _call) {
    	goThroughCentralExecutor(_call, new HashMap<String, String>());
    }
    
    /**
     * An empty or null map runs the task with no arguments, so it posts an empty form. Without a
     * shared executor, execute() queues the task on AsyncTask's default serial executor, behind
     * other tasks.
     */
    public static void goThroughCentralExecutor(GeneratePostCall _call, HashMap<String, String> params) {
        if(CPLibrary.threadPoolExecutor != null) {
            if(params != null && params.size() > 0) {
                _call.executeOnExecutor(CPLibrary.threadPoolExecutor, params);
            } else {
            	_call.executeOnExecutor(CPLibrary.threadPoolExecutor);
            }
        } else {
            if(params != null && params.size() > 0) {
            	_call.execute(params);
            } else {
            	_call.execute();
            }
        }
    }
    
    /**
     * Arguments map to movie, type, linkID and hash, in that order, in
     * sendUserChoice.doInBackground.
     */
    public static void goThroughCentralSendChoiceExecutor(sendUserChoice _call, String param1, String param2, String param3, String param4) {
        if(CPLibrary.threadPoolExecutor != null) {
            _call.executeOnExecutor(CPLibrary.threadPoolExecutor, param1, param2, param3, param4 );
        } else {
        	_call.execute(param1, param2, param3, param4);
        }
    }
    
    /**
     * Arguments map to movie, type and linkID in audienceHelpRequest.doInBackground.
     */
    public static void goThroughCentralgetPollExecutor(audienceHelpRequest _call, String param1, String param2, String param3) {
        if(CPLibrary.threadPoolExecutor != null) {
            _call.executeOnExecutor(CPLibrary.threadPoolExecutor, param1, param2, param3  );
        } else {
        	_call.execute(param1, param2, param3);
        }
    }

    /**
     * Deletes children depth-first before their directory, because File.delete fails on a
     * non-empty directory. Failures are not reported.
     */
    public static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        fileOrDirectory.delete();
    }

    /**
     * Returns true only when "muteApp" holds a value other than "" or "0"; a key that was never
     * saved counts as false.
     */
    public static boolean getGameSoundsPreference() {
  		 boolean _ret = true;
  		 String _mute = getLocalData("muteApp", true);
  		 if(_mute == null || _mute.equals("") || _mute.equals("0")) {
  			_ret = false;
  		} 
  		 
  		 return _ret;
  	}

  	/**
  	 * Same rule as above, applied to "muteMusic".
  	 */
  	public static boolean getMusicSoundsPreference() {
  		String _mute = getLocalData("muteMusic", true);
  		if(_mute == null || _mute.equals("") || _mute.equals("0")) {
  			return false;
  		} else {
  			return true;
  		}
  	}
	
	public static class ImageDownloader extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public ImageDownloader(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        /**
         * Reads only urls[0]. A failed download or an undecodable stream returns null, which
         * onPostExecute turns into the placeholder image.
         */
        protected Bitmap doInBackground(String... urls) {
            String url = urls[0];
            Bitmap mIcon = null;
            try {
                InputStream in = new java.net.URL(url).openStream();
                mIcon = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
            }
            return mIcon;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            if(result != null) {
                // A width of 0 means the view hasn't been laid out yet, so the bitmap is shown as
                // downloaded. Otherwise it is fitted to the view width with the height left free:
                // for example a 1000x600 image in a 500 px view becomes 500x300.
                if(bmImage.getWidth() != 0 && bmImage.getWidth() != result.getWidth()) {
                    bmImage.setImageBitmap(CPLibrary.getResizedBitmap(result, bmImage.getWidth(), -1));
                } else {
                    bmImage.setImageBitmap(result);
                }
            } else {
                bmImage.setImageResource(R.drawable.loading_no_preview);
            }
        }
    }

	/**
	 * Streams a URL straight to a file path; createAvatar and createAvatarIcon use it to fetch
	 * body parts that failed to decode.
	 */
	public static class ImageDownloaderToFile extends AsyncTask<String, Void, Void> {
		File outputFile;

		/**
		 * Only the path is stored here; the file is created or overwritten when the download
		 * starts.
		 */
		public ImageDownloaderToFile(String fileName) {
			this.outputFile = new File(fileName);
		}

		protected Void doInBackground(String... urls) {
			String url = urls[0];
			try {
				InputStream in = new java.net.URL(url).openStream();
                 OutputStream out = new FileOutputStream(outputFile);

				// Copies in 1 KB chunks until read returns -1. If a failure occurs mid-copy, the
				// partial file stays on disk and is deleted and fetched again the next time an
				// avatar render fails to decode it.
				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) > 0){
					out.write(buf, 0, len);
				}
				out.close();
				in.close();

			} catch (Exception e) {
				Log.e("Error", e.getMessage());
			}
			return null;
		}

		protected void onPostExecute() {}
	}
	
}
