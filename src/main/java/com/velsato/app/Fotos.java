package com.velsato.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.regex.Pattern;

/** Sirve por content:// las fotos (jpg o png) que la app deja en su caché. */
public final class Fotos extends ContentProvider {
	static final String AUTORIDAD = "com.velsato.app.fotos";
	/**
	 * Only lowercase letters, digits and underscores, 1 to 40 of them, then .jpg or .png:
	 * "foto_1.png" passes, "Foto.png" fails.
	 */
	private static final Pattern NOMBRE = Pattern.compile("[a-z0-9_]{1,40}\\.(jpg|png)");

	/** La carpeta de las fotos en la caché; se crea si falta. */
	static File carpeta(Context c) {
		File d = new File(c.getCacheDir(), "fotos");
		d.mkdirs();
		return d;
	}

	static Uri uri(String nombre) {
		return new Uri.Builder().scheme("content").authority(AUTORIDAD).appendPath(nombre).build();
	}

	private File archivo(Uri uri) throws FileNotFoundException {
		String nombre = uri.getLastPathSegment();
		if (nombre == null || !NOMBRE.matcher(nombre).matches() || uri.getPathSegments().size() != 1) {
			throw new FileNotFoundException(String.valueOf(uri));
		}
		return new File(carpeta(getContext()), nombre); // el patrón ya excluye los "../"
	}

	@Override public boolean onCreate() {
		return true;
	}

	@Override public ParcelFileDescriptor openFile(Uri uri, String modo) throws FileNotFoundException {
		// Any mode containing "w" ("w", "rw", "wt") opens read-write, creating the file and
		// truncating it to empty. Any other mode is read-only.
		return ParcelFileDescriptor.open(archivo(uri), modo.contains("w")
				? ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE
				: ParcelFileDescriptor.MODE_READ_ONLY);
	}

	// El tipo sale de la extensión: png, o si no jpeg.
	@Override public String getType(Uri uri) {
		String nombre = uri.getLastPathSegment();
		return nombre != null && nombre.endsWith(".png") ? "image/png" : "image/jpeg";
	}

	@Override public Cursor query(Uri uri, String[] proj, String sel, String[] args, String orden) {
		try {
			File f = archivo(uri);
			MatrixCursor c = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
			// length() is 0 for a file that does not exist, so a valid name with no file still
			// yields a row of size 0.
			c.addRow(new Object[] {f.getName(), f.length()});
			return c;
		} catch (FileNotFoundException e) {
			// A rejected name returns a null cursor rather than throwing.
			return null;
		}
	}

	@Override public Uri insert(Uri u, ContentValues v) {
		throw new UnsupportedOperationException();
	}

	@Override public int delete(Uri u, String s, String[] a) {
		throw new UnsupportedOperationException();
	}

	@Override public int update(Uri u, ContentValues v, String s, String[] a) {
		throw new UnsupportedOperationException();
	}
}
