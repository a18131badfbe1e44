/*
 * Parses the trailing "<cmd;cmd>" block of a label or title and applies each command to a Swing
 * component: colours, borders, outlines, grid colours, text alignment, background image hints and
 * named styles. Commands with other prefixes go to sub-formatters that a subclass supplies through
 * getSubFormatter. Colours and style classes live in per-instance maps, and createForContext
 * builds child formatters from a parent, sharing its sub-formatters and cache. formatControl
 * records the applied commands on the component as a ComponentStyleInfo, so toggle buttons can be
 * reformatted when their selection flips, with "t:" and "f:" commands chosen by state. The class
 * also converts colours to and from hex strings and between RGB and HSL.
 */
package com.tallarix.common.oglml.format;

import com.tallarix.common.oglml.utils.HierarchyHashMap;
import com.tallarix.common.connection.util.cache.HttpInfoCache;
import com.tallarix.common.connection.util.cache.ICacheableInfoFactory;
import com.tallarix.common.lnf.UIUtils;
import com.tallarix.common.oglml.IAttributeDescriptor;
import com.tallarix.common.oglml.IAttributeDescriptorProvider;
import com.tallarix.common.oglml.IListProvider;
import com.tallarix.common.oglml.ListAttributeDescriptor;
import com.tallarix.common.oglml.SimpleAttributeDescriptor;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.utils.BasicIDFixer;
import com.tallarix.swingbean.PropertyLineBorder;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * This class handles "view" formatting commands for various components,
 * embedded within text areas and titles of components and panels.  
 */
public class ControlFormatter implements IControlFormatter, IAttributeDescriptorProvider {
	/**
	 * Group labels passed to the attribute descriptors built in generateDescriptors; the border,
	 * font and background labels are the ones used there.
	 */
	public static final String SHARED_PROP_BORDER      = "Border";
	public static final String SHARED_PROP_FONT        = "Font/Text Style";
	public static final String SHARED_PROP_I = "Icons";
	public static final String SHARED_PROP_HI = "Icons";
	public static final String SHARED_PROP_DI = "Icons";
	public static final String SHARED_PROP_BG          = "Background";
	
	/**
	 * Shared instance built on the first call to getDefault and returned by every later call; also
	 * the parent used by createForContext when none is given.
	 */
	private static ControlFormatter defaultCF;
	/**
	 * Colour names mapped to colours, looked up by parseColor; the LinkedHashMap keeps
	 * registration order. Constructors replace it with the map they are given, when that map is
	 * not null.
	 */
	private Map<String,Color> definedColors = new LinkedHashMap<String, Color>();
	/**
	 * Colours offered as a palette, filled through registerColor with inPalette true or through
	 * registerPaletteColor. The three-argument constructor makes it the same map as definedColors.
	 */
	private Map<String,Color> colorPaletteDefinedColors = new LinkedHashMap<String, Color>();
	/**
	 * Style class ids mapped to command strings without brackets; the "style:" command expands
	 * them and the "style:" descriptor lists their ids as choices.
	 */
	private Map<String,String> definedStyles = new HashMap<String, String>();
	
	/**
	 * Read once when the class loads; selects which UIManager keys doRegisterColors reads and
	 * whether bg# and progress-bar commands also set the extra properties used outside the classic
	 * UI.
	 */
	private static final boolean isClassic = UIUtils.isClassicUI();
	
	/**
	 * Remembers the latest command for each prefix on one component, plus the "<...>" string
	 * rebuilt from them, so reformatControl can replay the whole style.
	 */
	public class ComponentStyleInfo {
		/**
		 * Keyed by getCmdPrefix, so "t:bg#", "f:bg#" and "bg#" are separate entries; commands with
		 * neither ':' nor '#' get a null key and replace one another.
		 */
		private Map<String, String> styles = new LinkedHashMap<String, String>();
		/**
		 * Null until updateStyle has stored at least one non-empty command.
		 */
		private String cachedStyleString;
		
		/**
		 * Merges new commands into the map and rebuilds the string. Example: stored {bg#: bg#dark}
		 * updated with [fg#red, bg#blue] gives "<fg#red;bg#blue>".
		 */
		public void updateStyle(String[] newStyleCmds) {
			if (newStyleCmds != null && newStyleCmds.length != 0){
				boolean changed = false;
				for (String newStyleCmd : newStyleCmds) {
					if (!newStyleCmd.isEmpty()) {
						String prefix = getCmdPrefix(newStyleCmd);
						// Removing before putting moves a re-set prefix to the end of the
						// LinkedHashMap, so the newest command for that prefix comes last in the
						// rebuilt string.
						styles.remove(prefix);
						styles.put(prefix, newStyleCmd);
						changed = true;
					}
				}
				
				// The string is rebuilt only when something was stored, so an array holding only
				// empty strings leaves the cached value as it was.
				if (changed) {
					// Wraps the commands in angle brackets so the result can go back through
					// getFormatCommands, which parses only a trailing "<...>" block.
					StringBuffer sb = new StringBuffer("<");
					boolean first = true;
					for (java.util.Map.Entry<String, String> entry : styles.entrySet()) {
						if (first) {
							first = false;
						} else {
							sb.append(';');
						}
						sb.append(entry.getValue());
					}
					sb.append('>');						
					cachedStyleString = sb.toString();
				}
			}
		}
		
		public String getStyleString() {
			return cachedStyleString;
		}
		
		/**
		 * reformatControl replays the stored style through toString, so this returns the bracketed
		 * command string.
		 */
		@Override
		public String toString() {
			return getStyleString();
		}
	}

	/**
	 * Passed to BasicIDFixer before any text is parsed; null for the default formatter.
	 */
	private IStyledElementContext context;
	
	/**
	 * Retrieves a default ControlFormatter object which can be used to parse format commands.
	 * @return Default ControlFormatter object.
	 */
	public static ControlFormatter getDefault() {
		// Lazily creates the default with no context and null maps, then registers the
		// sub-formatters in the order shown; createForContext copies them from a parent in the
		// same order.
		if (defaultCF == null) {
			ExtensibleControlFormatter ecf = new ExtensibleControlFormatter(null,null,null,null);
			
			ecf.registerSubFormatter(new IconRemoveSubFormatter());
			ecf.registerSubFormatter(new IconURLSubFormatter());
			ecf.registerSubFormatter(new ToolTipFormatter());
			ecf.registerSubFormatter(new BorderFormatter());
			ecf.registerSubFormatter(new FontSizeFormatter());
			ecf.registerSubFormatter(new InsetsFormatter());
			ecf.registerSubFormatter(new NudgeFormatter());
			
			ecf.registerSubFormatter(new FontFormatter());
			
			ecf.registerSubFormatter(new LookFormatter());
			
			defaultCF = ecf;
		}
		return defaultCF;
	}
	
	/**
	 * Builds a child formatter for a context: each of the parent's colour, palette and style maps
	 * is wrapped in a HierarchyHashMap, the parent's sub-formatters are registered again, and its
	 * cache is copied. A null parent means the shared default.
	 */
	public static ControlFormatter createForContext(ControlFormatter parent, IStyledElementContext context) {
		if (parent == null) {
			parent = getDefault();
		}
		
		ExtensibleControlFormatter ecf = new ExtensibleControlFormatter(context,
				new HierarchyHashMap<String, Color>(parent.getDefinedColors()),
				new HierarchyHashMap<String, Color>(parent.getColorPaletteDefinedColors()),
				new HierarchyHashMap<String, String>(parent.getDefinedStyles()));
		
		// Sub-formatters are copied only from an ExtensibleControlFormatter parent; any other
		// parent yields a child without them.
		if (parent instanceof ExtensibleControlFormatter) {
			for (ISubFormatter sub : ((ExtensibleControlFormatter)parent).getAllSubFormatters()) {
				ecf.registerSubFormatter(sub);
			}
		}
		
		// getCache falls back to the shared HttpInfoCache when the parent has no cache of its own,
		// so the child receives a non-null cache object either way.
		ecf.setCache(parent.getCache());
			
		return ecf;
	}
	
