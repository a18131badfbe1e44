package com.tallarix.common.oglml.utils;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the layers of a Photoshop (.psd) file: the header, the colour mode data and image
 * resources (skipped), and the layer and mask section with every layer record and its channel
 * data. Layers are sorted into a tree of groups following the section divider records. Only RGB
 * files with 8 bits per channel are read; the flattened composite image at the end of the file is
 * not.
 */
public class PSDReader {
	private static final Logger logger = LoggerFactory.getLogger(PSDReader.class);

	/** Section divider types of the 'lsct' additional layer information. */
	private static final int SECTION_OPEN_FOLDER = 1;
	private static final int SECTION_CLOSED_FOLDER = 2;
	private static final int SECTION_BOUNDING_DIVIDER = 3;

	/**
	 * One layer record: its pixels, opacity, visibility and name, plus its bounds on the canvas.
	 * Group records carry the name, opacity and visibility of their group but no pixels.
	 */
	public static class LayerInfo {
		/** The layer pixels, as large as the layer bounds; null for group records. */
		public BufferedImage layerImage;
		/** Layer opacity, 0 (transparent) to 255 (opaque). */
		public int alpha;
		public boolean visible;
		public String name;

		private Rectangle bounds;
		private int[] channelIds;
		private long[] channelLengths;
		private int sectionType;
	}

	/**
	 * A layer group: its layers and nested groups from top to bottom, the reverse of the file's
	 * order, as an abs paints its first child on top. The top group stands for the canvas and has
	 * no LayerInfo.
	 */
	public static class Group {
		/** LayerInfo and Group entries, the uppermost first. */
		public List<Object> components = new ArrayList<Object>();
		/** The record that closes the group in the file and carries its name and visibility. */
		public LayerInfo l;

		private Group parent;

		/**
		 * Returns the bounds of a component of this group relative to the group's origin. The top
		 * group's origin is the top left corner of the canvas; a nested group's origin is the top
		 * left corner of the union of its components.
		 */
		public Rectangle getRelativeRectangle(Object o) {
			// A copy, so the translation leaves the component's own bounds unchanged.
			Rectangle r = new Rectangle(bounds(o));
			if (parent != null) {
				Rectangle own = getBounds();
				r.translate(-own.x,-own.y);
			}
			return r;
		}

		/** The union of the bounds of all non-empty components, in canvas coordinates. */
		private Rectangle getBounds() {
			Rectangle union = null;
			for(Object o : components) {
				Rectangle b = bounds(o);
				// Empty bounds are left out, so they do not widen the union.
				if (b.isEmpty()) continue;
				union = union == null ? new Rectangle(b) : union.union(b);
			}
			// An empty group reports an empty rectangle at the origin.
			return union == null ? new Rectangle() : union;
		}

		private static Rectangle bounds(Object o) {
			if (o instanceof Group) return ((Group) o).getBounds();
			// Components only ever hold LayerInfo and Group entries.
			return ((LayerInfo) o).bounds;
		}
	}

	/** The top group, holding every layer and group of the file. */
	public Group group = new Group();

	private int width;
	private int height;
	private int frameCount;

	/**
	 * Reads a PSD file from the stream, which is left open. When the file cannot be read the
	 * reader is left empty, so getFrameCount() returns 0; the cause is logged.
	 */
	public void read(InputStream stream) {
		// Everything is reset first, so nothing from a previous read is left over.
		group = new Group();
		frameCount = 0;
		width = 0;
		height = 0;
		try {
			readFile(new DataInputStream(new BufferedInputStream(stream)));
		} catch (IOException e) {
			logger.warn("Cannot read PSD file: {}",e.getMessage());
			// The groups read so far are dropped, but the width and height from the header stay.
			group = new Group();
			frameCount = 0;
		}
	}

	/** The number of layers with pixels read from the file, across all groups. */
	public int getFrameCount() {
		return frameCount;
	}

	/** The canvas size. */
	public Dimension getFrameSize() {
		return new Dimension(width,height);
	}

