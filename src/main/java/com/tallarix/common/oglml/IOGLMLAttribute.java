/*
 * Collects string constants naming OGLML attributes, each value a lower-case word, plus one dotted
 * configuration key at the end. Being compile-time constants, their values are inlined into the
 * classes that use them, so a changed value takes effect only in code recompiled against it. The
 * constant names never appear in markup; only the values do.
 */
package com.tallarix.common.oglml;

public interface IOGLMLAttribute {
public static final String ATTRIB_MESSAGE = "message";
public static final String ATTRIB_NAME = "name";
/**
 * IXMLLayoutDescriptor documents this attribute as the key by which getLayoutElement(String) finds
 * sub-elements.
 */
public static final String ATTRIB_ID = "id";
public static final String ATTRIB_HELP = "help";
public static final String ATTRIB_WIDTH = "width";
public static final String ATTRIB_HEIGHT = "height";
public static final String ATTRIB_TITLE = "title";
public static final String ATTRIB_TABS_VISIBLE = "tabsvisible";
public static final String ATTRIB_PROGRESSBAR_VISIBLE = "progressbarvisible";
public static final String ATTRIB_HELP_TITLE = "helptitle";
public static final String ATTRIB_DIALOG = "dialog";
public static final String ATTRIB_DIALOG_WIDTH = "dialogwidth";
public static final String ATTRIB_DIALOG_HEIGHT = "dialogheight";
public static final String ATTRIB_TAB_LAYOUT = "tablayout";
public static final String ATTRIB_TAB_WIDTH = "tabwidth";
public static final String ATTRIB_TAB_HEIGHT = "tabheight";
public static final String ATTRIB_TAB_POSITION = "tabposition";
public static final String ATTRIB_SELECTED = "selected";
public static final String ATTRIB_POPOUP_STYLE = "popupstyle";
public static final String ATTRIB_POPUP_READY = "popupready";
public static final String ATTRIB_P_WIDTH = "pwidth";
public static final String ATTRIB_P_HEIGHT = "pheight";
/**
 * From here some constants are declared public final static rather than public static final; in an
 * interface both modifiers are implicit, so the order changes nothing.
 */
public final static String ATTRIB_ROWS = "rows";
public final static String ATTRIB_COLS = "cols";
public final static String ATTRIB_POPUP_ROWS = "popuprows";
public final static String ATTRIB_POPUP_COLS = "popupcols";
public final static String ATTRIB_HSPACE = "hspace";
public final static String ATTRIB_VSPACE = "vspace";
public final static String ATTRIB_LOCK_CHILD_ASPECTS = "lockchildaspects";
public static final String ATTRIB_ALIGN = "align";
public static final String ATTRIB_ANCHOR = "anchor";
public static final String ATTRIB_TAB_STYLE = "tabstyle";
public static final String ATTRIB_TAB_HIDDEN = "tabhidden";
public static final String ATTRIB_TAB_FILL = "tabfill";
public static final String ATTRIB_VISIBLE = "visible";
public static final String ATTRIB_LEFT = "left";
public static final String ATTRIB_RIGHT = "right";
public static final String ATTRIB_TOP = "top";
public static final String ATTRIB_BOTTOM = "bottom";
public static final String ATTRIB_VIRTUAL_HEIGHT = "virtualheight";
/**
 * Pairs with ATTRIB_VIRTUAL_HEIGHT above; the constant is declared as ATTRIB_VIRUAL_WIDTH while
 * its value is virtualwidth.
 */
public static final String ATTRIB_VIRUAL_WIDTH = "virtualwidth";
public static final String ATTRIB_GRID_SIZE = "gridsize";
public static final String ATTRIB_EXPAND = "expand";
public static final String ATTRIB_FILL = "fill";
public static final String ATTRIB_INSETS = "insets";

public static final String ATTRIB_ROW_SPAN = "rowspan";

/**
 * Same value as IAttributeDescriptor.CLASS_STYLE, so this attribute name and that style class
 * string coincide.
 */
public static final String ATTRIB_STYLE = "style";
public static final String ATTRIB_WEIGHT_Y = "weighty";
public static final String ATTRIB_WEIGHT_X = "weightx";
public static final String ATTRIB_SHOW_LABEL = "showlabel";

public static final String ATTRIB_LEVEL = "level";
public static final String ATTRIB_PROMPT = "prompt";

public static final String ATTRIB_OBJECT_OID = "objectid";
public static final String ATTRIB_LINE_FILL = "linefill";
public static final String ATTRIB_ORIENTATION = "orientation";
public static final String ATTRIB_BAST_OID = "baseoid";
public static final String ATTRIB_WIDGET_ID = "widgetid";
public static final String ATTRIB_URL = "url";
public static final String ATTRIB_DIAGONALS = "diagonals";
public static final String ATTRIB_END_ARROW = "endarrow";
public static final String ATTRIB_START_ARROW = "startarrow";

/**
 * The value thickness, not the constant name, is the attribute key.
 */
public static final String ATTRIB_THIKNESS = "thickness";
public static final String ATTRIB_PERCENT = "percent";
public static final String ATTRIB_X = "x";
public static final String ATTRIB_Y = "y";

public static final String ATTRIB_EDIT_LOCK = "editlock";

/**
 * Unlike the rest this is a dotted configuration key, not an attribute name.
 */
public static final String CONFIG_KEY_MODEL = "w.model";
}