	/**
	 * Direct name lookup, without the '#' retries that parseColor performs.
	 */
	protected Color getDefinedColor(String id) {
		return definedColors.get(id);
	}
	
	protected String getDefinedStyle(String id) {
		return definedStyles.get(id);
	}
	
	/**
	 * Uses one map both for named colours and for the palette, so palette registrations land in
	 * the same map.
	 */
	public ControlFormatter(IStyledElementContext context, Map<String,Color> definedColors, Map<String,String> definedStyles) {
		this(context, definedColors, definedColors, definedStyles);
	}
	
	public ControlFormatter(IStyledElementContext context, Map<String,Color> definedColors, Map<String,Color> definedPaletteColors, Map<String,String> definedStyles) {
		this.context = context;
		
		// Decided before null maps are replaced: defaults are added only when the caller gave no
		// map or an empty one, so a filled map passed in is left untouched.
		boolean addColors = (definedColors == null || definedColors.isEmpty());
		boolean addStyles = (definedStyles == null || definedStyles.isEmpty());
		
		this.definedColors = (definedColors == null) ? new LinkedHashMap<String, Color>() : definedColors;
		this.colorPaletteDefinedColors = (definedPaletteColors == null) ? new LinkedHashMap<String, Color>() : definedPaletteColors;
		this.definedStyles = (definedStyles == null) ? new HashMap<String, String>() : definedStyles;
		
		// The default colours may not exist yet when this constructor returns, because
		// registerAllColors queues the work when called off the event dispatch thread.
		if (addColors) registerAllColors();
		// The style strings name colours such as selectbg and panelbg; parseColor resolves them
		// when the style is applied, not here.
		if (addStyles) {
			registerStyleClass("timerLabel", 
					"fg#timerfg;size:Bigger;bg#dark;font:mono;txt-align:center;bdr:etched;");
			
			// default toggleButton style is based on the looks -- using default button background when available.
			registerStyleClass("toggleButton", 
					(UIUtils.isClassicUI() ? 
							"t:bg#selectbg;t:fg#selectfg;f:bg#panelbg;f:fg#panelfg;" :
							"t:bg#selectbg;t:fg#selectfg;f:bg#buttonbg;f:fg#panelfg;"
							));
			
			registerStyleClass("navigationButton", 
					"fg#panelfg;o#dark;t:fg#navigationfg;t:bg#navigationbg;f:fg#panelfg;f:bg#dark;");
			
			registerStyleClass("actionButton", "fg#foreground;bg#control;");
		}
	}
	
