/*
 * Tests the file chooser. elegir calls the WebView's chrome client the way a page input would, and
 * the app starts a picker or camera activity. The result is processed on a thread named fotos
 * before the callback receives content URIs. Tests feed results with receiveResult, wait through
 * esperarRespuesta, then decode what the app's provider serves. Native graphics mode makes Bitmap
 * compression and decoding produce real images whose sizes can be checked.
 */
package com.velsato.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebChromeClient.FileChooserParams;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;

/** El trabajo 3: la página pide fotos y recibe content://com.velsato.app.fotos/… ya preparadas. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FotosTest extends Anfitrion {

    /**
     * Both fields are written by the callback given in elegir. contestado tells a null answer,
     * which means cancelled, apart from no answer at all.
     */
    Uri[] recibidas;
    boolean contestado;

    /** El input de la página: la WebView llama al chrome client con estos parámetros. */
    void elegir(boolean varias, boolean camara) {
        // Reset first so an answer from an earlier elegir cannot satisfy the next check.
        contestado = false;
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, v -> { recibidas = v; contestado = true; },
                new FileChooserParams() {
                    public int getMode() { return varias ? MODE_OPEN_MULTIPLE : MODE_OPEN; }
                    public String[] getAcceptTypes() { return new String[] {"image/*"}; }
                    public boolean isCaptureEnabled() { return camara; }
                    public CharSequence getTitle() { return null; }
                    public String getFilenameHint() { return null; }
                    public Intent createIntent() { return null; }
                });
    }

    void esperarRespuesta() throws InterruptedException {
        esperarHilo("fotos");
        assertTrue(contestado);
    }

    static void escribir(Bitmap imagen, Bitmap.CompressFormat formato, OutputStream salida) throws Exception {
        // try (salida) closes the stream the caller opened once compression ends, even if compress
        // throws.
        try (salida) { imagen.compress(formato, 90, salida); }
    }

    /** Una imagen de la galería, que es otra app: aquí un archivo con su uri. */
    Uri deLaGaleria(String nombre, int ancho, int alto, int color, Bitmap.CompressFormat formato) throws Exception {
        File f = new File(app.getExternalCacheDir(), nombre);
        Bitmap imagen = Bitmap.createBitmap(ancho, alto, Bitmap.Config.ARGB_8888);
        imagen.eraseColor(color);
        escribir(imagen, formato, new FileOutputStream(f));
        return Uri.fromFile(f);
    }

    Bitmap leer(Uri uri) throws Exception {
        try (var in = app.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    @Test
    public void variasDeLaGaleriaSePreparanYLaRotaSeAvisa() throws Exception {
        abrir(null);
        elegir(true, false);
        // A cancelled picker must still answer, with null, or the page's input would keep waiting.
        shadowOf(app).receiveResult(shadowOf(app).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(contestado);
        assertNull(recibidas);

        elegir(true, false);
        Intent selector = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_PICK_IMAGES, selector.getAction());
        // Multiple mode asks the photo picker for more than one image.
        assertTrue(selector.getIntExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 0) > 1);

        File rota = new File(app.getExternalCacheDir(), "rota.png");
        // An empty file that cannot be decoded, placed between the two good images.
        new FileOutputStream(rota).close();
        // A 2400x600 PNG with half-transparent green must come back as 1600x400 with alpha kept,
        // scaled by 2/3. The 800-wide JPEG keeps its width.
        Uri ancha = deLaGaleria("ancha.png", 2400, 600, 0x8000FF00, Bitmap.CompressFormat.PNG);
        Uri jpg = deLaGaleria("foto.jpg", 800, 600, Color.RED, Bitmap.CompressFormat.JPEG);
        var elegidas = ClipData.newRawUri("", ancha);
        elegidas.addItem(new ClipData.Item(Uri.fromFile(rota)));
        elegidas.addItem(new ClipData.Item(jpg));
        var respuesta = new Intent();
        respuesta.setClipData(elegidas);
        shadowOf(app).receiveResult(selector, Activity.RESULT_OK, respuesta);
        esperarRespuesta();

        // The broken image is dropped instead of failing the batch, the other two keep their order
        // and extension, and the page gets one aviso.
        assertEquals(2, recibidas.length);
        assertTrue(recibidas[0].toString().matches("content://com\\.velsato\\.app\\.fotos/foto_\\d+\\.png"));
        assertTrue(recibidas[1].toString().matches("content://com\\.velsato\\.app\\.fotos/foto_\\d+\\.jpg"));
        Bitmap png = leer(recibidas[0]);
        assertEquals(1600, png.getWidth());
        assertEquals(400, png.getHeight());
        assertTrue(png.hasAlpha());
        assertEquals(800, leer(recibidas[1]).getWidth());
        assertEquals("window.__sz && window.__sz.aviso(\"No pude abrir una imagen\")", ultimoJs());
    }

    @Test
    public void laCamaraEscribePorElUriDado() throws Exception {
        abrir(null);
        elegir(false, true);
        Intent camara = shadowOf(app).getNextStartedActivityForResult().intent;
        // Capture mode starts the camera with an output URI in the app's own provider, so the
        // camera writes the photo there.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camara.getAction());
        Uri salida = camara.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        assertEquals("content://com.velsato.app.fotos/camara.jpg", salida.toString());

        Bitmap foto = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        foto.eraseColor(Color.BLUE);
        // Acts as the camera: writes a 640x480 JPEG through that URI, then returns RESULT_OK with
        // no data.
        escribir(foto, Bitmap.CompressFormat.JPEG, app.getContentResolver().openOutputStream(salida));
        shadowOf(app).receiveResult(camara, Activity.RESULT_OK, null);
        esperarRespuesta();

        assertEquals(1, recibidas.length);
        assertTrue(recibidas[0].toString().matches("content://com\\.velsato\\.app\\.fotos/foto_\\d+\\.jpg"));
        assertEquals(640, leer(recibidas[0]).getWidth());
    }

    @Test
    public void fotosNoSirveNombresAjenos() {
        abrir(null);
        var lector = app.getContentResolver();
        // Each name breaks the provider's pattern by case, by a subfolder or by extension. Opening
        // must throw and query must return null.
        for (String ruta : new String[] {"Foto.JPG", "fotos/foto_1.jpg", "foto_1.gif"}) {
            Uri uri = Uri.parse("content://com.velsato.app.fotos/" + ruta);
            assertThrows(FileNotFoundException.class, () -> lector.openFileDescriptor(uri, "r"));
            assertNull(lector.query(uri, null, null, null, null));
        }
    }
}
