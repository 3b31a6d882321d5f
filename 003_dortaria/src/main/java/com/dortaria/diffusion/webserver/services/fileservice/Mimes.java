/*
 * Maps file-name extensions to MIME type strings using the server's mime configuration, which is
 * read once when the single enum instance is created; unmatched extensions give "unknown/unknown".
 */
package com.dortaria.diffusion.webserver.services.fileservice;

import com.dortaria.diffusion.api.config.ConfigManager;
import com.dortaria.diffusion.api.config.MimeConfig;
import com.dortaria.diffusion.api.config.MimesConfig;

import java.io.File;

public enum Mimes {
	INSTANCE;

    private static String UNKNOWN = "unknown/unknown";
    
    public static boolean isMimeTypeMinifyable(String mimeType) {
        // Exact comparison, so a value such as "text/html;charset=UTF-8" is not minifyable.
        return mimeType.equals("text/html");
    }

    private MimesConfig theConfig;
    
    private Mimes(){
        theConfig = ConfigManager.getServerConfig().getMimes();
    }

    public String getMimeType(String extension){
        MimeConfig mime = theConfig.getMime(extension);
        if( mime == null ){
            return UNKNOWN;
        }
        return mime.getType();
    }

    public String getMimeType(File file){
        try {
            // A name without a dot gives -1, so substring(0) looks up the whole name; "index.html"
            // gives "html".
            int ind = file.getName().lastIndexOf('.');
            return getMimeType(file.getName().substring(ind + 1));
        } catch (Exception ex) {
            return UNKNOWN;
        }
    }

}
