/*
 * Parses JSON text by recursive descent over one shared cursor, posicion, producing LinkedHashMap,
 * ArrayList, String, Boolean, Double or null. leer skips whitespace, reads one value and then
 * requires the cursor to sit exactly at the end. valor picks a reader from the current character;
 * objeto and lista call back into valor for their members and share the hondo counter, raising it
 * on entry and lowering it on each normal return. Every error is an IllegalArgumentException that
 * carries the cursor position.
 */
package com.velsato.app;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Lector de JSON estricto: todos los números salen como Double, y se
 *  rechaza la entrada incompleta o con algo sobrante. */
final class Json {

    // Límite de anidación, para frenar la recursión ante entrada patológica.
    private static final int HONDO = 64;
    private final String texto;
    /**
     * Each reader starts with the cursor on its first character and leaves it just past what it
     * consumed.
     */
    private int posicion;
    /**
     * Count of objects and lists currently open; the 65th nested level throws.
     */
    private int hondo;

    private Json(String texto) { this.texto = texto; }

    /** @return Map, List, String, Boolean, Double o null. */
    static Object leer(String texto) {
        if (texto == null) throw new IllegalArgumentException("vacío");
        Json parser = new Json(texto);
        parser.espacios();
        Object resultado = parser.valor();
        parser.espacios();
        // For example, "1 2" reads 1 and skips the space, then stops at position 2 of 3 and throws
        // "sobra algo en 2".
        if (parser.posicion != texto.length()) throw parser.mal("sobra algo");
        return resultado;
    }

    private IllegalArgumentException mal(String que) {
        return new IllegalArgumentException(que + " en " + posicion);
    }

    private void espacios() {
        while (posicion < texto.length() && " \t\r\n".indexOf(texto.charAt(posicion)) >= 0) posicion++;
    }

    private Object valor() {
        if (posicion >= texto.length()) throw mal("terminó antes");
        char inicio = texto.charAt(posicion);
        if (inicio == '{') return objeto();
        if (inicio == '[') return lista();
        if (inicio == '"') return cadena();
        // Literals match by prefix only, so a following character is left to the caller, which
        // rejects it unless it is whitespace, a separator or the end.
        if (texto.startsWith("true", posicion))  { posicion += 4; return Boolean.TRUE; }
        if (texto.startsWith("false", posicion)) { posicion += 5; return Boolean.FALSE; }
        if (texto.startsWith("null", posicion))  { posicion += 4; return null; }
        // Anything else goes to numero, which throws "valor desconocido" when no number character
        // starts here.
        return numero();
    }

    private Map<String, Object> objeto() {
        if (++hondo > HONDO) throw mal("demasiado anidado");
        Map<String, Object> mapa = new LinkedHashMap<>();
        posicion++;
        espacios();
        // Empty objects are handled before the loop, so a trailing comma as in {"a":1,} still
        // fails, because a name is required after every ','.
        if (posicion < texto.length() && texto.charAt(posicion) == '}') { posicion++; hondo--; return mapa; }
        while (true) {
            espacios();
            if (posicion >= texto.length() || texto.charAt(posicion) != '"') throw mal("se esperaba un nombre");
            String nombre = cadena();
            espacios();
            if (posicion >= texto.length() || texto.charAt(posicion) != ':') throw mal("se esperaba ':'");
            posicion++;
            espacios();
            // A repeated name overwrites the earlier value but keeps the first insertion position
            // in the LinkedHashMap.
            mapa.put(nombre, valor());
            espacios();
            if (posicion >= texto.length()) throw mal("terminó antes");
            char cierre = texto.charAt(posicion++);
            if (cierre == '}') { hondo--; return mapa; }
            if (cierre != ',') throw mal("se esperaba ',' o '}'");
        }
    }

    private List<Object> lista() {
        if (++hondo > HONDO) throw mal("demasiado anidado");
        List<Object> lista = new ArrayList<>();
        posicion++;
        espacios();
        // As with objects, [1,] fails because valor reaches ']' and numero finds no number
        // characters.
        if (posicion < texto.length() && texto.charAt(posicion) == ']') { posicion++; hondo--; return lista; }
        while (true) {
            espacios();
            lista.add(valor());
            espacios();
            if (posicion >= texto.length()) throw mal("terminó antes");
            char cierre = texto.charAt(posicion++);
            if (cierre == ']') { hondo--; return lista; }
            if (cierre != ',') throw mal("se esperaba ',' o ']'");
        }
    }

    private String cadena() {
        StringBuilder buffer = new StringBuilder();
        posicion++;
        while (posicion < texto.length()) {
            char c = texto.charAt(posicion++);
            if (c == '"') return buffer.toString();
            // Los caracteres de control tienen que venir escapados.
            if (c < 0x20) throw mal("carácter de control en un texto");
            if (c != '\\') { buffer.append(c); continue; }
            if (posicion >= texto.length()) throw mal("texto sin cerrar");
            char escape = texto.charAt(posicion++);
            switch (escape) {
                case '"':  buffer.append('"');  break;
                case '\\': buffer.append('\\'); break;
                case '/':  buffer.append('/');  break;
                case 'b':  buffer.append('\b'); break;
                case 'f':  buffer.append('\f'); break;
                case 'n':  buffer.append('\n'); break;
                case 'r':  buffer.append('\r'); break;
                case 't':  buffer.append('\t'); break;
                case 'u':
                    if (posicion + 4 > texto.length()) throw mal("\\u cortado");
                    try {
                        buffer.append((char) Integer.parseInt(texto.substring(posicion, posicion + 4), 16));
                    } catch (NumberFormatException e) { throw mal("\\u mal"); }
                    posicion += 4;
                    break;
                default: throw mal("escape desconocido");
            }
        }
        // Reached when the input ends before the closing quote.
        throw mal("texto sin cerrar");
    }

    private Double numero() {
        int inicio = posicion;
        while (posicion < texto.length() && "+-0123456789.eE".indexOf(texto.charAt(posicion)) >= 0) posicion++;
        if (inicio == posicion) throw mal("valor desconocido");
        try {
            return Double.valueOf(texto.substring(inicio, posicion));
        } catch (NumberFormatException e) {
            throw mal("número mal");
        }
    }
}
