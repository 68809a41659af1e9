/*
 * Polls a server-listing address over HTTP on a fixed delay and shows the busiest server's player
 * count in a small window, coloured by how many players it found. The delay constructor builds the
 * window and then calls run on the same thread, so it never returns while polling goes on. run
 * gathers the listing lines that begin with "-h" and passes them to determineStatus.
 * determineStatus returns a colour constant and also sets the shared fields maxPlayers and wait,
 * which run then reads to pick the label and title text. Errors are kept in memory and written out
 * to a log file.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class TPoller extends JFrame implements Runnable {

	/**
	 * Milliseconds passed to Thread.sleep, so the default is one poll a minute.
	 */
	public static final int				POLL_DELAY			= 60000;
	/**
	 * Taken from the "metaserver" system property when it is set, otherwise the built-in default.
	 */
	public static final String			METASERVER_ADDRESS	= System.getProperty("metaserver", "http://metaserver.us.netrek.org:3521");
	/**
	 * Distinct values matched by the colour switch in run; only their difference matters.
	 */
	public static final int				RED_ALERT			= 1010101;
	public static final int				YELLOW_ALERT		= 2020202;
	public static final int				GREEN_ALERT			= 3030303;
	public static final int				ORANGE_ALERT		= 4040404;
	public static final int				BLUE_ALERT			= 5050505;

	private int							myDelay;
	private int							maxPlayers;
	private boolean						run					= true;
	private boolean						wait				= false;
	private JPanel						myPanel				= new JPanel();
	private JLabel						playerCount;
	private boolean						debug				= false;

	private String						inactiveMessage		= "Not Connected";
	/**
	 * Grows for the life of the object; each write rewrites the whole list to filePath.
	 */
	private List<String>				errorLog			= new ArrayList<String>();
	private String						path				= "C:/Netrek_Errors/";
	/**
	 * Fixed once per instance from the creation time, so every error from one run goes to the same
	 * file, which FileWriter overwrites each time.
	 */
	private String						filePath			= path + "ErrorLog_" + System.currentTimeMillis() + "_.txt";

	/**
	 * Builds no window; main uses it only to call determineStatus on a sample line.
	 */
	public TPoller() {

	}

	public TPoller(int delay) {
		myDelay = delay;
		myPanel.setBackground(Color.BLUE);
		maxPlayers = -1;
		this.add(myPanel);
		playerCount = new JLabel(inactiveMessage);
		myPanel.add(playerCount);
		this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension mySize = new Dimension(150, 60);

		// bottom-right:
		this.setLocation(screenSize.width - mySize.width, screenSize.height - (int) (mySize.height * 1.5));

		this.setSize(mySize);
		this.setVisible(true);
		// run loops while run is true and nothing sets it false, so the constructor does not
		// return here.
		run();
	}

	@Override
	public void run() {
		while (run) {
			try {
				// Reset on every poll so that a listing with no servers shows the inactive message
				// rather than an old count.
				maxPlayers = -1;
				URL meta = new URL(METASERVER_ADDRESS);
				HttpURLConnection huc = (HttpURLConnection) meta.openConnection();
				huc.setRequestMethod("GET");
				huc.connect();
				BufferedReader reader = new BufferedReader(new InputStreamReader(huc.getInputStream()));

				List<String> servers = new ArrayList<String>();
				String data = reader.readLine();
				while (data != null) {

					// If we find the address, read till no more and then close
					// the connection
					if (data.startsWith("-h")) {
						servers.add(data);
					}

					// A line ending in "it!" closes the listing, and reading stops there even if
					// more lines follow.
					if (data.endsWith("it!")) {
						huc.disconnect();
						data = null;
					} else {
						data = reader.readLine();
					}
				}
				// Closed also when the listing ends without the "it!" line.
				reader.close();
				// status:
				int alertStatus = determineStatus(servers);
				// set color based on the returned integer:
				switch (alertStatus) {
					case RED_ALERT:
						myPanel.setBackground(Color.RED);
						break;
					case YELLOW_ALERT:
						myPanel.setBackground(Color.YELLOW);
						break;
					case GREEN_ALERT:
						myPanel.setBackground(Color.GREEN);
						break;
					case ORANGE_ALERT:
						myPanel.setBackground(Color.ORANGE);
						break;
					case BLUE_ALERT:
						myPanel.setBackground(Color.BLUE);
						break;
				}//end status switch
				// set text:
				if (maxPlayers >= 0) {
					if (!wait) {
						playerCount.setText("T-Status: " + maxPlayers + " Players");
						setTitle(maxPlayers + " players");
					} else {
						playerCount.setText("Wait Queue: " + maxPlayers + " Players");
						setTitle("Wait Queue " + maxPlayers + " Players");
					}
				} else {
					playerCount.setText(inactiveMessage);
					setTitle("No information");
				}
				// Cleared after each poll because determineStatus only ever sets it true.
				wait = false;
			} catch (Exception e) {
				// Also catches a NoSuchElementException from determineStatus when a server line
				// has fewer than six tokens.
				errorLog.add("ERROR: " + e.getMessage());

				new File(path).mkdirs();
				try {
					PrintWriter pwriter = new PrintWriter(new FileWriter(new File(filePath)));
					for (int j = 0; j < errorLog.size(); j++) {
						pwriter.println(errorLog.get(j));
					}
					pwriter.close();
				} catch (Exception exception) {
					exception.printStackTrace();
				}
				e.printStackTrace();
			}
			// The delay holds after a failed poll as after a good one.
			try {
				Thread.sleep(myDelay);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}// end run

	/**
	 * Method for determining the status of the game based on how many players
	 * are on the server(s)
	 * 
	 * @param servers metaserver lines, one per server
	 * @return one of the alert constants
	 */
	private int determineStatus(List<String> servers) {
		int returnValue = RED_ALERT;
		for (int i = 0; i < servers.size(); i++) {
			if (debug)
				System.out.println(servers.get(i));
			// Example from main: in "-h host -p 2592 0 Wait queue: 2 ...", the sixth token is
			// "Wait", "queue:" is skipped and "2" becomes maxPlayers with wait set.
			StringTokenizer tokenizer = new StringTokenizer(servers.get(i));
			String token = null;
			for (int j = 0; j <= 5; j++) {
				token = tokenizer.nextToken().trim();
			}
			// the sixth column holds the player count or a status word:
			if (token.equals("Nobody")) {
				token = "0";
			} else if (token.equals("*")) {
				token = "0";
			} else if (token.equals("OPEN:")) {
				token = tokenizer.nextToken().trim();
			} else if (token.equals("Wait")) {
				token = tokenizer.nextToken();
				token = tokenizer.nextToken().trim();
				maxPlayers = new Integer(token);
				wait = true;
				returnValue = GREEN_ALERT;
				if (debug)
					System.out.println("");
				return returnValue;
			}
			try {
				int numPlayers = new Integer(token);
				// maxPlayers keeps the largest count seen across servers, not their sum; for
				// counts 3, 9 and 6 it ends at 9.
				if (numPlayers > maxPlayers) {
					maxPlayers = numPlayers;
				}

				// Eight or more players gives green. Five to seven gives yellow only while the
				// result is still red, so yellow never replaces green or orange. Four or fewer
				// leaves the result as it was.
				if (numPlayers >= 8) {
					returnValue = GREEN_ALERT;
				} else if (numPlayers > 4 && numPlayers < 8 && returnValue == RED_ALERT) {
					returnValue = YELLOW_ALERT;
				}
			} catch (NumberFormatException nfe) {
				System.out.println("NF Exception on: " + token);
				System.out.println(servers.get(i));
				// A later server with eight or more players can still turn this orange into green.
				returnValue = ORANGE_ALERT;

				errorLog.add("NF Exception on: " + token);
				errorLog.add(servers.get(i));

				new File(path).mkdirs();
				try {
					PrintWriter pwriter = new PrintWriter(new FileWriter(new File(filePath)));
					for (int j = 0; j < errorLog.size(); j++) {
						pwriter.println(errorLog.get(j));
					}
					pwriter.close();
				} catch (Exception exception) {
					exception.printStackTrace();
				}
			}
		}
		if (debug)
			System.out.println("");
		return returnValue;
	}

	public static void main(String[] args) {
		if (args.length == 0)
			new TPoller(POLL_DELAY);
		else if (args.length == 1)
			new TPoller(new Integer(args[0]));
		else if (args.length == 2) {
			TPoller poll = new TPoller();
			List<String> servers = new ArrayList<String>();
			servers.add("-h pickled.netrek.org                   -p 2592    0  Wait queue: 2     T R   B");
			poll.determineStatus(servers);
		}
	}
}//end TPoller
