package com.torrenex.server;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.install4j.runtime.launcher.Launcher;
import com.torrenex.security.keystore.KeystoreFiles;
import com.torrenex.api.service.DataService;
import com.torrenex.api.service.ServiceLocator;
import com.torrenex.core.Config;
import com.torrenex.shared.util.PasswordUtil;
import com.torrenex.rest.RestApplication;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import javax.servlet.DispatcherType;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.HttpVersion;
import org.eclipse.jetty.server.ForwardedRequestCustomizer;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.servlets.GzipFilter;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.webapp.WebAppContext;
import org.glassfish.jersey.servlet.ServletContainer;
import org.slf4j.Logger;

/**
 * Owns up to three Jetty servers: the main web server, an optional API server on its own port and
 * an optional health-check server. All are built in the constructor and started or stopped
 * together.
 */
public class WebServer
{
    /**
     * The system logger.
     */
    public static final Logger log = ServerMain.LOGGER;

    /**
     * File name of the self-signed keystore.
     */
    private static final String SELF_SIGNED_KEYSTORE = "self_signed.ks";

    private static final String PKCS12_KEYSTORE = "web.pkcs12";

    /**
     * The web server port.
     */
    private int port;

    /**
     * The restful api port.
     */
    private int apiPort;

    /**
     * The keystore manager.
     */
    private KeystoreFiles certManager;

    /**
     * The jetty web server.
     */
    private final Server server;

    /**
     * The web server which manages the API.
     */
    private Server apiServer;

    /**
     * A very simple server which only responds with HTTP 200 to all incoming requests.
     */
    private Server healthCheckServer;

    /**
     * Excluded protocols.
     */
    private static final String excludedProtocols = Config.getString("webExcludedProtocols", null);

    /**
     * Excluded cipher suites.
     */
    private static final String excludedCipherSuites = Config.getString("webExcludedCipherSuites", null);

