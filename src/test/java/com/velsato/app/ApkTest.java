/*
 * Tests self-update of the app. The bridge's actualizarApp checks the install permission and
 * downloads the APK served by SitioSuplente on a thread named apk. It writes the file into a
 * PackageInstaller session and reports each state to the page through window.__szApkEstado.
 * SesionQueGuarda replaces the Robolectric session so the written bytes and the commit's
 * IntentSender can be inspected, and instalador replays installer replies through that sender.
 * Other tests call ApkBajada.bajar directly, and call Actualizador.abrirTienda from an activity
 * whose assets carry a chosen canal.txt.
 */
package com.velsato.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.velsato.stubs.SitioSuplente;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** El trabajo 10: la app se actualiza desde la tienda o desde el sitio, por el PackageInstaller. */
@Config(shadows = ApkTest.SesionQueGuarda.class)
public class ApkTest extends Anfitrion {

    /** La sesión del instalador de Robolectric, guardando lo que se le escribe y a quién contestar. */
    @Implements(PackageInstaller.Session.class)
    public static class SesionQueGuarda extends ShadowPackageInstaller.ShadowSession {
        /**
         * These fields are static so tests can read them after the shadow instance is gone. The
         * last session to open or commit overwrites them.
         */
        static ByteArrayOutputStream escrito;
        static IntentSender recibo;

        @Implementation @Override
        protected OutputStream openWrite(String nombre, long desde, long largo) {
            // Keeps the stream handed to the app so the APK bytes it wrote can be compared
            // afterwards.
            return escrito = new ByteArrayOutputStream();
        }

        @Implementation @Override
        protected void commit(IntentSender quien) {
            // Stores the sender instead of producing a result, so instalador decides which status
            // the app receives.
            recibo = quien;
        }
    }

    static final File WWW = new File("src/main/assets/www");
    SitioSuplente sitio;
    /**
     * 300,000 bytes filled from Random(7), so the content and its hash are the same on every run.
     */
    byte[] apk = new byte[300_000];
    File archivoApk;

    @Before
    public void sitio() throws Exception {
        sitio = new SitioSuplente();
        new Random(7).nextBytes(apk);
        archivoApk = File.createTempFile("velsato", ".apk");
        Files.write(archivoApk.toPath(), apk);
    }

    @After
    public void cerrar() {
        sitio.close();
    }

    static String estado(String estado, String detalle) {
        // Builds the exact script the app is expected to evaluate. Its guard means nothing runs
        // when the page has not defined the handler.
        return "window.__szApkEstado && window.__szApkEstado(\"" + estado + "\",\"" + detalle + "\")";
    }