	/**
	 * Fills definedColors from UIManager colour keys: the classic branch reads standard Swing
	 * keys, the other branch reads the look-and-feel's own Color.* keys. A third argument of true
	 * also copies the entry into the palette. registerAllColors runs this on the event dispatch
	 * thread.
	 */
	private void doRegisterColors() {
		if (isClassic) {
			registerColor ("dark",        		UIUtils.convertToStandardColor(UIManager.getColor("JPanel.darkBackground")), true);
			registerColor ("panelbg",     		UIUtils.convertToStandardColor(UIManager.getColor("Panel.background")), true);
			registerColor ("panelfg",     		UIUtils.convertToStandardColor(UIManager.getColor("Panel.foreground")), true);
			registerColor ("control",     		UIUtils.convertToStandardColor(UIManager.getColor("Control.lightBackground")), true);
			registerColor ("foreground",  		UIUtils.convertToStandardColor(UIManager.getColor("Control.lightForeground")), true);
			registerColor ("listbg",      		UIUtils.convertToStandardColor(UIManager.getColor("List.background")), true);
			registerColor ("listfg",      		UIUtils.convertToStandardColor(UIManager.getColor("List.foreground")), true);	
			registerColor ("textbg",      		UIUtils.convertToStandardColor(UIManager.getColor("TextField.background")), true);
			registerColor ("readonlybg",  		UIUtils.convertToStandardColor(UIManager.getColor("TextField.inactiveBackground")), true);	
			registerColor ("readonlyfg",  		UIUtils.convertToStandardColor(UIManager.getColor("TextField.inactiveForeground")), true);
			registerColor ("tabbg",       		UIUtils.convertToStandardColor(UIManager.getColor("Menu.selectionBackground")), true);	
			registerColor ("tabfg",       		UIUtils.convertToStandardColor(UIManager.getColor("Menu.selectionForeground")), true);
			registerColor ("timerfg",			Color.decode("#1CFF00"), true);
			registerColor ("selectbg",    		UIUtils.convertToStandardColor(UIManager.getColor("Tree.selectionBackground")), true);
			registerColor ("selectfg",    		UIUtils.convertToStandardColor(UIManager.getColor("Tree.selectionForeground")), true);		
			// Goes through parseColor, whose six-digit hex branch builds an opaque colour directly
			// without consulting the map.
			registerColor ("navigationbg",     	parseColor("#7C24E4"), true);
			registerColor ("navigationfg",     	UIUtils.convertToStandardColor(UIManager.getColor("Panel.foreground")), true);
			registerColor ("transparent",     	new Color(0,0,0,0), true);
			
			//Styling Properties
			registerColor ("activetext",  		UIUtils.convertToStandardColor(UIManager.getColor("Color.activetext")), true);
			registerColor ("inactivetext",		UIUtils.convertToStandardColor(UIManager.getColor("Color.inactivetext")), true);
			registerColor ("selected",    		UIUtils.convertToStandardColor(UIManager.getColor("Color.selected")), true);
			registerColor ("selectedmuted", 	UIUtils.convertToStandardColor(UIManager.getColor("Color.selectedmuted")), true);
			registerColor ("buttonbg",    		UIUtils.convertToStandardColor(UIManager.getColor("Color.buttonbg")), true);
			registerColor ("hoveroverlay",    	UIUtils.convertToStandardColor(UIManager.getColor("Color.hoveroverlay")), true);
			registerColor ("inputbg",    		UIUtils.convertToStandardColor(UIManager.getColor("Color.inputbg")), true);
			registerColor ("readonlyborder", 	UIUtils.convertToStandardColor(UIManager.getColor("Color.readonlyborder")), true);
			registerColor ("controlbg",    		UIUtils.convertToStandardColor(UIManager.getColor("Color.controlbg")), true);
			registerColor ("scrollbg",    		UIUtils.convertToStandardColor(UIManager.getColor("Color.scrollbg")), true);
			registerColor ("scrollthumb",    	UIUtils.convertToStandardColor(UIManager.getColor("Color.scrollthumb")), true);
			registerColor ("tabsecondbg",    	UIUtils.convertToStandardColor(UIManager.getColor("Color.tabsecondbg")), true);
			
			registerColor ("tableheader",  		UIUtils.convertToStandardColor(UIManager.getColor("Color.tableheader")), true);
			registerColor ("tablezebra",   		UIUtils.convertToStandardColor(UIManager.getColor("Color.tablezebra")), true);
			
			//Colours
			registerColor ("red",    			UIUtils.convertToStandardColor(UIManager.getColor("Color.red")), true);
			registerColor ("orange",    		UIUtils.convertToStandardColor(UIManager.getColor("Color.orange")), true);
			registerColor ("yellow",    		UIUtils.convertToStandardColor(UIManager.getColor("Color.yellow")), true);
			registerColor ("green",    			UIUtils.convertToStandardColor(UIManager.getColor("Color.green")), true);
			registerColor ("teal",    			UIUtils.convertToStandardColor(UIManager.getColor("Color.teal")), true);
			registerColor ("blue",    			UIUtils.convertToStandardColor(UIManager.getColor("Color.blue")), true);
			registerColor ("purple",    		UIUtils.convertToStandardColor(UIManager.getColor("Color.purple")), true);
			registerColor ("pink",    			UIUtils.convertToStandardColor(UIManager.getColor("Color.pink")), true);
			registerColor ("divider",	  		UIUtils.convertToStandardColor(UIManager.getColor("Color.divider")), true);
			registerColor ("modaloverlay",		UIUtils.convertToStandardColor(UIManager.getColor("Color.modaloverlay")), true);
		} else {
			// Entries registered with the two-argument overload stay out of the palette in this
			// branch.
			registerColor ("dark",       		UIUtils.convertToStandardColor(UIManager.getColor("Color.dark")));
			registerColor ("panelbg",    		UIUtils.convertToStandardColor(UIManager.getColor("Color.panelbg")), true);
			registerColor ("panelfg",    		UIUtils.convertToStandardColor(UIManager.getColor("Color.legacy.panelfg")), true);
			registerColor ("control",    		UIUtils.convertToStandardColor(UIManager.getColor("Color.legacy.control")));
			registerColor ("foreground", 		UIUtils.convertToStandardColor(UIManager.getColor("Color.foreground")));
			registerColor ("listbg",     		UIUtils.convertToStandardColor(UIManager.getColor("Color.listbg")), true);
			registerColor ("listfg",     		UIUtils.convertToStandardColor(UIManager.getColor("Color.legacy.listfg")));	
			registerColor ("textbg",     		UIUtils.convertToStandardColor(UIManager.getColor("Color.legacy.textbg")), true);
			registerColor ("readonlybg", 		UIUtils.convertToStandardColor(UIManager.getColor("Color.legacy.readonlybg")));	
			registerColor ("readonlyfg", 		UIUtils.convertToStandardColor(UIManager.getColor("Color.legacy.readonlyfg")));
			registerColor ("tabbg",      		UIUtils.convertToStandardColor(UIManager.getColor("Color.tabbg")), true);	
			registerColor ("tabfg",      		UIUtils.convertToStandardColor(UIManager.getColor("Color.legacy.tabfg")));
			registerColor ("timerfg",    		UIUtils.convertToStandardColor(UIUtils.convertToStandardColor(UIManager.getColor("Color.legacy.timerfg"))), true);
			registerColor ("selectbg",   		UIUtils.convertToStandardColor(UIManager.getColor("Color.legacy.selectbg")), true);
			registerColor ("selectfg",   		UIUtils.convertToStandardColor(UIManager.getColor("Color.legacy.selectfg")));
			registerColor ("navigationbg",  	UIUtils.convertToStandardColor(UIManager.getColor("Color.legacy.navigationbg")));
			registerColor ("navigationfg",  	UIUtils.convertToStandardColor(UIManager.getColor("Color.legacy.navigationfg")));
		
			//Styling Properties
			registerColor ("activetext",  		UIUtils.convertToStandardColor(UIManager.getColor("Color.activetext")));
			registerColor ("inactivetext",		UIUtils.convertToStandardColor(UIManager.getColor("Color.inactivetext")));
			registerColor ("selected",    		UIUtils.convertToStandardColor(UIManager.getColor("Color.selected")));
			registerColor ("selectedmuted",    	UIUtils.convertToStandardColor(UIManager.getColor("Color.selectedmuted")), true);
			registerColor ("buttonbg",    		UIUtils.convertToStandardColor(UIManager.getColor("Color.buttonbg")), true);
			registerColor ("hoveroverlay",    	UIUtils.convertToStandardColor(UIManager.getColor("Color.hoveroverlay")));
			registerColor ("inputbg",    		UIUtils.convertToStandardColor(UIManager.getColor("Color.inputbg")));
			registerColor ("readonlyborder", 	UIUtils.convertToStandardColor(UIManager.getColor("Color.readonlyborder")), true);
			registerColor ("controlbg",    		UIUtils.convertToStandardColor(UIManager.getColor("Color.controlbg")));
			registerColor ("scrollbg",    		UIUtils.convertToStandardColor(UIManager.getColor("Color.scrollbg")));
			registerColor ("scrollthumb",    	UIUtils.convertToStandardColor(UIManager.getColor("Color.scrollthumb")));
			registerColor ("tabsecondbg",    	UIUtils.convertToStandardColor(UIManager.getColor("Color.tabsecondbg")));
			
			registerColor ("tableheader",  		UIUtils.convertToStandardColor(UIManager.getColor("Color.tableheader")), true);
			registerColor ("tablezebra",  		UIUtils.convertToStandardColor(UIManager.getColor("Color.tablezebra")), true);
			
			//Colours
			registerColor ("red",    			UIUtils.convertToStandardColor(UIManager.getColor("Color.red")), true);
			registerColor ("orange",    		UIUtils.convertToStandardColor(UIManager.getColor("Color.orange")), true);
			registerColor ("yellow",    		UIUtils.convertToStandardColor(UIManager.getColor("Color.yellow")), true);
			registerColor ("green",    			UIUtils.convertToStandardColor(UIManager.getColor("Color.green")), true);
			registerColor ("teal",    			UIUtils.convertToStandardColor(UIManager.getColor("Color.teal")), true);
			registerColor ("blue",    			UIUtils.convertToStandardColor(UIManager.getColor("Color.blue")), true);
			registerColor ("purple",    		UIUtils.convertToStandardColor(UIManager.getColor("Color.purple")), true);
			registerColor ("pink",    			UIUtils.convertToStandardColor(UIManager.getColor("Color.pink")), true);
			registerColor ("divider",	  		UIUtils.convertToStandardColor(UIManager.getColor("Color.divider")));
			registerColor ("modaloverlay",		UIUtils.convertToStandardColor(UIManager.getColor("Color.modaloverlay")), true);
			
			registerColor ("lightdivider",		UIUtils.convertToStandardColor(UIManager.getColor("Color.lightdivider")), true);
			registerColor ("darkdivider",		UIUtils.convertToStandardColor(UIManager.getColor("Color.darkdivider")), true);
			registerColor ("transparent",		UIUtils.convertToStandardColor(UIManager.getColor("Color.transparent")), true);
			registerColor ("progressbarstripe",	UIUtils.convertToStandardColor(UIManager.getColor("Color.progressbarstripe")));
		}
	}
	
	public void registerColor(String colorName, Color colorValue) {
		registerColor(colorName, colorValue, false);
	}
	
	/**
	 * Stores the colour by name and, when inPalette is true, also in the palette map; an existing
	 * name is overwritten in both.
	 */
	public void registerColor(String colorName, Color colorValue, boolean inPalette) {
		definedColors.put(colorName, colorValue);
		if (inPalette) registerPaletteColor(colorName, colorValue);
	}
	
	/**
	 * This method is NOT synchronized with the normal collection, so it is up to the caller to
	 * do that synchronization.
	 */
	public void registerPaletteColor(String colorName, Color colorValue) {
		colorPaletteDefinedColors.put(colorName, colorValue);
	}
	
