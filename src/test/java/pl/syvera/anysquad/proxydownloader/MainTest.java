package pl.syvera.anysquad.proxydownloader;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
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

class MainTest {

	@AfterEach
	void closeWindows() throws Exception {
		EventQueue.invokeAndWait(() -> Arrays.stream(Window.getWindows()).forEach(Window::dispose));
	}

	@Test
	void mainOpensTheWindow() throws Exception {
		Main.main(new String[0]);
		AtomicReference<Main> shown = new AtomicReference<>();
		EventQueue.invokeAndWait(() -> Arrays.stream(Frame.getFrames())
				.filter(f -> f instanceof Main && f.isVisible()).forEach(f -> shown.set((Main) f)));
		Container pane = shown.get().getContentPane();
		assertEquals(1, find(pane, JTextField.class).size());
		JComboBox<?> combo = find(pane, JComboBox.class).get(0);
		List<Object> items = new ArrayList<>();
		for (int i = 0; i < combo.getItemCount(); i++) {
			items.add(combo.getItemAt(i));
		}
		assertEquals(List.of("HTTP", "SOCKS4", "SOCKS5"), items);
		assertEquals(1000, find(pane, JSpinner.class).get(0).getValue());
		assertEquals("Pobierz!", find(pane, JButton.class).get(0).getText());
	}

	@Test
	void clickOnTheFieldChoosesAFolder(@TempDir Path folder) throws Exception {
		JTextField field = find(open().getContentPane(), JTextField.class).get(0);

		click(field);
		JFileChooser chooser = find(awaitDialog(JFileChooser.class), JFileChooser.class).get(0);
		assertEquals(JFileChooser.DIRECTORIES_ONLY, chooser.getFileSelectionMode());
		EventQueue.invokeAndWait(() -> {
			chooser.setSelectedFile(folder.toFile());
			chooser.approveSelection();
		});
		EventQueue.invokeAndWait(() -> {});
		assertEquals(folder.toString(), field.getText());

		click(field);
		JFileChooser second = find(awaitDialog(JFileChooser.class), JFileChooser.class).get(0);
		EventQueue.invokeAndWait(second::cancelSelection);
		JOptionPane message = find(awaitDialog(JOptionPane.class), JOptionPane.class).get(0);
		assertEquals("Anulowano wybieranie pliku!", message.getMessage());
		assertEquals(folder.toString(), field.getText());
	}

	/** Creates and shows the window on the event thread, as main does. */
	static Main open() throws Exception {
		AtomicReference<Main> main = new AtomicReference<>();
		EventQueue.invokeAndWait(() -> {
			main.set(new Main());
			main.get().setVisible(true);
		});
		return main.get();
	}

	/** Sends a real click, later on the event thread, so that a modal dialog it opens does not block the test. */
	static void click(Component target) {
		EventQueue.invokeLater(() -> target.dispatchEvent(new MouseEvent(target, MouseEvent.MOUSE_CLICKED,
				System.currentTimeMillis(), 0, 1, 1, 1, false, MouseEvent.BUTTON1)));
	}

	private static JDialog awaitDialog(Class<? extends Component> holding) throws Exception {
		for (int i = 0; i < 100; i++) {
			AtomicReference<JDialog> open = new AtomicReference<>();
			EventQueue.invokeAndWait(() -> Arrays.stream(Window.getWindows())
					.filter(w -> w instanceof JDialog && w.isShowing() && !find((JDialog) w, holding).isEmpty())
					.forEach(w -> open.set((JDialog) w)));
			if (open.get() != null) {
				return open.get();
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no dialog with a " + holding.getSimpleName() + " opened");
	}

	static <T> List<T> find(Container parent, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component child : parent.getComponents()) {
			if (child.getClass() == type) {
				found.add(type.cast(child));
			} else if (child instanceof Container) {
				found.addAll(find((Container) child, type));
			}
		}
		return found;
	}
}
