package bankserver;

import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/**
 * Stand-in for the bank's servers: serves one folder on 127.0.0.1 over SFTP with a password
 * login, and over plain HTTP as the bank front-end (GET any path with ?file=NAME; 404 when the
 * folder lacks it). Arguments: folder sftpPort httpPort user password (port 0 takes a free one).
 */
public class BankServer implements Closeable {
    private final SshServer sftp = SshServer.setUpDefaultServer();
    private final HttpServer http;

    public BankServer(Path folder, int sftpPort, int httpPort, String user, String password) throws IOException {
        sftp.setHost("127.0.0.1");
        sftp.setPort(sftpPort);
        sftp.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        sftp.setPasswordAuthenticator((name, pass, session) -> user.equals(name) && password.equals(pass));
        sftp.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        sftp.setFileSystemFactory(new VirtualFileSystemFactory(folder.toAbsolutePath()));
        sftp.start();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.createContext("/", exchange -> {
            String name = "";
            for (String pair : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&")) {
                if (pair.startsWith("file=")) {
                    name = URLDecoder.decode(pair.substring(5), StandardCharsets.UTF_8);
                }
            }
            Path file = folder.resolve(Path.of(name).getFileName());
            if (Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(200, Files.size(file));
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file, out);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        http.start();
    }

    public int getSftpPort() {
        return sftp.getPort();
    }

    public int getHttpPort() {
        return http.getAddress().getPort();
    }

    @Override
    public void close() throws IOException {
        sftp.stop(true);
        http.stop(0);
    }

    public static void main(String[] args) throws Exception {
        BankServer server = new BankServer(Path.of(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2]), args[3], args[4]);
        System.out.println("serving " + args[0] + ": sftp on 127.0.0.1:" + server.getSftpPort() + ", http on 127.0.0.1:" + server.getHttpPort());
        Thread.currentThread().join();
    }
}