	/**
	 * Runs doRegisterColors on the event dispatch thread: directly when already on it, otherwise
	 * queued with invokeLater, so the colours are missing until the queue reaches the task.
	 */
	private void registerAllColors() {
		Runnable task = new Runnable() {
			public void run() {
				doRegisterColors();
			}
		};
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(task);
		} else {
			task.run();
		}
	}
	
	/**
	 * Returns the live map, not a copy; createForContext wraps it for child formatters.
	 */
	public Map<String,Color> getDefinedColors() {
		return definedColors;
	}
	
	public Map<String,Color> getColorPaletteDefinedColors() {
		return colorPaletteDefinedColors;
	}
	
	public Map<String,String> getDefinedStyles() {
		return definedStyles;
	}
	
	public IStyledElementContext getContext() {
		return context;
	}
	
	/**
	 * Strips the trailing command block, turns br tags into spaces so lines stay apart, then
	 * deletes any remaining <...> tag. Example: "A<br>B<bg#dark>" becomes "A<br>B", then "A B".
	 */
	public String removeAllTags(String text) {
		if (text == null) return null;
		//Remove formatting so we have only plain text
		text = removeFormatInfo(text);
		
		//Replace html br with blank space
		text = text.replace("<br>", " ");
		text = text.replace("<br/>", " ");
		//Remove any and all tags from the string
		text = text.replaceAll("\\Q<\\E[^>]*\\Q>\\E", "");
		
		return text;
	}
	
	/**
	 * Turns plain multi-line text into centred HTML so Swing shows the breaks. Applies only when a
	 * newline sits after the first character and the text has no '<'; "A\nB" gives
	 * "<html><center>A<br/>\nB</center></html>".
	 */
	public String fixNewlines(String text) {
		if (text != null && text.indexOf('\n') > 0 && text.indexOf('<') < 0) {
			return "<html><center>" + text.replace("\n", "<br/>\n") + "</center></html>";
		}
		
		return text;
	}
	
	/**
	 * Returns the text before a trailing command block, passed through fixNewlines. Text whose
	 * last '<' starts a closing tag such as "</html>", or that has no '<' (both indexes are then
	 * -1), is kept whole. Example: "Title<fg#red>" gives "Title".
	 */
	public String removeFormatInfo(String text) {
		
		// The fix runs first so the tag positions are measured on the fixed text.
		text = BasicIDFixer.fix(text, getContext());
		
		if (text == null) return null;
		int startTagIndex = text.lastIndexOf("<");
		int endTagIndex = text.lastIndexOf(">");
		
		int htmlTagCheck = text.lastIndexOf("</");
		
		if (startTagIndex == htmlTagCheck) {
			return fixNewlines(text); // not actually a formatting tag, it's HTML!
		}

		// Having both '<' and '>' is not enough: the '>' must be the last character, so "a<b>c" is
		// returned unchanged.
		if ((startTagIndex >= 0) && (endTagIndex >= 0)) {
			if (endTagIndex == (text.length()-1)) {
				return fixNewlines(text.substring(0,startTagIndex));
			}
		}
		
		return fixNewlines(text);

	}

	/**
	 * Returns the raw text inside the trailing block without splitting, e.g.
	 * "Title<bg#dark;fg#red>" gives "bg#dark;fg#red"; null when there is no trailing block or the
	 * last tag is a closing HTML tag.
	 */
	public String getFormatInfo(String text) {
		
		text = BasicIDFixer.fix(text, getContext());
		
		int startTagIndex = text.lastIndexOf("<");
		int endTagIndex = text.lastIndexOf(">");
		
		int htmlTagCheck = text.lastIndexOf("</");
		
		if (startTagIndex == htmlTagCheck) {
			return null; // not actually a formatting tag, it's HTML!
		}
		
		if ((startTagIndex >= 0) && (endTagIndex >= 0)) {
			if (endTagIndex == (text.length()-1)) {
				return text.substring(startTagIndex+1,text.length()-1);
			}
		}
		
		return null;
	}
	
	/**
	 * Lists the nine prefixes that formatControl handles itself, each mapped to this formatter as
	 * its descriptor provider.
	 */
	public Map<String, IAttributeDescriptorProvider> getKnownFormatters() {
		Map<String,IAttributeDescriptorProvider> descMap = new HashMap<String, IAttributeDescriptorProvider>();
		
		descMap.put("bg#", this);
		descMap.put("fg#", this);
		descMap.put("bdr#", this);
		descMap.put("grid#", this);
		descMap.put("o#", this);
		descMap.put("style:", this);
		descMap.put("bg-fill:", this);
		descMap.put("bg-align:", this);
		descMap.put("txt-align:", this);
		
		return descMap;
	}
	
	/**
	 * This method returns a list of format commands contained within a given
	 * textual label.
	 * @param text Source text with formatting commands.
	 * @return An array of format commands, or null if there are none.
	 */
	public String[] getFormatCommands(String text) {
		if (text == null) return null;
		text = BasicIDFixer.fix(text, getContext());
		int startTagIndex = text.lastIndexOf("<");
		int endTagIndex = text.lastIndexOf(">");
		
		int htmlTagCheck = text.lastIndexOf("</");
		
		// When the text has no '<', both indexes are -1 and equal, so plain text also returns null
		// here.
		if (startTagIndex == htmlTagCheck) {
			return null; // not actually a formatting tag, it's HTML!
		}
		
		if ((startTagIndex >= 0) && (endTagIndex >= 0)) {
			if (endTagIndex == (text.length()-1)) {
				String tagString = text.substring(startTagIndex+1,endTagIndex);
				
				// Splits on semicolons not preceded by a backslash; the backslash stays in the
				// token, so "a\;b;c" gives ["a\;b", "c"].
				String[] tokens = tagString.split("(?<!\\\\);");
				return tokens;
			}
		}

		return null;
	}
	
	/**
	 * Removes the name from definedColors; the palette map is not touched here.
	 */
	public void unregisterColor(String colorID) {
		definedColors.remove(colorID);
	}
	
	/**
	 * Overwrites any earlier commands for the id; they are stored without angle brackets, which
	 * formatControl adds when expanding "style:".
	 */
	public void registerStyleClass(String classID, String commands) {
		definedStyles.put(classID, commands);
	}
	
	public void unregisterStyleclass(String classID) {
		definedStyles.remove(classID);
	}
	
	/**
	 * Accepts "#RRGGBB" (opaque) or "#AARRGGBB" (alpha first, the form colorToString writes);
	 * otherwise looks up a defined name with or without a leading '#'. Example: "bg#panelbg"
	 * arrives as "#panelbg", misses as hex and as a key, then matches "panelbg". Unknown names
	 * give null.
	 */
	public Color parseColor(String colorValue) {
		if (colorValue == null) return null;
		
		if (colorValue.matches("(#[A-Fa-f0-9]{6,6})")) {
			return new Color(Integer.parseInt(colorValue.substring(1), 16));
		} else if (colorValue.matches("(#[A-Fa-f0-9]{8,8})")) {
			colorValue = colorValue.substring(1);
			// After the '#' is dropped, characters 0-1 hold alpha and 2-7 hold red, green and
			// blue; "#80123456" gives alpha 0x80 and red 0x12.
			return new Color(Integer.parseInt(colorValue.substring(2,4),16), Integer.parseInt(colorValue.substring(4,6),16), Integer.parseInt(colorValue.substring(6,8),16), Integer.parseInt(colorValue.substring(0,2),16));
		}
		
		Color col = definedColors.get(colorValue);
		if (col != null) return col;
		
		// try again with a "#" -- to support colors without a leading hash symbol.
		if (!colorValue.startsWith("#")) {
			col = definedColors.get("#"+colorValue);
			if (col != null) return col;
		} else if (colorValue.startsWith("#")) {
			col = definedColors.get(colorValue.substring(1));
			if (col != null) return col;
		}

		return null;
	}
	
	/**
	 * Overload with no selection state, so stateful commands on controls other than toggle buttons
	 * are all applied.
	 */
	public void formatControl(String formatCommands, Component control) {
		formatControl(formatCommands, control, null);
	}
	
	/**
	 * Reformat the provided control using the same formatting commands that were previously
	 * used, in an instance where formatting command are depending on a property of the
	 * control instance (like X is selected, fill blue, unselected, fill green).
	 * @param ctl Control to format.
	 */
	protected void reformatControl(JComponent ctl) {
		// Replays the stored ComponentStyleInfo string as an inner tag, so the replay is not
		// merged into the stored style again; toggle buttons read their selection from themselves.
		Object currentStyle = ctl.getClientProperty("currentStyle");
		
		if (currentStyle != null) {
			formatControl(currentStyle.toString(), ctl, null, Boolean.TRUE);
		}
	}
	
	/**
	 * Treats the commands as a top-level style, so they are recorded on the component.
	 */
	public void formatControl(String formatCommands, Component control, Boolean selected) {
		formatControl(formatCommands, control, selected, Boolean.FALSE);
	}
	
	/**
	 * Updates the "currentStyle" client property of the provided {@linkplain JComponent} with the new styles 
	 * found in the newStyleCommands.
	 * @param component the {@linkplain JComponent} being restyled
	 * @param newStyleCommands an array of new style commands (split on <code>;</code>)
	 */
	protected void updateCurrentStyle(JComponent component, String[] newStyleCommands) {
		// Creates and attaches a ComponentStyleInfo on first use; any other value stored under
		// "currentStyle" is replaced.
		Object obj = component.getClientProperty("currentStyle");
		if (!(obj instanceof ComponentStyleInfo)) {
			obj = new ComponentStyleInfo();
			component.putClientProperty("currentStyle", obj);
		}
		
		ComponentStyleInfo style = (ComponentStyleInfo)obj;
		style.updateStyle(newStyleCommands);
	}
	
	/**
	 * Format the provided view element (control) using the given list of format commands.
	 * @param formatCommands Format commands to use.
	 * @param control The AWT control to format.
	 * @param selected A selection state to use when calculating stateful formatting commands, or null if not applicable.
	 * @param innerTag True when applying the commands of a nested style, which are not stored as the current style.
	 */
	public void formatControl(String formatCommands, Component control, Boolean selected, Boolean innerTag) {
		if ((formatCommands == null) || (control == null)) return;
		
		// The scroll pane itself is kept for the border check, while every other command goes to
		// the viewed component.
		Component originalControl = control;
		
		if (control instanceof JScrollPane) {
			control = ((JScrollPane)control).getViewport().getView();
		}
		
		// Substitutes the component's "elementIndex" client property for each "%element%" in the
		// commands before they are parsed.
		if (control instanceof JComponent) {
			Object elemIdx = ((JComponent)control).getClientProperty("elementIndex");
			if (elemIdx != null) {
				formatCommands = formatCommands.replace("%element%", elemIdx.toString());
			}
		}
		
		// Returns when the commands have no trailing "<...>" block, so a bare "bg#red" without
		// brackets does nothing; the "style:" expansion adds brackets for this reason.
		String[] tokens = getFormatCommands(formatCommands);
		if (tokens == null) return;
		
		// Only top-level calls record their tokens; nested "style:" expansions and reformatControl
		// replays pass innerTag true, so the stored style keeps the "style:" token rather than its
		// expansion.
		if (!innerTag && control instanceof JComponent) {
			// In order to implement formatting that can change based on selection, we need some ability to re-parse styles.
			// to do this, we save it as a client property, and then add an item listener to re-parse the style on state
			// change.
			updateCurrentStyle((JComponent)control, tokens);
		}
		
		// Tokens are handled one at a time in order, so a later token for the same property
		// overrides an earlier one.
		for (String tstr : tokens) {
			boolean statefulPropertyTrue = tstr.startsWith("t:");
			boolean statefulPropertyFalse = tstr.startsWith("f:");
			
			// Toggle buttons other than check boxes strip the "t:" or "f:" prefix that matches
			// their current selection; a token for the other state keeps its prefix, is not
			// applied as a colour, and goes on to the sub-formatter lookup.
			if ((control instanceof JToggleButton) && !(control instanceof JCheckBox)) { // Auto-apply selection if the control is a JToggleButton
				boolean addListener = false;
				if (((JToggleButton)control).isSelected() && statefulPropertyTrue) {
					tstr = tstr.substring(2);
					addListener = true;
				} else
				if (!((JToggleButton)control).isSelected() && statefulPropertyFalse) {
					tstr = tstr.substring(2);
					addListener = true;
				} else if (statefulPropertyTrue || statefulPropertyFalse) addListener = true;
				
				// When a stateful token is present and no explicit state was passed, an item
				// listener is added that reformats the button on each selection change.
				if (addListener && (selected == null)) {
					// Flip styles when item is toggled.
					Object listen = ((JToggleButton)control).getClientProperty("reformatListener");
					// The "reformatListener" property marks the button once a listener is
					// attached, so formatting it again does not add a second listener.
					if (listen == null) {
						final JToggleButton toggleButton = (JToggleButton)control;
						listen = new ItemListener() {
							public void itemStateChanged(ItemEvent ev) {
								reformatControl(toggleButton);
							}
						};
						((JToggleButton)control).putClientProperty("reformatListener", this);
						((JToggleButton)control).addItemListener((ItemListener)listen);
					}
				}
			} else if (statefulPropertyTrue || statefulPropertyFalse) {
				// Other controls use the selected argument: a matching prefix is stripped and a
				// mismatched one is left, so that token is not applied as a colour. With no state,
				// both "t:" and "f:" tokens are stripped and applied in order. The state flags
				// stay set after stripping and steer table and progress-bar colours below.
				if (selected != null) {
					if (selected && statefulPropertyTrue) {
						tstr = tstr.substring(2);
					} else if (!selected && statefulPropertyFalse) {
						tstr = tstr.substring(2);
					}
				} else tstr = tstr.substring(2);
			}
			
			// isBackground starts as true, so a bare "#RRGGBB" token sets the background.
			boolean isBorder = false;
			boolean isBackground = true;
			boolean isGrid = false;
			boolean isOutline = false;
			
			// Each colour prefix is cut so the rest starts with '#': "fg#red", "bdr#red" and
			// "o#red" all become "#red".
			if (tstr.startsWith("fg#")) {
				isBackground = false;
				tstr = tstr.substring(2);
			} else if (tstr.startsWith("bg#")) {
				// Opacity is set before the colour is parsed, so it changes even when the colour
				// name does not resolve; combo boxes are left alone. When UIUtils' look-and-feel
				// check is true, the component gets the "ForceBackground" client property and is
				// set non-opaque; otherwise it is made opaque.
				if ((control instanceof JComponent) && !(control instanceof JComboBox)) {
					if (UIUtils.rossCommonLookAndFeel()) {
						((JComponent)control).putClientProperty("ForceBackground", true);
						((JComponent)control).setOpaque(false);
					} else {
						((JComponent)control).setOpaque(true);
					}
				}
				// Outside the classic UI, a further marker client property is set on the
				// component.
				if ((control instanceof JComponent) && !isClassic) {
					((JComponent)control).putClientProperty("ZaplaxBackgroundColor", true);
				}
				isBackground = true;
				tstr = tstr.substring(2);
			} else if (tstr.startsWith("bdr#")) {
				isBorder = true;
				tstr = tstr.substring(3);
			} else if (tstr.startsWith("grid#")) {
				isGrid = true;
				tstr = tstr.substring(4);
			} else if (tstr.startsWith("o#")) {
				isOutline = true;
				tstr = tstr.substring(1);
			} else if (tstr.startsWith("style:")) {
				// Apply the commands of the named style, then go on with the next token.
				String styleID = tstr.substring(6);
				// Unknown style ids are skipped without error. The expansion is applied as an
				// inner tag with the same selection state, and any "style:" tokens inside it
				// expand recursively.
				String definedStyle = definedStyles.get(styleID);
				if (definedStyle != null) {
					formatControl("<"+definedStyle+">", control, selected, Boolean.TRUE);
				}
				continue;
			} else if (tstr.startsWith("bg-fill:") && (control instanceof JComponent)) {
				// Stores the fill mode as the "bgFill" client property without checking it against
				// the descriptor's choices.
				String styleID = tstr.substring(8);
				((JComponent)control).putClientProperty("bgFill", styleID);
				continue;
			} else if (tstr.startsWith("bg-align:") && (control instanceof JComponent)) {
				
				String styleID = tstr.substring(9);
				((JComponent)control).putClientProperty("bgAnchor", styleID);
				continue;
			} else if (tstr.startsWith("txt-align:")) {
				// Spinners are aligned through their editor's text field when the editor is a
				// DefaultEditor.
				Component ctl = control;
				if (ctl instanceof JSpinner) {
					ctl = ((JSpinner)ctl).getEditor();
				
					if (ctl instanceof JSpinner.DefaultEditor) {
						ctl = ((JSpinner.DefaultEditor)ctl).getTextField();
					}
				}
				
				// Directions are found with contains, so "northeast" sets both axes; when both
				// "east" and "west" appear, west is applied last and wins.
				String styleID = tstr.substring(10);
				// On buttons, east places the text LEADING and aligns it right, and west places it
				// TRAILING and aligns it left.
				if (ctl instanceof AbstractButton) {
					boolean horizontalSet = false;
					boolean verticalSet = false;
					
					if (styleID.contains("east")) {
						horizontalSet = true;
						((AbstractButton)ctl).setHorizontalTextPosition(AbstractButton.LEADING);
						((AbstractButton)ctl).setHorizontalAlignment(SwingConstants.RIGHT);
					}
					
					if (styleID.contains("west")) {
						horizontalSet = true;
						((AbstractButton)ctl).setHorizontalTextPosition(AbstractButton.TRAILING);
						((AbstractButton)ctl).setHorizontalAlignment(SwingConstants.LEFT);
					}
					
					if (styleID.contains("north")) {
						verticalSet = true;
						((AbstractButton)ctl).setVerticalTextPosition(AbstractButton.TOP);
						((AbstractButton)ctl).setVerticalAlignment(SwingConstants.TOP);
					}
					
					if (styleID.contains("south")) {
						verticalSet = true;
						((AbstractButton)ctl).setVerticalTextPosition(AbstractButton.BOTTOM);
						((AbstractButton)ctl).setVerticalAlignment(SwingConstants.BOTTOM);
					}
					
					if (!horizontalSet) {
						((AbstractButton)ctl).setHorizontalTextPosition(AbstractButton.CENTER);
						((AbstractButton)ctl).setHorizontalAlignment(SwingConstants.CENTER);
					}
					// With no direction at all, the text position ends as TRAILING although the
					// alignment is centred: "txt-align:center" leaves horizontal alignment CENTER,
					// horizontal text position TRAILING and vertical CENTER.
					if (!verticalSet) {
						if (!horizontalSet) {
							((AbstractButton)ctl).setHorizontalTextPosition(AbstractButton.TRAILING);
						}
						
						((AbstractButton)ctl).setVerticalTextPosition(AbstractButton.CENTER);
						((AbstractButton)ctl).setVerticalAlignment(SwingConstants.CENTER);
					}
				} else if (ctl instanceof JLabel) {
					// Labels change only their alignment, and an axis with no direction is
					// centred, so "txt-align:north" gives top and horizontally centred.
					boolean horizontalSet = false;
					boolean verticalSet = false;
					if (styleID.contains("east")) {
						horizontalSet = true;
						((JLabel)ctl).setHorizontalAlignment(SwingConstants.RIGHT);
					}
					
					if (styleID.contains("west")) {
						horizontalSet = true;
						((JLabel)ctl).setHorizontalAlignment(SwingConstants.LEFT);
					}
					
					if (styleID.contains("north")) {
						verticalSet = true;
						((JLabel)ctl).setVerticalAlignment(SwingConstants.TOP);
					}
					
					if (styleID.contains("south")) {
						verticalSet = true;
						((JLabel)ctl).setVerticalAlignment(SwingConstants.BOTTOM);
					}
					
					if (!horizontalSet) {
						((JLabel)ctl).setHorizontalAlignment(SwingConstants.CENTER);
					}
					if (!verticalSet) {
						((JLabel)ctl).setVerticalAlignment(SwingConstants.CENTER);
					}
				} else if (ctl instanceof JTextField) {
					// Text fields have a single alignment axis, so north and south are ignored.
					boolean horizontalSet = false;
					if (styleID.contains("east")) {
						horizontalSet = true;
						((JTextField)ctl).setHorizontalAlignment(SwingConstants.RIGHT);
					}
					
					if (styleID.contains("west")) {
						horizontalSet = true;
						((JTextField)ctl).setHorizontalAlignment(SwingConstants.LEFT);
					}
					
					if (!horizontalSet) {
						((JTextField)ctl).setHorizontalAlignment(SwingConstants.CENTER);
					}
				}
				// The non-colour command has been applied, so the colour handling below is
				// skipped.
				continue;
			}
			
			
			//*********** color related section code here ***********//
			if (tstr.startsWith("#")) {
				// A token whose colour does not resolve is dropped with no change to the control.
				Color col = parseColor(tstr);
				
				if (col != null) {

						// Branches are tried in this order, so a grid, border or outline token
						// never touches the foreground or background. Grid colours affect only a
						// JTable.
						if (isGrid) {
							if (control instanceof JTable) {
								((JTable)control).setGridColor(col);
							}
						} else
						if (isBorder) {
							// The border is installed on the unwrapped view while the check uses
							// the original control, so the view inside a scroll pane gets the
							// border.
							if (originalControl instanceof JComponent) {
								PropertyLineBorder.install(control, col, null);						
							}	
						} else 
						if (isOutline && (control instanceof JComponent)) {
							// The outline colour is stored as the "OutlineColor" client property
							// on the component, or on a spinner's text field.
							Component ctl = control;
							if (ctl instanceof JSpinner) {
								ctl = ((JSpinner)ctl).getEditor();
								
								if (ctl instanceof JSpinner.DefaultEditor) {
									ctl = ((JSpinner.DefaultEditor)ctl).getTextField();
								}
							}
							((JComponent)ctl).putClientProperty("OutlineColor", col);
						} else
						if ((control instanceof JTable) && statefulPropertyTrue) {
							// A "t:" colour on a table sets its selection colours rather than its
							// normal ones.
							if (isBackground) {
								((JTable)control).setSelectionBackground(col);
							} else {
								((JTable)control).setSelectionForeground(col);
							}
						} else
						if ((control instanceof JProgressBar) && (isBackground)) {
							// An unprefixed bg# colour on a progress bar sets the track; "t:" and
							// "f:" colours set the two fill colours, with extra properties outside
							// the classic UI.
							if (!statefulPropertyTrue && !statefulPropertyFalse) {
								((JProgressBar)control).putClientProperty("TrackBackground", col);
								if (!isClassic)
									control.setBackground(col);
							}
							if (statefulPropertyTrue) {
								((JProgressBar)control).putClientProperty("FillBackground", col);
								if (!isClassic)
									((JProgressBar)control).putClientProperty("progressBg1", col);
							} else
							if (statefulPropertyFalse) {
								((JProgressBar)control).putClientProperty("FillBackground2", col);
								if (!isClassic)
									((JProgressBar)control).putClientProperty("progressBg2", col);
							}
							
						} else
						if (isBackground) {
							// A fully transparent colour, such as the classic UI's registered
							// "transparent" (0,0,0,0), turns the background off: the component
							// becomes non-opaque, "ForceBackground" is cleared and the background
							// is set to null.
							if (col.getAlpha() == 0) {
								if (control instanceof JComponent) {
									((JComponent)control).setOpaque(false);
									((JComponent)control).putClientProperty("ForceBackground", false);
								}
								control.setBackground(null);
							} else {
								// Swing labels are not opaque by default, so they are set up here
								// to paint the background.
								if (control instanceof JLabel) {
									if (UIUtils.rossCommonLookAndFeel()) {
										((JComponent)control).putClientProperty("ForceBackground", true);
										((JComponent)control).setOpaque(false);
									} else {
										((JComponent)control).setOpaque(true);
									}
								}
								control.setBackground(col);
							}
						} else {
							// Foreground colours on a spinner go to its editor's text field.
							Component ctl = control;
							
							if (ctl instanceof JSpinner) {
								ctl = ((JSpinner)ctl).getEditor();
								
								if (ctl instanceof JSpinner.DefaultEditor) {
									ctl = ((JSpinner.DefaultEditor)ctl).getTextField();
								}
							}
							
							ctl.setForeground(col);
						}

				} // if col != null
			} else {
				// text related section code here
				String prefix = getCmdPrefix(tstr);
				
				// Commands not handled above go to the sub-formatter for their prefix, which may
				// be null. In this class getSubFormatter returns null, so they are ignored unless
				// a subclass supplies a formatter.
				ISubFormatter formatter = getSubFormatter(prefix);
				if (formatter != null) {
					formatter.formatControl(this, prefix, tstr, control);
				}
			}
		} // for each token
		
	} // format
	
	/**
	 * Returns the command up to and including its first ':' or, failing that, its first '#',
	 * looking past a leading "t:" or "f:" but keeping it. Examples: "size:Bigger" gives "size:",
	 * "fg#red" gives "fg#", "t:fg#red" gives "t:fg#"; a command with neither character gives null.
	 */
	protected String getCmdPrefix(String cmd) {
		if (cmd == null) return null;
		
		int testIndex = 0;
		
		// This logic is designed to ignore any prefixes of t: or f:, which are both
		// used in the beginning of a command to say its stateful and will be or not be applied depending on state.
		if (cmd.startsWith("t:") || cmd.startsWith("f:")) testIndex = 2;
		
		// Colons are searched before hashes, so a command that contains both is cut at its first
		// colon.
		int colonIndex = cmd.indexOf(':',testIndex);
		if (colonIndex < 0) {
			// then there must not be a colon, and might instead be a hash
			colonIndex = cmd.indexOf('#',testIndex);
		}
		
		if (colonIndex < 0) {
			return null;
		}
		
		return cmd.substring(0,colonIndex+1);
	}
	
	/**
	 * Hook for subclasses; the base class knows no sub-formatters.
	 */
	protected ISubFormatter getSubFormatter(String prefix) {
		return null;
	}
	
	/**
	 * Same trailing-block test as getFormatCommands, but on the text as given, without the
	 * BasicIDFixer pass.
	 */
	public boolean containsFormatting(String text) {
		if (text == null) return false;
		
		int startTagIndex = text.lastIndexOf("<");
		int endTagIndex = text.lastIndexOf(">");
		
		int htmlTagCheck = text.lastIndexOf("</");
		
		if (startTagIndex == htmlTagCheck) {
			return false; // not actually a formatting tag, it's HTML!
		}
		
		if ((startTagIndex >= 0) && (endTagIndex >= 0)) {
			if (endTagIndex == (text.length()-1)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Set by setCache or copied from a parent in createForContext; null means the shared
	 * HttpInfoCache default.
	 */
	protected ICacheableInfoFactory cache;
	
	/**
	 * The default is returned but not stored, so a later setCache still takes effect.
	 */
	public ICacheableInfoFactory getCache() {
		if (cache == null) {
			return HttpInfoCache.getDefault();
		}
		return cache;
	}
	
	public void setCache(ICacheableInfoFactory cache) {
		this.cache = cache;
	}
	
	/**
	 * Builds the descriptor map once, on the first getDescriptor call.
	 */
	protected void generateDescriptors() {
		if (descriptors != null) return;
		
		descriptors = new HashMap<String, IAttributeDescriptor>();
		
		descriptors.put("bg#", new SimpleAttributeDescriptor("bg#", "Background Color", null, IAttributeDescriptor.CLASS_COLOR, SHARED_PROP_BG));
		descriptors.put("fg#", new SimpleAttributeDescriptor("fg#", "Foreground Color", null, IAttributeDescriptor.CLASS_COLOR, SHARED_PROP_FONT));
		descriptors.put("bdr#", new SimpleAttributeDescriptor("bdr#", "Border Color", null, IAttributeDescriptor.CLASS_COLOR, SHARED_PROP_BORDER));
		descriptors.put("grid#", new SimpleAttributeDescriptor("grid#", "Grid Color", null, IAttributeDescriptor.CLASS_COLOR, SHARED_PROP_BORDER));
		descriptors.put("o#", new SimpleAttributeDescriptor("o#", "Text Outline", null, IAttributeDescriptor.CLASS_COLOR, SHARED_PROP_FONT));
		
		// Choices are computed each time they are requested, so styles registered later also
		// appear; a HierarchyHashMap contributes its combined key set.
		descriptors.put("style:", new ListAttributeDescriptor("style:", "Defined Style", null, "com.tallarix.misc.options", new IListProvider() {
			public String[] getChoices(IAttributeDescriptor desc) {
				if (definedStyles instanceof HierarchyHashMap<?,?>) {
					Set<String> keys = ((HierarchyHashMap<String,String>)definedStyles).getCombinedKeySet();
					return keys.toArray(new String[keys.size()]);
				}
				return definedStyles.keySet().toArray(new String[definedStyles.size()]);
			}
		}, false, false, null));

		// Lists the fill modes offered for bg-fill; formatControl stores whichever text it is
		// given.
		descriptors.put("bg-fill:", new ListAttributeDescriptor("bg-fill:", "Background Fill", "<html><div width=\"350px\">Defines how a background image should fill the available space.<ul><li><strong>Crop</strong> = Fill entire area with image while maintaining the aspect ratio. Crop-off areas that do not fit.</li><li><strong>None</strong> = Do not resize the image in any way.</li><li><strong>Horizontal</strong> = Stretch the image to fill the horizontal space.</li><li><strong>Vertical</strong> = Stretch the image to fill the vertical space.</li><li><strong>Shrink</strong> = If the image is too large to fit in the available space, scale it to fit. If it is too small, do nothing.</li><li><strong>Fit</strong> = If the image is too large to fit, shrink it. If it is too small, scale it to fit.</li><li><strong>Tile</strong> = Copy the image as a series of tiles to fill the available space.</li><li><strong>Both</strong> = Stretch the image horizontally and vertically to fill the available space.</li><li><strong>Paint9</strong> = Divide the image into 9 areas (defined with Background Insets) to define fixed corners, vertically or horizontally stretched sides, and a stretched center.</li></ul></div></html>", "com.tallarix.misc.options", new String[] { "Crop", "None", "Horizontal", "Vertical", "Shrink", "Fit", "Tile", "Both", "Paint9" }, true, true, SHARED_PROP_BG));
		descriptors.put("bg-align:", new SimpleAttributeDescriptor("bg-align:", "Background Alignment", null, "com.tallarix.misc.direction:all", SHARED_PROP_BG));
		descriptors.put("txt-align:", new SimpleAttributeDescriptor("txt-align:", "Text Alignment", null, "com.tallarix.misc.direction:nesw", SHARED_PROP_FONT));
	}
	
	/**
	 * Null until generateDescriptors runs.
	 */
	private Map<String,IAttributeDescriptor> descriptors = null;
	
	/**
	 * Looks first among the prefixes this class handles, then asks the sub-formatter for the same
	 * name when that sub-formatter also provides descriptors.
	 */
	public IAttributeDescriptor getDescriptor(String attributeName) {
		if (attributeName == null) return null;
		generateDescriptors();
		
		IAttributeDescriptor desc = descriptors.get(attributeName);
		if (desc != null) return desc;
		
		ISubFormatter sub = getSubFormatter(attributeName);
		if (sub instanceof IAttributeDescriptorProvider) {
			return ((IAttributeDescriptorProvider)sub).getDescriptor(attributeName);
		}
		
		return null;
	}
	
	/**
	 * The keys of getKnownFormatters, which in this class are the nine built-in prefixes.
	 */
	public String[] getAttributeIDs() {
		return getKnownFormatters().keySet().toArray(new String[getKnownFormatters().size()]);
	}
	
	/**
	 * Writes a colour in the form parseColor reads: "#RRGGBB" when fully opaque, otherwise
	 * "#AARRGGBB". Example: red 0x12, green 0x34, blue 0x56 at alpha 255 gives "#123456", and at
	 * alpha 0x80 gives "#80123456".
	 */
	public static String colorToString(Color colValue) {
		int intValue = colValue.getRGB();
		String blue = Integer.toHexString(0xFF & (intValue)).toUpperCase();
		String green = Integer.toHexString(0xFF & (intValue >> 8)).toUpperCase();
		String red = Integer.toHexString(0xFF & (intValue >> 16)).toUpperCase();
		String alpha = Integer.toHexString(0xFF & (intValue >> 24)).toUpperCase();

		// toHexString drops leading zeros, so single digits are padded: a channel of 5 becomes
		// "05".
		if (blue.length() < 2) blue = "0" + blue;
		if (green.length() < 2) green = "0" + green;
		if (red.length() < 2) red = "0" + red;
		if (alpha.length() < 2) alpha = "0" + alpha;

		if (alpha.equals("FF"))
			return "#" + red + green + blue;
		return "#" + alpha + red + green + blue;
	}
	
	/**
	 * Converts 0-255 channels to hue in degrees [0,360) and saturation and lightness in [0,1].
	 * Example (255,0,0): r=1, max=1, min=0, l=0.5, c=1, red is the max so the sector is 0, h=0,
	 * s=1/(1-|1-1|)=1, giving {0,1,0.5}.
	 */
	public static float[] RGBtoHSL(int rInt, int gInt, int bInt) {
		float[] hsl = {0F,0F,0F};
		
		float r = rInt / 255F;
		float g = gInt / 255F;
		float b = bInt / 255F;
		
	    float max = Math.max(Math.max(r, g), b);
	    float min = Math.min(Math.min(r, g), b);
	    
	    float h = 0F; // in [0,360]
	    float s = 0F; // in [0,1]
	    
	    float l = (max + min) * .5F; // l in [0, 1]
	    float c = max - min;

	    float hueSector = 0F; // in [0,1], [1,2],[2,3],[3,4],[4,5],[5,6]
	    // Grey has no chroma, so hue and saturation stay 0 and the division by c is avoided.
	    if (c == 0F) {
	    	hueSector = 0F;
	    } else if (max == r) {
	    	hueSector = (g-b)/c;
	    	// Example (255,0,128): (0-0.502)/1 is about -0.502, adding 6 gives 5.498, so h is
	    	// about 329.9.
	    	if (hueSector < 0F) hueSector += 6F; // adds 6 to get hue sector into 0-6F range
	    } else if (max == g) {
	    	hueSector = ((b-r)/c) + 2F;
	    } else if (max == b) {
	    	hueSector = ((r-g)/c) + 4F;
	    }

	    // Each sector spans 60 degrees.
	    h = 60F * hueSector;

	    if (c == 0F) {
	    	s = 0F;
	    } else {
	    	// Dividing by 1-|2l-1| keeps saturation within [0,1] at any lightness; that
	    	// denominator is 0 only when l is 0 or 1, where c is also 0 and this branch is
	    	// skipped.
	    	s = c / (1F - Math.abs((2F*l) - 1F));
	    }

	    hsl[0] = h;
	    hsl[1] = s;
	    hsl[2] = l;
	    
	    return hsl;
	}
	
	/**
	 * Inverse of RGBtoHSL, rounding to 0-255 ints. Example (120,1,0.5): c=1, sector 2, hueMod2 0,
	 * x=0, so g'=1 and the result is {0,255,0}.
	 */
	public static int[] HSLtoRGB (float h, float s, float l) {
		float c = (1F - Math.abs((2F*l) - 1F)) * s; // chroma
		float hueSector = h / 60F;
		float hueMod2 = hueSector;
		// hueMod2 is the sector modulo 2 for sectors below 6, which the x formula needs: sector
		// 5.5 becomes 1.5 and sector 3.2 becomes 1.2.
		if (hueMod2 >= 4F) hueMod2 -= 4F;
		else if (hueMod2 >= 2F) hueMod2 -= 2F;
		
		float x = c * (1F - Math.abs(hueMod2-1F));
		
		float rPrime = 0F;
		float gPrime = 0F;
		float bPrime = 0F;
		
	    // Each sector assigns c and x to two channels and leaves the third at 0; a hue of 300 or
	    // more falls into the last branch.
	    if (hueSector < 1F) {
	    	rPrime = c;
	    	gPrime = x;
	    } else if (hueSector < 2F) {
	    	rPrime = x;
	    	gPrime = c;
	    } else if (hueSector < 3F) {
	    	gPrime = c;
	    	bPrime = x;
	    } else if (hueSector < 4F) {
	    	gPrime = x;
	    	bPrime = c;
	    } else if (hueSector < 5F) {
	    	rPrime = x;
	    	bPrime = c;
	    } else {
	    	rPrime = c;
	    	bPrime = x;
	    }
	    
	    // m raises all three channels to match the lightness, and adding .5 before the int cast
	    // rounds to the nearest value.
	    float m = l - (.5F * c);
	    
	    int ri = (int)((rPrime + m) * 255F + .5F);
	    int gi = (int)((gPrime + m) * 255F + .5F);
	    int bi = (int)((bPrime + m) * 255F + .5F);
	    
	    return new int[] {ri, gi, bi};
	}
}
