/*
 * Stand-in for the Solvelix engine server's start (the host is not available here): works in one
 * folder, writes conf/solvelix.properties and makes the HTTPS keystore with the JDK's keytool on
 * first start, loads the server plug-ins by class name (stored properties, else their defaults;
 * init, then start once the API listens; stop at shutdown), makes the admin account, and serves
 * the REST API with Jersey on Jetty over HTTPS at https://127.0.0.1:<port><http.contextpath>api:
 * the plug-ins' servlets, the host routes (HostRoutes, and MessageRoutes when in the build) and a
 * plain document store for any other path. Every call signs in with HTTP Basic against the stand-in
 * users.
 *
 * Settings (system properties): standin.dir (default standin), standin.port (HTTPS, default 8443),
 * standin.admin.user / standin.admin.password (default admin/admin).
 */
package standin;

import com.solvelix.connect.model.User;
import com.solvelix.connect.plugins.ServicePlugin;
import com.solvelix.connect.server.api.SolvelixServlet;
import com.solvelix.connect.server.controllers.ConfigurationController;
import com.solvelix.connect.server.controllers.ControllerFactory;
import com.solvelix.connect.server.controllers.ExtensionController;
import com.solvelix.connect.server.controllers.UserController;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Principal;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.glassfish.jersey.servlet.ServletProperties;

public final class EngineServer {

    /** The server plug-ins, as the host lists them. */
    static final String[] PLUGINS = {
        "com.evmelin.readiness.ReadinessPlugin",
        "com.evmelin.extensions.channelhistory.HistoryServerPlugin",
    };

    /** The REST resources served besides the host routes, by class name, when in the build. */
    static final String[] SERVLETS = {
        "com.evmelin.extensions.channelhistory.HistoryServlet",
        "com.evmelin.readiness.ReadinessServlet",
        "standin.MessageRoutes",
    };

    private final Server jetty;
    private final List<ServicePlugin> plugins;
    private final String apiUrl;
    private final Path keystore;

    private EngineServer(Server jetty, List<ServicePlugin> plugins, String apiUrl, Path keystore) {
        this.jetty = jetty;
        this.plugins = plugins;
        this.apiUrl = apiUrl;
        this.keystore = keystore;
    }

