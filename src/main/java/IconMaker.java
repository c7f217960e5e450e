/*
 * Runs a Swing editor that builds fixed-size icons from three template images. Each icon is
 * layered from a base icon, an optional pasted picture that can be moved, zoomed, faded and
 * colour-keyed, and a title drawn from per-character glyph images. Menu items, mouse presses on
 * the preview and key presses on the frame all go to this one listener object, which changes the
 * shared fields and then calls resetLabelIcon to redraw. Redrawing works on copies: the picture
 * and the template's edge are layered over a copy of the base, then the title goes on top, so the
 * base changes only when Place Image or Clear Text writes into it. Copy and Save run the same
 * layering to produce their output.
 */
import java.awt.FileDialog;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

public class IconMaker implements ActionListener, MouseListener, MouseMotionListener, KeyListener
{
	/**
	 * Base icon; its size decides icontype, and the title and pasted picture are drawn over copies
	 * of it rather than into it.
	 */
	private BufferedImage image = null;
	/**
	 * Pasted picture kept at its clipboard size; zoomTo makes a fresh scaled copy each time it is
	 * drawn, so switching zoom loses no detail.
	 */
	private BufferedImage middleimage = null;
	/**
	 * Top-left corner of the zoomed picture in icon pixels; it may lie partly outside the icon,
	 * and the combine methods then skip the pixels that fall off the edge.
	 */
	private Point middleimageLoc = new Point(0, 0);
	/**
	 * Only 1 or 2 are ever set; pasteImage resets it to 1.
	 */
	private int middleimageZoom = 2;
	/**
	 * Title text; an empty string means addTextTo draws nothing.
	 */
	private String imagestring = "";
	/**
	 * Name of the last loaded file, offered as the default when saving; paste clears it.
	 */
	private String imagename = "";
	private final Clipboard sysclip = Toolkit.getDefaultToolkit().getSystemClipboard();
	/**
	 * Opacity of the pasted picture, from 0.01 to 1.0; at exactly 1.0 the combine methods
	 * overwrite pixels instead of blending.
	 */
	private float alpha = 1f;
	/**
	 * Key colour as plain RGB with no alpha byte; while hasTranspBG is true, picture pixels of
	 * this colour are not drawn.
	 */
	private int transpCol = 0xFF00FF;
	private boolean hasTranspBG = true;
	
	
	private JFrame frame = new JFrame("Icon Maker - By Quillsmith");
	private JLabel label = new JLabel();
	private JLabel templabel = new JLabel();
	
		private JMenuBar menubar = new JMenuBar();
		private JMenu filemenu = new JMenu("File");
		private JMenuItem loaditm = new JMenuItem("Load Icon");
		private JMenuItem saveitm = new JMenuItem("Save Icon");
		private JMenuItem copyitm = new JMenuItem("Copy Icon");
		private JMenuItem pasteitm = new JMenuItem("Paste Icon");
		private JMenuItem exititm = new JMenuItem("Exit");
		//File subitems
		private JMenu newitm = new JMenu("New Icon");
		private JMenuItem newsheet = new JMenuItem("Sheet Icon");
		private JMenuItem newsection = new JMenuItem("Section Icon");
		private JMenuItem newtutorial = new JMenuItem("Tutorial Icon");
		
		private JMenu textmenu = new JMenu("Text");
		private JMenuItem addtextitm = new JMenuItem("Add Text");
		private JMenuItem cleartextitm = new JMenuItem("Clear Text");
		
		private JMenu imagemenu = new JMenu("Image");
		private JMenuItem centerimitm = new JMenuItem("Center Image");
		private JMenuItem pasteimitm = new JMenuItem("Paste Image");
		private JMenuItem clearimitm = new JMenuItem("Clear Image");
		private JMenuItem putimitm = new JMenuItem("Place Image");
		private JMenu zoomitmmenu = new JMenu("Zoom");
			private JMenuItem zoom1 = new JMenuItem("100%");
			private JMenuItem zoom2 = new JMenuItem("200%");
		private JMenu transpMenu = new JMenu("Transparency");
			private JMenu bgcolMenu = new JMenu("Background");
				private JMenuItem bgmag = new JMenuItem("Pure Magenta");
				private JMenuItem bgwht = new JMenuItem("Pure White");
				private JMenuItem bgblk = new JMenuItem("Pure Black");
				private JMenuItem bgTL = new JMenuItem("Top-Left pixel");
				private JMenuItem bgnone = new JMenuItem("No Background");
				private JMenuItem bgcus = new JMenuItem("Custom colour");
			private JMenu alphaMenu = new JMenu("Opacity");
				private JMenuItem alpha100 = new JMenuItem("100%");
				private JMenuItem alpha75 = new JMenuItem("75%");
				private JMenuItem alpha50 = new JMenuItem("50%");
				private JMenuItem alpha25 = new JMenuItem("25%");
				private JMenuItem alphacus = new JMenuItem("Custom");
		private JLabel zoomLabel = new JLabel("Zoom: 1x");
	
		/**
		 * Kept in step with image: validateAndShowIcon either sets the matching type or nulls
		 * both, so a non-null image always has a type here.
		 */
		private TYPE icontype; //Sheet, Section or Tutorial icon?
	private boolean exported = true; //exported or ran from developer's computer?
		
	public static void main(String[] args)
	{
		new IconMaker();
	}
	
	public IconMaker()
	{	
		frame.setSize(550, 550);
		// With no layout manager, the label is positioned and sized by hand in resetLabelIcon.
		frame.setLayout(null);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		
		label.setSize(100, 100);
		label.setLocation(5, 5);
		frame.add(label);
		label.setVisible(true);
		
		templabel.setLocation(300, 300);
		frame.add(templabel);
		
		initMenuBar();
		
		// The label is sized to the icon, so mouse coordinates on it are icon pixel coordinates.
		label.addMouseListener(this);
		label.addMouseMotionListener(this);
		frame.addKeyListener(this);
		
		frame.setVisible(true);
	}
	
