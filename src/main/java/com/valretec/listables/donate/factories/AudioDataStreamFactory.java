/*
 * Looks up audio rows in external media storage by ID, logs each file path and returns an
 * InputStream. Both the no-match and match paths return a stream whose read() yields 0 on every
 * call, so the stream carries none of the file's bytes.
 */
package com.valretec.listables.donate.factories;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.Log;

import com.valretec.listables.donate.vo.AudioVO;

import java.io.IOException;
import java.io.InputStream;

public class AudioDataStreamFactory {
	public static InputStream getDataStreamByID(long aID, Context c) {
        // The ID is quoted, so for an aID of 42 the clause reads _ID='42'.
        String selectionClause = MediaStore.Audio.Media._ID + "='"
            		+ aID + "'";
		String[] projection = {
		        MediaStore.Audio.Media._ID,
		        MediaStore.Audio.Media.DATA
		};

		Cursor audioCursor = c.getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				projection,
				selectionClause,
				null,
				null);
		// An empty result closes the cursor before returning, so it is not left open.
		if (!audioCursor.moveToFirst()) {
		    // Nothing to query.
			audioCursor.close();
			InputStream is = new InputStream() {
	            @Override
	            public int read() throws IOException {
	                return 0;  
	            }
	        };
	        return is;		
		}

		int idColi = -1;
		
		do {			
         	AudioVO avo = new AudioVO();
         	
            idColi = audioCursor.getColumnIndex(MediaStore.Audio.Media._ID);
            avo.id = audioCursor.getLong(idColi);
            
            // getColumnIndexOrThrow throws if DATA is absent, unlike getColumnIndex above, which
            // returns -1.
            int dataColi = audioCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
            Log.d("AudioDataStreamFactory", " path? :" + audioCursor.getString(dataColi));
            
		} while (audioCursor.moveToNext());
		audioCursor.close();
       
		InputStream is = new InputStream() {
            @Override
            public int read() throws IOException {
                return 0;  
            }
        };
        return is;
	}
}
