/*
 * Tests the sticker integration. guardarPack stores a three-sticker pack through the bridge. The
 * app's provider under com.velsato.app.stickers exposes it as metadata rows, sticker rows and file
 * assets. agregarAWhatsApp starts an add request, and its outcome reaches the page through
 * window.__szResponder along with the caller's id. instalar registers a package whose whitelist
 * provider is a WhatsAppSuplente, and contestar hands that object's result back to the activity.
 */
package com.velsato.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation.ActivityResult;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.util.Base64;

import com.velsato.stubs.WhatsAppSuplente;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Los trabajos 4 y 5: WhatsApp lee los packs del proveedor y la app le pide agregarlos. */
public class WhatsAppTest extends Anfitrion {

    static final String ID = "abcde12345";

    /** Un pack de tres stickers con su bandeja, guardado por el puente como lo hace la página. */
    void guardarPack() {
        abrir(null);
        // The author is a single space, which the provider reports as Velsato, and v comes back as
        // image_data_version. One sticker has no emojis.
        assertTrue(szn.guardarPacks("[{\"id\":\"" + ID + "\",\"nombre\":\"Gatos\",\"autor\":\" \",\"bandeja\":\"bandeja.png\","
                + "\"v\":4,\"stickers\":[{\"archivo\":\"1.webp\",\"emojis\":[\"😺\",\"🐱\"]},"
                + "{\"archivo\":\"2.webp\",\"emojis\":[]},{\"archivo\":\"3.webp\",\"emojis\":[\"🐈\"]}]}]"));
        for (String archivo : new String[] {"bandeja.png", "1.webp", "2.webp", "3.webp"})
            assertTrue(szn.guardarArchivo(ID, archivo, Base64.encodeToString(archivo.getBytes(), 0)));
    }

    /** Instala un WhatsApp como lo haría Android: el paquete y su proveedor de la lista. */
    WhatsAppSuplente instalar(String paquete) {
        var pi = new PackageInfo();
        pi.packageName = paquete;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = paquete;
        var lista = new ProviderInfo();
        // The authority is built from the package name, so each installed package gets its own
        // whitelist provider, answered by the instance created below.
        lista.authority = paquete + ".provider.sticker_whitelist_check";
        lista.packageName = paquete;
        lista.name = WhatsAppSuplente.class.getName();
        lista.applicationInfo = pi.applicationInfo;
        lista.exported = true;
        pi.providers = new ProviderInfo[] {lista};
        shadowOf(app.getPackageManager()).installPackage(pi);
        // The provider is created with lista, so queries from the app to that authority reach this
        // WhatsAppSuplente.
        return Robolectric.buildContentProvider(WhatsAppSuplente.class).create(lista).get();
    }

    Cursor leer(String ruta) {
        return app.getContentResolver().query(Uri.parse("content://com.velsato.app.stickers/" + ruta), null, null, null, null);
    }

    @Test
    public void whatsAppLeeLosPacks() throws Exception {
        guardarPack();
        assertEquals(1, leer("metadata").getCount());
        Cursor pack = leer("metadata/" + ID);
        assertTrue(pack.moveToFirst());
        // The pack row has 13 columns. The name is read at index 1 and the others by column name.
        assertEquals(13, pack.getColumnCount());
        assertEquals("Gatos", pack.getString(1));
        assertEquals("Velsato", pack.getString(pack.getColumnIndex("sticker_pack_publisher")));
        assertEquals("bandeja.png", pack.getString(pack.getColumnIndex("sticker_pack_icon")));
        assertEquals(Almacen.TIENDA, pack.getString(pack.getColumnIndex("android_play_store_link")));
        assertEquals(Almacen.POLITICA, pack.getString(pack.getColumnIndex("sticker_pack_privacy_policy_website")));
        assertEquals("4", pack.getString(pack.getColumnIndex("image_data_version")));

        Cursor stickers = leer("stickers/" + ID);
        assertEquals(3, stickers.getCount());
        stickers.moveToFirst();
        assertEquals("1.webp", stickers.getString(0));
        // Emojis come back joined by commas, with no spaces.
        assertEquals("😺,🐱", stickers.getString(1));

        try (var in = app.getContentResolver().openInputStream(
                Uri.parse("content://com.velsato.app.stickers/stickers_asset/" + ID + "/2.webp"))) {
            assertArrayEquals("2.webp".getBytes(), in.readAllBytes());
        }
        // An unknown pack id gives an empty cursor, while an unknown path throws
        // IllegalArgumentException.
        assertEquals(0, leer("stickers/otro123456").getCount());
        assertThrows(IllegalArgumentException.class, () -> leer("otra/cosa"));
    }

