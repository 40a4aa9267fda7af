/*
 * Loads an image lazily and draws it whole or as one frame of a horizontal strip of equally wide
 * frames. The constructor parses the spec into url, crop offset, frame size and frame count. draw
 * asks ImageLoader to load the image while none is present; load then crops the source into a
 * strip with a transparent background. The frame shown is chosen from the canvas clock. release
 * drops the image after five minutes without a draw. Separately, one text per messaging network is
 * kept, indexed by the network's ordinal.
 */
package unnamed;

import com.ralnerex.messenger.ImageLoader;
import com.ralnerex.messenger.MessagingNetwork;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedImage implements Drawable {
  private final String url;
  private final int height;
  private final int offsetX;
  private final int offsetY;
  private final int frameWidth;
  private boolean animating = true;
  private int frameCount;
  private int currentFrame;
  private Image image;
  private long lastUsed = 0L;
  /**
   * One slot per network instance, indexed by getOrdinal.
   */
  private String[] texts = new String[MessagingNetwork.getInstanceCount()];

  // Spec is either a plain url or "url/offsetX:offsetY:frameWidth:height:frameCount".
  public AnimatedImage(String paramString) {
    int i;
    // Any '/' means the part after the last one must be the colon spec. For example,
    // "pics/a.png/4:8:16:16:3" gives url "pics/a.png", offsetX 4, offsetY 8, frameWidth 16, height
    // 16 and 3 frames.
    if ((i = paramString.lastIndexOf('/')) != -1) {
      this.url = paramString.substring(0, i);
      StringBuffer localStringBuffer = new StringBuffer(paramString);
      int j = i + 1;
      int k = localStringBuffer.toString().indexOf(':', j);
      this.offsetX = Integer.parseInt(localStringBuffer.toString().substring(j, k));
      j = k + 1;
      k = localStringBuffer.toString().indexOf(':', j + 1);
      this.offsetY = Integer.parseInt(localStringBuffer.toString().substring(j, k));
      j = k + 1;
      k = localStringBuffer.toString().indexOf(':', j + 1);
      this.frameWidth = Integer.parseInt(localStringBuffer.toString().substring(j, k));
      j = k + 1;
      k = localStringBuffer.toString().indexOf(':', j + 1);
      this.height = Integer.parseInt(localStringBuffer.toString().substring(j, k));
      j = k + 1;
      this.frameCount = Integer.parseInt(localStringBuffer.toString().substring(j));
    } else {
      // A plain url becomes a single 20-by-20 frame taken from offset zero.
      this.frameCount = 1;
      this.frameWidth = 20;
      this.height = 20;

      this.url = paramString;
      this.offsetX = 0;
      this.offsetY = 0;
    }
  }

  public final void draw(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3) {
    this.lastUsed = System.currentTimeMillis();
    if (this.image != null) {
      if (this.frameCount > 1) {
        int i = paramGraphics.getClipX();
        int j = paramGraphics.getClipY();
        int k = paramGraphics.getClipWidth();
        int m = paramGraphics.getClipHeight();
        // Clipping to one frame width at x hides the neighbouring frames of the strip. The
        // previous clip is restored afterwards.
        paramGraphics.clipRect(paramInt1, j, this.frameWidth, m);
        if (this.animating) {
          // Shifting by 8 divides elapsed milliseconds by 256, so each frame lasts about 256 ms;
          // the mask keeps the value non-negative. For example, 1000 ms gives 3, and with 3 frames
          // that is frame 0.
          this.currentFrame = ((MainCanvas.getElapsedMillis() >> 8 & 0xFFFF) % this.frameCount);
        }
        if (this.image != null) {
          // Moving the strip left by frameWidth times the frame number brings that frame under the
          // clip. Anchor 20 is top-left.
          paramGraphics.drawImage(this.image, paramInt1 - this.frameWidth * this.currentFrame, paramInt2, 20);
        }
        paramGraphics.setClip(i, j, k, m);
      } else if (this.image != null) {
        paramGraphics.drawImage(this.image, paramInt1, paramInt2, 20);
      }
    } else {
      // Nothing is drawn until the image exists, and the loader is asked again on every draw.
      ImageLoader.requestLoad(this);
    }
  }

  public final void load() {


    if (this.image == null) {
      Image image1 = ImageLoader.getImage(this.url);
      // Cropping happens only when the source is larger than one frame; a source that fits is used
      // as is. If ImageLoader returns null, image stays null and the next draw requests it again.
      if ((image1 != null) && ((image1.getWidth() > this.frameWidth) || (image1.getHeight() > this.height))) {
        // the strip keeps all frames side by side
        int stripWidth = this.frameWidth * this.frameCount;
        this.image = Image.createImage(stripWidth, this.height);
        Graphics localGraphics = this.image.getGraphics();
        // -18 marks the pixels that become transparent
        localGraphics.setColor(-18);
        localGraphics.fillRect(0, 0, stripWidth, this.height);
        // Negative offsets move the wanted region of the source to the strip's origin.
        localGraphics.drawImage(image1, -this.offsetX, -this.offsetY, 20);
        int[] arrayOfInt = new int[stripWidth * this.height];
        this.image.getRGB(arrayOfInt, 0, stripWidth, 0, 0, stripWidth, this.height);
        // Any pixel that reads back as the fill value, including source pixels of that colour,
        // becomes fully transparent.
        for (int i = 0; i < arrayOfInt.length; i++) {
          if (arrayOfInt[i] == -18) {
            arrayOfInt[i] = 0;
          }
        }
        this.image = Image.createRGBImage(arrayOfInt, stripWidth, this.height, true);
      } else {
        this.image = image1;
      }
    }
  }

  public final boolean release() {
    // 300000 ms is five minutes since the last draw. Returns true only when the image was dropped.
    if (System.currentTimeMillis() - this.lastUsed > 300000L) {
      this.image = null;
      return true;
    }
    return false;
  }

  public final int getWidth() {
    return this.frameWidth;
  }

  public final int getHeight() {
    return this.height;
  }

  public final String getText(MessagingNetwork paramMessagingNetwork) {
    return this.texts[paramMessagingNetwork.getOrdinal()];
  }

  public final boolean putText(MessagingNetwork paramMessagingNetwork, String paramString) {
    // Keeps the first text stored for a network and returns false instead of overwriting it.
    if (this.texts[paramMessagingNetwork.getOrdinal()] != null) {
      return false;
    }
    this.texts[paramMessagingNetwork.getOrdinal()] = paramString;
    return true;
  }
}
