package com.velsato.app;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/** La parte de la actualización web que no necesita red ni interfaz.
 *
 *  El manifiesto es un JSON con una cadena "datos" y su "firma". Se
 *  verifica la firma antes de leer los datos, y cada archivo se comprueba
 *  contra el SHA-256 que declara el manifiesto. Si falla uno, no se aplica
 *  ninguno: la versión es el directorio entero. */
public final class OtaNucleo {

    /** Tamaño máximo aceptado por archivo. */
    public static final long MAX_ARCHIVO = 8L * 1024 * 1024;

    /** Baja un archivo por su ruta. */
    public interface Bajador {
        /** Lanza IOException si no pudo. */
        byte[] bajar(String ruta) throws IOException;
    }

    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * Each segment must start with a letter, digit or underscore, and the path must end in an
     * extension of 1 to 5 letters or digits. So "js/app.min.js" passes, while "/x.js",
     * ".oculto.js" and "a//b.js" fail.
     */
    private static final Pattern RUTA = Pattern.compile("[A-Za-z0-9_][A-Za-z0-9_.-]*(/[A-Za-z0-9_][A-Za-z0-9_.-]*)*\\.[A-Za-z0-9]{1,5}");

    private OtaNucleo() {}

    public static PublicKey llavePublica(String base64) throws Exception {
        return KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64Simple.decode(base64)));
    }

    /** null si la firma no es válida, el contenido está roto o las rutas no
     *  son limpias: no se distingue entre esos casos. */
    public static Map<?, ?> leer(byte[] original, PublicKey llave) {
        try {
            Object manifiesto = Json.leer(new String(original, UTF8));
            if (!(manifiesto instanceof Map)) return null;
            Object datos = ((Map<?, ?>) manifiesto).get("datos");
            Object firma = ((Map<?, ?>) manifiesto).get("firma");
            if (!(datos instanceof String) || !(firma instanceof String)) return null;
            Signature verificador = Signature.getInstance("SHA256withECDSA");
            verificador.initVerify(llave);
            // The signature covers the UTF-8 bytes of the "datos" string after JSON unescaping.
            // Its content is parsed only after verification passes.
            verificador.update(((String) datos).getBytes(UTF8));
            if (!verificador.verify(Base64Simple.decode((String) firma))) return null;
            Object payload = Json.leer((String) datos);
            if (!(payload instanceof Map<?, ?>)) return null;
            if (!(((Map<?, ?>) payload).get("archivos") instanceof Map<?, ?>)) return null;
            if (!(((Map<?, ?>) payload).get("v") instanceof Double)) return null;
            // A single bad path rejects the whole manifest.
            for (Object ruta : ((Map<?, ?>) ((Map<?, ?>) payload).get("archivos")).keySet())
                if (!rutaValida(String.valueOf(ruta))) return null;
            return (Map<?, ?>) payload;
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean rutaValida(String ruta) {
        // The regex alone would allow "a/../b.js", so ".." is refused separately.
        return ruta != null && ruta.length() < 200 && RUTA.matcher(ruta).matches() && !ruta.contains("..");
    }

    public static long version(Map<?, ?> payload) {
        // This expects a map returned by leer, which guarantees that "v" is a Double. For null it
        // returns 0.
        return payload == null ? 0L : ((Double) payload.get("v")).longValue();
    }

    public static long apkMin(Map<?, ?> payload) {
        return payload != null && payload.get("apkMin") instanceof Double ? ((Double) payload.get("apkMin")).longValue() : 0L;
    }

    /** @return el directorio de la versión activa, o null si no hay puntero,
     *  no se puede leer o no apunta a una versión con manifiesto. */
    public static File actual(File carpeta) {
        try {
            String numero = new String(Almacen.leer(new File(carpeta, "actual.txt")), UTF8).trim();
            // At most 15 digits, so the number always fits in a long.
            if (!numero.matches("[0-9]{1,15}")) return null;
            File dir = new File(carpeta, numero);
            return new File(dir, "ota.json").isFile() ? dir : null;
        } catch (IOException e) {
            return null;
        }
    }

    /** El archivo de la ruta dentro de www/ de la versión, o null si la ruta
     *  no vale o el archivo no existe. */
    public static File archivo(File carpeta, String ruta) {
        if (carpeta != null && rutaValida(ruta)) {
            File f = new File(new File(carpeta, "www"), ruta);
            if (f.isFile()) return f;
        }
        return null;
    }

    /** Borra todo menos el puntero y la versión activa. */
    public static void limpiar(File carpeta) {
        // The active directory is resolved before deleting anything. Without a valid pointer,
        // everything except actual.txt is removed.
        File dirActual = actual(carpeta);
        File[] hijos = carpeta.listFiles();
        if (hijos == null) return;
        for (File h : hijos) {
            if (h.getName().equals("actual.txt")) continue;
            if (dirActual != null && h.equals(dirActual)) continue;
            borrar(h);
        }
    }

    /** 0 si no hay manifiesto o no vale. */
    public static long versionDe(File carpeta, PublicKey llave) {
        if (carpeta == null) return 0L;
        try {
            return version(leer(Almacen.leer(new File(carpeta, "ota.json")), llave));
        } catch (IOException e) {
            return 0L;
        }
    }

    /** La más alta entre la versión dada y la activa; una activa rota no
     *  cuenta. */
    public static long versionActual(File ota, long apk, PublicKey llave) {
        File dir = actual(ota);
        if (dir == null) return apk;
        try {
            // A broken active manifest makes leer return null, which gives version 0, so the apk
            // value is returned.
            return Math.max(apk, version(leer(Almacen.leer(new File(dir, "ota.json")), llave)));
        } catch (IOException e) {
            return apk;
        }
    }

    /** Número de archivos bajados, o negativo: -1 no era más nueva o pide un
     *  apk más nuevo (nada que hacer), y -2 falló y el temporal se borró. */
    public static int aplicar(File carpeta, byte[] crudo, PublicKey llave, Map<String, String> hasheadas,
            long apk, long codigoApk, Bajador bajador) {
        Map<?, ?> payload = leer(crudo, llave);
        // A manifest that is not valid returns -2 before anything is created on disk.
        if (payload == null) return -2;
        // A version must be strictly newer than both the bundled version and the active one, and
        // must not require a newer apk code.
        if (version(payload) <= versionActual(carpeta, apk, llave) || apkMin(payload) > codigoApk) return -1;
        // Work goes into "<v>.tmp". Any leftover from an interrupted run is deleted first.
        File dir = new File(carpeta, version(payload) + ".tmp");
        File dirActual = actual(carpeta);
        borrar(dir);
        try {
            int bajados = 0;
            @SuppressWarnings("unchecked")
            Set<Map.Entry<String, Object>> archivos = ((Map<String, Object>) payload.get("archivos")).entrySet();
            for (Map.Entry<String, Object> par : archivos) {
                String ruta = par.getKey();
                Object hash = par.getValue() instanceof Map<?, ?> ? ((Map<?, ?>) par.getValue()).get("h") : null;
                if (!(hash instanceof String)) return fallar(dir);
                // Si coincide con lo empaquetado no hace falta copiarlo.
                if (((String) hash).equals(hasheadas.get(ruta))) continue;
                File destino = new File(new File(dir, "www"), ruta);
                // El archivo ya instalado sirve si coincide.
                File activo = dirActual != null ? new File(new File(dirActual, "www"), ruta) : null;
                // Si es más grande que el límite ni se lee.
                byte[] datos = null;
                // The size check comes before reading, so an oversized active file is never
                // loaded.
                if (activo != null && activo.isFile() && activo.length() <= MAX_ARCHIVO) {
                    byte[] local = Almacen.leer(activo);
                    if (((String) hash).equals(sha(local))) datos = local;
                }
                // Falla el archivo, falla la versión: ninguna queda a medias.
                if (datos == null) {
                    datos = bajador.bajar(ruta);
                    // bajados counts only downloads; reused files are not included. It can be 0
                    // even when the update succeeds.
                    bajados++;
                    if (datos == null || datos.length > MAX_ARCHIVO || !((String) hash).equals(sha(datos))) return fallar(dir);
                }
                escribir(destino, datos);
            }
            // ota.json is written after every file, so actual() never accepts a version directory
            // that lacks its manifest.
            escribir(new File(dir, "ota.json"), crudo);
            File destino = new File(carpeta, String.valueOf(version(payload)));
            // This removes a directory with the same number that was left without a pointer.
            borrar(destino);
            if (!dir.renameTo(destino)) return fallar(dir);
            // Temporal y rename, para que el puntero no quede a medio escribir.
            File tmpPtr = new File(carpeta, "actual.txt.tmp");
            File puntero = new File(carpeta, "actual.txt");
            escribir(tmpPtr, String.valueOf(version(payload)).getBytes(UTF8));
            if (!tmpPtr.renameTo(puntero)) {
                puntero.delete();
                // If the pointer cannot be replaced after the delete-and-retry, the freshly
                // renamed version directory is removed.
                if (!tmpPtr.renameTo(puntero)) return fallar(destino);
            }
            return bajados;
        } catch (IOException e) {
            return fallar(dir);
        }
    }

    private static int fallar(File temporal) {
        borrar(temporal);
        return -2;
    }

    public static String sha(byte[] datos) {
        try {
            byte[] suma = MessageDigest.getInstance("SHA-256").digest(datos);
            StringBuilder out = new StringBuilder();
            // This produces 64 lowercase hex characters. Manifest hashes are compared with equals,
            // so they must use exactly this form.
            for (byte b : suma) out.append(String.format("%02x", b & 0xff));
            return out.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Hash por ruta de un manifiesto sin firma, como el empaquetado. Vacío
     *  si no se puede leer. */
    @SuppressWarnings("unchecked")
    public static Map<String, String> base(byte[] bytes) {
        Map<String, String> hashes = new LinkedHashMap<>();
        try {
            Object p = Json.leer(new String(bytes, UTF8));
            if (p instanceof Map<?, ?>) {
                Object a = ((Map<String, Object>) p).get("archivos");
                if (a instanceof Map<?, ?>)
                    for (Map.Entry<String, Object> e : ((Map<String, Object>) a).entrySet())
                        if (e.getValue() instanceof Map<?, ?>) {
                            Object h = ((Map<?, ?>) e.getValue()).get("h");
                            if (h instanceof String) hashes.put(String.valueOf(e.getKey()), (String) h);
                        }
            }
        } catch (IllegalArgumentException ignorado) {
        }
        return hashes;
    }

    /** Número de versión de un manifiesto sin firma, o 0 si no se puede
     *  leer. */
    public static long versionBase(byte[] bytes) {
        try {
            Object p = Json.leer(new String(bytes, UTF8));
            Object v = p instanceof Map<?, ?> ? ((Map<?, ?>) p).get("v") : null;
            return v instanceof Double ? ((Double) v).longValue() : 0L;
        } catch (IllegalArgumentException e) {
            return 0L;
        }
    }

    private static void escribir(File destino, byte[] contenido) throws IOException {
        File dir = destino.getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("no se pudo crear " + dir);
        FileOutputStream out = new FileOutputStream(destino);
        try {
            out.write(contenido);
            // sync puts the bytes on disk before the rename that depends on them.
            out.getFD().sync();
        } finally {
            out.close();
        }
    }

    static void borrar(File fichero) {
        if (fichero == null || !fichero.exists()) return;
        File[] hijos = fichero.listFiles();
        if (hijos != null) for (File h : hijos) borrar(h);
        fichero.delete();
    }

    /** Decodificador Base64 sin dependencias, para la llave pública y la
     *  firma. Ignora todo carácter fuera del alfabeto, relleno incluido. */
    static final class Base64Simple {
        private static final String A = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        static byte[] decode(String texto) {
            texto = texto.replaceAll("[^A-Za-z0-9+/]", "");
            ByteArrayOutputStream salida = new ByteArrayOutputStream();
            int buffer = 0, bits = 0;
            for (int i = 0; i < texto.length(); i++) {
                // Each character adds 6 bits, and a byte is emitted whenever 8 are available.
                // Leftover bits are dropped: "QQ==" becomes "QQ", which is 12 bits, so 1 byte.
                buffer = (buffer << 6) | A.indexOf(texto.charAt(i));
                if ((bits += 6) >= 8) salida.write((buffer >> (bits -= 8)) & 0xff);
            }
            return salida.toByteArray();
        }
    }
}
