// The emoticon-set registry: the emoticons of each MessagingNetwork (shortcuts and images), read from
// the bundled /standard.eep and from the <network>xtrapack.eep packs downloaded into RMS.
// A pack is a row of entries (writeUTF name, writeInt len, len bytes). The entry "index" is UTF-8 text,
// one emoticon a line: "<image entry> <width> <height> <networks> <shortcut> [<shortcut> ...]",
// networks = "*" or names joined by "," (MSN,Yahoo,...); the first shortcut is the one the picker
// inserts. The other entries are the PNG images.
package com.ralnerex.messenger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import unnamed.AnimatedImage;
import unnamed.RecordStores;

public final class ImageLoader
{
private static final Hashtable sets = new Hashtable();
private static final Hashtable images = new Hashtable();
private static final Hashtable icons = new Hashtable();
private static final Hashtable packs = new Hashtable();
private static final Hashtable stored = new Hashtable();
private final MessagingNetwork network;
private final Vector tags;
private final Hashtable tagIcons;
private final Vector setImages;

private ImageLoader(final MessagingNetwork network) {
super();
this.network = network;
this.tags = new Vector();
this.tagIcons = new Hashtable();
this.setImages = new Vector();
}

// the emoticons of a network's texts; none for texts without a network
public static ImageLoader forNetwork(final MessagingNetwork network) {
if (network == null) {
return null;
}
return getImageSet(network);
}

public static synchronized ImageLoader getImageSet(final MessagingNetwork network) {
ImageLoader set = (ImageLoader)ImageLoader.sets.get(network);
if (set == null) {
set = new ImageLoader(network);
set.read("/standard.eep", false);
final String file = emoticonUrl(network);
if (file != null && ImageLoader.stored.get(file) != Boolean.FALSE) {
ImageLoader.stored.put(file, set.read(file, true) ? Boolean.TRUE : Boolean.FALSE);
}
ImageLoader.sets.put(network, set);
}
return set;
}

// the pack still to download for the network, or null
public static synchronized String getDownloadPackage(final MessagingNetwork network) {
final String file = emoticonUrl(network);
getImageSet(network);
return file == null || ImageLoader.stored.get(file) == Boolean.TRUE ? null : file;
}

// the network's pack file, relative to the emoticon folder of the resource server
public static String emoticonUrl(final MessagingNetwork network) {
return network.getXtraPackFile();
}

public static Image getImage(final String name) {
final LazyImage lazyImage = (LazyImage)ImageLoader.images.get(name);
return lazyImage == null ? null : lazyImage.getImage();
}

public static void requestLoad(final AnimatedImage animatedImage) {
ImageCacheThread.getInstance().enqueue(animatedImage);
}

// forgets a pack: its decoded images are freed and the sets are read again on their next use
public static synchronized void deleteFile(final String file, final boolean fromStorage) {
final Vector lazyImages = (Vector)ImageLoader.packs.remove(file);
for (int i = 0; lazyImages != null && i < lazyImages.size(); ++i) {
((LazyImage)lazyImages.elementAt(i)).clear();
}
if (fromStorage) {
ImageLoader.stored.remove(file);
}
ImageLoader.sets.clear();
}

// records whether a downloaded pack is in RMS; the sets are read again on their next use
public static synchronized void setLoaded(final String file, final boolean loaded) {
ImageLoader.stored.put(file, loaded ? Boolean.TRUE : Boolean.FALSE);
ImageLoader.sets.clear();
}

public final Vector getTags() {
return this.tags;
}

public final AnimatedImage getIcon(final Object tag) {
return (AnimatedImage)this.tagIcons.get(tag);
}

public final Vector getImages() {
return this.setImages;
}

// writes every emoticon of the text with the network's own shortcut
public final String decorate(final String text) {
final StringBuffer sb = new StringBuffer();
int i = 0;
next:
while (i < text.length()) {
for (int t = 0; t < this.tags.size(); ++t) {
final String tag = (String)this.tags.elementAt(t);
if (text.startsWith(tag, i)) {
sb.append(this.getIcon(tag).getText(this.network));
i += tag.length();
continue next;
}
}
sb.append(text.charAt(i++));
}
return sb.toString();
}

// adds the pack's emoticons for this set's network; false when the pack is not there
private boolean read(final String file, final boolean fromStorage) {
byte[] data = null;
try {
if (fromStorage) {
data = RecordStores.load(file);
}
else {
final InputStream in = AppMIDlet.getInstance().getClass().getResourceAsStream(file);
if (in != null) {
final ByteArrayOutputStream out = new ByteArrayOutputStream();
final byte[] buffer = new byte[512];
int n;
while ((n = in.read(buffer)) != -1) {
out.write(buffer, 0, n);
}
in.close();
data = out.toByteArray();
}
}
if (data == null) {
return false;
}
final Vector lazyImages = new Vector();
String index = "";
final ByteArrayInputStream bytes = new ByteArrayInputStream(data);
final DataInputStream in = new DataInputStream(bytes);
while (bytes.available() > 0) {
final int offset = data.length - bytes.available();
final String name = in.readUTF();
final byte[] content = new byte[in.readInt()];
in.readFully(content);
if (name.equals("index")) {
index = new String(content, "UTF-8");
}
else {
final LazyImage lazyImage = new LazyImage(file, fromStorage, offset);
ImageLoader.images.put(name, lazyImage);
lazyImages.addElement(lazyImage);
}
}
ImageLoader.packs.put(file, lazyImages);
int start = 0;
while (start < index.length()) {
int end = index.indexOf('\n', start);
if (end == -1) {
end = index.length();
}
this.addLine(index.substring(start, end).trim());
start = end + 1;
}
return true;
}
catch (IOException ex) {
return data != null;
}
}

// one index line: image, width, height, networks, shortcuts
private void addLine(final String line) {
final Vector words = new Vector();
int start = 0;
while (start < line.length()) {
int end = line.indexOf(' ', start);
if (end == -1) {
end = line.length();
}
if (end > start) {
words.addElement(line.substring(start, end));
}
start = end + 1;
}
if (words.size() < 5) {
return;
}
final String networks = new StringBuffer().append(",").append(words.elementAt(3)).append(",").toString();
if (!networks.equals(",*,") && networks.toUpperCase().indexOf(new StringBuffer().append(",").append(this.network.toString().toUpperCase()).append(",").toString()) == -1) {
return;
}
final String spec = new StringBuffer().append(words.elementAt(0)).append("/0:0:").append(words.elementAt(1)).append(":").append(words.elementAt(2)).append(":1").toString();
AnimatedImage icon = (AnimatedImage)ImageLoader.icons.get(spec);
if (icon == null) {
icon = new AnimatedImage(spec);
ImageLoader.icons.put(spec, icon);
}
icon.putText(this.network, (String)words.elementAt(4));
if (!this.setImages.contains(icon)) {
this.setImages.addElement(icon);
}
for (int i = 4; i < words.size(); ++i) {
final String tag = (String)words.elementAt(i);
if (this.tagIcons.put(tag, icon) == null) {
int at = 0;
while (at < this.tags.size() && ((String)this.tags.elementAt(at)).length() >= tag.length()) {
++at;
}
this.tags.insertElementAt(tag, at);
}
}
}
}
