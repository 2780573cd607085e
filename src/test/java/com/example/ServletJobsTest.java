/*
 * Starts one embedded Jetty server for the whole class and drives it with raw HTTP/1.1 text
 * through an in-memory connector. The web app's servlets come from the compiled classes directory.
 * Each test builds a GET with get and checks the status line and the body. Session tests read the
 * JSESSIONID cookie from the response and look the session up directly in the context's
 * SessionHandler to inspect its attributes. The server, connector and handler are static and
 * shared, so sessions and listeners added by one test outlive it.
 */
package com.example;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionIdListener;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.server.LocalConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Runs the servlets in Jetty, mapped by their own @WebServlet annotations, as the container joins them. */
class ServletJobsTest {

    private static Server server;
    private static LocalConnector connector;
    private static SessionHandler sessions;

    @BeforeAll
    static void start() throws Exception {
        server = new Server();
        connector = new LocalConnector(server);
        server.addConnector(connector);
        WebAppContext context = new WebAppContext();
        context.setContextPath("/");
        // Only annotation configuration is installed, so the servlets are found by scanning the
        // classes directory set on the next line.
        context.setConfigurations(new Configuration[] { new AnnotationConfiguration() });
        context.getMetaData().setWebInfClassesDirs(Collections.singletonList(Resource.newResource("target/classes")));
        server.setHandler(context);
        server.start();
        // Kept so tests can fetch a server-side session by id without sending another request.
        sessions = context.getSessionHandler();
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    /** The raw response to a GET, sent with the given session's cookie when there is one. */
    private static String get(String uri, String sessionId) throws Exception {
        // Connection: close ends the exchange after one response, so getResponse returns exactly
        // that response as text.
        String cookie = sessionId == null ? "" : "Cookie: JSESSIONID=" + sessionId + "\r\n";
        return connector.getResponse("GET " + uri + " HTTP/1.1\r\nHost: localhost\r\n" + cookie + "Connection: close\r\n\r\n");
    }

    private static String body(String response) {
        // Returns what follows the first blank line. If there is none, indexOf gives -1 and the
        // text from index 3 is returned.
        return response.substring(response.indexOf("\r\n\r\n") + 4);
    }

    /** The session id that the response's JSESSIONID cookie names, without the worker name. */
    private static String sessionId(String response) {
        // The group stops at the first dot, so "JSESSIONID=abc.node0" yields "abc". The method
        // returns null when no session cookie is set.
        Matcher cookie = Pattern.compile("\r\nSet-Cookie: JSESSIONID=([^.]*)").matcher(response);
        return cookie.find() ? cookie.group(1) : null;
    }

    /**
     * For number 3 and size 2048, this checks that key0 to key2 each hold 2048 zero bytes and that
     * key3 is absent.
     */
    private static void assertPayload(HttpSession session, int number, int size) {
        for (int i = 0; i < number; i++) {
            assertArrayEquals(new byte[size], (byte[]) session.getAttribute("key" + i));
        }
        assertNull(session.getAttribute("key" + number));
    }

    @Test
    void healthCheckAnswersOk() throws Exception {
        String response = get("/HealthCheck", null);
        assertTrue(response.startsWith("HTTP/1.1 200 "));
        assertEquals("OK\n", body(response));
    }

    @Test
    void endAnswersItsName() throws Exception {
        assertEquals("EndServlet\n", body(get("/end", null)));
    }

    @Test
    void filterAnswersItsName() throws Exception {
        assertEquals("FilteredServlet\n", body(get("/filter", null)));
    }

    @Test
    void newFillsASessionWithThePayload() throws Exception {
        String response = get("/new?n=3&kb=2", null);
        assertTrue(response.startsWith("HTTP/1.1 200 "));
        assertPayload(sessions.getSession(sessionId(response)), 3, 2048);
    }

    @Test
    void newPayloadRules() throws Exception {
        // With no parameters, or with empty ones, the servlet stores 100 attributes of 1 byte
        // each.
        assertPayload(sessions.getSession(sessionId(get("/new", null))), 100, 1);
        assertPayload(sessions.getSession(sessionId(get("/new?n=&b=&kb=", null))), 100, 1);
        // mb=1 means 1024 * 1024 = 1048576 bytes per attribute.
        assertPayload(sessions.getSession(sessionId(get("/new?n=2&mb=1", null))), 2, 1024 * 1024);
        // b wins over kb and mb, and kb wins over mb on the next line.
        assertPayload(sessions.getSession(sessionId(get("/new?n=2&b=5&kb=1&mb=1", null))), 2, 5);
        assertPayload(sessions.getSession(sessionId(get("/new?n=2&kb=1&mb=1", null))), 2, 1024);
    }

    @Test
    void invalidateEndsTheSession() throws Exception {
        String id = sessionId(get("/new?n=1", null));
        assertNotNull(sessions.getSession(id));
        assertTrue(get("/invalidate", id).startsWith("HTTP/1.1 200 "));
        assertNull(sessions.getSession(id));
        String none = get("/invalidate", null);
        assertTrue(none.startsWith("HTTP/1.1 200 "));
        // Invalidating without a cookie still answers 200 and creates no session.
        assertNull(sessionId(none));
    }

    @Test
    void changeRedirectsThenGivesTheSessionANewId() throws Exception {
        CompletableFuture<HttpSession> changed = new CompletableFuture<>();
        // The listener stays on the shared handler for later tests. complete only takes the first
        // id change.
        sessions.addEventListener((HttpSessionIdListener) (event, oldId) -> changed.complete(event.getSession()));
        String response = get("/change?n=3&b=5", null);
        assertTrue(response.startsWith("HTTP/1.1 302 "));
        assertTrue(response.contains("\r\nLocation: http://google.com\r\n"));
        // the servlet changes the id after the redirect is sent: wait for the change
        String newId = changed.get(10, TimeUnit.SECONDS).getId();
        String oldId = sessionId(response);
        // The old id from the redirect's cookie no longer maps to a session, while the payload
        // moved to the new id.
        assertNull(sessions.getSession(oldId));
        assertPayload(sessions.getSession(newId), 3, 5);
    }
}
