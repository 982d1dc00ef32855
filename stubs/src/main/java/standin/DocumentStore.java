/*
 * Stand-in for the engine host's other REST routes (alerts, settings, tags, resources, dependencies,
 * server log, ...) that the Connect Hub may relay: a plain document store. PUT and POST keep the
 * body under its path, GET answers it, anything else is 404. Kept on disk in the application data
 * dir, one file per path.
 */
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

final class DocumentStore extends HttpServlet {

    private final Path dir;

    DocumentStore(Path dir) {
        this.dir = dir;
    }

    @Override
    protected synchronized void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // The path under /api, without the query.
        String path = request.getRequestURI().substring(request.getContextPath().length() + request.getServletPath().length());
        Path file = dir.resolve(name(path));
        switch (request.getMethod()) {
            case "PUT", "POST" -> {
                Files.createDirectories(dir);
                String type = request.getContentType() == null ? "application/octet-stream" : request.getContentType();
                Path written = Files.createTempFile(dir, "doc", ".tmp");
                Files.write(written, (type + "\n").getBytes(StandardCharsets.UTF_8));
                Files.write(written, request.getInputStream().readAllBytes(), java.nio.file.StandardOpenOption.APPEND);
                Files.move(written, file, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                response.setStatus(204);
            }
            case "GET" -> {
                if (!Files.exists(file)) {
                    response.sendError(404);
                    return;
                }
                byte[] stored = Files.readAllBytes(file);
                int end = 0;
                while (stored[end] != '\n') {
                    end++;
                }
                response.setContentType(new String(stored, 0, end, StandardCharsets.UTF_8));
                response.getOutputStream().write(stored, end + 1, stored.length - end - 1);
            }
            default -> response.sendError(404);
        }
    }

    /** The file name for a path: its SHA-256, so any path makes a safe name. */
    private static String name(String path) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(path.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
