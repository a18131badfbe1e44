/*
 * Turns a layered image file read by PSDReader into a folder of PNG images plus an XML layout
 * file. convertPDF reads the file and builds a DOM whose root abs element is sized to the frame.
 * It then hands the reader's top group to writeGroup, which walks groups depth-first and writes
 * one PNG per layer and one label or nested abs element per component. A running image index
 * threads through the recursion so each PNG name is unique. The finished DOM is written to the
 * base name plus ".grid" beside the images folder.
 */
package com.tallarix.common.oglml.utils;

import com.tallarix.common.oglml.utils.XMLUtils;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.bootstrap.DOMImplementationRegistry;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSParser;

public class PSDConverter {

	/**
	 * Parses a one-element XML string to get a document whose root abs element receives all
	 * generated children; the parser parameters keep CDATA sections as CDATA nodes.
	 */
	public Document createDocument() throws ClassNotFoundException,InstantiationException,IllegalAccessException,ClassCastException {
		DOMImplementationLS ls = (DOMImplementationLS) DOMImplementationRegistry.newInstance().getDOMImplementation("LS");
		LSParser parser = ls.createLSParser(DOMImplementationLS.MODE_SYNCHRONOUS,null);
		parser.getDomConfig().setParameter("cdata-sections", Boolean.TRUE);
		parser.getDomConfig().setParameter("split-cdata-sections", Boolean.TRUE);
		LSInput input = ls.createLSInput();
		input.setStringData("<?xml version=\"1.0\" encoding=\"UTF-8\"?><abs/>");
		return parser.parse(input);
	}

	public void convertPDF(File source,File destination) throws IOException,ClassNotFoundException,InstantiationException,IllegalAccessException,ClassCastException {
		String sourceName = source.getName();
		// Text before the last dot becomes the base name for the grid file and every image, e.g.
		// "panel.psd" gives "panel"; a name without a dot makes substring throw.
		sourceName = sourceName.substring(0,sourceName.lastIndexOf('.'));
		PSDReader reader = new PSDReader();
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(source);
			reader.read(fis);
		} finally {
			try {
				if (fis != null) fis.close();
			} catch (Exception e) {
			}
		}
		// A file with no frames produces no output at all, not even the destination directory.
		if (reader.getFrameCount() <= 0) return;
		destination.mkdirs();
		File images = new File(destination,"images");
		images.mkdirs();
		Document d = createDocument();
		PSDReader.Group currentGroup = reader.group;
		Element currentElement = d.getDocumentElement();
		// The root's virtual size equals the frame size, so child left, top, width and height
		// values are in source pixels.
		d.getDocumentElement().setAttribute("virtualwidth",Integer.toString(reader.getFrameSize().width));
		d.getDocumentElement().setAttribute("virtualheight",Integer.toString(reader.getFrameSize().height));
		d.getDocumentElement().setAttribute("preserveaspect","true");
		d.getDocumentElement().setAttribute("contexttype","opengear");
		d.getDocumentElement().setAttribute("style","bg#dark;");
		writeGroup(images,sourceName,currentGroup,currentElement,0);
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(new File(destination,sourceName+".grid"));
			XMLUtils.writeXML(d,fos);
		} finally {
			try {
				if (fos != null) fos.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Returns the next unused image index so the caller keeps numbering after nested groups; e.g.
	 * two layers followed by a subgroup with one layer yield images 0, 1 and 2 and a return of 3.
	 */
	protected int writeGroup(File images,String sourceName,PSDReader.Group currentGroup,Element currentElement,int i) throws IOException {
		for(Object o : currentGroup.components) {
			Rectangle offsets = currentGroup.getRelativeRectangle(o);
			if (o instanceof PSDReader.LayerInfo) {
				PSDReader.LayerInfo l = (PSDReader.LayerInfo) o;
				BufferedImage layer  = l.layerImage;
				BufferedImage bi = new BufferedImage(layer.getWidth(),layer.getHeight(),BufferedImage.TYPE_INT_ARGB);
				Graphics2D g = bi.createGraphics();
				// Layer opacity 0 to 255 is scaled to 0 to 1 and baked into the PNG by drawing
				// over a fresh transparent ARGB image, e.g. 128 gives about 0.50.
				AlphaComposite ac = AlphaComposite.getInstance(AlphaComposite.SRC_OVER,l.alpha / 255f);
				g.setComposite(ac);
				g.drawImage(l.layerImage,0,0,null);
				g.dispose();
				File imageFile = new File(images,sourceName+"-"+i+".png");
				ImageIO.write(bi,"PNG",imageFile);
				Element e = currentElement.getOwnerDocument().createElement("label");
				e.setAttribute("style","bg-u:images/"+sourceName+"-"+i+".png");
				e.setAttribute("left",Integer.toString(offsets.x));
				e.setAttribute("top",Integer.toString(offsets.y));
				e.setAttribute("width",Integer.toString(offsets.width));
				e.setAttribute("height",Integer.toString(offsets.height));
				if (!l.visible) e.setAttribute("visible","false");
				currentElement.appendChild(e);
				// Runs of characters other than letters, digits and underscore are removed, so
				// "Main Button #2" becomes "MainButton2".
				if (l.name != null) e.setAttribute("id",l.name.replaceAll("[^A-Za-z0-9_]+",""));
				i++;
			} else if (o instanceof PSDReader.Group) {
				PSDReader.Group g = (PSDReader.Group) o;
				// A group without layer info is skipped along with all its children.
				if (g.l != null) {
					PSDReader.LayerInfo l = g.l;
					Element e = currentElement.getOwnerDocument().createElement("abs");
					e.setAttribute("left",Integer.toString(offsets.x));
					e.setAttribute("top",Integer.toString(offsets.y));
					e.setAttribute("width",Integer.toString(offsets.width));
					e.setAttribute("height",Integer.toString(offsets.height));
					// Virtual size matching pixel size keeps child coordinates one to one inside
					// the nested abs.
					e.setAttribute("virtualwidth",Integer.toString(offsets.width));
					e.setAttribute("virtualheight",Integer.toString(offsets.height));
					if (!l.visible) e.setAttribute("visible","false");
					currentElement.appendChild(e);
					if (l.name != null) e.setAttribute("id",l.name.replaceAll("[^A-Za-z0-9_]+",""));
					i = writeGroup(images,sourceName,g,e,i);
				}
			}
		}
		return i;
	}

	/**
	 * Expects the source file and destination directory as the first two arguments; failures are
	 * printed, not rethrown.
	 */
	public static void main(String[] args) {
		PSDConverter c = new PSDConverter();
		try {
			c.convertPDF(new File(args[0]),new File(args[1]));
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (ClassCastException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
