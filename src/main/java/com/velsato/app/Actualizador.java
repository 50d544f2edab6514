package com.velsato.app;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Actualiza el APK. La app trae un archivo <code>assets/canal.txt</code> que dice de dónde vino:
 *  <code>web</code> (del sitio), <code>play</code>, <code>galaxy</code>, <code>huawei</code> o <code>uptodown</code>.
 *
 *  <p>Con una tienda, solo se abre su ficha. Fuera de ellas se abre la página del sitio. La instalación
 *  propia usa el <code>PackageInstaller</code> de Android.</p> */
final class Actualizador {
	/**
	 * Only static helpers; never instantiated.
	 */
	private Actualizador() {}

	/** Recibe el resultado de la instalación: un estado y un mensaje. */
	interface Resultado {
		void en(String estado, String mensaje);
	}

	/** De dónde se baja el APK, en orden: el sitio y un espejo. */
	static final String SITIO = "https://tienda.example/sz/";
	/**
	 * Tried in this order; the mirror is used only when the site fails.
	 */
	static final String[] FUENTES_APK = {
        SITIO + "descargar",
        "https://raw.githubusercontent.com/ejemplo/espejo/main/"
		+ "velsato/Velsato.apk"
	};

	private static final String ACCION = "com.velsato.app.INSTALACION";

