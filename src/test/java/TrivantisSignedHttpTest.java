/*
 * Starts an EchoServlet on a free loopback port before every test and stops it afterwards, so each
 * test gets a fresh TrivantisSignedHttp aimed at its /echo path. Each test sends one kind of
 * request and compares the servlet's echo with the expected text. The echo is a line of method and
 * URI, then a Content-Type line and the body only when a content type was sent. Properties gives
 * its keys in no fixed order, so encoded pairs are accepted in either order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TrivantisSignedHttpTest {
    private HttpServer server;
    private TrivantisSignedHttp http;

    @Before
    public void startServlet() throws Exception {
        // Port 0 lets the system pick a free port, and getAddress().getPort() reads back the one
        // actually bound.
        server = EchoServlet.start(0);
        http = new TrivantisSignedHttp(new URL("http://localhost:" + server.getAddress().getPort() + "/echo"));
    }

    @After
    public void stopServlet() {
        // A delay of 0 stops the server at once rather than waiting for open exchanges.
        server.stop(0);
    }

    private static String read(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    private static Properties twoArguments() {
        Properties args = new Properties();
        // The space in "x y" checks form encoding, which must turn it into "+".
        args.setProperty("a", "x y");
        args.setProperty("b", "2");
        return args;
    }

    private static void assertTwoArgumentsEncoded(String pairs) {
        // The pairs string is also the failure message, so a mismatch shows what was sent.
        assertTrue(pairs, pairs.equals("a=x+y&b=2") || pairs.equals("b=2&a=x+y"));
    }

    @Test
    public void getSendsNoArgumentsEncodedArgumentsOrABareQuestionMark() throws Exception {
        assertEquals("GET /echo\n", read(http.sendGetMessage(false)));
        String withArgs = read(http.sendGetMessage(twoArguments(), false));
        assertTrue(withArgs, withArgs.startsWith("GET /echo?") && withArgs.endsWith("\n"));
        // Strips the "GET /echo?" prefix and the echo's trailing newline, leaving only the encoded
        // pairs.
        assertTwoArgumentsEncoded(withArgs.substring("GET /echo?".length(), withArgs.length() - 1));
        // An empty Properties still yields a "?" with nothing after it, unlike the call without
        // arguments.
        assertEquals("GET /echo?\n", read(http.sendGetMessage(new Properties(), false)));
    }

    @Test
    public void formPostSendsEncodedBodyOrAnEmptyOne() throws Exception {
        String header = "POST /echo\nContent-Type: application/x-www-form-urlencoded; charset=utf-8\n";
        String posted = read(http.sendPostMessage(twoArguments(), false));
        assertTrue(posted, posted.startsWith(header));
        assertTwoArgumentsEncoded(posted.substring(header.length()));
        // Without arguments the POST still sends the form Content-Type, with an empty body after
        // it.
        assertEquals(header, read(http.sendPostMessage(false)));
    }

    @Test
    public void objectPostSendsTheWholeObjectUnderItsClassName() throws Exception {
        ArrayList<String> list = new ArrayList<>(List.of("first", "x y"));
        // The class name follows "java-internal/", and the servlet prints the deserialized list's
        // toString, so "x y" arrives unencoded.
        assertEquals("POST /echo\nContent-Type: java-internal/java.util.ArrayList\n[first, x y]",
                read(http.sendPostMessage(list, false)));
    }

    @Test
    public void debugTracesArgumentsAndTheAccessControllerPath() throws Exception {
        PrintStream stdout = System.out;
        ByteArrayOutputStream trace = new ByteArrayOutputStream();
        System.setOut(new PrintStream(trace, true, "UTF-8"));
        try {
            read(http.sendGetMessage(twoArguments(), true));
        } finally {
            // Restoring System.out in finally keeps later output visible even if the request
            // throws.
            System.setOut(stdout);
        }
        String printed = trace.toString("UTF-8");
        assertTrue(printed, printed.contains("ArgString [?"));
        // com.ms.security.PolicyEngine is absent at run time, so the trace must show that lookup
        // failing and the AccessController fallback being taken.
        assertTrue(printed, printed.contains("Permission failed ... java.lang.ClassNotFoundException: com.ms.security.PolicyEngine"));
        assertTrue(printed, printed.contains("Try Java 2 Security Model - AccessController doPrivileged"));
    }

    @Test
    public void requestsToAPortWhereNothingListensThrowTheConnectionError() throws Exception {
        int port;
        // Binding port 0 and closing the socket at once leaves a port on which nothing listens.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        TrivantisSignedHttp dead = new TrivantisSignedHttp(new URL("http://localhost:" + port + "/echo"));
        assertThrows(IOException.class, () -> dead.sendGetMessage(false));
        assertThrows(ConnectException.class, () -> dead.sendPostMessage(twoArguments(), false));
        assertThrows(ConnectException.class, () -> dead.sendPostMessage(new ArrayList<String>(), false));
    }
}
