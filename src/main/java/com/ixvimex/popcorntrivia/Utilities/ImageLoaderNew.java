package com.ixvimex.popcorntrivia.Utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoaderNew {

	ExecutorService executorService;
	/**
	 * Counts submissions, not distinct URLs: two requests for one URL raise it to 2 while the map
	 * holds a single entry. Volatile so it can be read without the lock.
	 */
	public volatile int toDownload = 0;
	ArrayList<String> downloadList = new ArrayList<String>();
	HashMap<String, ImageToLoad> downloadItems = new HashMap<String, ImageToLoad>();   //<url, image>
	
	public ImageLoaderNew(Context context){
		executorService = Executors.newFixedThreadPool(13); // threads	
		
		
	}
	
	/**
	 * The resize flag stays false, so the file is kept exactly as downloaded.
	 */
	public synchronized void downloadThis(String pUrl, String pFile) {
		ImageToLoad image = new ImageToLoad(pUrl, pFile);	
		executorService.submit(new ImageLoader(image));
		toDownload++;
		downloadItems.put(pUrl, image);
	}
	
	public synchronized void downloadThis(String pUrl, String pFile, boolean resize) {
		ImageToLoad image = new ImageToLoad(pUrl, pFile, resize);	
		executorService.submit(new ImageLoader(image));
		toDownload++;
		downloadItems.put(pUrl, image);
	}	
	
	/**
	 * The clone is taken first because the caller may pass the live map from getPending, which is
	 * cleared on the next line; the counter is then rebuilt from zero, one per resubmitted URL.
	 */
	public synchronized void retryThese(HashMap<String, ImageToLoad> pList) {
		HashMap<String, ImageToLoad> internalList = (HashMap< String, ImageToLoad >) pList.clone();
		downloadItems.clear();
		toDownload = 0;
		Log.d("PT","TDnlIRT:" + toDownload);
		for (String pURL : internalList.keySet()) {
			executorService.submit(new ImageLoader(internalList.get(pURL)));
			toDownload++;
			Log.d("PT","TDnlIRT:" + toDownload);
			downloadItems.put(pURL, internalList.get(pURL));
		}
		Log.d("PT","TDnlRT:" + toDownload);
	}

	/**
	 * Returns the live map rather than a copy, so its contents change as tasks finish.
	 */
	public HashMap<String, ImageToLoad> getPending() {
		return downloadItems;
	}
	
	//Task for the queue
		private class ImageToLoad{
		    public String pUrl;
		    public String pFile;
		    public boolean pResize;
	    
		    public ImageToLoad(String url, String path){
		    	pUrl = url;
		    	pFile = path;
		    }
		    
		    public ImageToLoad(String url, String path, boolean resize){
		    	pUrl = url;
		    	pFile = path;
		    	pResize = resize;
		    }		    
		}	
	
		class ImageLoader implements Runnable {
		ImageToLoad imageToLoad;
	
		ImageLoader(ImageToLoad imageToLoad){
		    this.imageToLoad = imageToLoad;
		}
	
        @Override
		public void run() {
	            try {
	                URL url = new URL(imageToLoad.pUrl);
	                URLConnection conection = url.openConnection();
	                conection.connect();
	                
	                InputStream input = new BufferedInputStream(url.openStream(), 8192);
	                OutputStream output = new FileOutputStream(imageToLoad.pFile);
	                byte data[] = new byte[1024];
	                long total = 0;
	                int count;
	                while ((count = input.read(data)) != -1) {
	                    total += count;
	                    
	                    output.write(data, 0, count);
	                }
	                output.flush();
	                output.close();
	                input.close();
	                
	                Log.d("PT","DOWNLOADED...." + imageToLoad.pFile);
	                
	    			//Halve the downloaded image if requested
	    			if (imageToLoad.pResize) {
	    				Log.d("PT","DOWNSIZING IMAGE....");
	    				
	    				// Decode with inSampleSize
	    				BitmapFactory.Options o2 = new BitmapFactory.Options();
		  				// A sample size of 2 halves width and height, so an 800x600 image decodes
		  				// to 400x300.
		  				o2.inSampleSize = 2;
		  				Bitmap boxartImg = BitmapFactory.decodeFile(imageToLoad.pFile, o2);
		    			
		  				Log.d("PT","DOWNSIZED WIDTH....: " + boxartImg.getWidth());
		  				
		  				FileOutputStream out = null;

		  				try {
		  				       // Overwrites the downloaded file in place; errors here are caught
		  				       // locally, so the task still counts as finished.
		  				       out = new FileOutputStream(imageToLoad.pFile);
		  				       boxartImg.compress(Bitmap.CompressFormat.JPEG, 80, out); // this is where you can control the compression ratio of the file.
		  				} catch (Exception e) {
		  				       e.printStackTrace();
		  				} finally {
		  				       try {if (out !=null){out.close();}}catch(IOException e){e.printStackTrace();}
		  				}
	    			}
	              
		            synchronized (ImageLoaderNew.this) {
		            	toDownload--;
		            	downloadItems.remove(imageToLoad.pUrl);
		            }
		            
	            } catch (Exception e) {
	                Log.e("PT","ERROR: " +  e.getMessage()+" "+e.getCause());  
	            }
		}
	}
	
	

}