    /**
     * Creates a new WebServer instance.
     * 
     * @param port the HTTP(S) port
     * @param healthCheckPort the port to be used for the very simple health-check server (0 to disable)
     * @param keystoreName the file name to be used in the keystore directory or a full path to a keystore file
     * @param keystorePassword password for the keystore
     * @param certManager the keystore manager
     */
    @Inject
    public WebServer(@Named("httpPort") int port,
                     @Named("useHttps") boolean useHttps,
                     @Named("healthCheckPort") int healthCheckPort,
                     @Named("keystoreName") String keystoreName,
                     @Named("keystorePassword") String keystorePassword,
                     KeystoreFiles certManager,
                     DataService dataService,
                     TestControlFilter testControlFilter,
                     @Named("integrationTest") boolean integrationTest) throws IOException
    {
        // An out-of-range port is not fatal. Anything outside 1..65535 is replaced by 8020, so a
        // port of 0 never means "pick a free port" here.
        this.port = port;
        this.certManager = certManager;
        // The data service is registered globally before any handler is built, so REST resources
        // created later can look it up through the locator.
        ServiceLocator.setService(dataService);
        // validate port
        if (this.port <= 0 || this.port >= 65536)
        {
            log.error("The web server port " + this.port + " is invalid. Using 8020 instead.");
            this.port = 8020;
        }
        if (isReverseProxy())
        {
            log.info("Setting up web server for reverse proxy");
        }
        server = new Server();
        HttpConfiguration httpConfig = new HttpConfiguration();
        // The forwarding customizer must be on the shared configuration before any connector is
        // built. The API connector copies this configuration, so it picks up the customizer too.
        addReverseProxyCustomizer(httpConfig);
        // With HTTPS enabled, a null factory still means plain HTTP. That happens when no keystore
        // file could be found or created, so both servers fall back to HTTP.
        SslContextFactory sslFactory = useHttps ? createSslContextFactory(keystoreName, keystorePassword, certManager) : null;
        ServerConnector connector;
        if (sslFactory == null)
        {
            connector = new ServerConnector(server, new HttpConnectionFactory(httpConfig));
        }
        else
        {
            // This is only added in the HTTPS branch, so plain HTTP requests are never marked
            // secure.
            httpConfig.addCustomizer(new SecureRequestCustomizer());
            connector = new ServerConnector(server,
                                    new SslConnectionFactory(sslFactory, HttpVersion.HTTP_1_1.asString()),
                                    new HttpConnectionFactory(httpConfig));
        }
        connector.setPort(this.port);
        server.addConnector(connector);

        // A health-check port of zero or below disables the health-check server, and start and
        // stop then skip it.
        if (healthCheckPort > 0)
        {
            healthCheckServer = new Server(healthCheckPort);
            // Answers every path with 200 "Alive" and marks the request handled, without touching
            // the web app or the data service.
            healthCheckServer.setHandler(new AbstractHandler()
            {
                @Override
                public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
                            throws IOException, ServletException
                {
                    response.setContentType("text/html;charset=utf-8");
                    response.setStatus(HttpServletResponse.SC_OK);
                    response.getWriter().println("Alive");
                    baseRequest.setHandled(true);
                }
            });
        }

        List<Handler> handlers = new ArrayList<Handler>();
        // The web app sits at the root context "/". Every other handler is inserted at index 0 so
        // it comes before the root app in the collection.
        handlers.add(createAppContext(testControlFilter, integrationTest));
        if (!Config.getBoolean("disableHelp", false))
        {
            // Inserted at index 0, so after both calls the order is /doc, /javadoc, then the app.
            handlers.add(0, createDocHandler("/javadoc", "api"));
            handlers.add(0, createDocHandler("/doc", "doc"));
        }
        
        // create the API handler
        apiPort = Config.getInt("apiPort", 0);
        // Unlike the web port, an invalid API port is not replaced by a default. It is set to 0,
        // which disables the API.
        if (apiPort < 0 || apiPort >= 65536)
        {
            log.error("The API port " + apiPort + " is invalid..");
            apiPort = 0;
        }
        if (apiPort > 0)
        {
            log.info("Enabling API on port " + apiPort);
            // add a handler to the default web server if the port is the same
            if (apiPort == this.port)
            {
                // When the API shares the web port, it is mounted under /api on the main server
                // rather than at the root.
                handlers.add(0, createJerseyHandler(false));
            }
            else
            {
                apiServer = new Server();
                // Copies the shared configuration so the API server keeps the reverse-proxy and
                // secure-request customizers without sharing the same configuration object.
                HttpConnectionFactory httpFactory = new HttpConnectionFactory(new HttpConfiguration(httpConfig));

                ServerConnector apiConnector;
                if (sslFactory == null)
                {
                    apiConnector = new ServerConnector(apiServer, httpFactory);
                }
                else
                {
                    // Reuses the same SslContextFactory, so the API port serves the same
                    // certificate as the web port.
                    apiConnector = new ServerConnector(apiServer,
                                                    new SslConnectionFactory(sslFactory, HttpVersion.HTTP_1_1.asString()),
                                                    httpFactory);
                }
                apiConnector.setPort(apiPort);
                apiServer.addConnector(apiConnector);
                // On its own server the API is mounted at "/", so its paths have no /api prefix.
                apiServer.setHandler(createJerseyHandler(true));
            }
        }

        // A single handler is set directly. Several handlers go into a ContextHandlerCollection,
        // which routes by context path.
        if (handlers.size() == 1)
        {
            server.setHandler(handlers.get(0));
        }
        else
        {
            ContextHandlerCollection contexts = new ContextHandlerCollection();
            contexts.setHandlers(handlers.toArray(new Handler[handlers.size()]));
            server.setHandler(contexts);
        }
    }

    /**
     * Creates a new Jersey handler which can be used as context for the rest backend.
     */
    private ServletContextHandler createJerseyHandler(boolean rootContext)
    {
        ServletContextHandler context = new ServletContextHandler();
        // rootContext true mounts at "/", which is for the separate API server. Otherwise it
        // mounts at "/api".
        context.setContextPath(rootContext ? "/" : "/api");
        
        ServletHolder apiServlet = new ServletHolder(ServletContainer.class);
        apiServlet.setInitParameter("javax.ws.rs.Application", RestApplication.class.getName());
        // An init order of 1 makes the Jersey servlet load when the context starts rather than on
        // the first request.
        apiServlet.setInitOrder(1);

        context.addServlet(apiServlet, "/*");
        return context;
    }
    
