package com.velsato.app;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Convierte una imagen elegida a un archivo PNG o JPG de hasta 1600 px
 *  por lado.
 *
 *  Hay dos caminos: ImageDecoder desde API 28, y BitmapFactory antes.
 *  BitmapFactory lee el lienzo crudo, así que ahí la orientación EXIF se
 *  aplica a mano. */
final class Imagen {

    /** Lado mayor después de escalar. */
    static final int MAX = 1600;

    private Imagen() {}

    /** Guarda la imagen orientada y escalada en la carpeta y devuelve el
     *  nombre final: PNG si tiene transparencia, JPG si no. */
    static String preparar(ContentResolver resolver, Uri uri, File carpeta, String nombreBase) throws IOException {
        Bitmap mapa;
        if (Build.VERSION.SDK_INT >= 28) {
            mapa = conDecoder(resolver, uri);
        } else {
            mapa = conFactory(resolver, uri);
        }
        if (mapa == null) throw new IOException("no se pudo leer la imagen");
        boolean alfa = mapa.hasAlpha();
        String nombre = nombreBase + (alfa ? ".png" : ".jpg");
        File destino = new File(carpeta, nombre);
        File temporal = new File(carpeta, nombre + ".tmp");
        FileOutputStream salida = new FileOutputStream(temporal);
        try {
            // PNG is used only when the bitmap has alpha, so transparency survives. The quality
            // value 92 affects only JPEG, because PNG is lossless.
            mapa.compress(alfa ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 92, salida);
        } finally {
            salida.close();
            mapa.recycle();
        }
        // If a previous file with the same name blocks the rename, it is deleted and the rename is
        // tried once more. Between the delete and the retry, no file exists at the destination.
        if (!temporal.renameTo(destino)) {
            destino.delete();
            if (!temporal.renameTo(destino)) throw new IOException("no se pudo guardar");
        }
        return nombre;
    }

    private static Bitmap conDecoder(final ContentResolver resolver, Uri uri) throws IOException {
        // El listener se corre antes de asignar el lienzo, así el tamaño de
        // salida sale del cociente y no hay que cargar el original completo.
        return ImageDecoder.decodeBitmap(ImageDecoder.createSource(resolver, uri),
            new ImageDecoder.OnHeaderDecodedListener() {
            @Override public void onHeaderDecoded(ImageDecoder decoder, ImageDecoder.ImageInfo info, ImageDecoder.Source src) {
                int w = info.getSize().getWidth();
                int h = info.getSize().getHeight();
                // Example: 4000x3000 gives a scale of 0.4, so the target is 1600x1200. The max(1,
                // …) keeps a very thin side from rounding to 0: 10000x1 gives round(0.16) = 0,
                // which becomes 1.
                float escala = Math.min(1f, (float) MAX / Math.max(w, h));
                if (escala < 1f) {
                    decoder.setTargetSize(Math.max(1, Math.round(w * escala)), Math.max(1, Math.round(h * escala)));
                }
                // Lienzo en memoria normal, no de hardware.
                decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
            }
        });
    }

    private static Bitmap conFactory(ContentResolver resolver, Uri uri) throws IOException {
        // Primero medir, para no asignarse un lienzo enorme antes de tiempo.
        BitmapFactory.Options medidas = new BitmapFactory.Options();
        medidas.inJustDecodeBounds = true;
        InputStream flujo = resolver.openInputStream(uri);
        try {
            BitmapFactory.decodeStream(flujo, null, medidas);
        } finally {
            if (flujo != null) flujo.close();
        }
        // Non-positive bounds mean the image could not be decoded. The null return makes preparar
        // throw.
        if (medidas.outWidth <= 0 || medidas.outHeight <= 0) return null;
        // Example: with a longest side of 5000, the sample size doubles to 2 because 5000/2 = 2500
        // >= 1600. It stops there because 5000/4 = 1250. The decode is 2500 wide, and the matrix
        // then shrinks it to 1600. The decoded side never falls below MAX, so the last step only
        // ever shrinks.
        int lado = Math.max(medidas.outWidth, medidas.outHeight);
        // Potencia de dos para el muestreo; el re-escalado final ajusta el
        // resto hasta el objetivo.
        int muestra = 1;
        while (lado / (muestra * 2) >= MAX) muestra *= 2;
        BitmapFactory.Options carga = new BitmapFactory.Options();
        carga.inSampleSize = muestra;
        // Each pass opens the uri again, because the previous stream has already been read.
        flujo = resolver.openInputStream(uri);
        Bitmap mapa;
        try {
            mapa = BitmapFactory.decodeStream(flujo, null, carga);
        } finally {
            if (flujo != null) flujo.close();
        }
        if (mapa == null) return null;
        flujo = resolver.openInputStream(uri);
        int grados = 0;
        boolean voltear = false;
        try {
            switch (new ExifInterface(flujo).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:  grados = 90;  break;
                case ExifInterface.ORIENTATION_ROTATE_180: grados = 180; break;
                case ExifInterface.ORIENTATION_ROTATE_270: grados = 270; break;
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: voltear = true; break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:   grados = 180; voltear = true; break;
                case ExifInterface.ORIENTATION_TRANSPOSE:       grados = 270; voltear = true; break;
                case ExifInterface.ORIENTATION_TRANSVERSE:      grados = 90;  voltear = true; break;
                default:
            }
        } catch (IOException | RuntimeException e) {
            // Sin orientación legible se sigue sin girar ni voltear.
        } finally {
            if (flujo != null) flujo.close();
        }
        float escala = Math.min(1f, (float) MAX / Math.max(mapa.getWidth(), mapa.getHeight()));
        // When no change is needed, the decoded bitmap is returned as it is.
        if (grados == 0 && !voltear && escala >= 1f) return mapa;
        Matrix matriz = new Matrix();
        // The order is scale, mirror, then rotate; each post call applies after the earlier ones.
        // Swapping the mirror and the rotation changes the result for TRANSPOSE and TRANSVERSE.
        if (escala < 1f) matriz.postScale(escala, escala);
        if (voltear) matriz.postScale(-1f, 1f);
        if (grados != 0) matriz.postRotate(grados);
        Bitmap acomodado = Bitmap.createBitmap(mapa, 0, 0, mapa.getWidth(), mapa.getHeight(), matriz, true);
        // createBitmap can return the same instance, so the source is recycled only when a new
        // bitmap was made.
        if (acomodado != mapa) mapa.recycle();
        return acomodado;
    }
}