    static void permiso(boolean dado) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(dado);
    }

    String actualizar() throws Exception {
        szn.actualizarApp();
        List<String> js = esperarHilo("apk");
        // Only the last script the page received, which is the final state of that update attempt.
        return js.get(js.size() - 1);
    }

    @Test
    public void sinPermisoLoPideYAvisa() {
        permiso(false);
        abrir(null);
        assertEquals("1.0", szn.version());
        assertEquals("1", szn.codigoApk());
        assertEquals("web", szn.canal());
        szn.actualizarApp();
        // Without permission, the app opens the unknown-sources settings for its own package and
        // reports permiso. Returning through pause and resume reports sinpermiso, because the
        // permission is still off.
        Intent ajustes = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ajustes.getAction());
        assertEquals("package:com.velsato.app", ajustes.getDataString());
        assertEquals(estado("permiso", ""), ultimoJs());
        control.pause().resume();
        assertEquals(estado("sinpermiso", ""), ultimoJs());
    }

    @Test
    public void bajaVerificaEInstalaYContestaLoDelInstalador() throws Exception {
        permiso(true);
        // The last argument is 2, above the app's codigoApk of 1, so an update is offered.
        // noBajaLoMismoNiUnApkQueNoCoincide publishes 1 instead and gets aldia.
        sitio.publicar(WWW, 1, 0, archivoApk, 2);
        abrir(null);
        szn.actualizarApp();
        List<String> js = esperarHilo("apk");
        assertTrue(js.indexOf(estado("bajando", "100")) >= 0);
        // instalando must come right after bajando 100, with no other script between them.
        assertEquals(js.indexOf(estado("bajando", "100")) + 1, js.indexOf(estado("instalando", "")));
        var sesiones = app.getPackageManager().getPackageInstaller().getAllSessions();
        assertEquals(1, sesiones.size());
        assertEquals("com.velsato.app", sesiones.get(0).getAppPackageName());
        // The session received exactly the bytes that were published.
        assertArrayEquals(apk, SesionQueGuarda.escrito.toByteArray());

        // Each installer status maps to one state. Success gives listo. Pending user action gives
        // confirmar and starts the nested intent. Aborted gives cancelado. A storage failure gives
        // error with the installer's message.
        assertEquals(estado("listo", ""), instalador(PackageInstaller.STATUS_SUCCESS, null));
        Intent pantalla = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        assertEquals(estado("confirmar", ""), instalador(PackageInstaller.STATUS_PENDING_USER_ACTION, pantalla));
        assertEquals(pantalla.getAction(), shadowOf(app).getNextStartedActivity().getAction());
        assertEquals(estado("cancelado", ""), instalador(PackageInstaller.STATUS_FAILURE_ABORTED, null));
        assertEquals(estado("error", "sin lugar"), instalador(PackageInstaller.STATUS_FAILURE_STORAGE, null));
    }

    /** El instalador contesta por el IntentSender que recibió la sesión. */
    String instalador(int status, Intent pantalla) throws Exception {
        Intent respuesta = new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "sin lugar");
        if (pantalla != null) respuesta.putExtra(Intent.EXTRA_INTENT, pantalla);
        // Sending through the saved sender reaches whatever receiver the app tied to the session.
        // idle then runs it on the main thread before the last script is read.
        SesionQueGuarda.recibo.sendIntent(app, 0, respuesta, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        return ultimoJs();
    }

    @Test
    public void noBajaLoMismoNiUnApkQueNoCoincide() throws Exception {
        permiso(true);
        sitio.publicar(WWW, 1, 0, archivoApk, 1);
        abrir(null);
        assertEquals(estado("aldia", ""), actualizar());

        sitio.publicar(WWW, 1, 0, archivoApk, 2);
        // The download is replaced with zeros of the right length, so only the hash check can
        // reject it. The failure must also leave no actualizacion.apk in the cache.
        sitio.rutas.put("/sz/descargar", new byte[apk.length]);
        assertEquals(estado("error", "No se pudo bajar. Probá con wifi o en un rato."), actualizar());
        assertFalse(new File(app.getCacheDir(), "actualizacion.apk").exists());
    }

    @Test
    public void apkBajadaRechazaAntesDeBajarYPasaALaFuenteSiguiente() throws Exception {
        // The first source serves one byte too many. An upper-case hash, a hash missing its first
        // character and a size of 0 all return false without a single progress callback. The valid
        // call then passes over the oversized first source and writes the second one to destino.
        String hash = OtaNucleo.sha(apk);
        File destino = new File(RuntimeEnvironment.getApplication().getCacheDir(), "a.apk");
        List<Integer> avance = new ArrayList<>();
        String[] fuentes = {"https://tienda.example/sz/grande", "https://tienda.example/sz/descargar"};
        sitio.rutas.put("/sz/grande", Arrays.copyOf(apk, apk.length + 1));
        sitio.rutas.put("/sz/descargar", apk);
        assertFalse(ApkBajada.bajar(fuentes, destino, apk.length, hash.toUpperCase(), avance::add));
        assertFalse(ApkBajada.bajar(fuentes, destino, apk.length, hash.substring(1), avance::add));
        assertFalse(ApkBajada.bajar(fuentes, destino, 0, hash, avance::add));
        assertTrue(avance.isEmpty());
        assertTrue(ApkBajada.bajar(fuentes, destino, apk.length, hash, avance::add));
        assertArrayEquals(apk, Files.readAllBytes(destino.toPath()));
    }

    /** Una app que vino de una tienda: sus assets traen otro canal.txt. */
    public static class DeTienda extends Activity {
        /**
         * Static because Robolectric constructs the activity itself. canal sets it before
         * abrioTienda builds one.
         */
        static AssetManager activos;

        @Override public AssetManager getAssets() {
            return activos;
        }
    }

    static void canal(String canal) throws Exception {
        File paquete = File.createTempFile("canal", ".apk");
        // A zip holding only assets/canal.txt is enough for addAssetPath to expose that file as an
        // asset.
        try (var zip = new ZipOutputStream(new FileOutputStream(paquete))) {
            zip.putNextEntry(new ZipEntry("assets/canal.txt"));
            zip.write(canal.getBytes());
        }
        // The no-argument constructor and addAssetPath are hidden from the public SDK, hence the
        // reflection.
        DeTienda.activos = AssetManager.class.getDeclaredConstructor().newInstance();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(DeTienda.activos, paquete.getPath());
    }

    /**
     * Registers another package as able to open exactly this URL, so an ACTION_VIEW intent for it
     * resolves.
     */
    static void quienAbre(String url) {
        var quien = new ResolveInfo();
        quien.activityInfo = new ActivityInfo();
        quien.activityInfo.packageName = "com.otra";
        quien.activityInfo.name = "Abre";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), quien);
    }

    static String abrioTienda() {
        Activity a = Robolectric.buildActivity(DeTienda.class).setup().get();
        Actualizador.abrirTienda(a);
        return shadowOf(a).getNextStartedActivity().getDataString();
    }

    @Test
    public void enUnaTiendaAbreSuFichaOLaPagina() throws Exception {
        // With checkActivities on, starting an intent that nothing resolves throws, so abrirTienda
        // only succeeds with targets registered through quienAbre.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        quienAbre("https://play.google.com/store/apps/details?id=com.velsato.app");
        quienAbre(Actualizador.SITIO + "#bajar");
        // With canal play and no market: handler registered, the web store page opens. Once a
        // market: handler exists, the market: link is used instead. Any other canal opens the
        // site's #bajar anchor.
        canal("play");
        assertEquals("https://play.google.com/store/apps/details?id=com.velsato.app", abrioTienda());
        quienAbre("market://details?id=com.velsato.app");
        assertEquals("market://details?id=com.velsato.app", abrioTienda());
        canal("huawei");
        assertEquals("https://tienda.example/sz/#bajar", abrioTienda());
    }
}
