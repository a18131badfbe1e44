package com.tallarix.common.oglml.widgets;

import com.tallarix.common.connection.util.StringParseUtils;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.elementfactories.MetadataTagFactory;
import com.tallarix.common.oglml.utils.BasicIDFixer;
import com.tallarix.swingbean.SimpleScrollablePanel;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class is used to create and fill in a panel laid out as a table. It
 * extends the SimpleScrollablePanel so that it can be placed in a scroll pane.
 */
public class StyledTablePanel extends SimpleScrollablePanel {
	private static final long serialVersionUID = -6311507731603750561L;
	private Component[][] occupancyMatrix;
	public static final String PROP_GRID_CONSTRAINTS = "GridBagConstraints";
	int maxRow;
	int maxCol;

	public StyledTablePanel() {
		super();
		setOpaque(false);
	}

	/**
	 * This initializes the table by iterating through the tr (row) elements,
	 * and for each row, decoding its cell elements, which contain the
	 * elements to render in the table cell.
	 * @param element
	 * @param context
	 * @throws OGLMLException
	 */
	public void init(Element element, IStyledElementContext context) throws OGLMLException {
		if (context.isClosed()) return;
		setLayout(new GridBagLayout());
		// Rows are allocated lazily and the matrix grows by doubling, so ten rows is only a
		// starting capacity.
		occupancyMatrix = new Component[10][];

		int maxPerRow = -1;
		// A value of zero or less leaves rows unbounded; when positive, cells wrap to the next row
		// once the column index would reach this limit.
		if (element.hasAttribute("maxperrow")) maxPerRow = StringParseUtils.parseInt(BasicIDFixer.fix(element.getAttribute("maxperrow"), context));

		// Now iterate through the rows and columns, clearing out the current
		// panel.
		int currentY = 0;
		removeAll();
		NodeList nl = element.getChildNodes();
		int nlLen = nl.getLength();
		for (int ii = 0; ii < nlLen; ii++) {
			Node node = nl.item(ii);

			if (node instanceof Element) {
				// Each tr may wrap into several rows, so the next row starts after all the rows it
				// produced.
				if ("tr".equals(((Element) node).getNodeName().toLowerCase())) currentY += processRow((Element) node, currentY, maxPerRow, context);
				else if ("meta".equals(((Element) node).getNodeName().toLowerCase())) {
					MetadataTagFactory eFact = new MetadataTagFactory();
					eFact.getStyledElement((Element) node, context);
				}
			}
		}
	}

	/**
	 * Marks every cell in the span as taken by the occupant, growing rows and columns to twice the
	 * required size when needed. For example, a 2x1 span at x=5 in a row of length 4 gets a new
	 * row of length 14.
	 */
	private void updateOccupancyMatrix(int startX, int startY, int width, int height, Component occupant) throws TableCollisionException {
		if (startY + height > occupancyMatrix.length) {
			Component[][] newMatrix = new Component[(startY + height) * 2][];
			System.arraycopy(occupancyMatrix, 0, newMatrix, 0, occupancyMatrix.length);
			occupancyMatrix = newMatrix;
		}
		for (int yy = startY; yy < startY + height; yy++) {
			Component[] row = occupancyMatrix[yy];
			if (row == null) {
				row = new Component[(startX + width) * 2];
				occupancyMatrix[yy] = row;
			}
			else if (startX + width > row.length) {
				Component[] newRow = new Component[(startX + width) * 2];
				System.arraycopy(row, 0, newRow, 0, row.length);
				row = newRow;
				occupancyMatrix[yy] = row;
			}

			for (int i = startX; i < startX + width; i++) {
				// Overlapping spans, such as a rowspan from an earlier row reaching a cell placed
				// later, are reported instead of overwriting.
				if (row[i] != null) throw new TableCollisionException("Collision in table at [" + i + ", " + yy + "]");
				row[i] = occupant;
			}
		}
	}

