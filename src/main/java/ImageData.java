import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

// Puts an image on the clipboard: Copy Icon hands it the icon, and it offers that image alone.
public class ImageData implements Transferable
{
	private Image image;
	
	public ImageData(Image image)
	{
		this.image = image;
	}
	
	public DataFlavor[] getTransferDataFlavors()
	{
		return new DataFlavor[] {DataFlavor.imageFlavor};
	}
	
	public boolean isDataFlavorSupported(DataFlavor flavor)
	{
		return DataFlavor.imageFlavor.equals(flavor);
	}
	
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException
	{
		// Any flavour but imageFlavor is refused with UnsupportedFlavorException, so a paste that
		// asks for text or files never receives the image.
		if (!isDataFlavorSupported(flavor)) throw new UnsupportedFlavorException(flavor);
		return image;
	}
}