	/** El canal leído de assets/canal.txt; sin archivo o vacío, "web". */
	static String canal(Context c) {
		try {
			InputStream in = c.getAssets().open("canal.txt");
			try {
				// Only one read of up to 32 bytes counts, so a longer file is cut there. trim
				// drops a trailing newline, so "web\n" reads as web.
				byte[] b = new byte[32];
				int n = in.read(b);
				// An empty file gives "web". A file of only spaces gives an empty channel, which
				// matches no store and opens the site page.
				return n > 0 ? new String(b, 0, n, "UTF-8").trim() : "web";
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return "web";
		}
	}

	static boolean desdeLaWeb(Context c) {
		return "web".equals(canal(c));
	}

	// ---------------------------------------------------------------------------------------------------
	//  LAS TIENDAS — solo abren la ficha.
	// ---------------------------------------------------------------------------------------------------

	/** Abre la ficha de la app en la tienda del canal. Si la tienda no se abre, o el canal no tiene tienda,
	 *  abre la página web. */
	static void abrirTienda(Activity a) {
		String pkg = a.getPackageName();
		String tienda = canal(a);
		// Every branch sets web. market stays null when the channel has no store app to try.
		String market = null, web;
		if ("play".equals(tienda)) {
			market = "market://details?id=" + pkg;
			web = "https://play.google.com/store/apps/details?id=" + pkg;
		} else if ("galaxy".equals(tienda)) {
			market = "samsungapps://ProductDetail/" + pkg;
			web = "https://galaxystore.samsung.com/detail/" + pkg;
		} else {
			// Huawei and Uptodown have no store web page here, so their fallback is the site page.
			if ("huawei".equals(tienda)) market = "appmarket://details?id=" + pkg;
			else if ("uptodown".equals(tienda)) market = "market://details?id=" + pkg;
			web = SITIO + "#bajar";
		}
		if (market != null) {
			try {
				a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(market)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				// Return once the store opens so the page is not opened as well.
				return;
			} catch (ActivityNotFoundException ignorada) {
				// sin la app de esa tienda: se abre la página
			}
		}
		try {
			a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(web)));
		} catch (ActivityNotFoundException ignorada) {}
	}

	// ---------------------------------------------------------------------------------------------------
	//  PERMISO E INSTALACIÓN
	// ---------------------------------------------------------------------------------------------------

	/** ¿Puede esta app instalar APKs? Desde Android 8 lo marca el usuario en ajustes: si falta, se abre esa
	 *  pantalla y se devuelve false. */
	static boolean permisoParaInstalar(Activity a) {
		// canRequestPackageInstalls exists only from API 26. Below that there is no per-app
		// setting to check, so this returns true.
		if (Build.VERSION.SDK_INT >= 26 && !a.getPackageManager().canRequestPackageInstalls()) {
			try {
				a.startActivity(new Intent(
					Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
					Uri.parse("package:" + a.getPackageName())));
			} catch (ActivityNotFoundException e) {
				return true; // sin esa pantalla se intenta instalar igual
			}
			// false means the settings screen was opened. The caller should ask again after the
			// user comes back.
			return false;
		}
		return true;
	}

	/** Escucha la respuesta del instalador y la pasa a <code>quien</code>. */
	static BroadcastReceiver escuchar(Activity a, Resultado quien) {
		BroadcastReceiver r = new BroadcastReceiver() {
			@Override public void onReceive(Context ctx, Intent i) {
				// A missing status counts as a failure.
				int estado = i.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
				if (estado == PackageInstaller.STATUS_PENDING_USER_ACTION) {
					// el usuario tiene que confirmar: se abre la pantalla del instalador
					Intent confirmar;
					if (android.os.Build.VERSION.SDK_INT >= 33) {
						// The typed getParcelableExtra exists only from API 33. Older versions use
						// the deprecated form in viejo.
						confirmar = i.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
					} else {
						confirmar = viejo(i);
					}
					if (confirmar != null) {
						try {
							a.startActivity(confirmar.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
							// "confirmar" is only an intermediate state. The final result arrives
							// later as another broadcast to this same receiver, so it must stay
							// registered until then.
							quien.en("confirmar", "");
							return;
						} catch (ActivityNotFoundException ignorada) {}
					}
					quien.en("error", "No se pudo abrir el instalador");
				} else if (estado == PackageInstaller.STATUS_SUCCESS) {
					quien.en("listo", "");
				} else if (estado == PackageInstaller.STATUS_FAILURE_ABORTED) {
					quien.en("cancelado", "");
				} else {
					// el mensaje del instalador explica el fallo
					quien.en("error", String.valueOf(i.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)));
				}
			}
		};
		// The caller owns the returned receiver and must unregister it from the same Activity.
		IntentFilter f = new IntentFilter(ACCION);
		if (android.os.Build.VERSION.SDK_INT >= 33) {
			// Not exported, so only this app's own PendingIntent reaches it. From API 33 a dynamic
			// receiver takes this flag.
			a.registerReceiver(r, f, Context.RECEIVER_NOT_EXPORTED);
		} else {
			a.registerReceiver(r, f);
		}
		return r;
	}

	@SuppressWarnings("deprecation")
	private static Intent viejo(Intent i) {
		return i.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	/** Entrega el APK al PackageInstaller en una sesión; la respuesta vuelve por el receptor de
	 *  <code>escuchar</code>. */
	static void instalar(Activity a, File apk) throws IOException {
		PackageInstaller pi = a.getPackageManager().getPackageInstaller();
		PackageInstaller.SessionParams par = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
		par.setAppPackageName(a.getPackageName());
		// The declared size lets the installer reserve space and must match what openWrite
		// receives.
		par.setSize(apk.length());
		if (android.os.Build.VERSION.SDK_INT >= 31) {
			// From API 31 an update of this same package may skip the confirm screen. When the
			// system still asks, STATUS_PENDING_USER_ACTION arrives as usual.
			par.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
		}
		// Sesión nueva por cada instalación.
		int id = pi.createSession(par);
		PackageInstaller.Session ses = pi.openSession(id);
		try {
			OutputStream hacia = ses.openWrite("velsato.apk", 0, apk.length());
			InputStream desde = new FileInputStream(apk);
			try {
				byte[] b = new byte[64 * 1024];
				for (int n; (n = desde.read(b)) > 0; ) hacia.write(b, 0, n);
				// fsync before close and commit, so the installer sees every byte.
				ses.fsync(hacia);
			} finally {
				desde.close();
				hacia.close();
			}
			Intent fin = new Intent(ACCION).setPackage(a.getPackageName());
			// The installer adds EXTRA_STATUS to this intent. From API 31 an immutable
			// PendingIntent would drop those extras.
			int mut = android.os.Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0;
			// The session id as request code keeps each session's PendingIntent separate.
			PendingIntent recibo = PendingIntent.getBroadcast(a, id, fin, PendingIntent.FLAG_UPDATE_CURRENT | mut);
			ses.commit(recibo.getIntentSender());
		} catch (IOException | RuntimeException e) {
			ses.abandon(); // una sesión a medias no debe quedar abierta en el instalador
			// Callers only need to handle IOException; runtime errors are wrapped.
			throw e instanceof IOException ? (IOException)e : new IOException(e);
		} finally {
			ses.close();
		}
	}

}
