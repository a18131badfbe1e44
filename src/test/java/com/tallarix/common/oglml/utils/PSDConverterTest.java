/*
 * Builds minimal PSD files byte by byte and checks that PSDConverter.convertPDF turns their layers
 * into a test.grid file of nested abs and label elements plus one PNG per image layer. layer
 * appends each layer's record and its channel bytes to two buffers, and write wraps both buffers
 * in a file header. Layers must therefore be appended in file order before write is called. The
 * grid is parsed back and pixels are read from the PNGs. A file with no layers, and bytes that are
 * not a PSD, must leave the output directory uncreated.
 */
package com.tallarix.common.oglml.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

public class PSDConverterTest {

	@TempDir
	Path dir;

	@Test
	public void layersAndGroupBecomeLabelsInNestedAbs() throws Exception {
		// File order is bottom to top: the group opens with a divider (section type 3) and closes
		// with its folder record (type 1).
		ByteArrayOutputStream layers = new ByteArrayOutputStream();
		ByteArrayOutputStream channels = new ByteArrayOutputStream();
		// Ids keep only letters and digits of the layer names, so "Back ground!" becomes
		// "Background", "Inner A" becomes "InnerA" and "My Group" becomes "MyGroup".
		layer(layers,channels,"Back ground!",0,0,20,10,255,false,-1,0xff0000,true);
		layer(layers,channels,"</Layer group>",0,0,0,0,255,false,3,0,false);
		layer(layers,channels,"Inner A",5,2,3,2,128,false,-1,0x00ff00,false);
		layer(layers,channels,"Hidden",9,4,2,3,255,true,-1,0x0000ff,true);
		layer(layers,channels,"My Group",0,0,0,0,255,false,1,0,false);
		layer(layers,channels,"Top",1,1,2,2,255,false,-1,0xffffff,false);
		// The count of 6 includes the divider and folder records as well as the four image layers.
		File psd = write(20,10,6,layers,channels);
		File out = dir.resolve("out").toFile();

		new PSDConverter().convertPDF(psd,out);

		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(out,"test.grid")).getDocumentElement();
		assertEquals("abs",root.getTagName());
		assertEquals("20",root.getAttribute("virtualwidth"));
		assertEquals("10",root.getAttribute("virtualheight"));
		// the uppermost layer first, as an abs paints its first child on top
		Element[] top = children(root);
		assertEquals(3,top.length);
		check(top[0],"label","Top","1,1,2,2");
		// Images are numbered top first over image layers only: Top is test-0, Hidden test-1,
		// Inner A test-2 and Background test-3.
		assertEquals("bg-u:images/test-0.png",top[0].getAttribute("style"));
		// The group's bounds are the union of its children. Inner A spans x 5 to 8 and y 2 to 4,
		// Hidden spans x 9 to 11 and y 4 to 7, giving 5,2,6,5. The children are placed relative to
		// the group, so Hidden sits at 9-5, 4-2 = 4,2.
		check(top[1],"abs","MyGroup","5,2,6,5");
		assertEquals("6",top[1].getAttribute("virtualwidth"));
		Element[] inner = children(top[1]);
		assertEquals(2,inner.length);
		check(inner[0],"label","Hidden","4,2,2,3");
		// The hidden flag in the record becomes visible="false", and visible layers get no such
		// attribute.
		assertEquals("false",inner[0].getAttribute("visible"));
		check(inner[1],"label","InnerA","0,0,3,2");
		assertFalse(inner[1].hasAttribute("visible"));
		check(top[2],"label","Background","0,0,20,10");
		assertEquals("bg-u:images/test-3.png",top[2].getAttribute("style"));

