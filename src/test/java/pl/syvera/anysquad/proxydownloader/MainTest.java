/*
 * Drives the Main window end to end on the Swing event thread: each test builds a fresh Main,
 * finds its controls by exact class with a recursive walk of the content pane, and fires synthetic
 * mouse clicks at them. A click that opens a modal dialog blocks until the dialog closes, so such
 * clicks are posted with invokeLater or run on another thread while awaitDialogWith polls the open
 * windows. serve starts a loopback HttpServer that records each raw query into the shared list and
 * publishes its address in a system property before any download is clicked. All windows are
 * disposed after each test.
 */
package pl.syvera.anysquad.proxydownloader;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

class MainTest {

	/**
	 * A Vector because the server thread appends while the test thread reads; its size also counts
	 * the requests made so far.
	 */
	private final List<String> queries = new Vector<>();

	@AfterEach
	void closeWindows() throws Exception {
		EventQueue.invokeAndWait(() -> List.of(Window.getWindows()).forEach(Window::dispose));
	}

	@Test
	void mainOpensTheWindow() throws Exception {
		Main.main(new String[0]);
		List<Frame> shown = new Vector<>();
		// Frame.getFrames can still return frames disposed by earlier tests, so only visible ones
		// are kept.
		EventQueue.invokeAndWait(() -> List.of(Frame.getFrames()).stream().filter(Frame::isVisible).forEach(shown::add));
		Container pane = ((Main) shown.get(0)).getContentPane();
		// Exactly one, because find skips the JSpinner's editor field, which is a subclass of
		// JTextField.
		assertEquals(1, find(pane, JTextField.class).size());
		JComboBox<?> combo = find(pane, JComboBox.class).get(0);
		assertEquals(List.of("HTTP", "SOCKS4", "SOCKS5"), List.of(combo.getItemAt(0), combo.getItemAt(1), combo.getItemAt(2)));
		assertEquals(3, combo.getItemCount());
		assertEquals(1000, find(pane, JSpinner.class).get(0).getValue());
		assertEquals("Pobierz!", find(pane, JButton.class).get(0).getText());
	}

	@Test
	void clickOnTheFieldChoosesAFolder(@TempDir Path folder) throws Exception {
		JTextField field = find(open().getContentPane(), JTextField.class).get(0);
		// invokeLater keeps the test thread free, since the modal chooser blocks the event it is
		// shown from until it closes.
		EventQueue.invokeLater(() -> field.dispatchEvent(clickOn(field)));
		JFileChooser chooser = awaitDialogWith(JFileChooser.class);
		assertEquals(JFileChooser.DIRECTORIES_ONLY, chooser.getFileSelectionMode());
		EventQueue.invokeAndWait(() -> {
			chooser.setSelectedFile(folder.toFile());
			chooser.approveSelection();
		});
		EventQueue.invokeAndWait(() -> assertEquals(folder.toString(), field.getText()));

		EventQueue.invokeLater(() -> field.dispatchEvent(clickOn(field)));
		EventQueue.invokeAndWait(awaitDialogWith(JFileChooser.class)::cancelSelection);
		// Cancelling shows a message and leaves the field with the folder chosen before.
		assertEquals("Anulowano wybieranie pliku!", awaitDialogWith(JOptionPane.class).getMessage());
		assertEquals(folder.toString(), field.getText());
	}