	/**
	 * Returns the first free column at or after startX; a row not yet allocated is wholly free,
	 * and a full row yields its length, one past the end.
	 */
	private int getNextCell(int startX, int startY) throws TableCollisionException {
		if (startY >= occupancyMatrix.length) {
			Component[][] newMatrix = new Component[startY * 2][];

			System.arraycopy(occupancyMatrix, 0, newMatrix, 0, occupancyMatrix.length);
			occupancyMatrix = newMatrix;
		}
		Component[] row = occupancyMatrix[startY];
		// An unallocated row is wholly free, so startX itself is returned.
		if (row == null) return startX;
		for (int i = startX; i < row.length; i++) {
			if (row[i] == null) return i;
		}
		return row.length;
	}

	/**
	 * This adds the OGLML controls of a row to the table, using the current
	 * state of the OGLML metadata.
	 * @param rowElement The table row OGLML Element (from which the cell
	 *            elements will be read).
	 * @param startY the row at which this row element starts
	 * @param maxPerRow the maximum number of items to be allowed per row
	 * (including those that have rowspans)
	 * @param context the context used to build the cell elements
	 * @return the number of rows (from 1 to n) created by this row element.
	 * @throws OGLMLException
	 */
	protected int processRow(Element rowElement, int startY, int maxPerRow, IStyledElementContext context) throws OGLMLException {
		// We always add at least 1 row
		int forcedRowsAdded = 1;
		int startX = 0;

		NodeList rowList = rowElement.getChildNodes();
		int rowLength = rowList.getLength();

		int oldStartY = startY;
		for (int jj = 0; jj < rowLength; jj++) {
			Node cellNode = rowList.item(jj);
			if (cellNode instanceof Element) {
				// Skips cells already reserved by rowspans from earlier rows.
				int nextX = getNextCell(startX, startY);

				startX = nextX;

				Component[] comps = (Component[]) context.getOglmlElementFactory().getStyledElement((Element) cellNode, context);
				int numPH = 0;
				if (((Element) cellNode).hasAttribute("placeholders")) {
					String placeholders = BasicIDFixer.fix(((Element) cellNode).getAttribute("placeholders"), context);
					if (placeholders.matches("\\d+"))
						numPH = Integer.parseInt(placeholders);
				}

				// The placeholders attribute guarantees at least that many grid slots, padding
				// with transparent panels when the factory returns fewer components or none.
				if ((comps == null && numPH > 0) 				// Special case where no component was returned.
						|| (comps != null && comps.length < numPH)) {
					int firstIndex = 0;
					if (comps == null) comps = new Component[numPH];
					else {
						// Fewer components than placeholders were returned,
						// so the array must be enlarged.
						Component[] newComps = new Component[numPH];

						System.arraycopy(comps, 0, newComps, 0, comps.length);
						firstIndex = comps.length;
						comps = newComps;
					}

					for (int kk = firstIndex; kk < numPH; kk++) {
						JPanel panel = new JPanel();
						// Make the placeholder non-opaque so that it doesn't
						// paint over anything
						panel.setOpaque(false);
						comps[kk] = panel;
					}
				}
				if (comps != null) {
					for (Component comp : comps) {
						if (comp != null) {
							if (maxPerRow > 0) {
								startX = getNextCell(startX, startY);
								// Wrapping may land on a row partly filled by earlier rowspans, so
								// the free cell is searched again after each wrap.
								while (startX > maxPerRow - 1) {
									startX = 0;
									startY++;
									forcedRowsAdded++;
									startX = getNextCell(startX, startY);
								}
							}

							// First recreate the gridbag data, and make sure
							// the preferred size matches the one that has been
							// set.
							GridBagConstraints gbcCell = getGridData((Element) cellNode, context);
							updateDimensions((Element) cellNode, comp, context);

							gbcCell.gridx = startX;
							gbcCell.gridy = startY;
							// Vertical orientation stacks the components of one cell downward
							// instead of across.
							if ("vertical".equals(BasicIDFixer.fix(((Element) cellNode).getAttribute("orientation"), context).toLowerCase())) startY += gbcCell.gridheight;
							else startX += gbcCell.gridwidth;

							// Reserve the cells covered by the component
							// before it is added.
							updateOccupancyMatrix(gbcCell.gridx, gbcCell.gridy, gbcCell.gridwidth, gbcCell.gridheight, comp);
							add(comp, gbcCell);

							if (comp instanceof JComponent) {
								// Only set the element if none has been set
								// already and this is not a widget root
								// container.
								Object elemObj = ((JComponent) comp).getClientProperty("XMLElement");
								if (elemObj == null && !Boolean.TRUE.equals(context.getAttribute("WidgetRootContainer"))) {
									((JComponent) comp).putClientProperty("XMLElement", cellNode);
								}
								// No matter what, place the grid constraints
								// associated with this element on the component
								// itself.
								((JComponent) comp).putClientProperty(PROP_GRID_CONSTRAINTS, gbcCell);
							}
						}
					}

					// Vertical stacking does not count as extra rows, so startY is reset to the
					// last row forced by wrapping before the next cell.
					startY = oldStartY + forcedRowsAdded - 1;
					if (startY > maxRow) maxRow = startY;
					if (startX > maxCol) maxCol = startX;
				}
			}
		}
		return forcedRowsAdded;
	}

