/*
 * Drives the real window: press fills the fields and clicks Migrate on the event thread, then
 * polls for up to 30 seconds until the button is enabled again and the expected text appears. The
 * first press migrates a fresh database. The second uses an empty URL, so DriverManager fails, and
 * the test checks that the error is shown and the window stays usable.
 */
package com.selvetia.sql.structure.launchers;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selvetia.sql.structure.MigrateStucture;
import com.selvetia.sql.structure.PgTestDatabase;
import com.selvetia.sql.structure.UTILS;

import java.sql.Connection;
import java.util.ServiceLoader;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * Needs a display: .ci/run runs the tests under xvfb-run.
 */
class SwingConsoleTest {

	private static void press(SwingConsole console, String url, String expected) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			console.url.setText(url);
			console.user.setText("postgres");
			console.status.setText("");
			console.migrate.doClick();
		});
		// Polls because the run happens on its own thread; the status text is cleared before the
		// click, so old output cannot satisfy the check.
		long deadline = System.currentTimeMillis() + 30000;
		while (!(console.migrate.isEnabled() && console.status.getText().contains(expected)) && System.currentTimeMillis() < deadline) {
			Thread.sleep(100);
		}
		assertTrue(console.migrate.isEnabled(), console.status.getText());
		assertTrue(console.status.getText().contains(expected), console.status.getText());
	}

	@Test
	void migratesFromTheWindowAndStaysUsableAfterAnError() throws Exception {
		// Takes the first MigrateStucture provider from ServiceLoader, as a packaged run would.
		SwingConsole console = new SwingConsole(ServiceLoader.load(MigrateStucture.class).findFirst().get());
		console.startConsole();
		try (PgTestDatabase db = new PgTestDatabase()) {
			press(console, db.url, "Number of scripts executed");
			try (Connection con = db.connect()) {
				assertTrue(UTILS.checkIFTableExists(con, "TOTAL", "FIRME"));
			}
			press(console, "", "No suitable driver found");
		}
	}
}
