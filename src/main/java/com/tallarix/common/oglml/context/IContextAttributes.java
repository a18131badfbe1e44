/*
 * Declares string constants that name context attributes, scopes and ids used across the code. The
 * interface has no methods, so implementing it only brings these names into scope. Keys are
 * matched as exact strings, so their mixed capitalisation must be kept as written.
 */
package com.tallarix.common.oglml.context;

import com.tallarix.common.util.ISimpleContextAttributes;

public interface IContextAttributes extends ISimpleContextAttributes
{
	public static final String KEY_EXIT_MANAGER = "ExitManager";
	
	public static final String KEY_SERIALIZATION_HELPER = "SerializationHelper";
	
	public static final String KEY_IMAGE_ICON_CACHE = "IconCache";
	
	public static final String KEY_TOUCH_HINT = "TouchHint";
	
	public static final String KEY_ROOT_OBJECT_ID = "ObjectID";
	
	public static final String KEY_DOCUMENT_ELEMENT = "documentElement";

	public static final String KEY_CACHEABLE_URL_LOADER = "urlLoader";
	
	public static final String KEY_NON_UI_SELECTION_INFO = "nonUISelectionInfo";
	
	/**
	 * Named as a scope rather than a key, and unlike the plain keys its value contains a dot.
	 */
	public static final String SCOPE_OBJECT_TABLE = "panel.objects";
	
	public static final String KEY_OGSCRIPT_GLOBAL_OBJECTS_MAP = "ogscriptGlobals";
	public static final String KEY_OGSCRIPT_HANDLER_INSTALLER_MAP = "ogscriptHandlerInstaller";
	public static final String KEY_OGSCRIPT_UPLOAD_HANDLER = "OGScriptUploadHandler";
	public static final String KEY_OGSCRIPT_UTILS = "OGScriptUtils";
	
	public static final String KEY_ON_LOAD_COMMANDS = "OnLoad";
	
	public static final String KEY_GPI_SERVICE = "GPIService";
	
	public static final String KEY_VDCP_SERVICE = "VDCPService";
	
	public static final String KEY_HTTP_SERVICE = "HttpService";
	
	public static final String KEY_IS_OFFLINE = "OfflineDevice";
	
	public static final String KEY_WAIT_TO_LOAD = "waitToLoad";
	public static final String KEY_LOAD_COUNT = "OnLoadCount";
	public static final String KEY_LOAD_ELEMENT = "LoadElement";
	
	public static final String KEY_EDIT_LOCKED = "EditLocked";
	
	/**
	 * "dirty" and "dirty-data" are distinct keys.
	 */
	public static final String KEY_DIRTY_STATE = "dirty";
	public static final String KEY_DIRTY_DATA_STATE = "dirty-data";
	
	public static final String KEY_WIDGET_ROOT_CONTAINER = "WidgetRootContainer";
	
	/**
	 * Its value is a package-qualified string, unlike the short keys around it.
	 */
	public static final String KEY_CONTEXT_ELEMENT = "com.tallarix.common.oglml.context.XMLElement";
	
	public static final String KEY_CONTEXT_FACTORY_REGISTRY = "contextFactoryRegistry";
	
	/**
	 * An id value rather than an attribute key.
	 */
	public static final String ID_PANEL_TOP = "_top";
	
	public static final String KEY_IS_NAV_USED = "navButtonUsed";
	
	public static final String KEY_UNLOADED_STATE = "unloaded";
	
}
