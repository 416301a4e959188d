/*
 * Stand-in for the BNF documentation site that SqlRules asks for the SQL grammar pieces its fixes
 * file lacks (http://bnf-docs.example/sql_grammar/sqlbnf/bnffiles/NAME.htm). A small HTTP server
 * on loopback, reached through the JVM's proxy settings (-Dhttp.proxyHost=127.0.0.1
 * -Dhttp.proxyPort=PORT), so the site's own address is never contacted. It serves the files of
 * one folder by the last segment of the asked path and answers 404 for everything else.
 *
 * java -cp target/classes bnfdocs.BnfDocsSite PORT FOLDER
 */
package bnfdocs;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class BnfDocsSite {
    public static void main(String[] args) throws Exception {
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        File folder = new File(args[1]);
        while (true) {
            Socket socket = server.accept();
            try {
                serve(socket, folder);
            } catch (Exception e) {
                System.err.println(e);
            } finally {
                socket.close();
            }
        }
    }

    static void serve(Socket socket, File folder) throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
        String request = in.readLine();
        String line;
        while ((line = in.readLine()) != null && !line.isEmpty())
            ; // the headers are not needed
        byte[] body = null;
        String[] parts = request == null ? new String[0] : request.split(" ");
        if (parts.length >= 2 && "GET".equals(parts[0])) {
            String path = parts[1];
            String name = path.substring(path.lastIndexOf('/') + 1);
            try {
                name = URLDecoder.decode(name, "UTF-8");
            } catch (IllegalArgumentException e) {
                // not %-encoded: taken as it stands
            }
            File file = new File(folder, name);
            if (!name.isEmpty() && file.isFile() && file.getParentFile().getCanonicalFile().equals(folder.getCanonicalFile()))
                body = Files.readAllBytes(file.toPath());
        }
        OutputStream out = socket.getOutputStream();
        String status = body != null ? "200 OK" : "404 Not Found";
        if (body == null)
            body = ("<html>" + status + "</html>").getBytes(StandardCharsets.ISO_8859_1);
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: text/html\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }
}
