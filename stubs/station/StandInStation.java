/*
 * Stand-in for the radio station at http://stream.host.example:8614 (PlayerMusic.URL), which
 * can't be reached here. stubs/hosts maps that host to 127.0.0.1. Every request is answered with
 * an endless audio stream: the given audio file, sent again and again. Each request it serves is
 * kept in requests() with its headers, and its first line is printed.
 *
 * Run alone: java station.StandInStation <audio file> [port]
 */
package station;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class StandInStation implements AutoCloseable {

    private final ServerSocket serverSocket;
    private final byte[] audio;
    private final String contentType;
    private final List<String> requests = new CopyOnWriteArrayList<>();

    public StandInStation(Path audioFile, int port) throws IOException {
        audio = Files.readAllBytes(audioFile);
        String type = URLConnection.guessContentTypeFromName(audioFile.toString());
        contentType = type != null ? type : "audio/mpeg";
        serverSocket = new ServerSocket(port);
        Thread acceptor = new Thread(this::accept, "stand-in station");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** The requests served so far, each with its headers, oldest first. */
    public List<String> requests() {
        return requests;
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Thread listener = new Thread(() -> serve(socket), "stand-in listener");
                listener.setDaemon(true);
                listener.start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            String requestLine = in.readLine();
            if (requestLine == null) {
                return;
            }
            StringBuilder request = new StringBuilder(requestLine);
            for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
                request.append('\n').append(header);
            }
            requests.add(request.toString());
            System.out.println("stand-in station serves " + requestLine);
            OutputStream out = s.getOutputStream();
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: " + contentType
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            while (true) {
                out.write(audio);
            }
        } catch (IOException listenerLeft) {
            // The listener closed the connection: this stream ends.
        }
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8614;
        new StandInStation(Paths.get(args[0]), port);
        Thread.currentThread().join();
    }
}
