package com.velsato.app;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

/** Baja el APK a un archivo, verifica su tamaño y su SHA-256 y reporta el avance en porcentaje. Prueba las
 *  fuentes en orden; si ninguna sirve, borra el archivo en vez de dejar un APK a medias o sin comprobar. */
public final class ApkBajada {
	private ApkBajada() {}

	/** Baja el APK de la primera fuente que entregue exactamente <code>tamaño</code> bytes con el SHA-256
	 *  esperado (hex en minúsculas).
	 *
	 * @return true si quedó bajado y verificado; false si los datos no son válidos o ninguna fuente sirvió. */
	public static boolean bajar(String[] mirrors, File dst, long tamaño, String sha256, Avance avance) {
		// At most 300 MiB. The hash must be 64 lowercase hex digits to match hex(), so uppercase
		// is refused.
		if (tamaño <= 0 || tamaño > 300L * 1024 * 1024 || sha256 == null || !sha256.matches("[0-9a-f]{64}")) return false;
		for (String url : mirrors)
            if (deUna(url, dst, tamaño, sha256, avance)) return true;
		dst.delete(); // no dejar un APK sin verificar
		return false;
	}

	private static boolean deUna(String url, File dst, long tamaño, String sha256, Avance avance) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection)new URL(url).openConnection();
			conn.setConnectTimeout(15_000);
			conn.setReadTimeout(30_000);
			conn.setInstanceFollowRedirects(true);
			if (conn.getResponseCode() != 200) return false;
			MessageDigest h = MessageDigest.getInstance("SHA-256");
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(dst);
			long visto = 0;
			int avisado = -1;
			try {
				for (byte[] b = new byte[64 * 1024]; ; ) {
					int n = in.read(b);
					if (n <= 0) break;
					visto += n;
					// Stops as soon as the stream goes past the announced size. dst is overwritten
					// by the next source or deleted at the end.
					if (visto > tamaño) return false; // más grande de lo anunciado
					h.update(b, 0, n);
					out.write(b, 0, n);
					// 100L avoids int overflow. With tamaño 2,000,000 and visto 500,000 this gives
					// 25. It reports only on change, so at most 101 calls.
					int porcentaje = (int)(100L * visto / tamaño);
					if (porcentaje != avisado && avance != null) {
						avance.en(porcentaje);
						avisado = porcentaje;
					}
				}
			} finally {
				out.close();
				in.close();
			}
			return visto == tamaño && hex(h.digest()).equals(sha256);
		} catch (Exception e) {
			return false; // cualquier fallo (red, TLS, disco) descarta esta fuente
		} finally {
			if (conn != null) conn.disconnect();
		}
	}

	// Hex en minúsculas, dos dígitos por byte.
	public static String hex(byte[] d) {
		StringBuilder s = new StringBuilder(d.length * 2);
		// & 0xf undoes sign extension, so byte 0xAB gives "ab".
		for (byte b : d) s.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		return s.toString();
	}

	/** Recibe el avance de la descarga, de 0 a 100. */
	public interface Avance {
		void en(int porcentaje);
	}
}
