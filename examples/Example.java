// Example: java -cp target/classes examples/Example.java http://localhost:PORT/echo
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class Example {
    public static void main(String[] args) throws Exception {
        // args[0] must be the full servlet URL; run with no argument, this line throws
        // ArrayIndexOutOfBoundsException.
        TrivantisSignedHttp http = new TrivantisSignedHttp(new URL(args[0]));
        Properties two = new Properties();
        two.setProperty("name", "Ada Lovelace");
        two.setProperty("year", "1843");

        // The calls are a bare GET, a GET with a query and debug tracing on, a form POST, and a
        // list posted as a serialized object.
        print(http.sendGetMessage(false));
        print(http.sendGetMessage(two, true));
        print(http.sendPostMessage(two, false));
        print(http.sendPostMessage(new ArrayList<>(List.of("first", "second")), false));
    }

    static void print(InputStream in) throws Exception {
        // Reads the whole response to its end and decodes it as UTF-8.
        System.out.println(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        System.out.println("--");
    }
}
