package info.selnorex.appcenter;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;

/**
 * GET requests through Apache HttpClient, which takes the JVM's proxy settings. The app's hosts
 * are plain http: the client gets an http-only connection manager, since the Android framework
 * holds older copies of the ssl classes that HttpClient's default one loads.
 */
public class HttpHelper {

    /** The response to a GET of url, or null when there is none. */
    public static HttpResponse get(String url) {
        try {
            return HttpClientBuilder.create().useSystemProperties()
                    .setConnectionManager(new BasicHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
                            .register("http", PlainConnectionSocketFactory.getSocketFactory()).build()))
                    .build().execute(new HttpGet(url));
        } catch (Exception e) {
            return null;
        }
    }
}