	public static void updateDimensions(Element elem, Component comp, IStyledElementContext context) {
		if (comp == null) return;
		// Width and height override the preferred size only when given as plain digits.
		Dimension prefDim = getUpdatedDimension(BasicIDFixer.fix(elem.getAttribute("width"), context), BasicIDFixer.fix(elem.getAttribute("height"), context), comp.getPreferredSize());
		if (prefDim != null) comp.setPreferredSize(prefDim);

		Dimension minDim = getUpdatedDimension(BasicIDFixer.fix(elem.getAttribute("minw"), context), BasicIDFixer.fix(elem.getAttribute("minh"), context), comp.getPreferredSize());

		// Without minw or minh the minimum size falls back to the new preferred size so
		// GridBagLayout does not shrink the component below it.
		if (minDim != null) comp.setMinimumSize(minDim);
		else if (prefDim != null) comp.setMinimumSize(prefDim);

		// The maxw and maxh values replace the preferred size rather than setting a maximum size.
		Dimension maxDim = getUpdatedDimension(BasicIDFixer.fix(elem.getAttribute("maxw"), context), BasicIDFixer.fix(elem.getAttribute("maxh"), context), comp.getPreferredSize());
		if (maxDim != null) comp.setPreferredSize(maxDim);
	}

	/**
	 * This returns an updated dimension from a width and height string. If
	 * only one value was specified, the other is taken from the default
	 * dimension.
	 * @param width a width string that is digits only
	 * @param height a height string that is digits only
	 * @param defaultDim the dimension supplying any value not specified.
	 * @return null if there are no new values set, or an updated dimension.
	 */
	public static Dimension getUpdatedDimension(String width, String height, Dimension defaultDim) {
		// Zero counts as unset, so "0" falls back to the default. For example, width "120" with no
		// height on a 50x20 default gives 120x20.
		Dimension retDim = new Dimension(-1, -1);
		if (width != null) {
			if (width.matches("\\d+")) retDim.width = Integer.parseInt(width);
		}
		if (height != null) {
			if (height.matches("\\d+")) retDim.height = Integer.parseInt(height);
		}
		if (retDim.width <= 0 && retDim.height <= 0) return null;
		if (retDim.width <= 0) retDim.width = defaultDim.width;
		if (retDim.height <= 0) retDim.height = defaultDim.height;
		return retDim;
	}

