package com.velsato.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ext.SdkExtensions;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * El contenedor: una WebView y el puente hacia el almacén.
 * La página se lee de los assets o de la versión bajada.
 *
 * Los stickers se ven a través de https://appassets.androidplatform.net/archivos/…,
 * lo que la vuelve un origen seguro sin tener que arrancar un servidor.
 */
public final class Inicio extends Activity {

    static final String HOST = "appassets.androidplatform.net";
    static final String ORIGEN = "https://" + HOST;

    private static final String TAG = "Velsato";

    // Color de fondo de la ventana, las barras y la WebView.
    private static final int FONDO = 0xFF14121C;

    private static final int PEDIR_FOTO = 1;

    private WebView web;
    private Almacen almacen;

    // Lo que el chooser de archivos espera a que le avisen.
    private ValueCallback<Uri[]> pendiente;
    private boolean varias;
    private int nFoto;

    // A quién avisar en la página cuando vuelva WhatsApp.
    private String respWa;

    // Receptor de la instalación de la actualización.
    private BroadcastReceiver receptorApk;
    // La página terminó de cargar.
    private boolean paginaLista;
    // Un enlace que llegó antes de que la página estuviera lista.
    private String enlace;

    @Override
    protected void onCreate(Bundle estado) {
        super.onCreate(estado);
        almacen = new Almacen(getFilesDir());

        // Un contenedor para poner barras y margen a gusto antes de que la
        // página los reparta a su modo.
        var raíz = new FrameLayout(this);
        raíz.setBackgroundColor(FONDO);
        web = new WebView(this);
        web.setBackgroundColor(FONDO);
        raíz.addView(web, new FrameLayout.LayoutParams(-1, -1));
        setContentView(raíz);
        bordes(getWindow(), raíz);
        escucharAtras();

        var s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(true);
        // Fixed at 100 so the system font size doesn't rescale the page.
        s.setTextZoom(100);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        web.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // The page reaches the bridge as window.SZN.
        web.addJavascriptInterface(new Puente(this, almacen), "SZN");
        web.setWebViewClient(new Cliente());
        web.setWebChromeClient(new Cromo());

        // En el DevTools de Chrome (chrome://inspect) se vea la página,
        // pero solo en la versión de depuración.
        if ((getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        limpiarFotos();

        // Si se llegó por un enlace velsato://pack/<id>, la página lo
        // toma con tomarEnlace().
        enlace = rutaDe(getIntent());
        prepararOta();

        web.loadUrl(ORIGEN + "/index.html");
        // The first check waits 4 s so the page gets to load first.
        reloj.postDelayed(this::buscarOta, 4000);

        // An APK left from an earlier download is removed on every start.
        new File(getCacheDir(), "actualizacion.apk").delete();
        receptorApk = Actualizador.escuchar(this, this::estadoApk);
    }

    /**
     * On the main looper, so delayed tasks posted from worker threads run on the UI thread.
     */
    private final Handler reloj = new Handler(Looper.getMainLooper());
    private volatile boolean buscandoOta;

    // ─── Actualización ───────────────────────────────────────────────────────
    // La página viene de los assets; las versiones nuevas firmadas se bajan
    // a files/ota y, si son más nuevas, mandan sobre los assets.

    private static final String[] FUENTES_OTA = {
            "https://descargas.example/sz/web/",
            "https://raw.githubusercontent.com/ejemplo/ejemplo/main/velsato/web/",
            "https://raw.githack.com/ejemplo/ejemplo/main/velsato/web/",
    };

    private PublicKey otaPub;
    private Map<String, String> otaBase = new HashMap<>();
    private long otaVApk;
    private File otaRaiz;       // files/ota
    private File otaEnUso;      // la versión bajada en uso (o null si manda el asset)

    private byte[] leerAsset(String nombre) throws java.io.IOException {
        try (InputStream in = getAssets().open(nombre)) {
            var out = new java.io.ByteArrayOutputStream();
            byte[] b = new byte[16384];
            for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
            return out.toByteArray();
        }
    }

    private void prepararOta() {
        otaRaiz = new File(getFilesDir(), "ota");
        otaRaiz.mkdirs();
        try {
            otaPub = OtaNucleo.llavePublica(
                    new String(leerAsset("ota_pub.txt"), "UTF-8").trim());
            byte[] empaquetado = leerAsset("ota_base.json");
            otaBase = OtaNucleo.base(empaquetado);
            otaVApk = OtaNucleo.versionBase(empaquetado);
        } catch (Exception e) {
            // With otaPub null, buscarOta returns at once and actualizarApp skips reading the
            // index.
            otaPub = null;   // sin llave no hay OTA
            return;
        }
        OtaNucleo.limpiar(otaRaiz);
        File actual = OtaNucleo.actual(otaRaiz);
        // A downloaded version that is not newer than the one bundled with the app is wiped.
        // Otherwise an older download would keep overriding newer assets after an app update.
        if (actual != null && OtaNucleo.versionDe(actual, otaPub) <= otaVApk) {
            OtaNucleo.borrar(otaRaiz);
            otaRaiz.mkdirs();
            actual = null;
        }
        otaEnUso = actual;
    }

    long versionWeb() {
        return otaEnUso != null ? OtaNucleo.versionDe(otaEnUso, otaPub) : otaVApk;
    }

    private static long numero(Object v) {
        return v instanceof Number ? ((Number) v).longValue() : 0;
    }

    // ─── Actualización de la app, desde la propia web ────────────────────────

    private volatile boolean bajandoApk;
    private volatile Map<?, ?> apkNueva;   // del índice firmado, si lo hubo
    private volatile boolean pidiendoPermiso;

    private void estadoApk(String estado, String detalle) {
        runOnUiThread(() -> js("window.__szApkEstado && window.__szApkEstado("
                + org.json.JSONObject.quote(estado) + ","
                + org.json.JSONObject.quote(detalle) + ")"));
    }

    void actualizarApp() {
        // Si la app no vino de la web, la actualiza la tienda.
        if (!Actualizador.desdeLaWeb(this)) {
            Actualizador.abrirTienda(this);
            estadoApk("tienda", "");
            return;
        }
        // Only one download at a time; the flag is cleared in finally whatever happens.
        if (bajandoApk) return;
        if (!Actualizador.permisoParaInstalar(this)) {
            // onResume sees this flag and retries once the user is back from the settings screen.
            pidiendoPermiso = true;
            estadoApk("permiso", "");
            return;
        }
        bajandoApk = true;
        new Thread(() -> {
            try {
                Map<?, ?> apk = apkNueva;
                if (apk == null && otaPub != null) {
                    // The timestamp makes every request URL distinct, so no cache along the way
                    // can hand back an old index.
                    byte[] da = bajarOta("ota.json?t=" + System.currentTimeMillis());
                    var doc = da != null ? OtaNucleo.leer(da, otaPub) : null;
                    var a = doc != null ? doc.get("apk") : null;
                    apk = a instanceof Map ? (Map<?, ?>) a : null;
                }
                // numero gives 0 for a missing or non-numeric "v", so an index without one counts
                // as up to date.
                if (apk == null || numero(apk.get("v")) <= codigoApk()) {
                    estadoApk("aldia", "");
                    return;
                }
                File dest = new File(getCacheDir(), "actualizacion.apk");
                boolean bajo = ApkBajada.bajar(Actualizador.FUENTES_APK, dest,
                        numero(apk.get("n")), String.valueOf(apk.get("h")),
                        p -> estadoApk("bajando", String.valueOf(p)));
                if (!bajo) {
                    estadoApk("error", "No se pudo bajar. Probá con wifi o en un rato.");
                    return;
                }
                estadoApk("instalando", "");
                Actualizador.instalar(this, dest);
            } catch (Exception e) {
                Log.w(TAG, "actualizar la app", e);
                estadoApk("error", "No se pudo instalar. Bajala de la página.");
            } finally {
                bajandoApk = false;
            }
        }, "apk").start();
    }

    // El versionCode de lo instalado, para no traerse lo mismo de nuevo.
    long codigoApk() {
        try {
            var info = getPackageManager().getPackageInfo(getPackageName(), 0);
            // getLongVersionCode exists from API 28 (P); below that, the int versionCode is used.
            return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P
                    ? info.getLongVersionCode() : info.versionCode;
        } catch (Exception e) {
            // If the package info can't be read, this returns 0, and any offered APK with v above
            // 0 looks newer.
            return 0;
        }
    }

    private static byte[] bajarDe(String url) {
        try {
            var c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(30000);
            c.setRequestProperty("Cache-Control", "no-cache");
            // Any status other than 200 gives null, which also makes bajarOta try the next source.
            if (c.getResponseCode() != 200) return null;
            try (var in = c.getInputStream()) {
                var out = new java.io.ByteArrayOutputStream();
                byte[] b = new byte[16384];
                for (int n; (n = in.read(b)) > 0; ) {
                    out.write(b, 0, n);
                    // Más de 8 MB no es nuestro: se descarta.
                    if (out.size() > OtaNucleo.MAX_ARCHIVO) return null;
                }
                return out.toByteArray();
            }
        } catch (java.io.IOException e) {
            return null;
        }
    }

    private static byte[] bajarOta(String ruta) {
        // Sources are tried in order, and the first one that returns bytes wins. Null only if all
        // of them fail.
        for (String f : FUENTES_OTA) {
            byte[] d = bajarDe(f + ruta);
            if (d != null) return d;
        }
        return null;
    }

    private void buscarOta() {
        if (otaPub == null || buscandoOta) return;
        buscandoOta = true;
        new Thread(() -> {
            // -2 si no se bajó el índice; si no, lo que devuelve aplicar
            // (>= 0: la versión nueva quedó lista con esa cantidad de archivos).
            var estado = -2;
            try {
                byte[] datos = bajarOta("ota.json?t=" + System.currentTimeMillis());
                if (datos != null) {
                    var doc = OtaNucleo.leer(datos, otaPub);
                    Object a = doc != null ? doc.get("apk") : null;
                    // apkNueva is only kept when the signed index offers a versionCode above the
                    // installed one. actualizarApp then reuses it instead of downloading the index
                    // again.
                    if (a instanceof Map && numero(((Map<?, ?>) a).get("v")) > codigoApk())
                        apkNueva = (Map<?, ?>) a;
                }
                if (datos != null) estado = OtaNucleo.aplicar(otaRaiz, datos, otaPub,
                        otaBase, otaVApk, codigoApk(), Inicio::bajarOta);
                if (estado >= 0) {
                    long v = OtaNucleo.version(OtaNucleo.leer(datos, otaPub));
                    Log.i(TAG, "versión nueva lista: " + v + " (" + estado + " archivos)");
                    runOnUiThread(() -> js("window.__szOta && window.__szOta(" + v + ")"));
                }
            } catch (Exception e) {
                Log.w(TAG, "actualización", e);
            }
            // The flag is cleared before scheduling the next run, so the delayed buscarOta is not
            // turned away at its own check.
            buscandoOta = false;
            // Sin índice se vuelve a mirar a los diez minutos; si no, a las seis horas.
            long espera = estado == -2 ? 10 * 60_000L : 6 * 3600_000L;
            reloj.postDelayed(() -> { if (!isFinishing() && !isDestroyed()) buscarOta(); }, espera);
        }, "ota").start();
    }

    // Vuelve a cargar la página, con la versión bajada si es más nueva que la de la app.
    void reiniciarPagina() {
        File act = OtaNucleo.actual(otaRaiz);
        // Only switches to the download when it is newer than the bundled version; otherwise
        // otaEnUso stays as it was.
        if (act != null && OtaNucleo.versionDe(act, otaPub) > otaVApk) otaEnUso = act;
        // With paginaLista false during the reload, links arriving from onNewIntent are stored in
        // enlace instead of being sent to a page that is not there yet.
        paginaLista = false;
        web.reload();
    }

    // ─── Enlaces: velsato://pack/<id> ─────────────────────────────────────

    private static String rutaDe(Intent intent) {
        Uri u = (intent != null) ? intent.getData() : null;
        if (u == null || !"velsato".equals(u.getScheme()) || u.getHost() == null) return null;
        String ruta = u.getHost() + (u.getPath() != null ? u.getPath() : "");
        return ruta.matches("pack/[a-z0-9]{10}") ? ruta : null;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        String ruta = rutaDe(intent);
        if (ruta == null) return;
        // The route is quoted as a JS string literal so it can't break out of the call.
        if (paginaLista) js("window.__szAbrir && window.__szAbrir(" + org.json.JSONObject.quote(ruta) + ")");
        else enlace = ruta;
    }

    // El último enlace que llegó, para que la página lo tome al arrancar.
    String tomarEnlace() { String r = enlace; enlace = null; return r; }

    /** Barras del color de fondo y, en Android 11+, los márgenes aparte. */
    private static void bordes(Window ventana, View raiz) {
        ventana.setStatusBarColor(FONDO);
        ventana.setNavigationBarColor(FONDO);
        if (Build.VERSION.SDK_INT >= 30) {
            ventana.setDecorFitsSystemWindows(false);
            raiz.setOnApplyWindowInsetsListener((v, ins) -> {
                Insets barras = ins.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout());
                // Con el teclado arriba el margen de abajo es el del teclado;
                // sin él, las barras del sistema.
                Insets teclado = ins.getInsets(WindowInsets.Type.ime());
                // For example, a 48 px nav bar with a 900 px keyboard gives a bottom padding of
                // 900.
                v.setPadding(barras.left, barras.top, barras.right,
                        Math.max(barras.bottom, teclado.bottom));
                // Insets are consumed so the WebView doesn't pad for them a second time.
                return WindowInsets.CONSUMED;
            });
        } else {
            // Hasta la 10: que achique el contenido para que el teclado no
            // tape el formulario.
            ventana.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    // ─── Sirviendo la página y los stickers ──────────────────────────────────

    static String tipo(String nombre) {
        // With no dot, lastIndexOf gives -1, so the whole name is taken as the extension and falls
        // to octet-stream.
        String ext = nombre.substring(nombre.lastIndexOf('.') + 1).toLowerCase();
        return switch (ext) {
            case "html" -> "text/html";
            case "js", "mjs" -> "text/javascript";
            case "css" -> "text/css";
            case "json" -> "application/json";
            case "wasm" -> "application/wasm";
            case "ttf" -> "font/ttf";
            case "png" -> "image/png";
            case "webp" -> "image/webp";
            case "jpg", "jpeg" -> "image/jpeg";
            case "txt" -> "text/plain";
            default -> "application/octet-stream";
        };
    }

    private static WebResourceResponse respuesta(String tipo, InputStream cuerpo, boolean vieja) {
        boolean texto = tipo.startsWith("text/") || tipo.endsWith("json");
        var res = new WebResourceResponse(tipo, texto ? "utf-8" : null, cuerpo);
        var cab = new HashMap<String, String>();
        // Los assets se revalidan; los archivos del usuario no se guardan en caché.
        cab.put("Cache-Control", vieja ? "no-store" : "no-cache");
        cab.put("Access-Control-Allow-Origin", "*");
        res.setResponseHeaders(cab);
        return res;
    }

    private static WebResourceResponse noHay() {
        return new WebResourceResponse("text/plain", "utf-8", 404, "No esta",
                new HashMap<>(), new ByteArrayInputStream(new byte[0]));
    }

    private final class Cliente extends WebViewClient {

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView vista, WebResourceRequest req) {
            Uri url = req.getUrl();
            // Returning null lets the WebView load other hosts on its own.
            if (!HOST.equals(url.getHost())) return null; // lo que no es nuestro sigue su camino

            String ruta = url.getPath();
            // An empty path or "/" serves the start page.
            if (ruta == null || ruta.isEmpty() || ruta.equals("/")) ruta = "/index.html";
            // Any path containing ".." gets a 404 here, so neither the downloaded version nor the
            // assets lookup below ever sees one.
            if (ruta.contains("..")) return noHay();

            // La versión bajada manda sobre el asset.
            if (otaEnUso != null) {
                // The leading slash is dropped, so "/index.html" is looked up as "index.html".
                File viva = OtaNucleo.archivo(otaEnUso, ruta.substring(1));
                if (viva != null) try {
                    return respuesta(tipo(ruta), new FileInputStream(viva), false);
                } catch (java.io.IOException ignorada) {}
            }

            if (ruta.startsWith("/archivos/")) {
                // "/archivos/ab/x.png" gives the segments [archivos, ab, x.png]. Exactly three are
                // required; anything shallower or deeper is a 404.
                var partes = url.getPathSegments();  // archivos/<id>/<nombre>
                File f = partes.size() == 3 ? almacen.archivo(partes.get(1), partes.get(2)) : null;
                if (f == null || !f.isFile()) return noHay();
                try {
                    return respuesta(tipo(f.getName()), new FileInputStream(f), true);
                } catch (java.io.IOException e) {
                    return noHay();
                }
            }

            try {
                // Assets live under www/, so "/index.html" opens "www/index.html".
                return respuesta(tipo(ruta), getAssets().open("www" + ruta), false);
            } catch (java.io.IOException e) {
                return noHay();
            }
        }

        @Override
        public void onPageFinished(WebView vista, String url) {
            paginaLista = true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView vista, WebResourceRequest req) {
            // Lo de adentro queda adentro; lo de afuera se abre en la app
            // que lo tome.
            Uri url = req.getUrl();
            // Returning false lets the WebView load our own URLs itself; returning true below
            // keeps external ones out of it.
            if (HOST.equals(url.getHost())) return false;
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, url));
            } catch (ActivityNotFoundException sinNavegador) {
                // nada para abrirlo: se queda donde está
            }
            return true;
        }

