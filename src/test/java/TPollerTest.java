import static org.junit.Assert.assertFalse;

import java.awt.Frame;

import org.junit.Test;

public class TPollerTest {

	// Job 8: two arguments parse the sample line and show no window.
	@Test
	public void parserCheckShowsNoWindow() {
		TPoller.main(new String[] { "one", "two" });
		for (Frame frame : Frame.getFrames())
			assertFalse(frame.isVisible());
	}
}
