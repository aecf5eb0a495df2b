// Stand-in for the app's update server (apps.example/apps/updates.php), for running the app
// without the real server. Built on the JDK's com.sun.net.httpserver; binds to 127.0.0.1 only.
//
// GET /apps/updates.php?paquete=P answers 200 with the UTF-8 body
//     <version code>,x <version name>,x <news>
// taken from the data file's line for package P, or 404 for an unknown package or a missing
// "paquete" parameter. Other paths are 404, other methods 405, an unreadable data file 500.
//
// Data file (UTF-8, read again on every request, so it can be changed while the server runs):
// one line per package, fields separated by '|':
//     package|version code|version name|news
// e.g.  com.IVR.cuentosparadormir|70|1.7.0|Nuevos cuentos.-Mejoras en la lectura.
// The news field is everything after the third '|'; the app splits news items at ".-".
// Blank lines and lines starting with '#' are ignored. Fields are served as written.
//
// Run:   java stubs/servidor/ServidorActualizaciones.java <port> <data file>
//        (port 0 picks a free port; the chosen port is printed)
// Tests: HttpServer s = ServidorActualizaciones.iniciar(0, path);
//        int port = s.getAddress().getPort(); ... s.stop(0);
package servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

public final class ServidorActualizaciones {

    public static final String RUTA = "/apps/updates.php";

    private ServidorActualizaciones() {
    }

    /** Starts the server on 127.0.0.1:puerto (0 = any free port) and returns it, running. */
    public static HttpServer iniciar(int puerto, Path datos) throws IOException {
        HttpServer servidor = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0);
        servidor.createContext(RUTA, intercambio -> {
            try {
                atender(intercambio, datos);
            } finally {
                intercambio.close();
            }
        });
        servidor.start();
        return servidor;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("Uso: java ServidorActualizaciones.java <puerto> <fichero de datos>");
            System.exit(2);
        }
        Path datos = Paths.get(args[1]);
        HttpServer servidor = iniciar(Integer.parseInt(args[0]), datos);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> servidor.stop(0)));
        System.out.println("Escuchando en http://127.0.0.1:" + servidor.getAddress().getPort()
                + RUTA + " con datos de " + datos.toAbsolutePath());
    }

    private static void atender(HttpExchange intercambio, Path datos) throws IOException {
        if (!RUTA.equals(intercambio.getRequestURI().getPath())) {
            responder(intercambio, 404, "No encontrado");
            return;
        }
        if (!"GET".equals(intercambio.getRequestMethod())) {
            intercambio.getResponseHeaders().set("Allow", "GET");
            responder(intercambio, 405, "Método no permitido");
            return;
        }
        String paquete = parametro(intercambio.getRequestURI().getRawQuery(), "paquete");
        if (paquete == null || paquete.isEmpty()) {
            responder(intercambio, 404, "Falta el parámetro paquete");
            return;
        }
        List<String> lineas;
        try {
            lineas = Files.readAllLines(datos, StandardCharsets.UTF_8);
        } catch (IOException e) {
            responder(intercambio, 500, "No se puede leer " + datos);
            return;
        }
        for (String linea : lineas) {
            if (linea.isBlank() || linea.startsWith("#")) {
                continue;
            }
            String[] campos = linea.split("\\|", 4);
            if (campos.length == 4 && campos[0].trim().equals(paquete)) {
                responder(intercambio, 200,
                        campos[1].trim() + ",x " + campos[2].trim() + ",x " + campos[3].trim());
                return;
            }
        }
        responder(intercambio, 404, "Paquete desconocido: " + paquete);
    }

    /** The decoded value of the first "nombre" parameter in a raw query string, or null. */
    private static String parametro(String consulta, String nombre) {
        if (consulta == null) {
            return null;
        }
        for (String par : consulta.split("&")) {
            int igual = par.indexOf('=');
            String clave = igual < 0 ? par : par.substring(0, igual);
            if (URLDecoder.decode(clave, StandardCharsets.UTF_8).equals(nombre)) {
                return igual < 0 ? "" : URLDecoder.decode(par.substring(igual + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static void responder(HttpExchange intercambio, int estado, String texto) throws IOException {
        byte[] cuerpo = texto.getBytes(StandardCharsets.UTF_8);
        intercambio.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        intercambio.sendResponseHeaders(estado, cuerpo.length);
        try (OutputStream salida = intercambio.getResponseBody()) {
            salida.write(cuerpo);
        }
    }
}