	private void readFile(DataInputStream in) throws IOException {
		if (in.readInt() != 0x38425053) throw new IOException("not a PSD file"); // "8BPS"
		int version = in.readUnsignedShort();
		// Reserved bytes.
		skip(in,6);
		in.readUnsignedShort(); // channels of the composite image
		height = in.readInt();
		width = in.readInt();
		int depth = in.readUnsignedShort();
		int mode = in.readUnsignedShort();
		if (version != 1 || depth != 8 || mode != 3) {
			throw new IOException("only version 1 RGB files with 8 bits per channel are supported (version " + version + ", depth " + depth + ", mode " + mode + ")");
		}
		// Section lengths are unsigned 32-bit values; the mask keeps those of 2^31 and up from
		// turning negative.
		skip(in,in.readInt() & 0xffffffffL); // colour mode data
		skip(in,in.readInt() & 0xffffffffL); // image resources
		// A section length of 0 means the file has no layers, which leaves the reader empty
		// without an error.
		if (in.readInt() == 0) return; // layer and mask information
		if (in.readInt() == 0) return; // layer info
		// A negative count only says that the first alpha channel holds the merged transparency.
		int count = Math.abs(in.readShort());
		List<LayerInfo> records = new ArrayList<LayerInfo>();
		// All layer records come before any channel data, so the records are read in a first pass.
		for(int i = 0; i < count; i++) {
			records.add(readRecord(in));
		}
		// A group opened and never closed stays in the tree, with l left null.
		Group current = group;
		for(LayerInfo info : records) {
			readChannels(in,info);
			// The file lists layers from the bottom up, so a divider opens a group and the folder
			// record after its layers closes it. Adding at 0 reverses that order.
			if (info.sectionType == SECTION_BOUNDING_DIVIDER) {
				Group g = new Group();
				g.parent = current;
				current.components.add(0,g);
				current = g;
			} else if (info.sectionType == SECTION_OPEN_FOLDER || info.sectionType == SECTION_CLOSED_FOLDER) {
				if (current.parent == null) throw new IOException("group closed that was never opened");
				current.l = info;
				current = current.parent;
			} else if (info.layerImage != null) {
				// Layers without pixels (empty bounds) have no image to show and are left out.
				current.components.add(0,info);
				frameCount++;
			}
		}
	}

	private LayerInfo readRecord(DataInputStream in) throws IOException {
		LayerInfo info = new LayerInfo();
		int top = in.readInt();
		int left = in.readInt();
		int bottom = in.readInt();
		int right = in.readInt();
		// Bounds are stored as top, left, bottom, right.
		info.bounds = new Rectangle(left,top,right - left,bottom - top);
		int channels = in.readUnsignedShort();
		info.channelIds = new int[channels];
		info.channelLengths = new long[channels];
		for(int c = 0; c < channels; c++) {
			// Channel ids are signed: 0 to 2 for colour, -1 for transparency, lower values for
			// masks.
			info.channelIds[c] = in.readShort();
			info.channelLengths[c] = in.readInt() & 0xffffffffL;
		}
		skip(in,8); // blend mode signature and key
		info.alpha = in.readUnsignedByte();
		in.readUnsignedByte(); // clipping
		int flags = in.readUnsignedByte();
		// Bit 1 of the flags is set for hidden layers.
		info.visible = (flags & 0x02) == 0;
		in.readUnsignedByte(); // filler
		long extra = in.readInt() & 0xffffffffL;
		long maskLength = in.readInt() & 0xffffffffL;
		skip(in,maskLength);
		long rangesLength = in.readInt() & 0xffffffffL;
		skip(in,rangesLength);
		int nameLength = in.readUnsignedByte();
		byte[] name = new byte[nameLength];
		in.readFully(name);
		info.name = new String(name,StandardCharsets.ISO_8859_1);
		// The Pascal string is padded to a multiple of 4 bytes, length byte included.
		int namePadded = (nameLength + 4) & ~3;
		skip(in,namePadded - nameLength - 1);
		// The 8 bytes are the mask and blending ranges length fields, which extra counts.
		long remaining = extra - 8 - maskLength - rangesLength - namePadded;
		// Additional layer information: signature, key, length and data, repeated.
		while (remaining >= 12) {
			in.readInt(); // signature
			int key = in.readInt();
			// Block lengths are rounded up to even, for example 5 to 6.
			long length = ((in.readInt() & 0xffffffffL) + 1) & ~1L;
			remaining -= 12;
			if (key == 0x6c736374 && length >= 4) { // "lsct"
				info.sectionType = in.readInt();
				skip(in,length - 4);
			} else {
				skip(in,length);
			}
			remaining -= length;
		}
		// Does nothing when remaining is 0 or below.
		skip(in,remaining);
		return info;
	}

