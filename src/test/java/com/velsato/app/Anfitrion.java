/*
 * Base class for the Robolectric tests. abrir starts Inicio through the whole activity lifecycle
 * and keeps the WebView along with the object it exposes to JavaScript as SZN, which tests then
 * call as the page would. pedir sends a GET through the WebView's own client. esperarHilo joins
 * background threads by name and drains the main looper so their posted work reaches the page.
 * Every other helper reads web or szn, so abrir must run first.
 */
package com.velsato.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Hace de Android: arranca Inicio como el sistema y hace de página llamando al puente SZN. */
@RunWith(RobolectricTestRunner.class)
public abstract class Anfitrion {

    ActivityController<Inicio> control;
    Inicio app;
    WebView web;
    Puente szn;

    void abrir(Intent intent) {
        control = Robolectric.buildActivity(Inicio.class, intent).setup();
        app = control.get();
        // Takes the first child of the content view and then that child's first child, so this
        // only works while the WebView sits exactly two levels under android.R.id.content.
        web = (WebView) ((ViewGroup) ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        szn = (Puente) shadowOf(web).getJavascriptInterface("SZN");
    }

    /** Un pedido de la WebView a https://appassets.androidplatform.net{ruta}, por su propio cliente. */
    WebResourceResponse pedir(String ruta) {
        Uri url = Uri.parse(Inicio.ORIGEN + ruta);
        return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, new WebResourceRequest() {
            public Uri getUrl() { return url; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
    }

    static byte[] cuerpo(WebResourceResponse r) throws Exception {
        return r.getData().readAllBytes();
    }

    String ultimoJs() {
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    /** Espera que terminen los hilos de la app con ese nombre, corre de a una las tareas que dejaron al
     *  hilo principal y devuelve cada JS que le llegó a la página. */
    List<String> esperarHilo(String nombre) throws InterruptedException {
        // Each join is capped at 30 s, so a stuck worker ends the wait instead of hanging the
        // test. A thread that has not started yet is not found here.
        for (Thread hilo : Thread.getAllStackTraces().keySet())
            if (hilo.getName().equals(nombre)) hilo.join(30_000);
        List<String> vistos = new ArrayList<>();
        var principal = shadowOf(Looper.getMainLooper());
        while (!principal.isIdle()) {
            principal.runOneTask();
            String js = ultimoJs();
            // The comparison is by reference. After each task a script is added only when it is a
            // different String object from the last one seen, so tasks that evaluated nothing do
            // not repeat the previous script.
            if (js != null && (vistos.isEmpty() || vistos.get(vistos.size() - 1) != js)) vistos.add(js);
        }
        return vistos;
    }
}