    @Test
    public void agregaElPackAlWhatsAppInstalado() {
        guardarPack();
        assertFalse(szn.hayWhatsApp());
        szn.agregarAWhatsApp(ID, "Gatos", "c1");
        assertEquals("window.__szResponder && window.__szResponder(\"c1\",\"sin_whatsapp\")", ultimoJs());

        WhatsAppSuplente wa = instalar(WhatsApp.NORMAL);
        assertTrue(szn.hayWhatsApp());
        assertFalse(szn.estaEnWhatsApp(ID));
        szn.agregarAWhatsApp(ID, "Gatos", "c2");
        // With one package installed, the request goes straight to it, carrying the pack id, the
        // name and the app's provider authority.
        Intent pedido = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals(WhatsApp.AGREGAR, pedido.getAction());
        assertEquals(WhatsApp.NORMAL, pedido.getPackage());
        assertEquals(ID, pedido.getStringExtra("sticker_pack_id"));
        assertEquals("Gatos", pedido.getStringExtra("sticker_pack_name"));
        assertEquals(Stickers.AUTORIDAD, pedido.getStringExtra("sticker_pack_authority"));
        contestar(pedido, wa.agregar(pedido));
        assertEquals("window.__szResponder && window.__szResponder(\"c2\",\"ok\")", ultimoJs());
        // After the accepted add, that package's whitelist provider reports the pack as present.
        assertTrue(szn.estaEnWhatsApp(ID));

        // A malformed id is answered with error: pack inválido.
        szn.agregarAWhatsApp("bad.id", "Otro", "c3");
        assertEquals("window.__szResponder && window.__szResponder(\"c3\",\"error: pack inválido\")", ultimoJs());
    }

    @Test
    public void conLosDosWhatsAppEligeElUsuarioYCadaUnoDebeAceptarlo() {
        guardarPack();
        WhatsAppSuplente normal = instalar(WhatsApp.NORMAL), negocios = instalar(WhatsApp.NEGOCIOS);
        szn.agregarAWhatsApp(ID, "Gatos", "c1");
        // With both packages installed, a chooser wraps the request.
        Intent selector = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, selector.getAction());
        Intent pedido = selector.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        contestar(selector, negocios.agregar(pedido));
        assertEquals("window.__szResponder && window.__szResponder(\"c1\",\"ok\")", ultimoJs());
        // The business package answered ok, yet estaEnWhatsApp stays false until the normal
        // package adds the pack too.
        assertFalse(szn.estaEnWhatsApp(ID));
        normal.agregar(pedido);
        assertTrue(szn.estaEnWhatsApp(ID));

        // Removing one sticker file makes the next add fail with an error naming the missing file.
        assertTrue(szn.borrarArchivo(ID, "3.webp"));
        szn.agregarAWhatsApp(ID, "Gatos", "c2");
        selector = shadowOf(app).getNextStartedActivityForResult().intent;
        contestar(selector, normal.agregar(selector.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)));
        assertEquals("window.__szResponder && window.__szResponder(\"c2\",\"error: falta el archivo 3.webp\")", ultimoJs());
    }

    private void contestar(Intent pedido, ActivityResult respuesta) {
        // Hands the ActivityResult built by WhatsAppSuplente back to the activity as the result of
        // that request.
        shadowOf(app).receiveResult(pedido, respuesta.getResultCode(), respuesta.getResultData());
    }
}