	/**
	 * Reads the channel data of one layer and, when the layer has pixels, builds its image from the
	 * red, green, blue and transparency channels. Mask channels are skipped.
	 */
	private void readChannels(DataInputStream in,LayerInfo info) throws IOException {
		int w = info.bounds.width;
		int h = info.bounds.height;
		// Groups and empty layers have no image, but their channel data is still skipped to reach
		// the next layer's.
		boolean hasPixels = w > 0 && h > 0 && info.sectionType == 0;
		int[] argb = hasPixels ? new int[w * h] : null;
		boolean hasAlpha = false;
		for(int c = 0; c < info.channelIds.length; c++) {
			int id = info.channelIds[c];
			long length = info.channelLengths[c];
			if (!hasPixels || id < -1 || id > 2) {
				skip(in,length);
				continue;
			}
			// The first two bytes give the compression, so shorter data cannot be decoded.
			if (length < 2) throw new IOException("channel data too short in layer " + info.name);
			byte[] data = new byte[(int) length];
			in.readFully(data);
			byte[] plane = decode(data,w,h);
			// Alpha goes to bits 24-31, red to 16-23, green to 8-15 and blue to 0-7.
			int shift = id == -1 ? 24 : 16 - 8 * id;
			hasAlpha |= id == -1;
			for(int p = 0; p < plane.length; p++) {
				argb[p] |= (plane[p] & 0xff) << shift;
			}
		}
		if (!hasPixels) return;
		if (!hasAlpha) {
			// A layer without a transparency channel is fully opaque.
			for(int p = 0; p < argb.length; p++) argb[p] |= 0xff000000;
		}
		info.layerImage = new BufferedImage(w,h,BufferedImage.TYPE_INT_ARGB);
		info.layerImage.setRGB(0,0,w,h,argb,0,w);
	}

	/**
	 * Decodes one channel: two bytes of compression (0 raw, 1 PackBits RLE) followed by the data.
	 * RLE data starts with the byte count of every row, two bytes each, followed by the rows.
	 */
	private static byte[] decode(byte[] data,int w,int h) throws IOException {
		int compression = ((data[0] & 0xff) << 8) | (data[1] & 0xff);
		byte[] plane = new byte[w * h];
		if (compression == 0) {
			if (data.length - 2 < plane.length) throw new IOException("raw channel data too short");
			System.arraycopy(data,2,plane,0,plane.length);
			return plane;
		}
		if (compression != 1) throw new IOException("unsupported channel compression " + compression);
		// Skips the table of row byte counts, 2 bytes for each of the h rows.
		int src = 2 + 2 * h;
		int dst = 0;
		try {
			// Stops once the plane is full, so any data after that is ignored.
			while (dst < plane.length) {
				int n = data[src++];
				if (n >= 0) {
					System.arraycopy(data,src,plane,dst,n + 1);
					src += n + 1;
					dst += n + 1;
				} else if (n != -128) {
					byte b = data[src++];
					// A header n from -1 to -127 repeats the next byte 1 - n times. Example: -3
					// gives 4 copies. -128 is a no-op.
					for(int k = 0; k < 1 - n; k++) plane[dst++] = b;
				}
			}
		} catch (IndexOutOfBoundsException e) {
			// A run that reads past the data or writes past the plane ends up here.
			throw new IOException("corrupt RLE channel data");
		}
		return plane;
	}

	private static void skip(DataInputStream in,long n) throws IOException {
		while (n > 0) {
			// skip may return 0 before the end, so reading one byte is what tells whether the
			// stream has ended.
			long s = in.skip(n);
			if (s <= 0) {
				if (in.read() < 0) throw new EOFException();
				s = 1;
			}
			n -= s;
		}
	}
}
