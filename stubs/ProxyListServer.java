// Stand-in for the proxyscrape proxy-list API, which cannot be reached from every machine. It
// answers GET /?request=getproxies&proxytype=<http|socks4|socks5>&timeout=<ms>&country=all&ssl=all&anonymity=all
// with the proxies of that type in stubs/proxies.txt (lines "type ip:port ping") whose ping is at
// most timeout, one ip:port a line. Start it from the project folder; it listens on loopback only:
//   java stubs/ProxyListServer.java [port]   (port 8000 by default)
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProxyListServer {

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
		List<String> proxies = Files.readAllLines(Path.of("stubs", "proxies.txt"));
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			Map<String, String> query = new HashMap<>();
			String raw = exchange.getRequestURI().getRawQuery();
			for (String pair : raw == null ? new String[0] : raw.split("&")) {
				String[] nameValue = pair.split("=", 2);
				query.put(nameValue[0], nameValue.length > 1 ? nameValue[1] : "");
			}
			String type = query.get("proxytype");
			String body = "";
			int status = 400;
			if (!"getproxies".equals(query.get("request"))) {
				body = "Unknown request\n";
			} else if (!List.of("http", "socks4", "socks5").contains(type)) {
				body = "Unknown proxytype\n";
			} else if (!query.getOrDefault("timeout", "").matches("-?\\d{1,9}")) {
				body = "The timeout must be a whole number of milliseconds\n";
			} else {
				status = 200;
				int timeout = Integer.parseInt(query.get("timeout"));
				for (String line : proxies) {
					String[] fields = line.trim().split("\\s+");
					if (fields.length == 3 && fields[0].equals(type) && Integer.parseInt(fields[2]) <= timeout) {
						body += fields[1] + "\n";
					}
				}
			}
			byte[] bytes = body.getBytes();
			exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		System.out.println("Proxy-list stand-in on http://localhost:" + server.getAddress().getPort() + "/");
	}
}
