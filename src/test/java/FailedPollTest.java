import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;

import org.junit.BeforeClass;
import org.junit.Test;

// Runs in its own JVM (surefire's reuseForks is off), with the metaserver at a port of this machine where nothing listens.
public class FailedPollTest {

	@BeforeClass
	public static void closedMetaServer() throws Exception {
		System.setProperty("metaserver", "http://localhost:" + TPollerTest.freePort());
	}

	// No argument: a 150x60 window at the bottom-right, blue and "Not Connected"; the next poll is a minute away.
	@Test
	public void defaultDelay() throws Exception {
		TPoller window = TPollerTest.start();
		Thread.sleep(1500);
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		assertEquals(new Dimension(150, 60), window.getSize());
		assertEquals(new Point(screen.width - 150, screen.height - 90), window.getLocation());
		assertEquals(Color.BLUE + " Not Connected / ", TPollerTest.shown(window));
		assertEquals(1, errors(window));
	}

	// One argument is the delay, which holds after each failed poll.
	@Test
	public void failedPollWaitsTheDelay() throws Exception {
		long begin = System.currentTimeMillis();
		TPoller window = TPollerTest.start("200");
		Thread.sleep(2000);
		int errors = errors(window);
		long delays = (System.currentTimeMillis() - begin) / 200;
		assertTrue(errors + " failed polls in " + delays + " delays", errors >= 3 && errors <= 2 * delays);
	}

	private static int errors(TPoller window) throws Exception {
		return TPollerTest.log(window).split("ERROR: ", -1).length - 1;
	}
}
