/*
 * Checks the card window in two ways. ExaltedWindow.main renders a card to a PNG, and its size and
 * bar pixels are read back. A real launch is also held on the card by a server that accepts the
 * updater's connection but never answers. Robot then drags the card by 100 px each way and clicks
 * its close cross, which must end the launcher with code 0.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class ExaltedWindowTest
{
	@Test
	void mainDrawsTheCardWithItsBar() throws Exception
	{
		Path png = Path.of("target", "card.png");
		// The arguments are the output file, the card's text and the bar's percent.
		ExaltedWindow.main(new String[]{ png.toString(), "Downloading...", "40" });
		BufferedImage card = ImageIO.read(png.toFile());
		assertEquals(440, card.getWidth());
		assertEquals(140, card.getHeight());
		// The bar's track runs 282 px from x 128, 6 px from y 96; 40% of it is gold.
		assertTrue(new Color(card.getRGB(200, 99)).getRed() > 0xB0);
		assertEquals(new Color(0x34, 0x2F, 0x27), new Color(card.getRGB(300, 99)));
	}

	/** The start opens the card and runs the updater; the card is dragged, then closed by its cross. */
	@Test
	void theCardOpensOnStartIsDraggedAndClosesOnItsCross() throws Exception
	{
		// A non-null icon means /badge.png is on the classpath.
		assertNotNull(ExaltedWindow.icon(64), "no /badge.png");
		// A server that takes the updater's request and never answers keeps the card up.
		try (ServerSocket server = new ServerSocket(ExaltedUpdater.CLIENT_API_PORT, 50,
				InetAddress.getLoopbackAddress());
			Launch launch = new Launch(Launch.freshHome("window"), "ExaltedStart"))
		{
			// accept gives up after 30 s if the updater never connects, and the test fails.
			server.setSoTimeout(30_000);
			try (Socket updater = server.accept())
			{
				launch.awaitLog("[log] updater 3 [--host, 127.0.0.1]");
				// Gives the card time to appear before Robot acts on it.
				Thread.sleep(1000);
				// The card is centred, and the cross is at (416, 20) on it.
				Point centre = GraphicsEnvironment.getLocalGraphicsEnvironment().getCenterPoint();
				// The card is 440 by 140, so half of each is taken from the centre to reach its
				// top-left corner.
				int x = centre.x - 220;
				int y = centre.y - 70;
				Robot robot = new Robot();
				robot.setAutoDelay(100);
				// Pressing 30,10 into the card and releasing at 130,110 moves the card 100 px
				// right and 100 px down.
				robot.mouseMove(x + 30, y + 10);
				robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
				robot.mouseMove(x + 80, y + 60);
				robot.mouseMove(x + 130, y + 110);
				robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
				// The cross, at 416,20 on the card, now sits 100 px further along each axis.
				robot.mouseMove(x + 100 + 416, y + 100 + 20);
				robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
				robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
				assertEquals(0, launch.exitCode());
			}
		}
	}
}
