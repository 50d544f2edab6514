package com.velsato.app;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/** El almacén de los paquetes: una carpeta por paquete con sus pegatinas y un packs.json con la lista.
 *
 *  <p><b>Toda escritura pasa por un temporal que se renombra</b>, y los ids y nombres de archivo se validan
 *  antes de tocar una ruta.</p> */
public final class Almacen {
	public static final String POLITICA = "https://tienda.example/sz/privacidad";
	public static final String TIENDA = "https://play.google.com/store/apps/details?id=com.velsato.app";

	/** Tope del JSON de la lista. */
	public static final int MAX_LISTA = 4 * 1024 * 1024;
	/** Tope por pegatina. */
	public static final int MAX_ARCHIVO = 512 * 1024;

	private static final Charset UTF8 = Charset.forName("UTF-8");
	/**
	 * No dots or slashes, so an id is never "..", and the path cannot leave packs/.
	 */
	private static final Pattern ID = Pattern.compile("[A-Za-z0-9_-]{1,64}");
	/**
	 * The only dot allowed is the one before the webp or png extension.
	 */
	private static final Pattern ARCHIVO = Pattern.compile("[A-Za-z0-9_-]{1,60}\\.(webp|png)");
	/**
	 * Static: every Almacen shares this one lock, whatever folder it uses.
	 */
	private static final Object CERROJO = new Object();

	/** Las columnas de un pack, en el orden de filaPack. */
	public static final String[] COLUMNAS_PACK = {"sticker_pack_identifier", "sticker_pack_name",
			"sticker_pack_publisher", "sticker_pack_icon", "android_play_store_link", "ios_app_download_link",
			"sticker_pack_publisher_email", "sticker_pack_publisher_website", "sticker_pack_privacy_policy_website",
			"sticker_pack_license_agreement_website", "image_data_version", "whatsapp_will_not_cache_stickers",
			"animated_sticker_pack"};
	/** Las columnas de una pegatina, en el orden de filaSticker. */
	public static final String[] COLUMNAS_STICKER = {"sticker_file_name", "sticker_emoji", "sticker_accessibility_text"};

	private final File carpeta;     // packs/<id>/…
	private final File lista;

	public Almacen(File dir) {
		carpeta = new File(dir, "packs");
		lista = new File(dir, "packs.json");
	}

	public static boolean idValido(String id) {
		return id != null && ID.matcher(id).matches();
	}

	public static boolean archivoValido(String nombre) {
		return nombre != null && ARCHIVO.matcher(nombre).matches();
	}

	/** La ruta de una pegatina ya validada: nunca sale de packs/ aunque el id traiga cualquier cosa. */
	public File archivo(String packId, String archivo) {
		if (!idValido(packId) || !archivoValido(archivo)) return null;
		return new File(new File(carpeta, packId), archivo);
	}

	public String leerPacks() {
		synchronized (CERROJO) {
			try {
				// A missing list, or one that cannot be read, reads as an empty list "[]".
				return lista.isFile() ? new String(leer(lista), UTF8) : "[]";
			} catch (IOException e) {
				return "[]";
			}
		}
	}

	/** Guarda packs.json solo si es una lista JSON válida. */
	public boolean guardarPacks(String json) {
		// MAX_LISTA counts chars, not bytes. In UTF-8 the file can take up to three times as many
		// bytes.
		if (json == null || json.length() > MAX_LISTA) return false;
		try {
			// Parsed outside the lock. Anything that is not a JSON list, or fails to parse, is
			// refused.
			if (!(Json.leer(json) instanceof List)) return false;
		} catch (IllegalArgumentException e) {
			return false;
		}
		synchronized (CERROJO) {
			return escribir(lista, json.getBytes(UTF8));
		}
	}

	/** Guarda una pegatina. Devuelve si se pudo guardar. */
	public boolean guardarArchivo(String packId, String archivo, byte[] bytes) {
		File dst = archivo(packId, archivo);
		if (dst == null || bytes == null || bytes.length == 0 || bytes.length > MAX_ARCHIVO) return false;
		synchronized (CERROJO) {
			File dir = dst.getParentFile();
			if (!dir.isDirectory() && !dir.mkdirs()) return false;
			return escribir(dst, bytes);
		}
	}

	public boolean borrarArchivo(String packId, String archivo) {
		File f = archivo(packId, archivo);
		if (f == null) return false;
		synchronized (CERROJO) {
			// "ya no existe" también es un éxito
			return !f.exists() || f.delete();
		}
	}

	/** Borra la carpeta de un pack con todo lo que tiene. */
	public boolean borrarPack(String packId) {
		if (!idValido(packId)) return false;
		synchronized (CERROJO) {
			File dir = new File(carpeta, packId);
			File[] sobras = dir.listFiles();
			// Only files directly inside are deleted. A subfolder makes dir.delete() fail and the
			// method returns false.
			if (sobras != null) for (File s : sobras) s.delete();
			return !dir.exists() || dir.delete();
		}
	}