    /**
     * Creates the SSL Context Factory.
     * 
     * @param keystoreName the file name to be used in the keystore directory or a full path to a keystore file
     * @param keystorePassword password for the keystore
     * @param certManager the keystore manager
     * @return an SSL Context Factory which can be used to configure the server. null if no keystore can be found.
     */
    private SslContextFactory createSslContextFactory(String keystoreName, String keystorePassword, KeystoreFiles certManager)
    {
        SslContextFactory sslContextFactory = new SslContextFactory();
        sslContextFactory.setTrustAll(false);
        // With no keystore name configured, an existing PKCS12 keystore in the keystore directory
        // is preferred over the self-signed one.
        if (keystoreName.isEmpty() && certManager.getKeystoreFile(PKCS12_KEYSTORE).exists())
        {
            keystoreName = PKCS12_KEYSTORE;
        }
        File keystoreFile;
        String password;
        if (keystoreName.isEmpty())
        {
            // The self-signed keystore is always opened with the fixed password below, not the
            // configured one. getSelfSignedKeystore returns null if the keystore cannot be
            // created.
            keystoreFile = getSelfSignedKeystore();
            password = "torrenex";
        }
        else
        {
            keystoreFile = certManager.getKeystoreFile(keystoreName);
            // A configured keystore uses the decoded configured password.
            password = PasswordUtil.decode(keystorePassword);
        }

        if (keystoreFile != null && keystoreFile.isFile())
        {
            // Running as a service with an empty password ends the whole process with exit code 1
            // instead of falling back to HTTP.
            if (password.isEmpty() && Launcher.isService())
            {
                log.error("You have to specify a keystore password in torrenex.properties or with the system property torrenex." +
                                "keystorePassword when using ssl in service mode.");
                System.exit(1);
            }
            log.info("Using HTTPS with keystore file " + keystoreFile.getAbsolutePath());
            sslContextFactory.setKeyStorePath(keystoreFile.getAbsolutePath());
            String fn = keystoreFile.getName();
            // The keystore type is chosen only from the file name. These three extensions select
            // PKCS12, and any other name keeps Jetty's default type.
            if (fn.endsWith(".pkcs") || fn.endsWith(".pkcs12") || fn.endsWith(".pfx"))
            {
                sslContextFactory.setKeyStoreType("PKCS12");
            }
            sslContextFactory.setKeyStorePassword(password);

            if (excludedCipherSuites != null && !excludedCipherSuites.isEmpty())
            {
                // Both exclusion lists are comma-separated without trimming, so "a, b" excludes "
                // b" with a leading space. An unset or empty value leaves Jetty's defaults in
                // place.
                sslContextFactory.addExcludeCipherSuites(excludedCipherSuites.split(","));
            }
            if (excludedProtocols != null && !excludedProtocols.isEmpty())
            {
                sslContextFactory.addExcludeProtocols(excludedProtocols.split(","));
            }
        }
        else
        {
            log.info("Could not find keystore file (" + keystoreFile + "). Falling back to HTTP.");
            // Returning null tells the constructor to build plain HTTP connectors.
            sslContextFactory = null;
        }
        return sslContextFactory;
    }

    /**
     * Create a Handler for a directory containing static files.
     *
     * @param url the url
     * @param folder the folder
     * @return the context handler
     */
    protected ContextHandler createDocHandler(String url, String folder) throws IOException
    {
        ContextHandler context = new ContextHandler();
        context.setContextPath(url);
        ResourceHandler doc = new ResourceHandler();
        doc.setWelcomeFiles(new String[]{"index.html"});
        // Files are served from a folder under the install directory. A welcome file of index.html
        // lets a bare directory URL resolve.
        doc.setBaseResource(Resource.newResource(new File(Config.getInstallDir(), folder)));
        context.setHandler(doc);
        return context;
    }

