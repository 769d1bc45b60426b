import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

/**
 * The updater's window: badge, status line and progress bar, plus its
 * dialogs.
 *
 * Undecorated and dragged by hand, except on mac where the system frame is
 * used. The indeterminate sweep is computed from the clock; a timer only
 * repaints it.
 */
final class ExaltedWindow
{
	private static final int CARD_WIDTH = 440;
	private static final int CARD_HEIGHT = 140;
	private static final int ARC = 22;

	/** Card colours. */
	private static final Color CARD_TOP = new Color(0x24, 0x21, 0x1C);
	private static final Color CARD_BOTTOM = new Color(0x16, 0x14, 0x11);
	private static final Color EDGE = new Color(0x4A, 0x3F, 0x2C);
	private static final Color TITLE = new Color(0xF4, 0xEA, 0xD5);
	private static final Color TEXT = new Color(0xB9, 0xAE, 0x97);
	private static final Color TRACK = new Color(0x34, 0x2F, 0x27);
	/** Progress bar gradient. */
	private static final Color GOLD_LIGHT = new Color(0xF1, 0xC7, 0x5B);
	private static final Color GOLD_DARK = new Color(0xC4, 0x8B, 0x2C);

	/** The badge, decoded once per process. */
	private static BufferedImage badge;

	static final String NAME = "game-site.example";

	private final JFrame frame = new JFrame(NAME);
	private final Card card = new Card();

	private ExaltedWindow()
	{
	}

	/** Build and show the window on the Swing thread. */
	static ExaltedWindow open()
	{
		ExaltedWindow window = new ExaltedWindow();
		// onSwing waits, so open returns only after build has run and card.animation is set.
		onSwing(new Runnable()
		{
			@Override
			public void run()
			{
				useSystemLook();
				window.build();
			}
		});
		return window;
	}

	private void build()
	{
		// Closing the window ends the whole process, including the updater thread.
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setResizable(false);
		if (mac())
		{
			// The system's own frame with a transparent title bar; the card
			// fills it edge to edge.
			frame.getRootPane().putClientProperty("apple.awt.fullWindowContent", Boolean.TRUE);
			frame.getRootPane().putClientProperty("apple.awt.transparentTitleBar", Boolean.TRUE);
			frame.getRootPane().putClientProperty("apple.awt.windowTitleVisible", Boolean.FALSE);
			card.rounded = false;
			card.nativeFrame = true;
		}
		else
		{
			frame.setUndecorated(true);
			// Round the corners only where per-pixel translucency is
			// supported; otherwise the card is opaque and square.
			GraphicsDevice device = GraphicsEnvironment.getLocalGraphicsEnvironment()
				.getDefaultScreenDevice();
			card.rounded = device.isWindowTranslucencySupported(
				GraphicsDevice.WindowTranslucency.PERPIXEL_TRANSLUCENT);
			if (card.rounded)
			{
				// A fully transparent frame background is needed for the cleared corners to show
				// through.
				frame.setBackground(new Color(0, 0, 0, 0));
			}
		}
		// The card is non-opaque only when rounded, so Swing does not fill the corners that
		// paintComponent clears.
		card.setOpaque(!card.rounded);
		card.setPreferredSize(new Dimension(CARD_WIDTH, CARD_HEIGHT));
		frame.setContentPane(card);
		frame.pack();
		frame.setLocationRelativeTo(null);

		applyIcons(frame);

		MouseAdapter drag = new MouseAdapter()
		{
			// This is the press point inside the card. Keeping it under the cursor means a press
			// at (30, 10) with the cursor at screen (500, 300) puts the frame at (470, 290).
			private int pressX, pressY;

			@Override
			public void mousePressed(MouseEvent e)
			{
				pressX = e.getX();
				pressY = e.getY();
			}

			@Override
			public void mouseDragged(MouseEvent e)
			{
				frame.setLocation(e.getXOnScreen() - pressX, e.getYOnScreen() - pressY);
			}

			@Override
			public void mouseClicked(MouseEvent e)
			{
				// With the native frame, the system's close button is used
				// instead.
				if (!card.nativeFrame && card.overClose(e.getX(), e.getY()))
				{
					System.exit(0);
				}
			}
		};
		card.addMouseListener(drag);
		card.addMouseMotionListener(drag);

		// 33 ms gives about 30 repaints a second.
		card.animation = new Timer(33, e ->
		{
			// Only the live bar moves on its own. A determinate bar's width
			// is already exact.
			if (card.percent < 0)
			{
				card.repaint();
			}
		});
		card.animation.start();
		frame.setVisible(true);
	}