	/** Un paquete ya saneado. */
	public static final class Pack {
		public String id, nombre, autor, bandeja; // bandeja: el ícono del pack
		public long v; // versión de los datos
		public boolean animado;
		public final List<Sticker> stickers = new ArrayList<>();
	}

	public static final class Sticker {
		public String archivo;
		public final List<String> emojis = new ArrayList<>();
	}

	/** Los packs ya validados y acotados (hasta 3 emojis por pegatina); lo que esté mal se omite. */
	public List<Pack> packs() {
		List<Pack> out = new ArrayList<>();
		Object raiz;
		try {
			raiz = Json.leer(leerPacks());
		} catch (IllegalArgumentException e) {
			return out;
		}
		if (!(raiz instanceof List)) return out;
		for (Object o : (List<?>)raiz) {
			if (!(o instanceof Map)) continue;
			Map<?,?> m = (Map<?,?>)o;
			Pack pk = new Pack();
			pk.id = texto(m.get("id"));
			pk.nombre = texto(m.get("nombre"));
			pk.autor = texto(m.get("autor"));
			pk.bandeja = texto(m.get("bandeja"));
			// JSON numbers arrive as Double. The fraction is dropped, and any other type gives 0.
			pk.v = m.get("v") instanceof Double ? ((Double)m.get("v")).longValue() : 0;
			pk.animado = Boolean.TRUE.equals(m.get("animado"));
			// A pack with a bad id or a blank name is skipped whole. A bad tray file is only
			// cleared.
			if (!idValido(pk.id) || pk.nombre == null || pk.nombre.trim().isEmpty()) continue;
			if (!archivoValido(pk.bandeja)) pk.bandeja = null;
			if (m.get("stickers") instanceof List) for (Object so : (List<?>)m.get("stickers")) {
				if (!(so instanceof Map)) continue;
				Sticker st = new Sticker();
				Map<?,?> sm = (Map<?,?>)so;
				st.archivo = texto(sm.get("archivo"));
				if (!archivoValido(st.archivo)) continue;
				if (sm.get("emojis") instanceof List) for (Object e : (List<?>)sm.get("emojis")) {
					// Keeps the first three non-empty strings and drops the rest.
					if (e instanceof String && !((String)e).isEmpty() && st.emojis.size() < 3) st.emojis.add((String)e);
				}
				pk.stickers.add(st);
			}
			out.add(pk);
		}
		return out;
	}

	public Pack pack(String id) {
		// Rereads and reparses the list on each call. pk.id is never null here, and a null id
		// finds nothing.
		for (Pack pk : packs()) if (pk.id.equals(id)) return pk;
		return null;
	}

	/** Una fila con las columnas de COLUMNAS_PACK, en su orden. */
	public static Object[] filaPack(Pack pk, String tienda, String politica) {
		// 13 values, in COLUMNAS_PACK order. A blank author becomes "Velsato", and
		// whatsapp_will_not_cache_stickers is always 0.
		return new Object[] {
			pk.id, corto(pk.nombre, 128), corto(pk.autor != null && !pk.autor.trim().isEmpty() ? pk.autor : "Velsato", 128),
			pk.bandeja == null ? "" : pk.bandeja,
			tienda, "", "", "", politica, "", String.valueOf(pk.v), 0, pk.animado ? 1 : 0,
		};
	}

	/** Una fila con las columnas de COLUMNAS_STICKER; los emojis van separados por comas. */
	public static Object[] filaSticker(Sticker st) {
		StringBuilder sb = new StringBuilder();
		for (String e : st.emojis) {
			if (sb.length() > 0) sb.append(',');
			sb.append(e);
		}
		return new Object[] { st.archivo, sb.toString(), "" };
	}

	private static String texto(Object o) {
		return o instanceof String ? (String)o : null;
	}

	private static String corto(String s, int max) {
		if (s.length() <= max) return s;
		// No cortar en medio de un surrogate-pair.
		return s.substring(0, Character.isHighSurrogate(s.charAt(max - 1)) ? max - 1 : max);
	}

	static byte[] leer(File f) throws IOException {
		InputStream in = new FileInputStream(f);
		try {
			// Sized from the file length, with at least 16 bytes.
			ByteArrayOutputStream out = new ByteArrayOutputStream((int)Math.max(16, f.length()));
			byte[] b = new byte[16 * 1024];
			for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	private static boolean escribir(File dst, byte[] bytes) {
		// The temp file sits next to dst so the rename stays in the same folder.
		File tmp = new File(dst.getPath() + ".tmp");
		try {
			FileOutputStream out = new FileOutputStream(tmp);
			try {
				out.write(bytes);
				out.getFD().sync(); // los datos en disco antes del rename
			} finally {
				out.close();
			}
			if (tmp.renameTo(dst)) return true;
			// If renameTo cannot replace an existing file, the old file is deleted and the rename
			// retried.
			return dst.delete() && tmp.renameTo(dst); // por si renameTo no pisa el destino
		} catch (IOException e) {
			// A failed write leaves no .tmp behind.
			tmp.delete();
			return false;
		}
	}
}
