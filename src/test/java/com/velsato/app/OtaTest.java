/*
 * Tests over-the-air updates of the page. SitioSuplente publishes a signed manifest and files.
 * buscar starts Inicio, advances the clock past the delayed check and waits for the ota thread. A
 * good version lands in ota/<v>/www with actual.txt naming it, but it is served only after
 * reiniciar. Every rejected case must leave no current version, so the bundled assets are still
 * served.
 */
package com.velsato.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velsato.stubs.SitioSuplente;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.time.Duration;

/** El trabajo 9: la página se actualiza sola desde el sitio (aquí, su suplente). */
public class OtaTest extends Anfitrion {

    SitioSuplente sitio;

    @After
    public void cerrar() {
        if (sitio != null) sitio.close();
    }

    static File ota() {
        // The folder under the app's private files that holds downloaded versions and actual.txt.
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "ota");
    }

    /** Una versión de la página con este index.html. */
    static File pagina(String index) throws Exception {
        File carpeta = Files.createTempDirectory("www").toFile();
        Files.writeString(new File(carpeta, "index.html").toPath(), index);
        return carpeta;
    }

    /** Arranca Inicio y deja pasar los 4 s hasta la búsqueda, y la búsqueda entera. */
    void buscar() throws Exception {
        abrir(null);
        // Five seconds covers the four-second delay before the check starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        esperarHilo("ota");
    }

    void sirveLaDeLaApp() throws Exception {
        assertNull(OtaNucleo.actual(ota()));
        assertArrayEquals(app.getAssets().open("www/index.html").readAllBytes(), cuerpo(pedir("/index.html")));
    }

    @Test
    public void bajaLaVersionNuevaYLaSirveAlReiniciar() throws Exception {
        sitio = new SitioSuplente();
        sitio.publicar(pagina("<p>v2</p>"), 2, 0, null, 0);
        buscar();
        assertEquals("2", Files.readString(new File(ota(), "actual.txt").toPath()));
        assertTrue(new File(ota(), "2/www/index.html").isFile());
        assertEquals("window.__szOta && window.__szOta(2)", ultimoJs());

        // The running page stays at version 1 until reiniciar; the download alone does not switch
        // it.
        assertEquals("1", szn.versionWeb());
        szn.reiniciar();
        assertEquals("2", szn.versionWeb());
        assertEquals("<p>v2</p>", new String(cuerpo(pedir("/index.html")), "UTF-8"));
    }

    @Test
    public void rechazaLoQueNoVale() throws Exception {
        File nueva = pagina("<p>v2</p>");
        // Signed with a freshly generated 256-bit EC key the app does not know, so the signature
        // check must fail.
        var otra = KeyPairGenerator.getInstance("EC");
        otra.initialize(256);
        sitio = new SitioSuplente(otra.generateKeyPair().getPrivate());
        sitio.publicar(nueva, 2, 0, null, 0);
        buscar();
        sirveLaDeLaApp();
        sitio.close();

        sitio = new SitioSuplente();
        sitio.publicar(nueva, 2, 0, null, 0);
        // The manifest is valid, but the served file no longer matches its hash.
        sitio.rutas.put("/sz/web/index.html", "<p>otra</p>".getBytes());
        buscar();
        sirveLaDeLaApp();

        // A correctly signed manifest whose file name climbs out of the folder must be refused,
        // even though the hash matches.
        sitio.rutas.put("/sz/web/ota.json", sitio.firmado("{\"v\":2,\"archivos\":{\"../index.html\":{\"h\":\""
                + OtaNucleo.sha("<p>otra</p>".getBytes()) + "\"}}}"));
        buscar();
        sirveLaDeLaApp();

        // Neither version 1, which is no newer than the bundled page, nor the publication with 2
        // as its third argument may be installed.
        sitio.publicar(nueva, 1, 0, null, 0);
        buscar();
        sirveLaDeLaApp();

        sitio.publicar(nueva, 2, 2, null, 0);
        buscar();
        sirveLaDeLaApp();
    }

    @Test
    public void alArrancarBorraLaBajadaQueNoEsMasNueva() throws Exception {
        sitio = new SitioSuplente();
        // Builds a validly signed download of version 1 by hand and marks it current. Since it is
        // not newer than the bundled page, startup deletes it.
        File vieja = new File(ota(), "1");
        new File(vieja, "www").mkdirs();
        Files.writeString(new File(vieja, "www/index.html").toPath(), "<p>vieja</p>");
        Files.write(new File(vieja, "ota.json").toPath(), sitio.firmado("{\"v\":1,\"archivos\":{\"index.html\":{\"h\":\""
                + OtaNucleo.sha("<p>vieja</p>".getBytes()) + "\"}}}"));
        Files.writeString(new File(ota(), "actual.txt").toPath(), "1");
        abrir(null);
        assertFalse(vieja.exists());
        sirveLaDeLaApp();
    }
}
