/*
 * Image that is read only on first request and cached until clear is called. Its bytes come either
 * from a record store or from a resource in the application jar. At the given offset, the data
 * holds a UTF string, a four-byte length, and then that many bytes of encoded image.
 */
package com.ralnerex.messenger;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import unnamed.RecordStores;

public final class LazyImage
{
private Image image;
private final String path;
private final int offset;
private final boolean fromStorage;

public LazyImage(final String path, final boolean fromStorage, final int offset) {
super();
this.path = path;
this.offset = offset;
this.fromStorage = fromStorage;
}

public final void clear() {
this.image = null;
}

/**
 * Returns null when the source is missing or reading fails; a later call retries, because image
 * stays null.
 */
public final Image getImage() {
if (this.image == null) {
Object o = null;
try {
if (this.fromStorage) {
byte[] load;
if ((load = RecordStores.load(this.path)) != null) {
o = new ByteArrayInputStream(load);
}
}
else {
o = AppMIDlet.getInstance().getClass().getResourceAsStream(this.path);
}
if (o == null) {
return this.image;
}
final DataInputStream dataInputStream = new DataInputStream((InputStream)o);
dataInputStream.skip(this.offset);
// The UTF string is read only to move past it.
dataInputStream.readUTF();
int remaining = dataInputStream.readInt();
final byte[] array = new byte[remaining];
int pos = 0;
// read may return fewer bytes than asked for, so the loop continues until length bytes arrive; an
// early end of stream aborts through the IOException.
while (remaining > 0) {
final int read = dataInputStream.read(array, pos, remaining);
if (read < 0) {
throw new IOException();
}
remaining -= read;
pos += read;
}
this.image = Image.createImage(array, 0, array.length);
}
catch (IOException ex) {
}
finally {
if (o != null) {
try {
((InputStream)o).close();
}
catch (IOException ex2) {}
}
}
}
return this.image;
}
}
