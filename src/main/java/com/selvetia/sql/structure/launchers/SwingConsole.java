/*
 * Shows a Swing window where the user types a JDBC URL, user and password, then runs the migration
 * on a worker thread and streams its status lines into a read-only text area. startConsole builds
 * the window on the event thread and waits until it is shown. Each Migrate click disables the
 * button and starts one run, which gets its connection from createContext, built from whatever the
 * fields hold at that moment. Status lines and exception text reach the area through append, which
 * queues each line on the event thread, so the worker never touches Swing components directly.
 */
package com.selvetia.sql.structure.launchers;

import com.selvetia.sql.structure.Launcher;
import com.selvetia.sql.structure.MigrateStucture;
import com.selvetia.sql.structure.UTILS;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class SwingConsole extends Launcher {

	/**
	 * The fields start from the jdbc.* system properties, or empty if those are unset, and are
	 * package-visible, so the test in this package can fill them and read them.
	 */
	final JTextField url = new JTextField(System.getProperty("jdbc.url", ""), 40);
	final JTextField user = new JTextField(System.getProperty("jdbc.user", ""));
	final JPasswordField password = new JPasswordField(System.getProperty("jdbc.password", ""));
	final JButton migrate = new JButton("Migrate");
	final JTextArea status = new JTextArea(20, 80);

	public SwingConsole(MigrateStucture loadedMs) {
		super(loadedMs);
	}

	@Override
	public MigrateStucture.Context createContext() throws Exception {
		// The password field hands back a char array, which becomes a String for the shared
		// factory; passing append as the listener sends every context status line to the text
		// area.
		return ConsoleLauncher.createContext(url.getText(), user.getText(), new String(password.getPassword()), this::append);
	}

	private void append(String line) {
		// Runs on the worker thread, so the text area is changed only inside invokeLater; each
		// call adds one line followed by a newline.
		SwingUtilities.invokeLater(() -> status.append(line + "\n"));
	}

	@Override
	public void startConsole() throws Exception {
		// invokeAndWait returns only after the frame is visible, so a caller can click Migrate as
		// soon as startConsole returns.
		SwingUtilities.invokeAndWait(() -> {
			JFrame frame = new JFrame("Create the ERP database structure");
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			JPanel fields = new JPanel(new GridLayout(0, 2));
			fields.add(new JLabel("JDBC URL"));
			fields.add(url);
			fields.add(new JLabel("User"));
			fields.add(user);
			fields.add(new JLabel("Password"));
			fields.add(password);
			fields.add(migrate);
			migrate.addActionListener(e -> startMigration());
			status.setEditable(false);
			frame.add(fields, BorderLayout.NORTH);
			frame.add(new JScrollPane(status), BorderLayout.CENTER);
			frame.pack();
			frame.setVisible(true);
		});
	}

	/**
	 * Runs off the event thread; the button stays disabled until the run ends.
	 */
	private void startMigration() {
		// Disabled on the event thread before the worker starts, so a second click cannot start a
		// parallel run on the same fields.
		migrate.setEnabled(false);
		new Thread(() -> {
			try {
				executeMigration();
			} catch (Exception e) {
				// Any exception from the run, a failed connection included, is shown as text in
				// the status area instead of ending the thread silently.
				append(UTILS.printException(e));
			} finally {
				// In finally, so the button comes back after a failure too, and on the event
				// thread, like every other Swing change here.
				SwingUtilities.invokeLater(() -> migrate.setEnabled(true));
			}
		}).start();
	}
}
