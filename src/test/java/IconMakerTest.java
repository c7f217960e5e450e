/*
 * Tests the icon editor end to end: each test builds a fresh IconMaker on the event thread,
 * reaches its private menu items, label and fields by reflection, clicks or types into them, and
 * checks pixels of the image the label shows or of the system clipboard. A click returns once the
 * event queue is drained or a modal dialog has taken over, so reply and pickFile poll for that
 * dialog and answer it. Every window is disposed after each test, so a later lookup never finds an
 * older dialog.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.FileDialog;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Drives the program through its own menu items, listeners and dialogs, as shared/JOBS.md says.
class IconMakerTest
{
	private IconMaker app;
	private JFrame frame;
	/**
	 * JUnit injects a new empty directory for each test, so saved and loaded files never carry
	 * over between tests.
	 */
	@TempDir
	File dir;
	
	@BeforeEach
	void start() throws Exception
	{
		// The editor is built on the event thread, and invokeAndWait makes sure app is set before
		// field reads it.
		SwingUtilities.invokeAndWait(() -> app = new IconMaker());
		frame = (JFrame)field("frame");
	}
	
	@AfterEach
	void stop() throws Exception
	{
		// Disposing every open window, dialogs included, keeps showing() in the next test from
		// returning a window left over from this one.
		for (Window w: Window.getWindows()) SwingUtilities.invokeAndWait(w::dispose);
	}
	
	private Object field(String name) throws Exception
	{
		// getDeclaredField reads only fields declared in IconMaker itself, and setAccessible lets
		// the test read private ones.
		Field f = IconMaker.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(app);
	}
	
	// Clicks a menu item as a user does; returns once it is done or waits in a modal dialog.
	private void click(String item) throws Exception
	{
		JMenuItem mi = (JMenuItem)field(item);
		// doClick is queued rather than run here, because it may open a modal dialog that would
		// block this test thread.
		SwingUtilities.invokeLater(mi::doClick);
		// The empty task runs after doClick finishes, or, if doClick opened a modal dialog, while
		// that dialog's own event loop is pumping the queue, so this call never waits for the
		// dialog to close.
		SwingUtilities.invokeAndWait(() -> {});
	}
	
	private BufferedImage shown() throws Exception
	{
		// The casts assume the label holds an ImageIcon whose image is a BufferedImage; getRGB is
		// then read straight from what is on screen.
		return (BufferedImage)((ImageIcon)((JLabel)field("label")).getIcon()).getImage();
	}
	
	private BufferedImage copied() throws Exception
	{
		click("copyitm");
		// The clipboard is read back only after the copy item has run, so this returns the copied
		// icon.
		return (BufferedImage)Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.imageFlavor);
	}
	
	private void toClipboard(BufferedImage img)
	{
		// No owner is passed, so nothing is told when the clipboard content is replaced.
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new ImageData(img), null);
	}
	
	private static BufferedImage filled(int w, int h, int rgb)
	{
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		// setRGB with an alpha byte of FF writes opaque pixels into the ARGB image.
		for (int x=0; x<w; x++) for (int y=0; y<h; y++) img.setRGB(x, y, rgb);
		return img;
	}
	
	// Waits for a window of the type to show, since a modal dialog blocks the click that opens it.
	private <T extends Window> T showing(Class<T> type) throws Exception
	{
		// The ten second limit ends the test with a failure instead of hanging when no dialog ever
		// shows.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end)
		{
			for (Window w: Window.getWindows()) if (type.isInstance(w) && w.isShowing()) return type.cast(w);
			Thread.sleep(20);
		}
		// fail never returns normally, but declaring it as returning T lets this line compile as a
		// return.
		return fail("no "+type.getSimpleName()+" came");
	}
	
	private String error() throws Exception
	{
		return answer(null);
	}
	
	private String answer(String text) throws Exception
	{
		return reply(text, "OK");
	}
	
	// Reads the message of the showing dialog, types the text (if any) and presses the button.
	private String reply(String text, String button) throws Exception
	{
		// The first JOptionPane found in the dialog supplies both the input field and the buttons.
		JOptionPane p = findAll(showing(JDialog.class).getContentPane(), JOptionPane.class).get(0);
		SwingUtilities.invokeAndWait(() ->
		{
			if (text != null) findAll(p, JTextField.class).get(0).setText(text);
			// Only a button whose label exactly matches is pressed, so a wrong label presses
			// nothing.
			for (JButton b: findAll(p, JButton.class)) if (b.getText().equals(button)) b.doClick();
		});
		// Lets any follow-up the program queues after the button press run, for example opening
		// the next error dialog.
		SwingUtilities.invokeAndWait(() -> {});
		return String.valueOf(p.getMessage());
	}
	
	// Answers the showing file dialog as shared/JOBS.md says; the program then reads that file.
	private void pickFile(File dir, String name) throws Exception
	{
		FileDialog fd = showing(FileDialog.class);
		SwingUtilities.invokeAndWait(() ->
		{
			// A trailing slash is added so the directory and file name join into a full path.
			fd.setDirectory(dir + "/");
			fd.setFile(name);
			// Hiding the dialog is what returns control to the code that opened it, which then
			// reads the directory and file set here.
			fd.setVisible(false);
		});
		SwingUtilities.invokeAndWait(() -> {});
	}
	
	private static <T> java.util.List<T> findAll(Container c, Class<T> type)
	{
		java.util.List<T> out = new java.util.ArrayList<>();
		for (Component k: c.getComponents())
		{
			if (type.isInstance(k)) out.add(type.cast(k));
			// The search recurses into every container, so components nested in panels inside the
			// option pane are found too, in depth-first order.
			if (k instanceof Container) out.addAll(findAll((Container)k, type));
		}
		return out;
	}
	
	private static final int GREY = 0xFFC0C0C0, GLYPH = 0xFF202020, RED = 0xFFCC0000, BLUE = 0xFF0000FF;
	
	// A new sheet with a 40x40 blue image pasted in, one white pixel at 5,5 of it.
	private void pasteBlueImage() throws Exception
	{
		click("newsheet");
		BufferedImage img = filled(40, 40, BLUE);
		img.setRGB(5, 5, 0xFFFFFFFF);
		toClipboard(img);
		click("pasteimitm");
	}
	
	// Where the pasted blue image's top-left corner shows, or null when none of it shows.
	private Point blueCorner() throws Exception
	{
		BufferedImage img = shown();
		// Rows are scanned before columns, so the first BLUE pixel found is the top-left one,
		// provided that corner is not keyed out or blended.
		for (int y=0; y<img.getHeight(); y++) for (int x=0; x<img.getWidth(); x++)
			if (img.getRGB(x, y) == BLUE) return new Point(x, y);
		return null;
	}
	
	private void key(int code, int modifiers) throws Exception
	{
		// A KEY_PRESSED event goes straight to the frame, which the program's key listener handles
		// as if the user had typed it.
		SwingUtilities.invokeLater(() -> frame.dispatchEvent(new KeyEvent(frame, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), modifiers, code, KeyEvent.CHAR_UNDEFINED)));
		SwingUtilities.invokeAndWait(() -> {});
	}
	
	// Counts the glyph boxes that cross row y, and checks that they stand centred in the icon.
	private static int glyphsInRow(BufferedImage img, int y)
	{
		int runs = 0, first = -1, last = -1;
		for (int x=0; x<img.getWidth(); x++)
		{
			if (img.getRGB(x, y) != GLYPH) continue;
			// A run starts wherever the left neighbour is not GLYPH, so each unbroken span of
			// glyph pixels counts once.
			if (x == 0 || img.getRGB(x-1, y) != GLYPH) runs++;
			if (first < 0) first = x;
			last = x;
		}
		// The text is centred if the space left of the first glyph equals half of what remains:
		// for width 107 and glyphs from 10 to 95 the span is 95+2-10 = 87 and (107-87)/2 = 10 =
		// first.
		if (runs > 0) assertEquals((img.getWidth() - (last + 2 - first))/2, first, "centred at row "+y);
		return runs;
	}
	
	private void addText(String title) throws Exception
	{
		click("addtextitm");
		answer(title);
	}
	
	private static void assertSamePixels(BufferedImage want, BufferedImage got)
	{
		assertEquals(want.getWidth(), got.getWidth());
		assertEquals(want.getHeight(), got.getHeight());
		for (int x=0; x<want.getWidth(); x++) for (int y=0; y<want.getHeight(); y++)
			assertEquals(want.getRGB(x, y), got.getRGB(x, y), "pixel "+x+","+y);
	}
	
	@Test
	void startsWithItsMenusAndPastesThenCopiesAnIcon() throws Exception
	{
		assertEquals("Icon Maker - By Quillsmith", frame.getTitle());
		JMenuBar bar = frame.getJMenuBar();
		assertEquals("File", bar.getMenu(0).getText());
		assertEquals("Text", bar.getMenu(1).getText());
		assertEquals("Image", bar.getMenu(2).getText());
		
		BufferedImage icon = filled(107, 115, 0xFF336699);
		icon.setRGB(3, 4, 0xFFFF0000);
		toClipboard(icon);
		click("pasteitm");
		assertSamePixels(icon, shown());
		// A different image goes on the clipboard first, so the read-back can only match if Copy
		// Icon replaced it.
		toClipboard(filled(1, 1, 0));
		assertSamePixels(icon, copied());
	}
	
	@Test
	void newIconMakesEachTypeAtItsSize() throws Exception
	{
		String[] items = {"newsheet", "newsection", "newtutorial"};
		// The sheet, section and tutorial sizes are listed in the same order as the items above.
		int[][] sizes = {{107, 115}, {169, 114}, {125, 96}};
		for (int i=0; i<3; i++)
		{
			click(items[i]);
			assertEquals(sizes[i][0], shown().getWidth());
			assertEquals(sizes[i][1], shown().getHeight());
			assertEquals(GREY, shown().getRGB(0, 0));
		}
	}
	
	@Test
	void addTextPutsTheTitleOnOneOrTwoLinesOrRefusesIt() throws Exception
	{
		click("newsheet");
		addText("Hello");
		// Rows 7 and 22 hold no glyphs, while rows 8 and 21 cross all five letters, so a single
		// line fills rows 8 to 21.
		assertEquals(0, glyphsInRow(shown(), 7));
		assertEquals(5, glyphsInRow(shown(), 8));
		assertEquals(5, glyphsInRow(shown(), 21));
		assertEquals(0, glyphsInRow(shown(), 22));
		click("addtextitm");
		// After a cancelled prompt, the copied icon still shows five glyphs, so the title is kept.
		reply(null, "Cancel");
		assertEquals(5, glyphsInRow(copied(), 8));
		
		addText("Hello World there");
		assertEquals(5, glyphsInRow(shown(), 2));
		assertEquals(10, glyphsInRow(shown(), 26)); // "World there": the space draws nothing
		
		addText("ABCDEFGHIJKLMNOP");
		assertEquals(8, glyphsInRow(shown(), 2));
		assertEquals(8, glyphsInRow(shown(), 26));
		
		addText("Hello World there and a long tail");
		assertEquals("The string is too long", error());
		// A refused title clears the earlier one: row 8 no longer crosses any glyph.
		assertEquals(0, glyphsInRow(shown(), 8));
	}
	
	@Test
	void clearTextTakesTheTitleAwayAndPaintsTheBar() throws Exception
	{
		click("newsheet");
		addText("Hello");
		click("cleartextitm");
		BufferedImage icon = shown();
		for (int y=0; y<30; y++) assertEquals(0, glyphsInRow(icon, y));
		// The red bar spans 5,4 to 101,30; the grey pixels just outside each corner show its edge.
		assertEquals(RED, icon.getRGB(5, 4));
		assertEquals(RED, icon.getRGB(101, 30));
		assertEquals(GREY, icon.getRGB(4, 4));
		assertEquals(GREY, icon.getRGB(102, 31));
	}
	
	@Test
	void saveIconWritesPngGifOrBmpByTheName() throws Exception
	{
		click("saveitm");
		assertEquals("There is no icon to be saved", error());
		
		click("newsection");
		addText("Hi");
		BufferedImage icon = shown();
		click("saveitm");
		pickFile(dir, "icon.bmp");
		assertSamePixels(icon, ImageIO.read(new File(dir, "icon.bmp")));
		
		click("saveitm");
		pickFile(dir, "plain");
		// A name with no extension is saved with .png added.
		assertSamePixels(icon, ImageIO.read(new File(dir, "plain.png")));
	}
	
	@Test
	void loadIconTakesAnIconSizedFileAndRefusesOthers() throws Exception
	{
		BufferedImage icon = filled(125, 96, 0xFF112233);
		ImageIO.write(icon, "png", new File(dir, "t.png"));
		ImageIO.write(filled(50, 50, 0xFF112233), "png", new File(dir, "small.png"));
		click("loaditm");
		pickFile(dir, "t.png");
		assertSamePixels(icon, shown());
		// A 125 by 96 file matches the tutorial size, so the icon type is set to TUTORIAL.
		assertEquals("TUTORIAL", String.valueOf(field("icontype")));
		
		click("loaditm");
		pickFile(dir, "small.png");
		assertEquals("Loaded image isn't an icon", error());
	}
	
	@Test
	void pasteImageLaysItCentredOrRefusesNoImage() throws Exception
	{
		click("newsheet");
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("text"), null);
		click("pasteimitm");
		assertEquals("Clipboard data isn't an image.", error());
		assertNull(blueCorner());
		
		pasteBlueImage();
		// The corner at 33,50 follows from (107-40)/2 = 33 across; the row is whatever the program
		// uses.
		assertEquals(new Point(33, 50), blueCorner());
	}
	
	@Test
	void mouseAndArrowKeysMoveTheImage() throws Exception
	{
		pasteBlueImage();
		JLabel label = (JLabel)field("label");
		SwingUtilities.invokeAndWait(() -> label.dispatchEvent(new MouseEvent(label, MouseEvent.MOUSE_PRESSED, 0, 0, 60, 70, 1, false)));
		// The image's centre moves to the pressed point: 60-20 gives 40 and 70-20 gives 50.
		assertEquals(new Point(40, 50), blueCorner());
		key(KeyEvent.VK_RIGHT, 0);
		// A plain arrow moves the image 2 pixels, Shift moves it 4 and Ctrl moves it 1, as the
		// next asserts show.
		assertEquals(new Point(42, 50), blueCorner());
		key(KeyEvent.VK_DOWN, KeyEvent.SHIFT_DOWN_MASK);
		assertEquals(new Point(42, 54), blueCorner());
		key(KeyEvent.VK_LEFT, KeyEvent.CTRL_DOWN_MASK);
		assertEquals(new Point(41, 54), blueCorner());
	}
	
	@Test
	void centerImageBringsItBack() throws Exception
	{
		pasteBlueImage();
		key(KeyEvent.VK_UP, 0);
		click("centerimitm");
		assertEquals(new Point(33, 50), blueCorner());
	}
	
	@Test
	void zoomDoublesTheImageAroundItsCentreAndBack() throws Exception
	{
		pasteBlueImage();
		JLabel zoomLabel = (JLabel)field("zoomLabel");
		click("zoom2");
		// The centre stays at 53,70 while the size grows to 80, so the corner becomes 53-40 = 13
		// and 70-40 = 30, and the last blue pixel is at 13+79 = 92 and 30+79 = 109.
		assertEquals(new Point(13, 30), blueCorner());
		assertEquals(BLUE, shown().getRGB(92, 109));
		assertEquals(GREY, shown().getRGB(93, 110));
		assertEquals("Zoom: 2x", zoomLabel.getText());
		
		key(KeyEvent.VK_ADD, 0);
		assertEquals("Zooming in any further is prohibited.", error());
		
		click("zoom1");
		assertEquals(new Point(33, 50), blueCorner());
		// At 1x the image ends at 33+39 = 72, so 73,90 is grey again.
		assertEquals(GREY, shown().getRGB(73, 90));
		assertEquals("Zoom: 1x", zoomLabel.getText());
	}
	
	@Test
	void placeImageMergesItIntoTheIcon() throws Exception
	{
		pasteBlueImage();
		click("putimitm");
		key(KeyEvent.VK_RIGHT, 0);
		// Once placed, the image no longer follows the arrow key, and 73,50 just past its right
		// edge stays grey.
		assertEquals(new Point(33, 50), blueCorner());
		assertEquals(GREY, shown().getRGB(73, 50));
	}
	
	@Test
	void clearImageTakesThePastedImageAway() throws Exception
	{
		pasteBlueImage();
		click("clearimitm");
		assertNull(blueCorner());
	}
	
	@Test
	void transparentColourKeysItsColourOut() throws Exception
	{
		pasteBlueImage();
		// The white pixel pasted at 5,5 shows at 33+5 = 38 and 50+5 = 55.
		assertEquals(0xFFFFFFFF, shown().getRGB(38, 55));
		click("bgwht");
		assertEquals(GREY, shown().getRGB(38, 55));
		
		click("bgTL");
		// Keying out the top-left colour takes out the blue, leaving only the white pixel.
		assertNull(blueCorner());
		assertEquals(0xFFFFFFFF, shown().getRGB(38, 55));
		
		JMenuItem bgnone = (JMenuItem)field("bgnone");
		click("bgnone");
		assertEquals("A Background", bgnone.getText());
		assertEquals(new Point(33, 50), blueCorner());
		click("bgnone");
		assertEquals("No Background", bgnone.getText());
		assertNull(blueCorner());
		
		click("bgcus");
		answer("12345");
		assertEquals("You must enter exactly 6 digits", error());
		answer("FFFFFG");
		assertEquals("You can only enter a hexadecimal number", error());
		answer("FFFFFF");
		assertEquals(BLUE, shown().getRGB(33, 50));
		assertEquals(GREY, shown().getRGB(38, 55));
	}
	
	@Test
	void opacityBlendsTheImageOverTheIcon() throws Exception
	{
		pasteBlueImage();
		click("alpha50");
		// Half of BLUE over GREY gives 0+192/2 = 96 (0x60) for red and green, and (255+192)/2 =
		// 224 (0xE0) for blue.
		assertEquals(0xFF6060E0, shown().getRGB(33, 50));
		
		click("alphacus");
		answer("0");
		assertEquals("Please enter an Integer between 0 (exclusive) and 100 (inclusive).", error());
		answer("half");
		assertEquals("Invalid Format. You can only enter an Integer.", error());
		answer("25");
		// At 25%, red and green give 0.75×192 = 144 (0x90), and blue gives 0.25×255 + 0.75×192 ≈
		// 208 (0xD0).
		assertEquals(0xFF9090D0, shown().getRGB(33, 50));
	}
}
