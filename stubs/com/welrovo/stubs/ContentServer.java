// Stand-in for the game's content server: serves the files of one folder on a localhost port,
// byte ranges included, through Jetty's ResourceHandler.
// Run: mvn -q test-compile exec:java -Dexec.args="FOLDER PORT"
package com.welrovo.stubs;

import java.nio.file.Path;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.util.resource.ResourceFactory;

public final class ContentServer {

    private ContentServer() {
    }

    /** Starts serving folder on localhost at port (0 takes a free one); stop it with Server.stop(). */
    public static Server start(Path folder, int port) throws Exception {
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("localhost");
        connector.setPort(port);
        server.addConnector(connector);
        ResourceHandler handler = new ResourceHandler();
        handler.setBaseResource(ResourceFactory.of(handler).newResource(folder.toAbsolutePath()));
        handler.setDirAllowed(false);
        server.setHandler(handler);
        server.start();
        return server;
    }

    /** The base URL of a started server, ending in "/". */
    public static String url(Server server) {
        return "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/";
    }

    public static void main(String[] args) throws Exception {
        Server server = start(Path.of(args[0]), Integer.parseInt(args[1]));
        System.out.println("content server on " + url(server) + " serving " + args[0]);
        server.join();
    }
}