		BufferedImage background = ImageIO.read(new File(out,"images/test-3.png"));
		assertEquals(20,background.getWidth());
		// Red from a repeat run, alpha from a literal run (column x has alpha 200 + x).
		assertEquals(0xcbff0000,background.getRGB(3,5));
		BufferedImage half = ImageIO.read(new File(out,"images/test-2.png"));
		// Pixel alpha 201 at layer opacity 128.
		assertEquals(201 * 128 / 255,half.getRGB(1,1) >>> 24,1);
		assertEquals(0xff,(half.getRGB(1,1) >> 8) & 0xff);
		// Hidden's pixel at column 1 has alpha 201 (hex c9) over pure blue.
		assertEquals(0xc90000ff,ImageIO.read(new File(out,"images/test-1.png")).getRGB(1,2));
		assertTrue(new File(out,"images/test-0.png").isFile());
	}

	@Test
	public void fileWithoutLayersWritesNothing() throws Exception {
		// A count of 0 makes write emit a zero-length layer section.
		File empty = write(4,4,0,new ByteArrayOutputStream(),new ByteArrayOutputStream());
		new PSDConverter().convertPDF(empty,dir.resolve("empty").toFile());
		assertFalse(dir.resolve("empty").toFile().exists());

		File notPsd = dir.resolve("junk.psd").toFile();
		Files.write(notPsd.toPath(),"not an image at all".getBytes(StandardCharsets.US_ASCII));
		new PSDConverter().convertPDF(notPsd,dir.resolve("junk").toFile());
		assertFalse(dir.resolve("junk").toFile().exists());
	}

	private static void check(Element e,String tag,String id,String bounds) {
		assertEquals(tag,e.getTagName());
		assertEquals(id,e.getAttribute("id"));
		assertEquals(bounds,e.getAttribute("left") + "," + e.getAttribute("top") + "," + e.getAttribute("width") + "," + e.getAttribute("height"));
	}

	private static Element[] children(Element parent) {
		return java.util.stream.IntStream.range(0,parent.getChildNodes().getLength()).mapToObj(parent.getChildNodes()::item)
				.filter(n -> n instanceof Element).toArray(Element[]::new);
	}

	/** Writes an 8 bit RGB PSD file with the given layer records and channel data. */
	private File write(int w,int h,int count,ByteArrayOutputStream layers,ByteArrayOutputStream channels) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Header: signature, version 1, six reserved bytes, 3 channels, height, width, 8-bit
		// depth, colour mode 3 (RGB), then empty colour-mode data and image-resources sections.
		out.writeBytes("8BPS");
		out.writeShort(1);
		out.write(new byte[6]);
		out.writeShort(3);
		out.writeInt(h);
		out.writeInt(w);
		out.writeShort(8);
		out.writeShort(3);
		out.writeInt(0);
		out.writeInt(0);
		// The layer info length is 2 for the layer-count short plus the records and channel data.
		// The section length adds 4 for the info length field and 4 for the global mask length
		// written last.
		int info = count == 0 ? 0 : 2 + layers.size() + channels.size();
		out.writeInt(count == 0 ? 0 : 4 + info + 4);
		if (count > 0) {
			out.writeInt(info);
			out.writeShort(count);
			layers.writeTo(out);
			channels.writeTo(out);
			out.writeInt(0);
		}
		File f = dir.resolve("test.psd").toFile();
		Files.write(f.toPath(),bytes.toByteArray());
		return f;
	}

	/**
	 * Appends one layer record (solid colour; alpha 200 + x) and its R, G, B and transparency
	 * channels, RLE or raw.
	 */
	private static void layer(ByteArrayOutputStream records,ByteArrayOutputStream channels,String name,int x,int y,int w,int h,
			int opacity,boolean hidden,int section,int rgb,boolean rle) throws IOException {
		DataOutputStream r = new DataOutputStream(records);
		// The rectangle is stored as top, left, bottom, right.
		r.writeInt(y);
		r.writeInt(x);
		r.writeInt(y + h);
		r.writeInt(x + w);
		r.writeShort(4);
		// Channel ids run -1 (transparency) and then 0, 1, 2 for R, G, B, matching the count of 4
		// written just above.
		for(int id = -1; id < 3; id++) {
			ByteArrayOutputStream c = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(c);
			// Compression 1 is RLE with a per-row byte count table, and 0 is raw.
			d.writeShort(rle ? 1 : 0);
			// An RLE transparency row takes w + 1 bytes (one header plus w literals), and a colour
			// row takes 2 bytes (a header plus one value).
			for(int row = 0; rle && row < h; row++) d.writeShort(id == -1 ? w + 1 : 2);
			for(int row = 0; row < h; row++) {
				// PackBits header: w - 1 means w literal bytes follow, and 1 - w means the next
				// byte repeats w times. For w = 20 that is header 19 with 20 alpha bytes, or
				// header -19 with one colour byte.
				if (rle) d.writeByte(id == -1 ? w - 1 : 1 - w);
				for(int col = 0; col < (rle && id != -1 ? 1 : w); col++) {
					// For id 0 the shift is 16 (red), for 1 it is 8 (green) and for 2 it is 0
					// (blue). Transparency takes 200 plus the column.
					d.writeByte(id == -1 ? 200 + col : (rgb >> (16 - 8 * id)) & 0xff);
				}
			}
			r.writeShort(id);
			r.writeInt(c.size());
			c.writeTo(channels);
		}
		r.writeBytes("8BIMnorm");
		r.writeByte(opacity);
		r.writeByte(0);
		// Bit 0x02 set on top of 0x08 marks the layer hidden.
		r.writeByte(hidden ? 0x0a : 0x08);
		r.writeByte(0);
		// The Pascal name is a length byte plus the characters, padded to a multiple of 4: "Top"
		// needs 4 bytes and "My Group" needs 12, which is 1 + 8 plus 3 pad bytes.
		int padded = (name.length() + 4) & ~3;
		// Extra data is 4 bytes of mask length, 4 of blending-ranges length and the padded name,
		// plus 16 for an lsct block (8 key bytes, 4 length, 4 type).
		r.writeInt(8 + padded + (section < 0 ? 0 : 16));
		r.writeInt(0);
		r.writeInt(0);
		r.writeByte(name.length());
		r.writeBytes(name);
		r.write(new byte[padded - name.length() - 1]);
		if (section >= 0) {
			r.writeBytes("8BIMlsct");
			r.writeInt(4);
			r.writeInt(section);
		}
	}
}
