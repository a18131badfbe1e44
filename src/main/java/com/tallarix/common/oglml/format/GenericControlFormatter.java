package com.tallarix.common.oglml.format;

import com.tallarix.common.connection.util.cache.HttpInfoCache;
import com.tallarix.common.connection.util.cache.ICacheableInfoFactory;
import com.tallarix.common.oglml.IAttributeDescriptorProvider;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.util.BasicControlFormatter;
import com.tallarix.common.util.stringfixers.StringFixerRegistry;

import java.awt.Color;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * <p>
 * Abstract class that parses named styles and colors, splits the style ID from the text, and provide its own text with the style ID separated.
 * </p>
 * 
 */
public abstract class GenericControlFormatter<E> extends BasicControlFormatter
{
    /**
     * Map of styles.<br>
     * <b>Default: An empty collection<b>
     */
    private Map<String, String> definedStyles= new HashMap<String, String>();
    
    /**
     * Map of colors.
     */
    private Map<String, Color> definedColors= new LinkedHashMap<String, Color>();
    
    /**
     * Extra map of colors that belong to the color palette.
     */
    private Map<String, Color> colorPaletteDefinedColors= new LinkedHashMap<String, Color>();
    
    /**
     * Styled-element context that getFormatInfo passes to the string fixer; it stays null until
     * initContext is called.
     */
    private IStyledElementContext<E> context;

    /** Caching object used when loading resources */
    protected ICacheableInfoFactory cache;
    /**
     * Gets the currently set (cache)/
     * <b>Default: Returns HttpInfoCache.getDefault()</b>
     * @return Returns the current CacheableInfo object
     *     being used by this panel
     */
    public ICacheableInfoFactory getCache()
    {
        // A null cache falls back to the shared default, so calling setCache(null) brings the
        // default back.
        if(this.cache == null)
        {
            return (HttpInfoCache.getDefault());
        }
        else
        {
            return cache;
        }
    }
    /**
     * Sets the current (cache)
     * @param pCache The CacheableInfo object to be
     *        associated to this panel.
     */
    public void setCache(ICacheableInfoFactory pCache)
    {
        this.cache = pCache;
    }
    
    public IStyledElementContext<E> getContext()
    {
        return context;
    }

    protected void initContext(IStyledElementContext<E> context) 
    {
        this.context = context;
    }

    protected void initDefinedColors(Map<String, Color> definedColors)
    {
        // The caller's map is stored as is, so later changes to it show through here and
        // registerColor writes into it. A null argument gives an empty insertion-ordered map, so
        // lookups never meet a null map.
        this.definedColors= (definedColors == null ? new LinkedHashMap<String, Color>() : definedColors);
    }

    protected void initPaletteColors(Map<String, Color> definedPaletteColors)
    {
        // Same rule as the defined colors: the given map is kept by reference, and null becomes an
        // empty map.
        this.colorPaletteDefinedColors= (definedPaletteColors == null ? new LinkedHashMap<String, Color>() : definedPaletteColors);
    }

    protected void initDefinedStyles(Map<String, String> definedStyles)
    {
        // Same rule as the colors: the given map is kept by reference, and null becomes an empty
        // map.
        this.definedStyles= (definedStyles == null ? new HashMap<String, String>() : definedStyles);
    }

    public Map<String, Color> getColorPaletteDefinedColors() 
    {
        return colorPaletteDefinedColors;
    }

    /**
     * Gets color used for attributes.
     * @return the definedColors.
     */
    public Map<String, Color> getDefinedColors()
    {
        return definedColors;
    }

    /**
     * Returns the defined color for the given ID.
     * @param id the requested ID.
     * @return the color identified by the id, NULL if not found.
     */
    protected Color getDefinedColor(String id)
    {
        return definedColors.get(id);
    }

    /**
     * Register a color that is usable in OGMl.
     * @param id the color id.
     * @param color the Color.
     */
    public void registerColor(String id, Color color)
    {
        registerColor(id, color, false);
    }


    /**
     * Register a color that is usable in OGMl.
     * @param id the color id.
     * @param color the Color.
     * @param addToColorPalette whether the color is also added to the color palette.
     */
    public void registerColor(String id, Color color, boolean addToColorPalette)
    {
        // An id that is already present is overwritten. Adding to the palette is optional, and
        // unregisterColor only removes the entry from definedColors, not from the palette.
        definedColors.put(id, color);

        if (addToColorPalette)
            registerPaletteColor(id, color);
    }


    /**
     * Unregisters a color.
     * @param id the ID to remove.
     */
    public void unregisterColor(String id)
    {
        definedColors.remove(id);
    }

