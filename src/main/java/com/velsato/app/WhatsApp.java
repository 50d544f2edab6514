package com.velsato.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Detección de WhatsApp y alta de packs usando la autoridad de
 * {@link Stickers}.
 */
final class WhatsApp {

    static final String NORMAL = "com.whatsapp";
    static final String NEGOCIOS = "com.whatsapp.w4b";

    /** La acción que WhatsApp escucha para registrar un paquete. */
    static final String AGREGAR = "com.whatsapp.intent.action.ENABLE_STICKER_PACK";

    private WhatsApp() {
    }

    /**
     * Qué WhatsApp están instalados y habilitados; los deshabilitados no
     * cuentan.
     */
    static List<String> instalados(final PackageManager pm) {
        final List<String> encontrados = new ArrayList<>();
        // Checked in this order, so the result lists the normal app before the business one.
        for (final String paquete : new String[]{NORMAL, NEGOCIOS}) {
            try {
                // A disabled app still resolves here and is left out only by this flag.
                if (pm.getApplicationInfo(paquete, 0).enabled) {
                    encontrados.add(paquete);
                }
            } catch (final PackageManager.NameNotFoundException ignorado) {
                // No instalada.
            }
        }
        return encontrados;
    }

    /** El intent de alta para un paquete, sin paquete destino fijado. */
    static Intent agregar(final String packId, final String packName) {
        // With no target package set, the caller must choose which WhatsApp receives it.
        final Intent intent = new Intent(AGREGAR);
        intent.putExtra("sticker_pack_id", packId);
        intent.putExtra("sticker_pack_authority", Stickers.AUTORIDAD);
        intent.putExtra("sticker_pack_name", packName);
        return intent;
    }

    /**
     * Si el paquete está registrado en todos los WhatsApp instalados. Sin
     * ningún WhatsApp, no lo está.
     */
    static boolean agregado(final Context contexto, final String packId) {
        final List<String> paquetes = instalados(contexto.getPackageManager());
        // Without this check an empty list would pass the loop and wrongly return true.
        if (paquetes.isEmpty()) return false;
        for (final String paquete : paquetes) {
            if (!enLista(contexto, paquete, packId)) return false;
        }
        return true;
    }

    /** Consulta el proveedor {@code <paquete>.provider.sticker_whitelist_check}. */
    private static boolean enLista(final Context contexto, final String paquete,
                                   final String packId) {
        // For example, "com.whatsapp.provider.sticker_whitelist_check".
        final String autoridad = paquete + ".provider.sticker_whitelist_check";
        /* No registrado significa no consultable: lo mismo que ausente. */
        final ProviderInfo info = contexto.getPackageManager()
                .resolveContentProvider(autoridad, PackageManager.GET_META_DATA);
        if (info == null) {
            return false;
        }
        final Uri uri = new Uri.Builder()
                .scheme("content").authority(autoridad)
                .appendPath("is_whitelisted")
                .appendQueryParameter("authority", Stickers.AUTORIDAD)
                .appendQueryParameter("identifier", packId)
                .build();
        Cursor cursor = null;
        try {
            cursor = contexto.getContentResolver().query(uri, null, null, null, null);
            // Only the first row counts, and only a value of exactly 1. A missing "result" column
            // throws IllegalArgumentException, which is caught below as false.
            return cursor != null && cursor.moveToFirst()
                    && cursor.getInt(cursor.getColumnIndexOrThrow("result")) == 1;
        } catch (final RuntimeException fallo) {
            /* Un fallo al consultar se trata como «no añadido». */
            return false;
        } finally {
            // Runs on every path, including the early returns and the caught failure.
            if (cursor != null) cursor.close();
        }
    }
}