	public GridBagConstraints getGridData(Element element, IStyledElementContext context) {
		if (element != null) {
			GridBagConstraints gbc = new GridBagConstraints();
			String value = getAttribute("fill", element, context);
			if ("horizontal".equals(value)) gbc.fill = GridBagConstraints.HORIZONTAL;
			else if ("vertical".equals(value)) gbc.fill = GridBagConstraints.VERTICAL;
			else if ("both".equals(value)) gbc.fill = GridBagConstraints.BOTH;
			else gbc.fill = GridBagConstraints.NONE;

			value = getAttribute("anchor", element, context);
			if ("west".equals(value)) gbc.anchor = GridBagConstraints.WEST;
			else if ("north".equals(value)) gbc.anchor = GridBagConstraints.NORTH;
			else if ("east".equals(value)) gbc.anchor = GridBagConstraints.EAST;
			else if ("south".equals(value)) gbc.anchor = GridBagConstraints.SOUTH;
			else if ("northwest".equals(value)) gbc.anchor = GridBagConstraints.NORTHWEST;
			else if ("northeast".equals(value)) gbc.anchor = GridBagConstraints.NORTHEAST;
			else if ("southeast".equals(value)) gbc.anchor = GridBagConstraints.SOUTHEAST;
			else if ("southwest".equals(value)) gbc.anchor = GridBagConstraints.SOUTHWEST;
			else gbc.anchor = GridBagConstraints.CENTER;

			Integer[] intValue = getAttributeInt("rowspan", element, context);
			if (intValue != null) gbc.gridheight = intValue[0];
			else gbc.gridheight = 1;

			intValue = getAttributeInt("colspan", element, context);
			if (intValue != null) gbc.gridwidth = intValue[0];
			else gbc.gridwidth = 1;

			// Insets need exactly four values in top, left, bottom, right order; any other count
			// gives zero insets.
			intValue = getAttributeInt("insets", element, context);
			if (intValue != null && intValue.length == 4) gbc.insets = new Insets(intValue[0], intValue[1], intValue[2], intValue[3]);
			else gbc.insets = new Insets(0, 0, 0, 0);

			Double[] doubleValue = getAttributeDouble("weightx", element, context);
			if (doubleValue != null) gbc.weightx = doubleValue[0];
			else gbc.weightx = 0;
			doubleValue = getAttributeDouble("weighty", element, context);
			if (doubleValue != null) gbc.weighty = doubleValue[0];
			else gbc.weighty = 0;
			return gbc;
		}
		return null;
	}

	/**
	 * Searches through the element for an attribute. If it exists, then it
	 * adjusts the value and returns it in a double array. If not, or if it
	 * cannot be parsed, it returns null.
	 * @param attribName
	 * @param element
	 * @param context
	 */
	protected Double[] getAttributeDouble(String attribName, Element element, IStyledElementContext context) {
		String value = getAttribute(attribName, element, context);
		if (value != null) {
			// Values are split on commas or semicolons; one unparsable part makes the whole
			// attribute null.
			String[] values = value.split("[,;]");
			Double[] vals = new Double[values.length];
			try {
				for (int i = 0; i < values.length; i++)
					vals[i] = Double.parseDouble(values[i]);
				return vals;
			}
			catch (Exception e) {
				return null;
			}
		}
		return null;
	}

	/**
	 * @param attribName
	 * @param element
	 * @param context
	 * @return the attribute's comma or semicolon separated integers, or null
	 *         if it cannot be parsed.
	 */
	protected Integer[] getAttributeInt(String attribName, Element element, IStyledElementContext context) {
		String value = getAttribute(attribName, element, context);
		if (value != null) {
			String[] values = value.split("[,;]");
			Integer[] vals = new Integer[values.length];
			try {
				for (int i = 0; i < values.length; i++)
					vals[i] = StringParseUtils.parseInt(values[i]);
				return vals;
			}
			catch (Exception e) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Searches through the element for an attribute. If it exists, then it
	 * adjusts the value and returns the lower-case version.
	 * @param attribName the attribute to search for.
	 * @param element the element to use for our search
	 * @param context the context used to fix the value
	 * @return the lower-case value, or null if the fixed value is null
	 */
	protected String getAttribute(String attribName, Element element, IStyledElementContext context) {
		String value = BasicIDFixer.fix(element.getAttribute(attribName), context);
		if (value != null) value = value.toLowerCase();
		return value;
	}

	/**
	 * This returns the highest row index used in the grid.
	 */
	public int getNumRows() {
		return maxRow;
	}

	/**
	 * This returns the highest column index used in the grid.
	 */
	public int getNumCols() {
		return maxCol;
	}

	/**
	 * This attempts to get the object located at the x,y coordinate of the
	 * array. If it cannot be found, then it returns a null component
	 * @param col the column x
	 * @param row the row y
	 * @return a component or null if none can be found.
	 */
	public Component getFromTable(int col, int row) {
		if (occupancyMatrix == null) return null;
		// Coordinates beyond the allocated matrix return null; negative ones are not checked.
		if (row >= occupancyMatrix.length) return null;
		if (occupancyMatrix[row] == null) return null;
		if (col >= occupancyMatrix[row].length) return null;
		return occupancyMatrix[row][col];
	}
}
