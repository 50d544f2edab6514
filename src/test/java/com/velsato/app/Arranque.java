/*
 * Manual run that starts Inicio and prints the version fields, the loaded URL with its MIME type
 * and size, and the stored packs. When the sitio property names a folder, SitioSuplente publishes
 * it. The test then lets five seconds pass, waits for the ota thread, calls reiniciar and prints
 * the same figures again for the new page.
 */
package com.velsato.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velsato.stubs.SitioSuplente;

import org.junit.Test;

import java.io.File;
import java.time.Duration;

/** Arranca la app en Robolectric como lo haría el teléfono y cuenta lo que abrió:
 *  mvn -q test -Dtest=Arranque
 *  Con -Dsitio=<carpeta> (y -Dsitio.v=<versión>, 2 si falta) el sitio suplente publica esa carpeta
 *  como la página nueva, y se deja pasar la primera búsqueda de actualización. */
public class Arranque extends Anfitrion {

    @Test
    public void arrancar() throws Exception {
        String carpeta = System.getProperty("sitio");
        SitioSuplente sitio = carpeta == null ? null : new SitioSuplente();
        if (sitio != null) sitio.publicar(new File(carpeta), Long.getLong("sitio.v", 2), 0, null, 0);
        abrir(null);
        contar();
        if (sitio == null) return;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        esperarHilo("ota");
        System.out.println("la página recibió: " + ultimoJs());
        szn.reiniciar();
        contar();
        sitio.close();
    }

    private void contar() throws Exception {
        String url = shadowOf(web).getLastLoadedUrl();
        // Strips the origin so pedir can rebuild the same URL and fetch the loaded page through
        // the WebView client.
        var pagina = pedir(url.substring(Inicio.ORIGEN.length()));
        System.out.println("Velsato " + szn.version() + " (" + szn.codigoApk() + ", canal " + szn.canal()
                + ", página v" + szn.versionWeb() + ")");
        System.out.println(url + " -> " + pagina.getMimeType() + ", " + cuerpo(pagina).length + " bytes");
        System.out.println("packs: " + szn.leerPacks());
    }
}
