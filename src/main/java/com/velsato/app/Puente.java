package com.velsato.app;

import android.util.Base64;
import android.webkit.JavascriptInterface;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Lo que la página puede llamar de Android. Lo que toca la interfaz se
 *  pasa al hilo principal. */
final class Puente {

    private final Inicio app;
    private final Almacen almacen;

    Puente(Inicio app, Almacen almacen) {
        this.app = app;
        this.almacen = almacen;
    }

    @JavascriptInterface
    public String leerPacks() {
        // Storage calls run directly on the bridge thread, not on the main thread.
        return almacen.leerPacks();
    }

    @JavascriptInterface
    public boolean guardarPacks(String json) {
        return almacen.guardarPacks(json);
    }

    /** Los bytes llegan en base64: el puente solo pasa texto. */
    @JavascriptInterface
    public boolean guardarArchivo(String idPack, String nombre, String base64) {
        byte[] datos;
        try {
            // Malformed base64 returns false before storage is touched.
            datos = Base64.decode(base64, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return false;
        }
        return almacen.guardarArchivo(idPack, nombre, datos);
    }

    @JavascriptInterface
    public boolean borrarArchivo(String idPack, String nombre) {
        return almacen.borrarArchivo(idPack, nombre);
    }

    @JavascriptInterface
    public boolean borrarPack(String idPack) {
        return almacen.borrarPack(idPack);
    }

    @JavascriptInterface
    public void agregarAWhatsApp(final String idPack, final String nombre, final String resp) {
        // JavascriptInterface methods run on a WebView background thread, so anything that touches
        // the activity is posted to the main thread.
        app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The arguments are passed to the activity unchanged.
                app.agregarAWhatsApp(idPack, nombre, resp);
            }
        });
    }

    @JavascriptInterface
    public boolean estaEnWhatsApp(String idPack) {
        // El id se valida antes de usarlo.
        return Almacen.idValido(idPack) && WhatsApp.agregado(app, idPack);
    }

    @JavascriptInterface
    public boolean hayWhatsApp() {
        return !WhatsApp.instalados(app.getPackageManager()).isEmpty();
    }

    @JavascriptInterface
    public boolean compartir(final String texto) {
        app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                app.compartir(texto);
            }
        });
        // This returns true as soon as the share is scheduled, not when it completes.
        return true;
    }

    @JavascriptInterface
    public String version() {
        return app.version();
    }

    @JavascriptInterface
    public String codigoApk() {
        // The number is sent as text, like every other value returned across the bridge.
        return String.valueOf(app.codigoApk());
    }

    @JavascriptInterface
    public String canal() {
        return Actualizador.canal(app);
    }

    @JavascriptInterface
    public void actualizarApp() {
        app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                app.actualizarApp();
            }
        });
    }

    @JavascriptInterface
    public String versionWeb() {
        return String.valueOf(app.versionWeb());
    }

    @JavascriptInterface
    public void reiniciar() {
        app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                app.reiniciarPagina();
            }
        });
    }

    /** Pide el enlace en el hilo principal y espera hasta dos segundos;
     *  null si no llega a tiempo. */
    @JavascriptInterface
    public String enlaceInicial() {
        final String[] codigo = new String[1];
        final CountDownLatch cerrojo = new CountDownLatch(1);
        app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (codigo) {
                    // Si ya nadie espera, el enlace se queda para la próxima vez.
                    if (cerrojo.getCount() > 0) codigo[0] = app.tomarEnlace();
                    cerrojo.countDown();
                }
            }
        });
        try {
            // On timeout or interrupt, the count is taken to zero under the same lock: a main
            // thread that runs later leaves the link in place, and this returns codigo[0] as is.
            cerrojo.await(2, TimeUnit.SECONDS);
        } catch (InterruptedException ignorado) {}
        synchronized (codigo) {
            cerrojo.countDown();
            return codigo[0];
        }
    }
}
