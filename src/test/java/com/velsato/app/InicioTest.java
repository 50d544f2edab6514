package com.velsato.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.view.KeyEvent;

import org.junit.Test;

/** Los trabajos 1, 2, 6, 7 y 8: abrir, guardar packs, compartir, enlaces y atrás. */
public class InicioTest extends Anfitrion {

    @Test
    public void abreLaPaginaYNoSirveLoQueNoHay() throws Exception {
        abrir(null);
        assertEquals("https://appassets.androidplatform.net/index.html", shadowOf(web).getLastLoadedUrl());
        var pagina = pedir("/index.html");
        assertEquals("text/html", pagina.getMimeType());
        assertTrue(new String(cuerpo(pagina), "UTF-8").contains("SZN.leerPacks()"));
        assertEquals(404, pedir("/../canal.txt").getStatusCode());
        assertEquals(404, pedir("/no-esta.js").getStatusCode());
    }

    @Test
    public void guardaPacksYArchivosYLosSirve() throws Exception {
        abrir(null);
        String lista = "[{\"id\":\"abcde12345\",\"nombre\":\"Gatos\",\"stickers\":[]}]";
        assertTrue(szn.guardarPacks(lista));
        assertEquals(lista, szn.leerPacks());

        byte[] bytes = {'R', 'I', 'F', 'F', 1, 2, 3};
        assertTrue(szn.guardarArchivo("abcde12345", "1.webp", Base64.encodeToString(bytes, Base64.NO_WRAP)));
        var r = pedir("/archivos/abcde12345/1.webp");
        assertEquals("image/webp", r.getMimeType());
        assertArrayEquals(bytes, cuerpo(r));

        assertTrue(szn.borrarArchivo("abcde12345", "1.webp"));
        assertTrue(szn.borrarPack("abcde12345"));
        assertEquals(404, pedir("/archivos/abcde12345/1.webp").getStatusCode());
    }

    @Test
    public void rechazaLoQueNoEsDelAlmacen() {
        abrir(null);
        assertFalse(szn.guardarPacks("{\"id\":\"abcde12345\"}"));
        assertFalse(szn.guardarArchivo("../x", "1.webp", "AAEC"));
        assertFalse(szn.guardarArchivo("abcde12345", "1.webp", "A"));
        assertFalse(szn.guardarArchivo("abcde12345", "1.webp", ""));
        assertEquals("[]", szn.leerPacks());
    }

    @Test
    public void elJsonDelAlmacenEsEstricto() {
        abrir(null);
        assertFalse(szn.guardarPacks("[1] x"));
        assertFalse(szn.guardarPacks("[1,]"));
        assertFalse(szn.guardarPacks("[\"a\u0001\"]"));
        assertTrue(szn.guardarPacks("[".repeat(64) + "]".repeat(64)));
        assertFalse(szn.guardarPacks("[".repeat(65) + "]".repeat(65)));
    }

    @Test
    public void elEnlaceDeArranqueSeDaUnaVezYLosDespuesVanALaPagina() {
        abrir(new Intent(Intent.ACTION_VIEW, Uri.parse("velsato://pack/abcde12345")));
        assertEquals("pack/abcde12345", szn.enlaceInicial());
        assertNull(szn.enlaceInicial());

        shadowOf(web).getWebViewClient().onPageFinished(web, Inicio.ORIGEN + "/index.html");
        control.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("velsato://pack/ABC")));
        assertNull(ultimoJs());
        control.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("velsato://pack/abcde12345")));
        assertEquals("window.__szAbrir && window.__szAbrir(\"pack\\/abcde12345\")", ultimoJs());
    }

    @Test
    public void atrasLePreguntaALaPagina() {
        abrir(null);
        atras();
        assertEquals("window.__szAtras ? window.__szAtras() : false", ultimoJs());
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(shadowOf(app).isTaskMovedToBack());

        atras();
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(shadowOf(app).isTaskMovedToBack());
    }

    private void atras() {
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void compartirAbreElSelectorConElTexto() {
        abrir(null);
        assertTrue(szn.compartir("hola"));
        Intent selector = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, selector.getAction());
        Intent hoja = selector.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, hoja.getAction());
        assertEquals("text/plain", hoja.getType());
        assertEquals("hola", hoja.getStringExtra(Intent.EXTRA_TEXT));
    }
}
