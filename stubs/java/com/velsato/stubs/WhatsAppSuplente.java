package com.velsato.stubs;

import android.app.Activity;
import android.app.Instrumentation.ActivityResult;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * SUPLENTE DE WHATSAPP, solo para las pruebas: WhatsApp es un programa aparte y aquí no se rehace.
 *
 * <p>Hace las dos cosas de WhatsApp que toca la app: contesta el intent
 * {@code com.whatsapp.intent.action.ENABLE_STICKER_PACK} leyendo el pack del proveedor que nombra
 * el intent ({@code metadata/<id>}, {@code stickers/<id>} y cada {@code stickers_asset/<id>/<archivo>}),
 * y es el proveedor {@code <paquete>.provider.sticker_whitelist_check}, que con
 * {@code is_whitelisted?authority=…&identifier=…} dice si aceptó ese pack (columna {@code result}).
 * Cada WhatsApp instalado es una instancia con sus propios packs aceptados.</p>
 */
public final class WhatsAppSuplente extends ContentProvider {

    private final Set<String> aceptados = ConcurrentHashMap.newKeySet();

    /** Lo que WhatsApp le devuelve a la actividad que le pidió agregar el pack. */
    public ActivityResult agregar(Intent pedido) {
        String autoridad = pedido.getStringExtra("sticker_pack_authority");
        String id = pedido.getStringExtra("sticker_pack_id");
        ContentResolver lector = getContext().getContentResolver();
        Uri base = new Uri.Builder().scheme("content").authority(autoridad).build();
        List<String> archivos = new ArrayList<>();
        try (Cursor pack = lector.query(base.buildUpon().appendPath("metadata").appendPath(id).build(),
                null, null, null, null)) {
            if (pack == null || !pack.moveToFirst()) return rechazo("no existe el pack " + id);
            String bandeja = pack.getString(pack.getColumnIndexOrThrow("sticker_pack_icon"));
            if (!bandeja.isEmpty()) archivos.add(bandeja);
        }
        try (Cursor stickers = lector.query(base.buildUpon().appendPath("stickers").appendPath(id).build(),
                null, null, null, null)) {
            int antes = archivos.size();
            while (stickers != null && stickers.moveToNext())
                archivos.add(stickers.getString(stickers.getColumnIndexOrThrow("sticker_file_name")));
            if (archivos.size() == antes) return rechazo("el pack no tiene stickers");
        }
        for (String archivo : archivos) {
            Uri uri = base.buildUpon().appendPath("stickers_asset").appendPath(id).appendPath(archivo).build();
            try (InputStream datos = lector.openInputStream(uri)) {
                if (datos == null || datos.read() < 0) return rechazo("archivo vacío: " + archivo);
            } catch (IOException e) {
                return rechazo("falta el archivo " + archivo);
            }
        }
        aceptados.add(autoridad + "/" + id);
        return new ActivityResult(Activity.RESULT_OK, null);
    }

    private static ActivityResult rechazo(String motivo) {
        return new ActivityResult(Activity.RESULT_CANCELED, new Intent().putExtra("validation_error", motivo));
    }

    @Override public boolean onCreate() {
        return true;
    }

    @Override public Cursor query(Uri uri, String[] proyeccion, String seleccion, String[] argumentos, String orden) {
        if (!"is_whitelisted".equals(uri.getLastPathSegment())) return null;
        String clave = uri.getQueryParameter("authority") + "/" + uri.getQueryParameter("identifier");
        MatrixCursor hoja = new MatrixCursor(new String[] {"result"});
        hoja.addRow(new Object[] {aceptados.contains(clave) ? 1 : 0});
        return hoja;
    }

    @Override public String getType(Uri uri) {
        return null;
    }

    @Override public Uri insert(Uri uri, ContentValues valores) {
        throw new UnsupportedOperationException();
    }

    @Override public int delete(Uri uri, String seleccion, String[] argumentos) {
        throw new UnsupportedOperationException();
    }

    @Override public int update(Uri uri, ContentValues valores, String seleccion, String[] argumentos) {
        throw new UnsupportedOperationException();
    }
}