        @Override
        public boolean onRenderProcessGone(WebView vista, RenderProcessGoneDetail detalle) {
            // El proceso de la página murió, la actividad no: se vuelve a
            // empezar en vez de cerrarse.
            Log.w(TAG, "la página se cayó; vuelve a empezar");
            // Returning true after recreate tells the system the app handled the crash, so the
            // process is not killed.
            recreate();
            return true;
        }
    }

    // ─── Elegir fotos ────────────────────────────────────────────────────────

    private final class Cromo extends WebChromeClient {

        @Override
        public boolean onShowFileChooser(WebView vista, ValueCallback<Uri[]> cb,
                                         FileChooserParams params) {
            // A chooser still waiting is answered with null before being replaced, so the page's
            // earlier request does not hang.
            if (pendiente != null) pendiente.onReceiveValue(null);
            pendiente = cb;
            varias = params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE;
            // Con la cámara directo cuando la página lo pide solo; si la cámara
            // no anda, se ofrece la galería por los dos caminos conocidos.
            if ((varias || !params.isCaptureEnabled() || !abrirCamara()) && !abrirGaleria()) {
                pendiente = null;
                cb.onReceiveValue(null);
            }
            // Returning true means this activity now owns cb and must answer it exactly once.
            return true;
        }
    }

    private boolean abrirCamara() {
        // Se empieza sin la foto anterior.
        new File(Fotos.carpeta(this), "camara.jpg").delete();
        Uri salida = Fotos.uri("camara.jpg");
        var cam = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, salida);
        // The output URI also goes in ClipData so the read/write grant flags apply to it.
        cam.setClipData(ClipData.newRawUri("", salida));
        cam.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            startActivityForResult(cam, PEDIR_CAMARA);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            return false;
        }
    }

    private static final int PEDIR_CAMARA = 2;

    private boolean abrirGaleria() {
        if (Build.VERSION.SDK_INT >= 33
                || (Build.VERSION.SDK_INT >= 30 && SdkExtensions.getExtensionVersion(30) >= 2)) {
            Intent selector = new Intent(MediaStore.ACTION_PICK_IMAGES);
            selector.setType("image/*");
            if (varias) {
                selector.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX,
                        Math.min(30, MediaStore.getPickImagesMaxLimit()));
            }
            try {
                startActivityForResult(selector, PEDIR_FOTO);
                return true;
            } catch (ActivityNotFoundException sinSelector) {
                // sigue abajo: el camino por documento
            }
        }
        Intent doc = new Intent(Intent.ACTION_GET_CONTENT);
        doc.setType("image/*");
        doc.addCategory(Intent.CATEGORY_OPENABLE);
        if (varias) doc.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        try {
            startActivityForResult(doc, PEDIR_FOTO);
            return true;
        } catch (ActivityNotFoundException sinApps) {
            return false;
        }
    }

    private void limpiarFotos() {
        File[] viejos = Fotos.carpeta(this).listFiles();
        if (viejos != null) for (File v : viejos) v.delete();
    }

    @Override
    protected void onActivityResult(int pedido, int res, Intent datos) {
        if (pedido == PEDIR_WA) {
            String estado;
            if (res == RESULT_OK) estado = "ok";
            else {
                // "validation_error" is only read on a non-OK result; without it the result counts
                // as a cancel.
                String motivo = datos != null ? datos.getStringExtra("validation_error") : null;
                estado = (motivo != null) ? "error: " + motivo : "cancelado";
                if (motivo != null) Log.w(TAG, "WhatsApp no aceptó el pack: " + motivo);
            }
            if (respWa != null) responder(respWa, estado);
            respWa = null;
            return;
        }
        // Request codes 1, 2 and 3 must stay distinct; any other code goes to super.
        if (pedido != PEDIR_FOTO && pedido != PEDIR_CAMARA) { super.onActivityResult(pedido, res, datos); return; }
        var cb = pendiente;
        // pendiente is cleared before the slow work, so a new chooser opened meanwhile is not
        // answered with this result.
        pendiente = null;
        if (cb == null) return;

        var elegidas = new ArrayList<Uri>();
        if (res == RESULT_OK) {
            if (pedido == PEDIR_CAMARA)
                elegidas.add(Fotos.uri("camara.jpg"));
            else if (datos != null && datos.getClipData() != null) {
                var cd = datos.getClipData();
                for (int i = 0; i < cd.getItemCount() && elegidas.size() < 30; i++)
                    elegidas.add(cd.getItemAt(i).getUri());
            } else if (datos != null && datos.getData() != null)
                elegidas.add(datos.getData());
        }
        if (elegidas.isEmpty()) {
            // Null tells the WebView the choice was cancelled.
            cb.onReceiveValue(null);
            return;
        }

        // Preparar fotos grandes lleva tiempo: fuera del hilo de la interfaz.
        new Thread(() -> {
            var listas = new ArrayList<Uri>();
            for (Uri fuente : elegidas) {
                try {
                    listas.add(Fotos.uri(Imagen.preparar(getContentResolver(), fuente,
                            Fotos.carpeta(this), "foto_" + (++nFoto))));
                } catch (Exception | OutOfMemoryError fallo) {
                    // OOM: una foto demasiado para el teléfono; se sigue con las demás.
                    Log.w(TAG, "no se pudo preparar la foto", fallo);
                }
            }
            // Null when every image failed, the same answer as a cancel.
            Uri[] uris = listas.isEmpty() ? null : listas.toArray(new Uri[0]);
            // For example, 5 picked and 3 prepared gives mal = 2, which shows "No pude abrir 2
            // imágenes".
            int mal = elegidas.size() - listas.size();
            runOnUiThread(() -> {
                cb.onReceiveValue(uris);
                if (mal > 0) // que se entere, no por consola
                    js("window.__sz && window.__sz.aviso("
                            + org.json.JSONObject.quote(mal == 1
                            ? "No pude abrir una imagen"
                            : "No pude abrir " + mal + " imágenes") + ")");
            });
        }, "fotos").start();
    }

    // ─── WhatsApp ────────────────────────────────────────────────────────────

    private static final int PEDIR_WA = 3;

    void agregarAWhatsApp(String id, String nombre, String cb) {
        var instalados = WhatsApp.instalados(getPackageManager());
        if (instalados.isEmpty() || !Almacen.idValido(id)) {
            responder(cb, instalados.isEmpty() ? "sin_whatsapp" : "error: pack inválido");
            return;
        }
        Intent paquete = WhatsApp.agregar(id, nombre);
        try {
            // respWa is set before starting, so the result finds it; it is cleared again if
            // nothing could be opened.
            respWa = cb;
            if (instalados.size() == 1) {
                // Uno solo: directo a WhatsApp, sin elegir de más.
                paquete.setPackage(instalados.get(0));
                startActivityForResult(paquete, PEDIR_WA);
            } else {
                // Varios WhatsApp: que el teléfono pregunte a cuál.
                startActivityForResult(Intent.createChooser(paquete, "Agregar a…"), PEDIR_WA);
            }
        } catch (ActivityNotFoundException sinWhatsApp) {
            respWa = null;
            responder(cb, "sin_whatsapp");
        }
    }

    void compartir(String texto) {
        Intent hoja = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, texto);
        try {
            startActivity(Intent.createChooser(hoja, "Compartir"));
        } catch (ActivityNotFoundException ignorada) {
            // sin lugar adónde mandarlo, ningún apuro
        }
    }

    /** El nombre de versión de la app instalada. */
    String version() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    private void responder(String cb, String estado) {
        js("window.__szResponder && window.__szResponder("
                + org.json.JSONObject.quote(cb) + "," + org.json.JSONObject.quote(estado) + ")");
    }

    private void js(String que) {
        if (web != null) web.evaluateJavascript(que, null);
    }

    // ─── Atrás: vuelve a la página, no a la nada ─────────────────────────────
    //
    // Se le pide a la página que retroceda sola; solo si no tenía a dónde
    // volver se sale.

    @Override
    public void onBackPressed() {
        atras();
    }

    private void atras() {
        if (web == null) { salir(); return; }
        // The callback gets the JSON form of the result. Only the literal true keeps the app open;
        // a missing __szAtras yields false and exits.
        web.evaluateJavascript("window.__szAtras ? window.__szAtras() : false", valor -> {
            if (!"true".equals(valor)) salir();
        });
    }

    // Desde Android 13 la app pasa al fondo en vez de cerrarse.
    private void salir() {
        // From API 33 the task is moved back instead of finishing the activity.
        if (Build.VERSION.SDK_INT >= 33) { moveTaskToBack(true); return; }
        super.onBackPressed();
    }

    private void escucharAtras() {
        // Below 33, back arrives through onBackPressed instead.
        if (Build.VERSION.SDK_INT < 33) return;
        getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::atras);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (web != null) web.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (web != null) web.onResume();
        // Vuelta de pedir el permiso para instalar: seguimos.
        if (pidiendoPermiso) {
            pidiendoPermiso = false;
            if (Build.VERSION.SDK_INT >= 26
                    && !getPackageManager().canRequestPackageInstalls()) {
                estadoApk("sinpermiso", ""); return;   // volvió con las manos vacías
            }
            actualizarApp();
        }
    }

    @Override
    protected void onDestroy() {
        reloj.removeCallbacksAndMessages(null);
        if (receptorApk != null)
            try { unregisterReceiver(receptorApk); } catch (IllegalArgumentException ya) {}
        // Set to null after destroy so js() and atras() skip the dead WebView.
        if (web != null) { web.destroy(); web = null; }
        super.onDestroy();
    }
}