    /**
     * Register a color for the color palette.
     * @param id the color id.
     * @param color the Color.
     */
    public void registerPaletteColor(String id, Color color)
    {
        colorPaletteDefinedColors.put(id, color);
    }


    /**
     * Parses a color from a string.
     * @param text the text to parse.
     * @return the parsed color, NULL if unknown.
     */
    public Color parseColor(String text)
    {
        if(text==null) return null;

        // Six hex digits are read as one 24-bit RGB value with full alpha. For example, "#FF8000"
        // gives 0xFF8000, which is r=255, g=128, b=0.
        if (text.matches("(#[A-Fa-f0-9]{6,6})"))
        {
            // RGB CODE
            return new Color(Integer.parseInt(text.substring(1), 16));
        }
        else if (text.matches("(#[A-Fa-f0-9]{8,8})"))
        {
            // RGBA CODE
            text= text.substring(1);
            // Eight hex digits are read in R, G, B, A order. For example, "#FF000080" gives red
            // with alpha 128.
            return new Color(Integer.parseInt(text.substring(0, 2), 16), Integer.parseInt(
                    text.substring(2, 4), 16), Integer.parseInt(text.substring(4, 6), 16),
                    Integer.parseInt(text.substring(6, 8), 16));
        }

        // Anything that is not a literal hex code is looked up by name. The lookup tries the exact
        // text first, then the text with a leading '#' added or removed. So "ABCDEF" without '#'
        // is never parsed as hex and is found only if it was registered.
        Color col;

        // Exact name
        col= definedColors.get(text);
        if (col != null)
        {
            return col;
        }
        // No preceding #
        if (!text.startsWith("#"))
        {
            col= definedColors.get("#" + text);
            if (col != null)
            {
                return col;
            }
        }
        // Preceded with a #
        else if (text.startsWith("#"))
        {
            // This lets "#red" resolve to a color registered as "red".
            col= definedColors.get(text.substring(1));
            if (col != null)
            {
                return col;
            }
        }

        // Unknown names give null rather than a default color.
        return null;
    }

    /**
     * Gets styles used for attributes.
     * @return the definedStyles.
     */
    public Map<String, String> getDefinedStyles()
    {
        return definedStyles;
    }

    /**
     * Returns the defined style for the given ID.
     * @param id the requested ID.
     * @return the style identified by the id, NULL if not found.
     */
    protected String getDefinedStyle(String id)
    {
        return definedStyles.get(id);
    }

    /**
     * Register a style class that is usable in OGMl.
     * @param id the style class id.
     * @param style the OGMl style.
     */
    public void registerStyleClass(String id, String style)
    {
        definedStyles.put(id, style);
    }

    /**
     * Unregisters a style class.
     * @param id the ID to remove.
     */
    public void unregisterStyleclass(String id)
    {
        definedStyles.remove(id);
    }

    public abstract Map<String, IAttributeDescriptorProvider> getKnownFormatters();

    public String getFormatInfo(String text)
    {
        // The text is passed through the string fixer first, so the brackets are found in the
        // fixed text.
        text= StringFixerRegistry.getSingleton().fixID(text, getContext());

        int startTagIndex = text.lastIndexOf("<");
        int endTagIndex = text.lastIndexOf(">");
        int htmlTagCheck = text.lastIndexOf("</");

        // The two indexes are equal when the last '<' opens a closing tag such as "</b>", which is
        // treated as markup with no style. They are also equal when there is no '<' at all, since
        // both are then -1.
        if (startTagIndex == htmlTagCheck)
        {
            return null;
        }

        // A style ID is returned only when the text ends in '>'. For example, "Gain<big>" gives
        // "big", while "a<b>c" gives null.
        if (startTagIndex >= 0 && endTagIndex >= 0 && endTagIndex == text.length() - 1)
        {

            // Returns the style ID between the last angle brackets at the end of the text
            return text.substring(startTagIndex + 1, text.length() - 1);

        }
        return null;

    }

    /**
     * {@inheritDoc}
     */
    public void formatControl(String text, E comp)
    {
        // No selection state is given.
        formatControl(text, comp, null);
    }


    /**
     * {@inheritDoc}
     */
    public void formatControl(String text, E comp, Boolean selectionState)
    {
        // Tooltip updating defaults to false.
        formatControl(text, comp, selectionState, Boolean.FALSE);
    }

    /**
     * {@inheritDoc}
     */
    public abstract void formatControl(String text, E comp, Boolean selectionState, Boolean bUpdatingToolTip);
}
