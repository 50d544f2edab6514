package com.velsato.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

/**
 * Proveedor de solo lectura con los packs de stickers para WhatsApp.
 * <pre>
 *   metadata                        -> todos los packs
 *   metadata/{pack}                 -> solo ese pack
 *   stickers/{pack}                 -> los stickers del pack
 *   stickers_asset/{pack}/{archivo} -> el archivo de un sticker
 * </pre>
 */
public final class Stickers extends ContentProvider {

    /** Autoridad pública del proveedor. */
    public static final String AUTORIDAD = "com.velsato.app.stickers";

    /**
     * Null until onCreate runs; every query and file request relies on it being set there.
     */
    private Almacen almacen;

    @Override
    public boolean onCreate() {
        // The store is rooted in the app's private files directory.
        almacen = new Almacen(getContext().getFilesDir());
        return true;
    }

    /**
     * Los datos de los packs o la lista de stickers de un pack.
     * <pre>
     *   metadata          -> todos los packs
     *   metadata/{pack}   -> solo ese pack
     *   stickers/{pack}   -> los stickers del pack
     * </pre>
     */
    @Override
    public Cursor query(final Uri direccion, final String[] proyeccion,
                        final String seleccion, final String[] argumentos,
                        final String orden) {
        final List<String> segmentos = direccion.getPathSegments();

        // A metadata path with more than two segments skips this branch and fails the stickers
        // check below, so it throws.
        if (!segmentos.isEmpty() && "metadata".equals(segmentos.get(0))
                && segmentos.size() <= 2) {
            final MatrixCursor hoja = new MatrixCursor(Almacen.COLUMNAS_PACK);
            for (final Almacen.Pack pack : almacen.packs()) {
                /* Con segmento de pack, solo cuenta el pack pedido. */
                if (segmentos.size() != 1
                        && !pack.id.equals(segmentos.get(1))) {
                    continue;
                }
                // Every pack row gets the same two links.
                hoja.addRow(Almacen.filaPack(pack, Almacen.TIENDA, Almacen.POLITICA));
            }
            // Lets observers of this exact URI be told when it changes via notifyChange.
            hoja.setNotificationUri(getContext().getContentResolver(), direccion);
            return hoja;
        }

        // Only stickers/{pack} is left; an empty path and anything else throw instead of returning
        // null.
        if (segmentos.size() != 2 || !"stickers".equals(segmentos.get(0))) {
            throw new IllegalArgumentException("dirección desconocida: " + direccion);
        }

        /* Un pack desconocido da un cursor vacío, no un fallo. */
        final MatrixCursor hoja = new MatrixCursor(Almacen.COLUMNAS_STICKER);
        // Null means no such pack.
        final Almacen.Pack pack = almacen.pack(segmentos.get(1));
        if (pack != null) {
            for (final Almacen.Sticker sticker : pack.stickers) {
                hoja.addRow(Almacen.filaSticker(sticker));
            }
        }
        hoja.setNotificationUri(getContext().getContentResolver(), direccion);
        return hoja;
    }

    /** Devuelve el archivo en bruto (id del pack, luego nombre del archivo). */
    @Override
    public AssetFileDescriptor openAssetFile(final Uri direccion,
                                             final String modo)
            throws FileNotFoundException {
        final List<String> segmentos = direccion.getPathSegments();
        if (segmentos.size() != 3 || !"stickers_asset".equals(segmentos.get(0))) {
            throw new IllegalArgumentException("dirección desconocida: " + direccion);
        }

        // A null result and a path that is not a regular file both end as FileNotFoundException,
        // so the caller sees a missing file.
        final File archivo = almacen.archivo(segmentos.get(1), segmentos.get(2));
        if (archivo == null || !archivo.isFile()) {
            throw new FileNotFoundException(direccion.toString());
        }
        /* Solo lectura y longitud desconocida (-1). */
        final ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(
                archivo, ParcelFileDescriptor.MODE_READ_ONLY);
        // Offset 0 with unknown length means the whole file, read from the start to its end.
        return new AssetFileDescriptor(descriptor, 0, -1);
    }

    @Override
    public String getType(final Uri direccion) {
        final List<String> s = direccion.getPathSegments();
        if (s.size() == 1 && "metadata".equals(s.get(0))) {
            return "vnd.android.cursor.dir/vnd.com.velsato.app.stickers.metadata";
        }
        if (s.size() == 2 && "metadata".equals(s.get(0))) {
            return "vnd.android.cursor.item/vnd.com.velsato.app.stickers.metadata";
        }
        if (s.size() == 2 && "stickers".equals(s.get(0))) {
            return "vnd.android.cursor.dir/vnd.com.velsato.app.stickers.stickers";
        }
        if (s.size() == 3 && "stickers_asset".equals(s.get(0))) {
            /* PNG por extensión; cualquier otro archivo se trata como WebP. */
            return s.get(2).endsWith(".png") ? "image/png" : "image/webp";
        }
        // Unknown paths get null here, while query throws for them.
        return null;
    }

    /* Proveedor de solo lectura. */
    @Override public Uri insert(final Uri u, final ContentValues v) {
        // Writes throw instead of returning 0 or null, so callers cannot mistake them for a no-op.
        throw new UnsupportedOperationException();
    }
    @Override public int delete(final Uri u, final String s, final String[] a) {
        throw new UnsupportedOperationException();
    }
    @Override public int update(final Uri u, final ContentValues v,
                                final String s, final String[] a) {
        throw new UnsupportedOperationException();
    }
}
