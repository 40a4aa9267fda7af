/*
 * Holds one ad. Each public constructor goes through the private one, which rejects a null URL and
 * sets type 0 or 1, then stores only the trimmed text or only the image, so the other field stays
 * null.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * One ad creative (text-only or image-only) plus its URL and a type tag
 * (0 for text, 1 for image).
 */
public final class AdModel {
	private String url;
	private Image image;
	private String text;
	/**
	 * The -1 never survives construction, since every public constructor assigns 0 or 1.
	 */
	private int type = -1;

	public AdModel(String urlIn, String textIn) {
		this(0, urlIn);
		if(textIn == null)
		{
			throw new NullPointerException("AdModel text cannot be null");
		}
		text = textIn.trim();
	}

	public AdModel(String urlIn, Image imageIn) {
		this(1, urlIn);
		if(imageIn == null)
		{
			throw new NullPointerException("AdModel image cannot be null");
		}
		image = imageIn;
	}

	private AdModel(int typeIn, String urlIn) {
		if(urlIn == null)
		{
			throw new NullPointerException("AdModel url cannot be null");
		}
		type = typeIn;
		url = urlIn;
	}

	public final int getType() {
		return type;
	}

	public final String getURL() {
		return url;
	}

	public final Image getImage() {
		return image;
	}

	public final String getText() {
		return text;
	}
}