	void status(String text, int percent)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				// A null text keeps the current line, which is how progress-only updates arrive.
				if (text != null)
				{
					card.status = text;
				}
				card.percent = percent;
				card.repaint();
			}
		});
	}

	/** Stop the animation and dispose the window. */
	void close()
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				if (card.animation != null)
				{
					card.animation.stop();
				}
				frame.dispose();
			}
		});
	}

	/** Show a blocking option dialog and return the chosen index, or -1. */
	int ask(final String message, final String[] options, final int type)
	{
		// The array lets the runnable hand back its result. It stays -1 if the wait is
		// interrupted, and the dialog also returns -1 when closed.
		final int[] choice = { -1 };
		onSwing(new Runnable()
		{
			@Override
			public void run()
			{
				// After close() the frame is disposed, so the dialog centres on the screen
				// instead.
				Component parent = frame.isDisplayable() ? frame : null;
				choice[0] = JOptionPane.showOptionDialog(parent, message, NAME,
					JOptionPane.DEFAULT_OPTION, type, icon(64), options, options[0]);
			}
		});
		return choice[0];
	}

	void fail(String message)
	{
		failure(frame, message);
	}

	/** Report a fatal error with the log's path and offer to open its folder. */
	static void failure(final JFrame parent, final String message)
	{
		final String text = message + "\n\nA log was saved to:\n"
			+ ExaltedLog.path() + "\n\n"
			+ "Please send this file to us on Discord or at game-site.example/support.";
		onSwing(new Runnable()
		{
			@Override
			public void run()
			{
				useSystemLook();
				String[] options = { "Open logs folder", "Close" };
				int choice = JOptionPane.showOptionDialog(
					parent != null && parent.isDisplayable() ? parent : null,
					text, "Exalted could not start", JOptionPane.DEFAULT_OPTION,
					JOptionPane.ERROR_MESSAGE, icon(64), options, options[0]);
				if (choice == 0)
				{
					openLogs();
				}
			}
		});
	}

	/** Show the folder, or the path when nothing will open one for us. */
	static void openLogs()
	{
		try
		{
			Desktop.getDesktop().open(ExaltedLog.DIRECTORY);
		}
		catch (Exception | Error e)
		{
			// This is the fallback when Desktop is unsupported or refuses to open the folder.
			JOptionPane.showMessageDialog(null, "The log is at:\n" + ExaltedLog.path(),
				NAME, JOptionPane.INFORMATION_MESSAGE, icon(64));
		}
	}

	/** Set the badge as window and taskbar icon, at sizes from 16 to 512. */
	static void applyIcons(Window window)
	{
		BufferedImage source = badge();
		if (source == null)
		{
			return;
		}
		List<Image> sizes = new ArrayList<>();
		for (int size : new int[]{ 16, 20, 24, 32, 40, 48, 64, 128, 256, 512 })
		{
			sizes.add(scaled(source, size));
		}
		if (window != null)
		{
			window.setIconImages(sizes);
		}
		// The JDK's own API for the dock and taskbar. Reflection keeps this
		// class loadable on a platform without java.awt.Taskbar.
		try
		{
			Class<?> taskbar = Class.forName("java.awt.Taskbar");
			// A supported taskbar can still reject setIconImage, which lands in the catch below.
			if ((Boolean) taskbar.getMethod("isTaskbarSupported").invoke(null))
			{
				Object bar = taskbar.getMethod("getTaskbar").invoke(null);
				taskbar.getMethod("setIconImage", Image.class).invoke(bar, source);
			}
		}
		catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
			| InvocationTargetException | UnsupportedOperationException | SecurityException e)
		{
			// No Taskbar, or no asking: the window icon still stands.
		}
	}

	/** The badge as an icon for a dialog, at the scale it asks for. */
	static ImageIcon icon(int size)
	{
		BufferedImage source = badge();
		return source == null ? null : new ImageIcon(scaled(source, size));
	}

	/**
	 * Synchronized so that only one thread decodes the badge. A missing or unreadable badge stays
	 * null and is looked up again on the next call.
	 */
	private static synchronized BufferedImage badge()
	{
		if (badge != null)
		{
			return badge;
		}
		try (InputStream in = ExaltedWindow.class.getResourceAsStream("/badge.png"))
		{
			if (in != null)
			{
				badge = ImageIO.read(in);
			}
		}
		catch (Exception e)
		{
			System.out.println("[window] no badge: " + e);
		}
		return badge;
	}

	/** Halve repeatedly, then resize to the exact size, for smoother downscaling. */
	private static BufferedImage scaled(BufferedImage source, int size)
	{
		BufferedImage current = source;
		// The source is assumed square. For example, 512 to 16 halves to 256, 128, 64, 32 and 16
		// and then returns as is. 512 to 40 stops at 64, which is then resized to 40.
		while (current.getWidth() / 2 >= size)
		{
			current = resize(current, current.getWidth() / 2);
		}
		return current.getWidth() == size ? current : resize(current, size);
	}

	private static BufferedImage resize(BufferedImage source, int size)
	{
		BufferedImage out = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = out.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
			RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g.drawImage(source, 0, 0, size, size, null);
		g.dispose();
		return out;
	}

	private static boolean mac()
	{
		// A missing property reads as not mac.
		return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("mac");
	}

	private static void useSystemLook()
	{
		try
		{
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
		catch (Exception e)
		{
			// Metal stands in, and the dialog still opens.
		}
	}

	private static void onSwing(Runnable runnable)
	{
		// invokeAndWait throws when called on the dispatch thread, so the runnable runs directly
		// there.
		if (SwingUtilities.isEventDispatchThread())
		{
			runnable.run();
			return;
		}
		try
		{
			SwingUtilities.invokeAndWait(runnable);
		}
		catch (InterruptedException e)
		{
			// The interrupt flag is restored. The caller then sees whatever the runnable had not
			// yet set.
			Thread.currentThread().interrupt();
		}
		catch (InvocationTargetException e)
		{
			// An exception from the runnable is rethrown on the calling thread.
			throw new IllegalStateException(e.getCause());
		}
	}

	private static final class Card extends JPanel
	{
		/** Top-left of the close cross. */
		private static final int CLOSE_X = 410;
		private static final int CLOSE_Y = 14;

		boolean rounded;
		boolean nativeFrame;
		String status = "Checking for updates...";
		/** 0-100 for a determinate bar, -1 for the live span. */
		int percent = -1;
		Timer animation;

		private final long start = System.nanoTime();

		boolean overClose(int x, int y)
		{
			// The cross is drawn from +2 to +10. The hit box pads it to a 20 by 20 square, from
			// 406 to 426 across and 10 to 30 down.
			return x >= CLOSE_X - 4 && x <= CLOSE_X + 16
				&& y >= CLOSE_Y - 4 && y <= CLOSE_Y + 16;
		}

		@Override
		protected void paintComponent(Graphics graphicsContext)
		{
			Graphics2D g = (Graphics2D) graphicsContext.create();
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
				RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
				RenderingHints.VALUE_INTERPOLATION_BICUBIC);

			if (rounded)
			{
				// Clearing to transparent keeps the corners outside the rounded face see-through,
				// and leaves nothing from the previous frame.
				g.setComposite(AlphaComposite.Clear);
				g.fillRect(0, 0, CARD_WIDTH, CARD_HEIGHT);
				g.setComposite(AlphaComposite.SrcOver);
			}

			// The half-pixel offset puts the 1 px edge stroke on pixel centres, and the size is
			// shrunk by one to match.
			RoundRectangle2D.Float face = new RoundRectangle2D.Float(
				0.5f, 0.5f, CARD_WIDTH - 1, CARD_HEIGHT - 1,
				rounded ? ARC : 0, rounded ? ARC : 0);
			g.setPaint(new GradientPaint(0, 0, CARD_TOP, 0, CARD_HEIGHT, CARD_BOTTOM));
			g.fill(face);
			if (!nativeFrame)
			{
				// The native frame draws its own edge.
				g.setColor(EDGE);
				g.setStroke(new BasicStroke(1f));
				g.draw(face);
			}

			// Leave room for the native title bar.
			int top = nativeFrame ? 8 : 0;
			BufferedImage mark = badge();
			int badgeSize = 96;
			if (mark != null)
			{
				// The badge is scaled to 128 and then drawn at 96. It is centred vertically: (140
				// - 96) / 2 = 22.
				g.drawImage(scaled(mark, 128), 18, top + (CARD_HEIGHT - badgeSize) / 2,
					badgeSize, badgeSize, null);
			}

			int left = 128;

			g.setColor(TITLE);
			g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 22));
			g.drawString("game-site.example", left, 52 + top);

			g.setColor(TEXT);
			g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 13));
			g.drawString(status, left, 78 + top);

			int barY = 96 + top;
			// 440 - 128 - 30 = 282 px.
			int barWidth = CARD_WIDTH - left - 30;
			int barHeight = 6;
			g.setColor(TRACK);
			g.fillRoundRect(left, barY, barWidth, barHeight, barHeight, barHeight);

			int fillWidth;
			int fillX = left;
			if (percent >= 0)
			{
				// The fill is at least barHeight wide, so 0% still shows a dot. For example, 50%
				// gives 141 px.
				fillWidth = Math.max(barHeight, barWidth * Math.min(percent, 100) / 100);
			}
			else
			{
				// Eased sweep computed from the clock.
				double elapsed = (System.nanoTime() - start) / 1e9;
				// The phase eases from 0 to 1 every 1.4 s, then jumps back to 0. fillX runs from
				// left - 94 to left + 282, and the clip hides the overhang.
				double phase = 0.5 - Math.cos(elapsed / 1.4 % 1.0 * Math.PI) / 2;
				fillWidth = barWidth / 3;
				fillX = left + (int) ((barWidth + fillWidth) * phase) - fillWidth;
			}
			Shape clip = g.getClip();
			// The clip keeps the sweep inside the rounded track.
			g.clip(new RoundRectangle2D.Float(left, barY, barWidth, barHeight, barHeight, barHeight));
			g.setPaint(new GradientPaint(fillX, 0, GOLD_LIGHT,
				fillX + Math.max(1, fillWidth), 0, GOLD_DARK));
			g.fillRoundRect(fillX, barY, fillWidth, barHeight, barHeight, barHeight);
			// The clip is restored so later drawing is not confined to the track.
			g.setClip(clip);

			if (percent >= 0)
			{
				g.setColor(TEXT);
				g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 11));
				String label = Math.min(percent, 100) + "%";
				int width = g.getFontMetrics().stringWidth(label);
				g.drawString(label, left + barWidth - width, barY + 22);
			}

			if (!nativeFrame)
			{
				g.setColor(TEXT);
				g.setStroke(new BasicStroke(1.6f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
				g.drawLine(CLOSE_X + 2, CLOSE_Y + 2, CLOSE_X + 10, CLOSE_Y + 10);
				g.drawLine(CLOSE_X + 10, CLOSE_Y + 2, CLOSE_X + 2, CLOSE_Y + 10);
			}

			g.dispose();
		}
	}

	/**
	 * Draw the card to a png. Arguments: output path, then optional status
	 * text and percent.
	 */
	public static void main(String[] args) throws Exception
	{
		// This renders without a frame or window. rounded is true, so the png keeps transparent
		// corners. args[0] is required.
		Card card = new Card();
		card.rounded = true;
		if (args.length > 1)
		{
			card.status = args[1];
		}
		if (args.length > 2)
		{
			card.percent = Integer.parseInt(args[2]);
		}
		card.setSize(CARD_WIDTH, CARD_HEIGHT);
		BufferedImage image = new BufferedImage(CARD_WIDTH, CARD_HEIGHT,
			BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		card.paintComponent(g);
		g.dispose();
		ImageIO.write(image, "png", new File(args[0]));
	}
}
