package com.ixvimex.popcorntrivia.Utilities;

import android.content.Context;

import java.io.File;

public class FileCache {

    private File cacheDir;
    
    public FileCache(Context context){
        //Find the dir to save cached images
        cacheDir = new File(context.getFilesDir() + "/temp");
        if(!cacheDir.exists())
            cacheDir.mkdirs();
    }
    
    /**
     * An empty save path stores the file in cacheDir under the url's hash code. Otherwise
     * pSaveFilePath is used exactly as given. A null path throws.
     */
    public File getFile(String url, String pSaveFilePath) {
        //Without a save path, images are identified by the url's hashcode
        String filename="";
        File f;
        if (pSaveFilePath.length() == 0) { //filepath not sent
        	filename = String.valueOf(url.hashCode());
        	f = new File(cacheDir, filename);
        }else {
        	filename = pSaveFilePath;
        	f = new File(filename);
        }

        return f;
        
    }
    
    public void clear() {
        // Only direct children are deleted. listFiles returns null if the directory is missing or
        // unreadable.
        File[] files = cacheDir.listFiles();
        if(files==null)
            return;
        for(File f:files)
            f.delete();
    }

}