    public static void main(String[] args) throws Exception {
        EngineServer server = start(Path.of(System.getProperty("standin.dir", "standin")),
                Integer.getInteger("standin.port", 8443));
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop, "stand-in engine shutdown"));
        System.out.println("Stand-in engine serving " + server.apiUrl() + " (keystore " + server.keystore() + ")");
        server.jetty.join();
    }

    /**
     * Starts the engine in the folder on the HTTPS port: settings and keystore (made on first
     * start), the controllers, the admin account, the plug-ins and the REST API.
     */
    public static synchronized EngineServer start(Path dir, int port) throws Exception {
        ControllerFactory.initialize(dir);
        ConfigurationController configuration = ConfigurationController.getInstance();
        Path appdata = Path.of(configuration.getApplicationDataDir());
        Properties solvelix = settings(Path.of(configuration.getConfigurationDir(), "solvelix.properties"), port);
        Path keystore = Path.of(solvelix.getProperty("keystore.path").replace("${dir.appdata}", appdata.toString()));
        String type = solvelix.getProperty("keystore.type");
        String password = solvelix.getProperty("keystore.storepass");
        if (!Files.exists(keystore)) {
            makeKeystore(keystore, type, password);
        }
        adminAccount(System.getProperty("standin.admin.user", "admin"), System.getProperty("standin.admin.password", "admin"));
        List<ServicePlugin> plugins = loadPlugins();

        String contextPath = solvelix.getProperty("http.contextpath", "/");
        Server jetty = new Server();
        SslContextFactory.Server ssl = new SslContextFactory.Server();
        ssl.setKeyStorePath(keystore.toString());
        ssl.setKeyStoreType(type);
        ssl.setKeyStorePassword(password);
        HttpConfiguration https = new HttpConfiguration();
        https.addCustomizer(new SecureRequestCustomizer());
        ServerConnector connector = new ServerConnector(jetty, new SslConnectionFactory(ssl, "http/1.1"),
                new HttpConnectionFactory(https));
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        jetty.addConnector(connector);

        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath(contextPath.endsWith("/") && contextPath.length() > 1
                ? contextPath.substring(0, contextPath.length() - 1) : contextPath);
        context.addFilter(new FilterHolder(new SignIn()), "/api/*", EnumSet.of(DispatcherType.REQUEST));
        FilterHolder jersey = new FilterHolder(new ServletContainer(resources()));
        jersey.setInitParameter(ServletProperties.FILTER_CONTEXT_PATH, "/api");
        context.addFilter(jersey, "/api/*", EnumSet.of(DispatcherType.REQUEST));
        // What no resource answers falls through to the document store.
        context.addServlet(new ServletHolder(new DocumentStore(appdata.resolve("documents"))), "/api/*");
        jetty.setHandler(context);
        try {
            jetty.start();
        } catch (Exception e) {
            jetty.stop();
            throw e;
        }
        // Started once the API listens, so a plug-in that calls its own engine at start is answered.
        startPlugins(plugins);
        String apiUrl = "https://127.0.0.1:" + port + (contextPath.endsWith("/") ? contextPath : contextPath + "/") + "api";
        return new EngineServer(jetty, plugins, apiUrl, keystore);
    }

    /** The REST API's base URL, https://127.0.0.1:<port>/api. */
    public String apiUrl() {
        return apiUrl;
    }

    /** The keystore holding the server's certificate. */
    public Path keystore() {
        return keystore;
    }

    /** Stops serving, then stops the plug-ins. */
    public synchronized void stop() {
        try {
            jetty.stop();
        } catch (Exception e) {
            System.err.println("Stand-in engine: could not stop the web server: " + e);
        }
        stopPlugins(plugins);
        plugins.clear();
    }

    // MARK: - Settings and keystore

    /**
     * Reads solvelix.properties, writing it on first start; the HTTPS port is always the one the
     * engine serves on.
     */
    private static Properties settings(Path file, int port) throws IOException {
        Properties solvelix = new Properties();
        if (Files.exists(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                solvelix.load(in);
            }
        } else {
            byte[] random = new byte[18];
            new SecureRandom().nextBytes(random);
            solvelix.setProperty("http.contextpath", "/");
            solvelix.setProperty("keystore.path", "${dir.appdata}/keystore.jks");
            solvelix.setProperty("keystore.type", "JKS");
            solvelix.setProperty("keystore.storepass", Base64.getUrlEncoder().encodeToString(random));
        }
        if (!String.valueOf(port).equals(solvelix.getProperty("https.port"))) {
            solvelix.setProperty("https.port", String.valueOf(port));
            try (OutputStream out = Files.newOutputStream(file)) {
                solvelix.store(out, "Stand-in engine settings");
            }
        }
        return solvelix;
    }

    /** A self-signed certificate for 127.0.0.1 and localhost, made with the JDK's keytool. */
    private static void makeKeystore(Path keystore, String type, String password) throws Exception {
        Files.createDirectories(keystore.getParent());
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "solvelix", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost",
                "-keystore", keystore.toString(), "-storetype", type, "-storepass", password, "-keypass", password)
                .redirectErrorStream(true).start();
        String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool could not make " + keystore + ": " + output);
        }
    }

    // MARK: - Users

    /** Makes the admin account at first start. */
    private static void adminAccount(String name, String password) {
        UserController users = ControllerFactory.getFactory().createUserController();
        if (users.getUser(null, name) != null) {
            return;
        }
        User admin = new User();
        admin.setUsername(name);
        admin.setDescription("Stand-in engine administrator");
        users.updateUser(admin);
        List<String> refused = users.checkOrUpdateUserPassword(users.getUser(null, name).getId(), password);
        if (!refused.isEmpty()) {
            throw new IllegalArgumentException("The admin password was refused: " + refused);
        }
    }

    /** Signs every call in with HTTP Basic; the user is the request's principal and holds every role. */
    private static final class SignIn implements Filter {

        @Override
        public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
            HttpServletRequest request = (HttpServletRequest) req;
            String header = request.getHeader("Authorization");
            User user = null;
            if (header != null && header.regionMatches(true, 0, "Basic ", 0, 6)) {
                String pair = new String(Base64.getMimeDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
                int colon = pair.indexOf(':');
                if (colon > 0) {
                    user = ControllerFactory.getFactory().createUserController()
                            .authorizeUser(pair.substring(0, colon), pair.substring(colon + 1));
                }
            }
            if (user == null) {
                HttpServletResponse response = (HttpServletResponse) res;
                response.setHeader("WWW-Authenticate", "Basic realm=\"Solvelix\"");
                response.sendError(401);
                return;
            }
            String name = user.getUsername();
            request.setAttribute(SolvelixServlet.USER_ID_ATTRIBUTE, user.getId());
            chain.doFilter(new HttpServletRequestWrapper(request) {
                @Override
                public Principal getUserPrincipal() {
                    return () -> name;
                }

                @Override
                public String getRemoteUser() {
                    return name;
                }

                @Override
                public String getAuthType() {
                    return BASIC_AUTH;
                }

                @Override
                public boolean isUserInRole(String role) {
                    return true;
                }
            }, res);
        }

        @Override
        public void init(FilterConfig config) {
        }

        @Override
        public void destroy() {
        }
    }

    // MARK: - Plug-ins and resources

    /** Loads and inits each server plug-in in the build; the others are reported. */
    private static List<ServicePlugin> loadPlugins() {
        ExtensionController extensions = ExtensionController.getInstance();
        List<ServicePlugin> loaded = new ArrayList<>();
        for (String className : PLUGINS) {
            Class<?> type = inBuild(className);
            if (type == null) {
                System.out.println("Plug-in " + className + " is not in the build: skipped");
                continue;
            }
            try {
                ServicePlugin plugin = (ServicePlugin) type.getDeclaredConstructor().newInstance();
                String name = plugin.getPluginPointName();
                Properties properties = extensions.getPluginProperties(name);
                if (properties == null) {
                    properties = plugin.getDefaultProperties();
                    extensions.setPluginProperties(name, properties);
                }
                plugin.init(properties);
                loaded.add(plugin);
            } catch (Exception | LinkageError e) {
                System.out.println("Plug-in " + className + " could not start: " + e);
            }
        }
        return loaded;
    }

    /** Starts each loaded plug-in; one that cannot start is reported and left out. */
    private static void startPlugins(List<ServicePlugin> plugins) {
        for (Iterator<ServicePlugin> it = plugins.iterator(); it.hasNext();) {
            ServicePlugin plugin = it.next();
            try {
                plugin.start();
                ExtensionController.getInstance().addServicePlugin(plugin);
                System.out.println("Plug-in " + plugin.getPluginPointName() + " (" + plugin.getClass().getName() + ") started");
            } catch (Exception | LinkageError e) {
                it.remove();
                System.out.println("Plug-in " + plugin.getClass().getName() + " could not start: " + e);
            }
        }
    }

    private static void stopPlugins(List<ServicePlugin> plugins) {
        for (ServicePlugin plugin : plugins) {
            try {
                plugin.stop();
            } catch (RuntimeException e) {
                System.err.println("Plug-in " + plugin.getPluginPointName() + " could not stop: " + e);
            }
        }
    }

    /** The host routes, and the servlets in the build, each made per request. */
    private static ResourceConfig resources() {
        ResourceConfig resources = new ResourceConfig(HostRoutes.Channels.class, HostRoutes.CodeTemplateLibraries.class,
                HostRoutes.CodeTemplates.class, HostRoutes.Server.class, HostRoutes.Extensions.class,
                HostRoutes.ChannelGroups.class, MultiPartFeature.class);
        for (String className : SERVLETS) {
            Class<?> type = inBuild(className);
            if (type != null) {
                resources.register(type);
            } else {
                System.out.println("REST resource " + className + " is not in the build: skipped");
            }
        }
        resources.property(ServletProperties.FILTER_FORWARD_ON_404, true);
        return resources;
    }

    private static Class<?> inBuild(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}
