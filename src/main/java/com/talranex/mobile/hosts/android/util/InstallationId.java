/*
 * Gives the app an identifier that lasts across launches: a random UUID is written to a file in
 * internal storage only when that file is absent, then read back and kept in a static field.
 */
package com.talranex.mobile.hosts.android.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.UUID;

/**
 * 
 * Used to generate Installation IDs
 * 
 */
public final class InstallationId {

	/**
	 * Stays null until a call succeeds; the synchronized getter keeps concurrent first calls from
	 * racing.
	 */
	private static String installationId = null;

	public static synchronized String getInstallationId(Context context) {
		if (installationId == null) {
			File installation = new File(context.getFilesDir(), "INSTALLATION");
			try {
				if (!installation.exists()) {
					FileOutputStream out = new FileOutputStream(installation);
					out.write(UUID.randomUUID().toString().getBytes());
					out.close();
				}
				RandomAccessFile f = new RandomAccessFile(installation, "r");
				byte[] bytes = new byte[(int) f.length()];
				f.readFully(bytes);
				f.close();
				installationId = new String(bytes);
			} catch (Exception e) {
				// I/O failures are rethrown unchecked and leave the field null, so a later call
				// tries again.
				throw new RuntimeException(e);
			}
		}
		return installationId;
	}

}
