/*
 * Downloads, on a background thread, each picture named in the server's list.txt that the app's
 * files/images folder does not yet hold; SolitaireView later offers these files as deal pictures.
 * Start replaces any running thread, and Stop only sets its interrupt flag. Both methods guard
 * m_oThread with the object's lock.
 */
package com.quaberex.bas;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Files;

// Fetches the pictures named in the server's list.txt that the files folder images/ lacks.
public class ImageUpdater {
	private final Context m_oContext;
	Thread m_oThread;

	public ImageUpdater(Context oContext) {
		// The application context outlives any one activity, so the thread never holds a screen.
		m_oContext = oContext.getApplicationContext();
	}

	public synchronized void Start() {
		Stop();
		m_oThread = new Thread(this::Update);
		m_oThread.start();
	}

	public synchronized void Stop() {
		if(m_oThread != null)
			m_oThread.interrupt();
		m_oThread = null;
	}

	private void Update() {
		File oDir = new File(m_oContext.getFilesDir(), "images");
		oDir.mkdirs();
		try {
			URL oServer = new URL(m_oContext.getSharedPreferences("SolitairePreferences", Context.MODE_PRIVATE)
					.getString("imageserver", "http://img.example/images/"));
			// Names resolve against the server URL. A base ending in images/ gives
			// images/list.txt, while a base without the final slash has its last segment replaced.
			try(BufferedReader oList = new BufferedReader(new InputStreamReader(new URL(oServer, "list.txt").openStream()))) {
				String sName;
				// The interrupt flag is checked once per line, so Stop ends a pass only between
				// pictures. Any IOException, for the list or for one picture, ends the whole pass,
				// because the catch sits outside the loop.
				while((sName = oList.readLine()) != null && !Thread.currentThread().isInterrupted()) {
					//A blank line names the folder itself, which exists.
					File oFile = new File(oDir, sName.trim());
					if(!oFile.exists())
						try(InputStream oIn = new URL(oServer, oFile.getName()).openStream()) {
							Files.copy(oIn, oFile.toPath());
						}
				}
			}
		} catch(IOException e) {
			//No server now; the next start tries again.
		}
	}
}
