/*
 * Swing window that downloads a proxy list from an HTTP API and saves it as a timestamped text
 * file in a folder the user picks. Clicking the read-only text field opens a folder chooser that
 * fills in the path. The combo box sets the proxy type and the spinner sets the timeout value. The
 * download button reads all three fields at click time and builds both the query URL and the
 * output path from them. It then hands both to downloadUsingNIO, which streams the response into
 * the file.
 */
package pl.syvera.anysquad.proxydownloader;

import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EmptyBorder;

public class Main extends JFrame {

	private static final long serialVersionUID = 1L;
	/**
	 * Manual layout container; every component below is positioned by absolute pixel bounds.
	 */
	private JPanel contentPane;
	/**
	 * Holds the chosen folder path; the button appends the file name to this text after a slash.
	 */
	private JTextField textField;
	private JComboBox comboBox;
	/**
	 * Its value is inserted as the timeout query parameter without conversion.
	 */
	private JSpinner spinner;
	// Base address of the proxy-list API; -Dproxyscrape.url=... points the program at another server.
	private String apiUrl = System.getProperty("proxyscrape.url", "https://api.proxyscrape.com/");

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// Builds and shows the frame on the Swing event dispatch thread, where Swing components
		// are meant to be created.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					Main frame = new Main();
					frame.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public Main() {
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setBounds(100, 100, 527, 310);
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPane);
		// Null layout means setBounds alone decides each component's position and size.
		contentPane.setLayout(null);
		
		JButton btnNewButton = new JButton("Pobierz!");
		// The listener reads comboBox and spinner only when clicked, so it works even though those
		// fields are assigned later in this constructor.
		btnNewButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent arg0) {
				// The three branches differ only in the proxytype value and the file-name prefix.
				// Since the combo box holds exactly these three strings, one branch runs per
				// click.
				if(comboBox.getSelectedItem().equals("HTTP")) {
					try {
						// Semicolons replace colons in the timestamp, giving names like
						// http_yyyy;MM;dd_HH;mm;ss.txt.
						DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy;MM;dd_HH;mm;ss");
						LocalDateTime now = LocalDateTime.now();
						// With HTTP selected and a spinner value of 1000, the query is apiUrl
						// followed by
						// ?request=getproxies&proxytype=http&timeout=1000&country=all&ssl=all&anonymity=all.
						downloadUsingNIO(apiUrl + "?request=getproxies&proxytype=http&timeout=" + spinner.getValue() + "&country=all&ssl=all&anonymity=all", textField.getText() + "/http_" + dtf.format(now) + ".txt");
						
					} catch (IOException e) {
						e.printStackTrace();
						// Shows the IOException message to the user in a dialog.
						JOptionPane.showMessageDialog(null, "Nie udało się pobrać listy!\n" + e.getMessage());
					}
				} else if(comboBox.getSelectedItem().equals("SOCKS4")) {
					try {
						DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy;MM;dd_HH;mm;ss");
						LocalDateTime now = LocalDateTime.now();
						downloadUsingNIO(apiUrl + "?request=getproxies&proxytype=socks4&timeout=" + spinner.getValue() + "&country=all&ssl=all&anonymity=all", textField.getText() + "/socks4_" + dtf.format(now) + ".txt");
						
					} catch (IOException e) {
						e.printStackTrace();
						JOptionPane.showMessageDialog(null, "Nie udało się pobrać listy!\n" + e.getMessage());
					}
				} else if(comboBox.getSelectedItem().equals("SOCKS5")) {
					try {
						DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy;MM;dd_HH;mm;ss");
						LocalDateTime now = LocalDateTime.now();
						downloadUsingNIO(apiUrl + "?request=getproxies&proxytype=socks5&timeout=" + spinner.getValue() + "&country=all&ssl=all&anonymity=all", textField.getText() + "/socks5_" + dtf.format(now) + ".txt");
						
					} catch (IOException e) {
						e.printStackTrace();
						JOptionPane.showMessageDialog(null, "Nie udało się pobrać listy!\n" + e.getMessage());
					}
				}
			}
		});
		btnNewButton.setFont(new Font("Tahoma", Font.BOLD, 15));
		btnNewButton.setBounds(181, 209, 135, 39);
		contentPane.add(btnNewButton);
		
		spinner = new JSpinner();
		spinner.setFont(new Font("Tahoma", Font.BOLD, 15));
		// Starts at 1000 with a step of 1 and no minimum or maximum.
		spinner.setModel(new SpinnerNumberModel(new Integer(1000), null, null, new Integer(1)));
		spinner.setBounds(132, 145, 97, 26);
		contentPane.add(spinner);
		
		JLabel lblNewLabel = new JLabel("MAX PING:");
		lblNewLabel.setFont(new Font("Tahoma", Font.BOLD, 15));
		lblNewLabel.setBounds(20, 143, 102, 26);
		contentPane.add(lblNewLabel);
		
		textField = new JTextField();
		// Not editable, so the path can only be set through the chooser dialog below.
		textField.setEditable(false);
		textField.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent arg0) {
				JFileChooser fileChooser = new JFileChooser();
				// Restricting the chooser to directories means the selected path is a folder, to
				// which the button adds a file name.
				fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				
				int result = fileChooser.showOpenDialog(null);
				
				// Cancel and error both show the cancel message.
				if(result == JFileChooser.APPROVE_OPTION) {
					File selectedFile = fileChooser.getSelectedFile();
					textField.setText(selectedFile.getPath());
				} else {
					JOptionPane.showMessageDialog(null, "Anulowano wybieranie pliku!");
				}
			}
		});
		textField.setBounds(155, 42, 302, 26);
		contentPane.add(textField);
		textField.setColumns(10);
		
		JLabel lblLokalizacjaZapisu = new JLabel("SAVE LOCATION:");
		lblLokalizacjaZapisu.setFont(new Font("Tahoma", Font.BOLD, 15));
		lblLokalizacjaZapisu.setBounds(20, 40, 135, 26);
		contentPane.add(lblLokalizacjaZapisu);
		
		JLabel lblTyp = new JLabel("SOCKS TYPE:");
		lblTyp.setFont(new Font("Tahoma", Font.BOLD, 15));
		lblTyp.setBounds(20, 92, 102, 26);
		contentPane.add(lblTyp);
		
		comboBox = new JComboBox();
		comboBox.setFont(new Font("Tahoma", Font.BOLD, 15));
		comboBox.addItem("HTTP");
		comboBox.addItem("SOCKS4");
		comboBox.addItem("SOCKS5");
		comboBox.setBounds(132, 97, 97, 20);
		contentPane.add(comboBox);
	}

	/**
	 * Opens the URL stream and writes it to the file from position 0. A Long.MAX_VALUE count means
	 * the call sets no practical size limit. FileOutputStream replaces any existing file, and
	 * try-with-resources closes both channels even if the transfer throws.
	 */
	private static void downloadUsingNIO(String strUrl, String file) throws IOException {
	  URL url = new URL(strUrl);
	  try (ReadableByteChannel rbc = Channels.newChannel(url.openStream());
	       FileOutputStream fos = new FileOutputStream(file)) {
	    fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
	  }
	}
}
