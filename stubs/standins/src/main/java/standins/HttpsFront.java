/*
 * Part of the plumblets stand-ins (stubs/): the one HTTPS front on 127.0.0.1:443.
 */
package standins;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Serves HTTPS with stubs/tls/standin.p12 and hands each request to the handler registered for its
 * Host header.
 */
public class HttpsFront implements HttpHandler
{
	/** A stand-in service behind the front. */
	public interface Route
	{
		void handle(HttpExchange ex) throws Exception;
	}

	private final Map<String, Route> _hosts = new ConcurrentHashMap<>();
	private HttpsServer _server;

	public HttpsFront route(Route handler, String... hosts)
	{
		for (String host : hosts)
		{
			_hosts.put(host, handler);
		}
		return this;
	}

	public Map<String, Route> routes()
	{
		return _hosts;
	}

	public void start(String keyStore, int port) throws Exception
	{
		char[] password = "changeit".toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keyStore))
		{
			ks.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		_server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 64);
		_server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		_server.createContext("/", this);
		_server.setExecutor(Executors.newCachedThreadPool());
		_server.start();
	}

	@Override
	public void handle(HttpExchange ex) throws IOException
	{
		try
		{
			// The port is cut from the Host header and the name is lowercased before the lookup,
			// so route keys must be lowercase; a request with no Host header looks up the text
			// "null" and gets a 404.
			String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
			Route handler = _hosts.get(host);
			if (handler == null)
			{
				Http.send(ex, 404, Http.map("error", "no stand-in for host " + host));
			}
			else
			{
				handler.handle(ex);
			}
		}
		catch (Exception e)
		{
			Http.send(ex, 500, Http.map("error", String.valueOf(e)));
		}
		finally
		{
			ex.close();
		}
	}
}