	private void initMenuBar()
	{
		newitm.add(newsheet);
		newitm.add(newsection);
		newitm.add(newtutorial);
		newsheet.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, ActionEvent.SHIFT_MASK));
		newsection.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_G, ActionEvent.SHIFT_MASK));
		newtutorial.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_T, ActionEvent.SHIFT_MASK));
		newsheet.addActionListener(this);
		newsection.addActionListener(this);
		newtutorial.addActionListener(this);
		
		filemenu.add(newitm);
		filemenu.add(loaditm);
		filemenu.add(saveitm);
		filemenu.addSeparator();
		filemenu.add(copyitm);
		filemenu.add(pasteitm);
		filemenu.addSeparator();
		filemenu.add(exititm);
		
		loaditm.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, ActionEvent.CTRL_MASK));
		saveitm.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, ActionEvent.CTRL_MASK));
		exititm.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, ActionEvent.CTRL_MASK));
		copyitm.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, ActionEvent.CTRL_MASK));
		pasteitm.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, ActionEvent.CTRL_MASK));
		
		loaditm.addActionListener(this);
		saveitm.addActionListener(this);
		exititm.addActionListener(this);
		copyitm.addActionListener(this);
		pasteitm.addActionListener(this);
		
		textmenu.add(addtextitm);
		textmenu.add(cleartextitm);
		addtextitm.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, ActionEvent.CTRL_MASK));
		cleartextitm.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, ActionEvent.CTRL_MASK));
		addtextitm.addActionListener(this);
		cleartextitm.addActionListener(this);
		
		imagemenu.add(pasteimitm);
		imagemenu.add(clearimitm);
		imagemenu.add(centerimitm);
		imagemenu.add(putimitm);
		zoomitmmenu.add(zoom1);
		zoomitmmenu.add(zoom2);
		imagemenu.add(zoomitmmenu);
		bgcolMenu.add(bgmag);
		bgcolMenu.add(bgwht);
		bgcolMenu.add(bgblk);
		bgcolMenu.add(bgTL);
		bgcolMenu.add(bgnone);
		bgcolMenu.add(bgcus);
		transpMenu.add(bgcolMenu);
		alphaMenu.add(alpha100);
		alphaMenu.add(alpha75);
		alphaMenu.add(alpha50);
		alphaMenu.add(alpha25);
		alphaMenu.add(alphacus);
		transpMenu.add(alphaMenu);
		imagemenu.add(transpMenu);
		pasteimitm.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, ActionEvent.ALT_MASK));
		clearimitm.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, ActionEvent.ALT_MASK));
		centerimitm.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_M, ActionEvent.ALT_MASK));
		putimitm.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, ActionEvent.ALT_MASK));
		centerimitm.addActionListener(this);
		pasteimitm.addActionListener(this);
		clearimitm.addActionListener(this);
		putimitm.addActionListener(this);
		zoom1.addActionListener(this);
		zoom2.addActionListener(this);
		bgmag.addActionListener(this);
		bgwht.addActionListener(this);
		bgblk.addActionListener(this);
		bgTL.addActionListener(this);
		bgnone.addActionListener(this);
		bgcus.addActionListener(this);
		alpha100.addActionListener(this);
		alpha75.addActionListener(this);
		alpha50.addActionListener(this);
		alpha25.addActionListener(this);
		alphacus.addActionListener(this);
		
		menubar.add(filemenu);
		menubar.add(textmenu);
		menubar.add(imagemenu);
		// The glue takes up the spare width, pushing the zoom readout to the right end of the menu
		// bar.
		menubar.add(Box.createHorizontalGlue());
		menubar.add(zoomLabel);
		
		frame.setJMenuBar(menubar);
	}
	
	/**
	 * Loads the blank template for the type and hands it to validateAndShowIcon, which derives
	 * icontype from its size. A missing template gives null from getImage, which validation
	 * reports as no icon loaded. A null type makes the switch throw, which the catch reports.
	 */
	private void newIcon(TYPE type)
	{
		try
		{
			BufferedImage newIcon = null;
			switch (type)
			{
			case SHEET:
				newIcon = getImage("iconData/sheetIcon.png");
				break;
			case SECTION:
				newIcon = getImage("iconData/sectionIcon.png");
				break;
			case TUTORIAL:
				newIcon = getImage("iconData/tutorialIcon.png");
				break;
			default:
				newIcon = null;
			}
			
			image = newIcon;
			validateAndShowIcon();
		}
		catch (Exception ex)
		{
			showError("Couldn't find the default icon.");
			ex.printStackTrace();
			printError(ex.getMessage());
		}
	}
	
	private void setIconText()
	{
		String newstring = JOptionPane.showInputDialog(frame,
		"Enter the title of the Icon:", imagestring);
		// Cancel gives null and leaves imagestring as it was.
		if (newstring == null) return;
		// The title is stored even if it will not fit; addTextTo reports the overflow during the
		// redraw and leaves the icon untitled.
		imagestring = newstring;
		validateAndShowIcon();
	}
	
	/**
	 * Paints the type's cover image over the title area at a fixed offset, writing it into image
	 * itself, then empties the title. With no icon loaded, icontype is null, the switch throws and
	 * the catch shows the message.
	 */
	private void clearText()
	{
		try
		{
			BufferedImage red = null;
			int x = 0, y = 0;
			switch (icontype)
			{
			case SHEET:
				red = getImage("iconData/sheetRed.png");
				x = 5;
				y = 4;
				break;
			case SECTION:
				red = getImage("iconData/sectionRed.png");
				x = 4;
				y = 4;
				break;
			case TUTORIAL:
				red = getImage("iconData/tutorialRed.png");
				x = 6;
				y = 6;
				break;
			default:
				red = null;
			}
			
			// With alpha 1f the whole cover rectangle is copied, transparent pixels included.
			image = combine(image, red, x, y, 1f);
			
			imagestring = "";
			validateAndShowIcon();
		}
		catch (Exception ioex)
		{
			showError("Some error occurred. Contact me (Quillsmith) if you think it wasn't your fault.");
			printError(ioex.getMessage());
		}
	}
	
	/**
	 * With a picture present, this removes only the picture. Otherwise it reloads the blank
	 * template, dropping anything Place Image or Clear Text wrote into the base. If icontype is
	 * null, newIcon's switch throws and its catch reports it.
	 */
	private void clearImage()
	{
		if (middleimage != null)
		{
			middleimage = null;
			resetLabelIcon();
		}
		else
		{
			newIcon(icontype);
		}
	}
	
	/**
	 * Centres the zoomed picture across the full width, and vertically between rows reserved at
	 * the top and bottom of each template. Nothing happens without both an icon and a picture.
	 */
	private void centerImage()
	{
		if (image != null && middleimage != null)
		{
			BufferedImage zoomedMImage = zoomTo(middleimage, middleimageZoom);
			// Sheet example: a 20-pixel-wide picture gives 107/2 - 20/2 = 53 - 10 = 43.
			int mimgx = (image.getWidth()/2) - (zoomedMImage.getWidth()/2);
			int mimgy = 0;
			
			int bartop = 0, barbot = 0;
			switch (icontype)
			{
			case SHEET:
				bartop = 31;
				barbot = 5;
				break;
			case SECTION:
				bartop = 23;
				barbot = 4;
				break;
			case TUTORIAL:
				bartop = 29;
				barbot = 4;
				break;
			}
			
			// Sheet example, with a 20-pixel-high picture: (115-31-5)/2 - 10 + 31 = 39 - 10 + 31 =
			// 60.
			mimgy = ((image.getHeight()-bartop-barbot)/2) - (zoomedMImage.getHeight()/2) + bartop;
			
			middleimageLoc.setLocation(mimgx, mimgy);
			resetLabelIcon();
		}
	}
	
	/**
	 * When exported, reads from the classpath; otherwise reads from the working directory. Any
	 * failure shows an error naming the path and returns null, so callers must handle null.
	 */
	private BufferedImage getImage(String filedir)
	{
		try
		{
			if (!exported)
			{
				return ImageIO.read(new File(filedir));
			}
			else
			{
				return ImageIO.read(getClass().getResource("/"+filedir));
			}
		}
		catch (Exception ex)
		{
			showError("Couldn't find one of the required images: '"+filedir+"'. Please re-download, or contact me (Quillsmith).");
			return null;
		}
	}
	
	private void copy()
	{
		if (image == null)
		{
			showError("No icon loaded");
			return;
		}
		// The clipboard gets the fully layered icon, meaning picture, edge and title, wrapped in
		// ImageData; the editor state itself is unchanged.
		sysclip.setContents(new ImageData(addTextTo(addMiddleImageTo(image))), null);
	}
	
	/**
	 * Replaces the base icon with a clipboard image and clears type and name. Validation then sets
	 * the type from the size or rejects the image. If the clipboard holds no image, nothing
	 * happens and no message is shown.
	 */
	private void paste()
	{
		try
		{
			Transferable ts = sysclip.getContents(null);
			if (ts.isDataFlavorSupported(DataFlavor.imageFlavor))
			{
				image = (BufferedImage)ts.getTransferData(DataFlavor.imageFlavor);
				icontype = null;
				imagename = "";
				validateAndShowIcon();
			}
		}
		catch (IOException ioex)
		{
			showError("Can't read from Clipboard");
			ioex.printStackTrace();
		}
		catch (UnsupportedFlavorException ufex)
		{
			showError("Clipboard data isn't an image.");
			ufex.printStackTrace();
		}
	}
	
	/**
	 * Takes a clipboard image as the movable picture, resets zoom to 1x and centres it. The base
	 * icon is not touched.
	 */
	private void pasteImage()
	{
		BufferedImage tempmiddleimage = null;
		
		Transferable ts = null;
		try
		{
			ts = sysclip.getContents(null);
			if (ts.isDataFlavorSupported(DataFlavor.imageFlavor))
			{
				tempmiddleimage = (BufferedImage)ts.getTransferData(DataFlavor.imageFlavor);
			}
		}
		catch (IOException ioex)
		{
			showError("Can't read from Clipboard");
			ioex.printStackTrace();
		}
		catch (UnsupportedFlavorException ufex)
		{
			showError("Clipboard data isn't an image.");
			ufex.printStackTrace();
		}
		
		// This also runs after a caught exception, so a failed read can show two messages.
		if (tempmiddleimage == null) //no readable image on the clipboard
		{
			showError("Clipboard data isn't an image.");
		}
		else //valid image
		{
			middleimageZoom = 1;
			zoomLabel.setText("Zoom: 1x");
			middleimage = tempmiddleimage;
			
			centerImage();
		}
	}
	
	private void load()
	{
		FileDialog fdiag = new FileDialog(frame, "Open File", FileDialog.LOAD);
		fdiag.setVisible(true);
		BufferedImage tempimage = null;
		String fname = fdiag.getFile();
		// A null name means the dialog was cancelled.
		if (fname == null) return;
		try
		{
			tempimage = ImageIO.read(new File(fdiag.getDirectory()+fname));
		}
		catch (FileNotFoundException fnfe)
		{
			showError("Couldn't find the specified file");
		}
		catch (IOException ioe)
		{
			showError("The specified file isn't a supported image, or is corrupted");
			return;
		}
		
		// ImageIO.read returns null for a format it has no reader for; it is also null here when
		// the FileNotFoundException branch ran.
		if (tempimage == null) showError("The specified file isn't an image");
		else
		{
			image = tempimage;
			imagename = fname;
			validateAndShowIcon();
		}
	}
	
	/**
	 * Writes the fully layered icon as png, gif or bmp, choosing the format from the typed
	 * extension.
	 */
	private void save()
	{
		if (image == null)
		{
			showError("There is no icon to be saved");
			return;
		}
		
		FileDialog fdiag = new FileDialog(frame, "Save File", FileDialog.SAVE);
		fdiag.setFile(imagename);
		fdiag.setVisible(true);
		String fname = fdiag.getFile();
		if (fname == null) return;
		String fdir = fdiag.getDirectory();
		try
		{
			// Examples: "icon" splits to one part and becomes "icon.png"; "a.jpg" has an
			// unaccepted extension and becomes "a.jpg.png"; "a.gif" is kept. A name made only of
			// dots splits to no parts and gets ".png" once.
			String[] fnameparts = fname.split("\\.");
			String ext;
			if (fnameparts.length == 0)
			{
				ext = "png";
				fname += ".png";
			}
			else
			{
				ext = fnameparts[fnameparts.length-1];
			}
			
			if (fnameparts.length == 1 || !(ext.equals("png") || ext.equals("gif") || ext.equals("bmp")))
			{
				ext = "png";
				fname += ".png";
			}
			
			BufferedImage icon = addTextTo(addMiddleImageTo(image));
			// ImageIO has no BMP writer for an image with alpha, so a BMP is written from a copy
			// without it.
			if (ext.equals("bmp"))
			{
				BufferedImage rgb = new BufferedImage(icon.getWidth(), icon.getHeight(), BufferedImage.TYPE_INT_RGB);
				rgb.setRGB(0, 0, icon.getWidth(), icon.getHeight(), icon.getRGB(0, 0, icon.getWidth(), icon.getHeight(), null, 0, icon.getWidth()), 0, icon.getWidth());
				icon = rgb;
			}
			ImageIO.write(icon, ext, new File(fdir+fname));
		}
		catch (IOException ioe)
		{
			showError("Couldn't write to the specified directory");
			ioe.printStackTrace();
		}
	}
	
	/**
	 * Writes the picture (with the edge overlay) into the base and drops the picture, so it can no
	 * longer be moved, zoomed or faded. The title is still drawn separately.
	 */
	private void putImage()
	{
		if (image == null)
		{
			showError("No icon loaded");
			return;
		}
		image = addMiddleImageTo(image);
		middleimage = null;
		resetLabelIcon();
	}
	
	/**
	 * Recognises the three templates by exact size: 107x115 is a sheet, 169x114 a section and
	 * 125x96 a tutorial. Any other size discards the image, so only these sizes ever stay loaded.
	 */
	private void validateAndShowIcon()
	{
		if (image == null)
		{
			icontype = null;
			showError("No icon loaded");
			return;
		}
		else if (image.getWidth() == 107 && image.getHeight() == 115) icontype = TYPE.SHEET;
		else if (image.getWidth() == 169 && image.getHeight() == 114) icontype = TYPE.SECTION;
		else if (image.getWidth() == 125 && image.getHeight() == 96) icontype = TYPE.TUTORIAL;
		else
		{
			image = null;
			icontype = null;
			showError("Loaded image isn't an icon");
		}
		
		if (image != null)
		{
			resetLabelIcon();
		}
	}
	
	/**
	 * Draws imagestring onto a copy of imIn. It returns imIn unchanged after an error message when
	 * the title is empty, uses an unsupported character, or is too wide. Titles wider than one
	 * line are split at the space nearest the middle. Widths come from the glyph images, so the
	 * limits are in pixels.
	 */
	private BufferedImage addTextTo(BufferedImage imIn)
	{
		int maxwidth = 0;
		int maxlines = 0;
		
		int lineindex = 0;
		// Top-edge rows of the first and second line when the title takes two lines; a one-line
		// title uses lineindex instead.
		int[] twolineheights = new int[2]; //second line only, but two heights are given
		
		//initialize params
		switch (icontype)
		{
		case SHEET:
			maxwidth = 96;
			maxlines = 2;
			
			lineindex = 8;
			twolineheights[0] = 2;
			twolineheights[1] = 13;
			
			break;
		case SECTION:
			maxwidth = 160;
			maxlines = 1;
			
			lineindex = 4;
			
			break;
		case TUTORIAL:
			maxwidth = 114;
			maxlines = 2;
			
			lineindex = 7;
			twolineheights[0] = 3;
			twolineheights[1] = 12;
			
			break;
		default:
			showError("A bug has occurred. Don't ask me how.");
			return imIn;
		}
		
		//calculate values
		if (imagestring == null || imagestring.equals("")) return imIn; //no text?
		char[] chars = imagestring.toCharArray();
		int[] widths = getWidths(chars);
		if (widths == null) return imIn; // invalid string
		int charswidth = 0;
		for (int w: widths)
		{
			charswidth += w;
		}
		
		
		//check if it fits in string:
		// three cases: it fits without spaces on one line: fine (up to 2* maxwidth + space between them) (sheet/tutor) - no check (sect)
		//				It only fits on two lines with spaces: fine
		//				It doesn't fit even on two lines: not fine (> 2*maxwidth)
		
		//first check if it's too big even for two lines
		if (charswidth > 2*maxwidth+3 || (charswidth > 2*maxwidth && imagestring.indexOf(' ') == -1))
		{
			showError("The string is too long");
			return imIn;
		}
		
		if (charswidth > maxwidth && maxlines == 1) //single line too big for one line
		{
			showError("The string is too long");
			return imIn;
		}
		
		// A title that fits on one line is never split, even if it has spaces.
		if (charswidth <= maxwidth)
		{
			return putOnOneLine(imIn, chars, lineindex, charswidth);
		}
		
		//doesn't fit on one line: split it on two lines
		
		int halfwidth = (int)Math.ceil(charswidth/2);
		
		int idx = 0; //the last character on the first line
		
		int currWidth = 0;
		while (currWidth < halfwidth)
		{
			currWidth += widths[idx++];
		}
		
		// Middle by character count, not by pixel width.
		int middle = imagestring.length() / 2;
		
		String leftstr = imagestring.substring(0, middle);
		String rightstr = imagestring.substring(middle);
		
		String leftrevstr = reverse(leftstr);
		int leftidx = leftrevstr.indexOf(' ');
		int rightidx = rightstr.indexOf(' ');
		
		//break at the space nearest to the middle
		int actualindex = 0;
		// Ties go to the left space. Example "AB CDEF": middle 3, left half "AB " reversed is "
		// BA" so leftidx 0, right half "CDEF" has none, giving actualindex 3-0-1 = 2, the space.
		// Example "ABCD EF": left half has no space, rightidx is 1, giving actualindex 4.
		if (leftidx != -1 && (leftidx <= rightidx || rightidx == -1))
		{
			actualindex = middle - leftidx - 1;
		}
		else
		{
			// With no space on either side, rightidx is -1 and the title is split at its middle.
			actualindex = rightidx == -1 ? middle : rightidx + middle;
		}
		
		String topstr = imagestring.substring(0, actualindex);
		// A space at actualindex is dropped, so neither line starts or ends with it; a title with
		// no space keeps every character.
		String bottomstr = imagestring.substring(imagestring.charAt(actualindex) == ' ' ? actualindex+1 : actualindex);
		
		char[] top = topstr.toCharArray();
		char[] bottom = bottomstr.toCharArray();
		
		int topwidth = 0, bottomwidth = 0;
		for (int w: getWidths(top))
		{
			topwidth += w;
		}
		for (int w: getWidths(bottom))
		{
			bottomwidth += w;
		}
		
		// Each half is checked again, because a split by character count can still leave one side
		// wider than a line.
		if (topwidth > maxwidth || bottomwidth > maxwidth)
		{
			showError("The String is too long");
			return imIn;
		}
		
		BufferedImage imOut = putOnOneLine(imIn, top, twolineheights[0], topwidth);
		imOut = putOnOneLine(imOut, bottom, twolineheights[1], bottomwidth);
		
		return imOut;
	}
	
	/**
	 * Returns the characters of str in reverse order; used to find the space nearest the middle on
	 * the left side.
	 */
	private String reverse(String str)
	{
		StringBuffer sbuf = new StringBuffer();
		for (int i=0; i<str.length(); i++)
		{
			sbuf.append(str.charAt(str.length()-i-1));
		}
		return sbuf.toString();
	}
	
	/**
	 * Builds a text strip of the given pixel width and 14 rows from glyph images, then centres it
	 * horizontally on a copy of imageIn with its top at row index. Pure white glyph pixels are
	 * left out of the strip, and pure black strip pixels (including unfilled ones) are left out of
	 * the icon.
	 */
	private BufferedImage putOnOneLine(BufferedImage imageIn, char[] line, int index, int charwidth)
	{
		BufferedImage text = new BufferedImage(charwidth, 14, BufferedImage.TYPE_INT_ARGB);
		
		int currX = 0;
		BufferedImage tempIm = null;
		for (char c: line) //put each line in image
		{
			tempIm = getCharImage(c);
			text = combine(text, tempIm, currX, 0, 1f, 0xFFFFFF);
			currX += tempIm.getWidth();
		}
		
		// Example: a 60-pixel title on a 107-wide sheet gives leftx = (107-60)/2 = 23.
		int leftx = (imageIn.getWidth() - text.getWidth())/2;
		
		BufferedImage imOut = new BufferedImage(imageIn.getWidth(), imageIn.getHeight(), BufferedImage.TYPE_INT_ARGB);
		imOut = combine(imOut, imageIn, 0, 0, 1f);
		imOut = combine(imOut, text, leftx, index, 1f, 0);
		
		return imOut;
	}
	
	/**
	 * Returns a new image with foreground drawn at (x, y) over a copy of background. At alpha 1
	 * the pixels are copied, alpha included; otherwise each one is blended by combinePixels.
	 * Pixels off the background make getRGB or setRGB throw and are skipped by the catch.
	 */
	private BufferedImage combine(BufferedImage background, BufferedImage foreground, int x, int y, float alpha)
	{
		BufferedImage retBG = zoomTo(background, 1);
		
		int currARGB = 0; //not transparent
		
		for (int i=x; i<foreground.getWidth()+x; i++)
		{
			for (int j=y; j<foreground.getHeight()+y; j++)
			{
				try
				{
					currARGB = foreground.getRGB(i-x, j-y);
					int currbgARGB = background.getRGB(i, j);
					
					if (alpha != 1.0f)
					{
						retBG.setRGB(i, j, combinePixels(currbgARGB, currARGB, alpha));
					}
					else
					{
						retBG.setRGB(i, j, currARGB);
					}
				}
				catch (Exception exc)
				{
					//pixel lies outside the background: skip it
				}
			}
		}
		return retBG;
	}
	
	/**
	 * Like the plain overlay, but foreground pixels whose RGB equals bgcolour leave the background
	 * showing. Alpha 1 is delegated to the faster keyed copy, and alpha 0 returns an unchanged
	 * copy.
	 */
	private BufferedImage combine(BufferedImage background, BufferedImage foreground, int x, int y, float alpha, int bgcolour)
	{
		if (alpha == 1.0f) //try to speed things up
		{
			return combine(bgcolour, background, foreground, x, y);
		}
		
		BufferedImage retBG = zoomTo(background, 1);
		
		if (alpha == 0.0f) return retBG; //shortcut: don't need to write each one
		
		int currARGB = 0; //not transparent
		int currbgARGB = 0;
		for (int i=x; i<foreground.getWidth()+x; i++)
		{
			for (int j=y; j<foreground.getHeight()+y; j++)
			{
				try
				{
					currARGB = foreground.getRGB(i-x, j-y);
					currbgARGB = background.getRGB(i, j);
					
					float localalpha = alpha;
					
					// Zero weight in combinePixels yields the background colour, so keyed pixels
					// end up as the background with its alpha forced opaque.
					if ((currARGB & 0xFFFFFF) == bgcolour)
					{
						localalpha = 0f;
					}
					
					retBG.setRGB(i, j, combinePixels(currbgARGB, currARGB, localalpha));
				}
				catch (Exception exc)
				{
					//pixel lies outside the background: skip it
				}
			}
		}
		return retBG;
	}
	
	/**
	 * Copies foreground onto a copy of background at (x, y), skipping pixels whose RGB matches
	 * bgcolour; alpha is ignored in the comparison, so a fully transparent black pixel matches key
	 * 0.
	 */
	private BufferedImage combine(int bgcolour, BufferedImage background, BufferedImage foreground, int x, int y)
	{
		BufferedImage retBG = zoomTo(background, 1);
		
		int currARGB = 0; //not transparent
		
		for (int i=x; i<foreground.getWidth()+x; i++)
		{
			for (int j=y; j<foreground.getHeight()+y; j++)
			{
				try
				{
					currARGB = foreground.getRGB(i-x, j-y);
					
					if ((currARGB & 0xFFFFFF) != bgcolour)
					{
						retBG.setRGB(i, j, currARGB); //can set alpha here because alpha = 1f, so don't need to set currpixel color separately
					}
				}
				catch (Exception exc)
				{
					//pixel lies outside the background: skip it
				}
			}
		}
		return retBG;
	}
	
	//combine pixels with alpha value. First colour = background, second = foreground
	private int combinePixels(int bg, int fg, float alpha)
	{
		// Blends each colour channel as alpha*fg + (1-alpha)*bg, drops both inputs' alpha and
		// returns an opaque pixel. Example with alpha 0.5, fg FF0000 and bg 0000FF: red is
		// round(127.5) = 128, giving "FF800080".
		int[] fgrgb = {(fg&0xFF0000)>>16, (fg&0xFF00)>>8, fg&0xFF};
		int[] bgrgb = {(bg&0xFF0000)>>16, (bg&0xFF00)>>8, bg&0xFF};
		int[] newrgb = 
		{
			Math.round(alpha*fgrgb[0]+(1-alpha)*bgrgb[0]),
			Math.round(alpha*fgrgb[1]+(1-alpha)*bgrgb[1]),
			Math.round(alpha*fgrgb[2]+(1-alpha)*bgrgb[2]),
		};
		
		// dec2hex pads each channel to two digits, so the string is exactly eight hex digits.
		String newHex = "FF"+dec2hex(newrgb[0])+dec2hex(newrgb[1])+dec2hex(newrgb[2]);
		
		return hex2dec(newHex);
	}
	
	/**
	 * Pixel width of each character's glyph image, in order. It returns null as soon as one glyph
	 * is missing, after getCharImage has shown an error.
	 */
	private int[] getWidths(char[] chars)
	{
		int[] widths = new int[chars.length];
		BufferedImage currIm = null;
		for (int i=0; i<chars.length; i++)
		{
			currIm = getCharImage(chars[i]);
			if (currIm == null) return null; //couldn't find the character -> fortunately getCharImage already outputs an error message
			widths[i] = currIm.getWidth();
		}
		return widths;
	}
	
	private BufferedImage getCharImage(char c)
	{
		BufferedImage retIm = null;
		try
		{
			// Glyph files are named by the decimal char code, so 'A' is read from
			// iconData/font/65.png.
			retIm = getImage("iconData/font/"+(int)c+".png");
		}
		catch (Exception ex)
		{
			retIm = null;
		}
		
		if (retIm == null) //couldn't find character, or some bug!!
		{
			showError("You entered the character "+c+",but this program doesn't support it.");
			return null;
		}
		
		return retIm;
	}
	
	/**
	 * Returns a copy of bgIn with the zoomed picture drawn at its location, using the key colour
	 * only while hasTranspBG is set. The type's edge image is then drawn on top with white as its
	 * see-through colour. With no picture, only the plain copy is returned. On an exception the
	 * field image is returned rather than the argument.
	 */
	private BufferedImage addMiddleImageTo(BufferedImage bgIn)
	{
		BufferedImage bg = zoomTo(bgIn, 1);
		
		if (middleimage == null)
		{
			return bg;
		}
		
		try
		{
			if (hasTranspBG)
			{
				bg = combine(bg, zoomTo(middleimage, middleimageZoom), middleimageLoc.x, middleimageLoc.y, alpha, transpCol);
			}
			else
			{
				bg = combine(bg, zoomTo(middleimage, middleimageZoom), middleimageLoc.x, middleimageLoc.y, alpha);
			}
			BufferedImage edge = null;
			switch (icontype)
			{
			case SHEET:
				edge = getImage("iconData/sheetEdge.png");
				break;
			case SECTION:
				edge = getImage("iconData/sectionEdge.png");
				break;
			case TUTORIAL:
				edge = getImage("iconData/tutorialEdge.png");
				break;
			default:
				edge = null;
			}
			
			return combine(bg, edge, 0, 0, 1.0f, 0xFFFFFF);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return image;
		}
	}
	
	/**
	 * Nearest-neighbour scaling: output pixel (i, j) takes input (i/zoom, j/zoom). A 20x10 image
	 * at zoom 2 becomes 40x20. At zoom 1 this makes a TYPE_INT_ARGB copy, which the combine
	 * methods rely on to leave their inputs untouched.
	 */
	private BufferedImage zoomTo(BufferedImage imIn, int zoom)
	{
		BufferedImage imOut = new BufferedImage(imIn.getWidth()*zoom, imIn.getHeight()*zoom, BufferedImage.TYPE_INT_ARGB);
		for (int i=0; i<imOut.getWidth(); i++)
		{
			for (int j=0; j<imOut.getHeight(); j++)
			{
				int currRGB = imIn.getRGB(i/zoom, j/zoom);
				imOut.setRGB(i, j, currRGB);
			}
		}
		return imOut;
	}
	
	/**
	 * Rebuilds the whole preview from current state each time, so every handler that changes a
	 * field calls it last.
	 */
	private void resetLabelIcon()
	{
		if (image == null)
		{
			showError("No Icon loaded");
			return;
		}
		else
		{
			// Centres the label horizontally in the frame and places it 50 pixels above the
			// vertical centre.
			label.setLocation((frame.getWidth()/2)-(image.getWidth()/2), (frame.getHeight()/2)-(image.getHeight()/2)-50);
			label.setSize(image.getWidth(), image.getHeight());
			label.setIcon(new ImageIcon(addTextTo(addMiddleImageTo(image))));
		}
	}
	
	private void increaseZoom()
	{
		if (image != null && middleimage != null)
		{
			if (middleimageZoom == 2)
			{
				showError("Zooming in any further is prohibited.");
				return;
			}
			// Doubling the size would move the centre right and down by half the unzoomed size, so
			// the corner moves back by that much. A 20x20 picture at (43, 60) moves to (33, 50),
			// keeping its centre at (53, 70).
			int newx = middleimageLoc.x-middleimage.getWidth()/2;
			int newy = middleimageLoc.y-middleimage.getHeight()/2;
			middleimageLoc.setLocation(newx, newy);
			
			middleimageZoom = 2;
			
			zoomLabel.setText("Zoom: 2x");
			
			resetLabelIcon();
		}
		else
		{
			showError("No image to zoom in");
			return;
		}
	}
	
	private void decreaseZoom()
	{
		if (image != null && middleimage != null)
		{
			if (middleimageZoom == 1)
			{
				showError("You can't zoom out any further");
				return;
			}
			// The inverse of the shift in increaseZoom, so zooming in and back out returns to the
			// same corner.
			int newx = middleimageLoc.x+middleimage.getWidth()/2;
			int newy = middleimageLoc.y+middleimage.getHeight()/2;
			middleimageLoc.setLocation(newx, newy);
			
			middleimageZoom = 1;
			
			zoomLabel.setText("Zoom: 1x");
			
			resetLabelIcon();
		}
		else
		{
			showError("No image to zoom out");
			return;
		}
	}
	
	/**
	 * Asks until the user cancels or gives six hex digits; cancelling keeps the current key
	 * colour. hex2dec runs first so that non-hex input is caught before the length is checked.
	 */
	private void setTranspBGColour()
	{
		String transpRGB = "";
		boolean corr = false;
		String msg = "Enter a 6-digit Hexadecimal number representing the background colour. (eg: FFFFFF is pure white)";
		while (!corr)
		{
			try
			{
				transpRGB = JOptionPane.showInputDialog(frame,
				msg, "Custom Background colour", JOptionPane.PLAIN_MESSAGE);
				if (transpRGB == null) return;
				corr = true;
				hex2dec(transpRGB);
				if (transpRGB.length() != 6)
				{
					showError("You must enter exactly 6 digits");
					corr = false;
				}
			}
			catch (NumberFormatException nfex)
			{
				showError("You can only enter a hexadecimal number");
				corr = false;
			}
		}
		setTranspBGColour(hex2dec(transpRGB));
	}
	
	/**
	 * Takes the key colour from the picture's top-left pixel.
	 */
	private void setTranspBGLT()
	{
		if (middleimage == null)
		{
			showError("No image pasted");
			return;
		}
		int argb = middleimage.getRGB(0, 0);
		// Setting the alpha byte forces toHexString to give exactly eight digits, so dropping the
		// first two leaves the RGB. Example: 0x00123456 becomes "ff123456", then "123456".
		String hexargb = dec2hex(argb | 0xFF000000);
		String rgb = hexargb.substring(2);
		setTranspBGColour(hex2dec(rgb));
	}
	
	/**
	 * Picking any colour also turns keying back on and resets the toggle's label.
	 */
	private void setTranspBGColour(int col)
	{
		transpCol = col;
		hasTranspBG = true;
		bgnone.setText("No Background");
		resetLabelIcon();
	}
	
	/**
	 * The menu label names the state a click will switch to: "No Background" while keying is on.
	 */
	private void switchTranspBG()
	{
		hasTranspBG = !hasTranspBG;
		if (hasTranspBG) bgnone.setText("No Background");
		else bgnone.setText("A Background");
		
		resetLabelIcon();
	}
	
	/**
	 * Asks until the user cancels or enters an integer from 1 to 100; -1 marks "no valid value
	 * yet". Example: 40 becomes 0.4.
	 */
	private void setAlpha()
	{
		int newAlpha = -1;
		String msg = "Enter an integer between 0 (exclusive) and 100 (inclusive). (eg: 100 = not transparent; 50 = half-transparent)";
		while (newAlpha == -1)
		{
			try
			{
				String alphastr = JOptionPane.showInputDialog(frame,
				msg, "Custom Opacity", JOptionPane.PLAIN_MESSAGE);
				if (alphastr == null) return;
				newAlpha = Integer.parseInt(alphastr);
				if (newAlpha > 100 || newAlpha < 1)
				{
					showError("Please enter an Integer between 0 (exclusive) and 100 (inclusive).");
					newAlpha = -1;
				}
			}
			catch (NumberFormatException nfex)
			{
				newAlpha = -1;
				showError("Invalid Format. You can only enter an Integer.");
			}
		}
		setAlpha(newAlpha/100f);
	}
	
	private void setAlpha(float alpha)
	{
		this.alpha = alpha;
		resetLabelIcon();
	}
	
	/**
	 * Dispatches on the menu item that fired. The zoom items return early when already at the
	 * chosen level, so no "can't zoom" message appears.
	 */
	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == exititm)
		{
			System.exit(-1);
		}
		else if (e.getSource() == loaditm)
		{
			load();
		}
		else if (e.getSource() == saveitm)
		{
			save();
		}
		else if (e.getSource() == copyitm)
		{
			copy();
		}
		else if (e.getSource() == pasteitm)
		{
			paste();
		}
		else if (e.getSource() == newsheet)
		{
			newIcon(TYPE.SHEET);
		}
		else if (e.getSource() == newsection)
		{
			newIcon(TYPE.SECTION);
		}
		else if (e.getSource() == newtutorial)
		{
			newIcon(TYPE.TUTORIAL);
		}
		else if (e.getSource() == addtextitm)
		{
			setIconText();
		}
		else if (e.getSource() == cleartextitm)
		{
			clearText();
		}
		else if (e.getSource() == pasteimitm)
		{
			pasteImage();
		}
		else if (e.getSource() == clearimitm)
		{
			clearImage();
		}
		else if (e.getSource() == putimitm)
		{
			putImage();
		}
		else if (e.getSource() == zoom1)
		{
			if (middleimageZoom == 1) return;
			decreaseZoom();
		}
		else if (e.getSource() == zoom2)
		{
			if (middleimageZoom == 2) return;
			increaseZoom();
		}
		else if (e.getSource() == centerimitm)
		{
			centerImage();
		}
		else if (e.getSource() == bgmag)
		{
			setTranspBGColour(0xFF00FF);
		}
		else if (e.getSource() == bgblk)
		{
			setTranspBGColour(0x000000);
		}
		else if (e.getSource() == bgwht)
		{
			setTranspBGColour(0xFFFFFF);
		}
		else if (e.getSource() == bgTL)
		{
			setTranspBGLT();
		}
		else if (e.getSource() == bgcus)
		{
			setTranspBGColour();
		}
		else if (e.getSource() == bgnone)
		{
			switchTranspBG();
		}
		else if (e.getSource() == alpha100)
		{
			setAlpha(1.0f);
		}
		else if (e.getSource() == alpha75)
		{
			setAlpha(0.75f);
		}
		else if (e.getSource() == alpha50)
		{
			setAlpha(0.5f);
		}
		else if (e.getSource() == alpha25)
		{
			setAlpha(0.25f);
		}
		else if (e.getSource() == alphacus)
		{
			setAlpha();
		}
	}
	
	public void mouseEntered(MouseEvent ignore){}
	public void mouseExited(MouseEvent ignore){}
	public void mouseClicked(MouseEvent ignore){}
	/**
	 * With a picture present, it is centred on the cursor at its current zoom. Without one, only
	 * the stored corner moves, and pasteImage overwrites it by centring.
	 */
	public void mousePressed(MouseEvent e)
	{
		int mousex = e.getX();
		int mousey = e.getY();
		if (middleimage == null)
		{			
			middleimageLoc = new Point(mousex, mousey);
		}
		else
		{
			BufferedImage mImage = zoomTo(middleimage, middleimageZoom);
			middleimageLoc.setLocation(mousex-mImage.getWidth()/2, mousey-mImage.getHeight()/2);
		}
		resetLabelIcon();
	}
	public void mouseReleased(MouseEvent e){}
	/**
	 * Dragging repositions the picture the same way as a press, so it follows the cursor.
	 */
	public void mouseDragged(MouseEvent e)
	{
		mousePressed(e);
	}
	public void mouseMoved(MouseEvent ignore){}
	
	/**
	 * Arrows move the picture 2 pixels, 4 with Shift alone and 1 with Ctrl alone; any other
	 * modifier combination keeps 2. Keypad plus and minus change the zoom.
	 */
	public void keyPressed(KeyEvent ke)
	{
		int step = 2;
		if (ke.getModifiers() == ActionEvent.SHIFT_MASK)
		{
			step = 4;
		}
		else if (ke.getModifiers() == ActionEvent.CTRL_MASK)
		{
			step = 1;
		}
		
		if (ke.getKeyCode() == ke.VK_UP)
		{
			middleimageLoc.y-=step;
			
			resetLabelIcon();
		}
		else if (ke.getKeyCode() == ke.VK_RIGHT)
		{
			middleimageLoc.x+=step;
			
			resetLabelIcon();
		}
		else if (ke.getKeyCode() == ke.VK_DOWN)
		{
			middleimageLoc.y+=step;
			
			resetLabelIcon();
		}
		else if (ke.getKeyCode() == ke.VK_LEFT)
		{
			middleimageLoc.x-=step;
			
			resetLabelIcon();
		}
		else if (ke.getKeyCode() == ke.VK_ADD)
		{
			increaseZoom();
		}
		else if (ke.getKeyCode() == ke.VK_SUBTRACT)
		{
			decreaseZoom();
		}
	}
	public void keyReleased(KeyEvent ignore){}
	public void keyTyped(KeyEvent ignore){}
	
	/**
	 * Shows a modal error dialog over the frame; the calling method resumes after it is closed.
	 */
	private void showError(String message)
	{
		JOptionPane.showMessageDialog(frame,
		message, "Error", JOptionPane.ERROR_MESSAGE);
	}
	
	public int hex2dec(String hex) throws NumberFormatException
	{
		// Parsed as a long so eight-digit values above 7FFFFFFF are accepted, and the cast keeps
		// the low 32 bits. Example: "FF800080" becomes the negative int 0xFF800080, an opaque ARGB
		// pixel.
		long ret = Long.parseLong(hex, 16);
		return (int)ret;
	}
	
	/** Convert a decimal number to hexadecimal
	 * 
	 * @param dec Decimal value
	 * @return hexadecimal representation of the number
	 */
	public String dec2hex(int dec)
	{
		// Only a single digit is padded, so 5 gives "05" and 200 gives "c8". Channel values 0 to
		// 255 therefore always come out as two digits.
		String hex = Integer.toHexString(dec);
		return hex.length() == 1 ? "0"+hex : hex; //put a 0 in front if it's only 0-F
	}
	
	private void printError(String error)
	{
		if (!exported || exported) return;
		//the error log is disabled
		
		try
		{
			File errFile = new File("IMerrorlog.txt");
			
			//Read previous errors (if any)
			StringBuffer errOut = new StringBuffer("");
			if (errFile.exists())
			{
				BufferedReader br = new BufferedReader(new FileReader(errFile));
				for (String currLine = br.readLine(); currLine != null; currLine = br.readLine())
				{
					errOut.append(currLine+"\n");
				}
				br.close();
			}
			long ctime = System.currentTimeMillis();
			Date cdate = new Date(ctime);
			
			SimpleDateFormat sdform = new SimpleDateFormat("yyyy.MMMMM.dd hh:mm");
			errOut.append("["+sdform.format(cdate)+"] "+error+"\n");
			
			BufferedWriter bw = new BufferedWriter(new FileWriter(errFile));
			bw.write(errOut.toString());
			bw.flush();
			bw.close();
		}
		catch (Exception ex)
		{
			showError("An error occurred during the printing of another error that occurred.");
		}
	}
	
	/**
	 * The three templates; which one applies is decided by the image's size, not by how it was
	 * loaded.
	 */
	private enum TYPE {SHEET, SECTION, TUTORIAL};
}
