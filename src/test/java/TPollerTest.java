import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Frame;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class TPollerTest {

	private static Path		listing;
	private static Process	metaServer;
	private static TPoller	poller;

	// Starts the metaserver stand-in as the README does, and a poller pointed at it; polls fail until it listens.
	@BeforeClass
	public static void startMetaServer() throws Exception {
		int port = freePort();
		listing = Files.createTempFile("listing", ".txt");
		metaServer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/MetaServer.java",
				"" + port, listing.toString()).inheritIO().start();
		System.setProperty("metaserver", "http://localhost:" + port);
		poller = start("100");
	}

	@AfterClass
	public static void stopMetaServer() {
		metaServer.destroy();
	}

	// The highest count over the "-h" lines and its colour; nothing after "it!" is read.
	@Test
	public void playerCountAndColour() throws Exception {
		expect(line("OPEN: 4") + line("Nobody") + line("*") + "That's it!\n" + line("20"), Color.RED,
				"T-Status: 4 Players", "4 players");
		expect(line("5") + line("*"), Color.YELLOW, "T-Status: 5 Players", "5 players");
		expect(line("8") + line("7"), Color.GREEN, "T-Status: 8 Players", "8 players");
	}

	// A wait-queue line, then a poll without it.
	@Test
	public void waitQueue() throws Exception {
		expect(line("3") + line("Wait queue: 2"), Color.GREEN, "Wait Queue: 2 Players", "Wait Queue 2 Players");
		expect(line("3"), Color.RED, "T-Status: 3 Players", "3 players");
	}

	// A listing with no "-h" line.
	@Test
	public void noServers() throws Exception {
		expect("Server listing\n", Color.RED, "Not Connected", "No information");
	}

	// An unreadable count sets orange, which a later count of 6 doesn't replace, and is logged.
	@Test
	public void unreadableCount() throws Exception {
		expect(line("full") + line("6"), Color.ORANGE, "T-Status: 6 Players", "6 players");
		assertTrue(log(poller).contains("NF Exception on: full\n" + line("full")));
	}

	// Two arguments parse the sample line and show no window.
	@Test
	public void parserCheckShowsNoWindow() {
		TPoller.main(new String[] { "one", "two" });
		for (Frame frame : Frame.getFrames())
			assertTrue(frame == poller || !frame.isVisible());
	}

	// Runs the program with these arguments and returns the window it opens.
	static TPoller start(String... args) throws Exception {
		List<Frame> before = Arrays.asList(Frame.getFrames());
		Thread thread = new Thread(() -> TPoller.main(args));
		thread.setDaemon(true);
		thread.start();
		for (int i = 0; i < 100; i++) {
			for (Frame frame : Frame.getFrames())
				if (frame.isShowing() && !before.contains(frame))
					return (TPoller) frame;
			Thread.sleep(100);
		}
		throw new AssertionError("no window opened");
	}

	// The window's colour, label and title, as one line.
	static String shown(TPoller window) {
		JPanel panel = (JPanel) window.getContentPane().getComponent(0);
		return panel.getBackground() + " " + ((JLabel) panel.getComponent(0)).getText() + " / " + window.getTitle();
	}

	static String log(TPoller window) throws Exception {
		Field filePath = TPoller.class.getDeclaredField("filePath");
		filePath.setAccessible(true);
		return Files.readString(Path.of((String) filePath.get(window)));
	}

	static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	private static String line(String count) {
		return "-h host.example.org   -p 2592   0  " + count + "   B\n";
	}

	// Serves the listing and waits for a poll to show the colour, label and title.
	private static void expect(String servers, Color color, String label, String title) throws Exception {
		Files.writeString(listing, servers + "That's it!\n");
		String wanted = color + " " + label + " / " + title, shown = null;
		for (int i = 0; i < 100 && !wanted.equals(shown); i++) {
			Thread.sleep(100);
			shown = shown(poller);
		}
		assertEquals(wanted, shown);
	}
}