    /**
     * Create a Handler for a web application.
     *
     * @param testControlFilter the test control filter
     * @param integrationTest if an integration test instance is running
     * @return the web app context
     */
    protected WebAppContext createAppContext(TestControlFilter testControlFilter, boolean integrationTest)
    {
        WebAppContext webAppContext = new WebAppContext();
        webAppContext.setContextPath("/");
        // With parent loader priority, classes on the server classpath take precedence over those
        // inside the war.
        webAppContext.setParentLoaderPriority(true);
        webAppContext.setWar(Config.getWarFile().getPath());
        FilterHolder gzip = new FilterHolder(GzipFilter.class);
        gzip.setInitParameter("mimeTypes",
                              "text/html,text/plain,text/xml,application/xhtml+xml,"
                                  + "text/css,application/x-javascript,application/javascript,"
                                  + "image/svg+xml,application/octet-stream");
        // Responses below 500 bytes are not compressed. Push channels and already-compressed or
        // binary snapshot formats are excluded by the regex patterns.
        gzip.setInitParameter("minGzipSize", "500");
        gzip.setInitParameter("excludePathPatterns", ".*/PUSH/.*,.*\\.hpz,.*\\.jps,.*\\.gz,.*\\.zip");
        webAppContext.addFilter(gzip, "/*", EnumSet.allOf(DispatcherType.class));
        // The test-control filter is mapped only to /test, and only for integration tests or when
        // the system property torrenex.testControlFilter is true.
        if (integrationTest || Boolean.getBoolean("torrenex.testControlFilter"))
        {
            webAppContext.addFilter(new FilterHolder(testControlFilter), "/test", EnumSet.allOf(DispatcherType.class));
        }
        return webAppContext;
    }

    /**
     * If torrenex runs on a computer which acts as a reverse proxy, the remote host and port might change. In this case
     * add the ForwardedRequestCustomizer so that client.remoteHost and client.remotePort are correctly set.
     */
    private void addReverseProxyCustomizer(HttpConfiguration httpConfig)
    {
        if (isReverseProxy())
        {
            ForwardedRequestCustomizer forwarded = new ForwardedRequestCustomizer();
            String hostHeader = Config.getString("reverseProxyHost", null);
            if (hostHeader != null && !hostHeader.isEmpty())
            {
                // Overrides the header that the forwarded host is read from. When unset, the
                // customizer's default headers are used.
                forwarded.setHostHeader(hostHeader);
            }
            httpConfig.addCustomizer(forwarded);
        }
    }

    /**
     * Checks if the reverseProxy property is set to true.
     */
    private boolean isReverseProxy()
    {
        // Only the exact lowercase string "true" enables reverse-proxy mode.
        return "true".equals(Config.getString("reverseProxy", "false"));
    }

    /**
     * Returns the self-signed keystore.
     */
    private File getSelfSignedKeystore()
    {
        File keystoreFile = certManager.getKeystoreFile(SELF_SIGNED_KEYSTORE);
        // The keystore is created once and reused on later starts. Creation failures are logged
        // and reported as null.
        if (!keystoreFile.isFile())
        {
            try
            {
                certManager.createSelfSignedKeystore(keystoreFile);
            }
            catch (Exception e)
            {
                log.error("could not generate self-signed certificate", e);
                return null;
            }
        }
        return keystoreFile;
    }

    /**
     * Starts the web server.
     */
    public void start()
    {
        log.info("Starting web server on port " + port);
        try
        {
            // start the web server
            server.start();
            // The main server starts first. If it throws, the health-check and API servers are not
            // started, and the error is only logged, not rethrown.
            if (healthCheckServer != null)
            {
                healthCheckServer.start();
            }
            if (apiServer != null)
            {
                apiServer.start();
            }
        }
        catch (Exception es)
        {
            log.error("Could not start the web server.", es);
        }
    }

    /**
     * Stops the web server.
     */
    public void stop()
    {
        // Does nothing unless the main server is running. A failure stopping one server skips the
        // ones after it.
        if (server.isRunning())
        {
            log.info("Shutting down web server");
            try
            {
                server.stop();
                if (healthCheckServer != null)
                {
                    healthCheckServer.stop();
                }
                if (apiServer != null)
                {
                    apiServer.stop();
                }
            }
            catch (Exception es)
            {
                // Exceptions from Vaadin classes during shutdown are swallowed without logging.
                if (!es.getClass().getName().startsWith("com.vaadin"))
                    log.error("Could not shut down the web server", es);
            }
        }
    }
}