	@Test
	void clickOnPobierzSavesTheListOfTheChosenType(@TempDir Path folder) throws Exception {
		byte[] body = "192.0.2.1:8080\n198.51.100.2:1080\n".getBytes();
		HttpServer server = serve(200, body);
		for (String type : List.of("HTTP", "SOCKS4", "SOCKS5")) {
			// The first pass gives 100, then 101 and 102, so the query check proves the spinner
			// value reached the request.
			int ping = 100 + queries.size();
			download(folder, type, ping);
			String name = type.toLowerCase();
			assertEquals("request=getproxies&proxytype=" + name + "&timeout=" + ping + "&country=all&ssl=all&anonymity=all",
					queries.get(queries.size() - 1));
			// Filtering by prefix ignores the files saved by earlier passes.
			File[] saved = folder.toFile().listFiles((dir, file) -> file.startsWith(name + "_"));
			assertEquals(1, saved.length);
			// The name is the lower-case type, then date and time fields joined by semicolons and
			// underscores.
			assertTrue(saved[0].getName().matches(name + "_\\d{4};\\d\\d;\\d\\d_\\d\\d;\\d\\d;\\d\\d\\.txt"));
			assertArrayEquals(body, Files.readAllBytes(saved[0].toPath()));
		}
		server.stop(0);
	}

	@Test
	void failedRequestWritesNoFile(@TempDir Path folder) throws Exception {
		HttpServer server = serve(500, new byte[0]);
		// The error message is modal, so the click runs off the test thread; otherwise download's
		// invokeAndWait would never return.
		FutureTask<Void> click = new FutureTask<>(() -> {
			download(folder, "SOCKS5", 300);
			return null;
		});
		new Thread(click).start();
		JOptionPane message = awaitDialogWith(JOptionPane.class);
		EventQueue.invokeAndWait(() -> message.setValue(JOptionPane.OK_OPTION));
		// Rethrows any exception the click raised.
		click.get();
		assertEquals(1, queries.size());
		assertEquals(0, folder.toFile().list().length);
		server.stop(0);
	}

	/** A loopback server that records each query and answers the status and body; Main is pointed at it. */
	private HttpServer serve(int status, byte[] body) throws Exception {
		// Port 0 makes the system pick a free port.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			queries.add(exchange.getRequestURI().getRawQuery());
			// The length -1 sends headers only, so the 500 answer has no body.
			exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		System.setProperty("proxyscrape.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
		return server;
	}

	/** Fills in the window and clicks "Pobierz!"; an exception that leaves the click fails the test. */
	private static void download(Path folder, String type, int ping) throws Exception {
		Container pane = open().getContentPane();
		JButton button = find(pane, JButton.class).get(0);
		// The click is dispatched synchronously, so the button's listener has run by the time
		// invokeAndWait returns.
		EventQueue.invokeAndWait(() -> {
			find(pane, JTextField.class).get(0).setText(folder.toString());
			find(pane, JComboBox.class).get(0).setSelectedItem(type);
			find(pane, JSpinner.class).get(0).setValue(ping);
			button.dispatchEvent(clickOn(button));
		});
	}

	private static Main open() throws Exception {
		AtomicReference<Main> main = new AtomicReference<>();
		EventQueue.invokeAndWait(() -> {
			main.set(new Main());
			main.get().setVisible(true);
		});
		return main.get();
	}

	private static MouseEvent clickOn(Component target) {
		return new MouseEvent(target, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false, MouseEvent.BUTTON1);
	}

	/** Waits for a modal dialog, opened by a click, that shows the given component. */
	private static <T> T awaitDialogWith(Class<T> type) throws Exception {
		List<T> found = new Vector<>();
		// Up to 100 checks 100 ms apart, about ten seconds; if none finds the dialog, get(0)
		// throws and the test fails.
		for (int i = 0; i < 100 && found.isEmpty(); i++) {
			Thread.sleep(100);
			EventQueue.invokeAndWait(() -> List.of(Window.getWindows()).stream()
					.filter(w -> w instanceof JDialog && w.isShowing()).forEach(w -> found.addAll(find((JDialog) w, type))));
		}
		return found.get(0);
	}

	/** The components of exactly that class, however deep. */
	private static <T> List<T> find(Container parent, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component child : parent.getComponents()) {
			// The exact-class match does not count subclasses, and a matched component is not
			// searched inside.
			if (child.getClass() == type) {
				found.add(type.cast(child));
			} else if (child instanceof Container) {
				found.addAll(find((Container) child, type));
			}
		}
		return found;
	}
}
