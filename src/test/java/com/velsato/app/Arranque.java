package com.velsato.app;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

/** Arranca la app en Robolectric como lo haría el teléfono y cuenta lo que abrió:
 *  mvn -q test -Dtest=Arranque */
public class Arranque extends Anfitrion {

    @Test
    public void arrancar() throws Exception {
        abrir(null);
        String url = shadowOf(web).getLastLoadedUrl();
        var pagina = pedir(url.substring(Inicio.ORIGEN.length()));
        System.out.println("Velsato " + szn.version() + " (" + szn.codigoApk() + ", canal " + szn.canal()
                + ", página v" + szn.versionWeb() + ")");
        System.out.println(url + " -> " + pagina.getStatusCode() + " " + pagina.getMimeType()
                + ", " + cuerpo(pagina).length + " bytes");
        System.out.println("packs: " + szn.leerPacks());
    }
}
