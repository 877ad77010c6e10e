/*
 * Constants shared by the JavaScript bridge classes: a preferences file name, media type codes,
 * request codes, the text of JavaScript calls, broadcast action names, intent keys and file type
 * tags. The literal String and int constants are inlined where they are used. Reading ACTION_PRE,
 * or any name built from it, initializes the class, and that calls AppContext.getInstance() at
 * that moment.
 */
package com.selvono.access.js;

import com.selvono.AppContext;

public class Constant {
	public static final String DEFAULT_IP = "DEFAULT_IP";
	public static final String DEFAULT_IP_VALUE = "test.example";
	public static final String DEFAULT_PWD = "YOUR_DEFAULT_PASSWORD";

	public static final String SHARED_PREFERENCES_FILE = "kingnodecrm_data";
	/**
	 * Codes for picture, video, second picture and record requests, kept as given.
	 */
	public static final int PICTURE = 0X12;
	public static final int VIDEO = 0X03;
	public static final int PICTURE_TWO = 4;
	public static final int RECORD = 0X1C;
	/**
	 * Each of these holds the text of a no-argument JavaScript call, parentheses included.
	 */
	public static final String openPhone = "openPhone()";
	public static final String openMsg = "openMsg()";
	public static final String openEmail = "openEmail()";
	public static final String openPhoto = "openPhoto()";
	public static final String goPhoto = "goPhoto()";
	public static final String openVideo = "openVideo()";
	public static final String goVideo = "goVideo()";
	public static final String goPhotograph = "goPhotograph()";
	public static final String openRecord = "openRecord()";
	public static final String goRecord = "goRecord()";
	/**
	 * Read once when the class initializes, so every action name below carries the same
	 * package-name prefix.
	 */
	public static final String ACTION_PRE=AppContext.getInstance().getPackageName();
	/**
	 * The suffix is joined with no separator, so the value is the package name followed directly
	 * by the suffix.
	 */
	public static final String CLOUNDVOL_JS_TITILE=ACTION_PRE+"CLOUNDVOL_JS_TITILE";
	public static final String CLOUNDVOL_JS_JSON_DATE=ACTION_PRE+"CLOUNDVOL_JS_JSON_DATE";
	public static final String ACTION_SHOW_VOICE=ACTION_PRE+"show.voice";

	public static final String backToList = "backToList";
	public static final String operation = "operation";
	/**
	 * The key and its value of 1 are held together as one string.
	 */
	public static final String goNextPage = "goNextPage=1";
	public static final String goNative = "goNative";

	public static final String BROADCAST_PATH = "broadcast_path";
	public static final String SAVE_IMAGE_PATH = "save_image_path";
	public static final String FINISH_CHOOSE_IMAGE = ACTION_PRE+"close.activity";

	/**
	 * Three separate request codes, 501 to 503, so the results of the three media requests can be
	 * told apart.
	 */
	public static final int MEDIA_PHOTO_CALLBACK_V5 = 501;
	public static final int GRAPH_PHOTO_CALLSELF_V5 = 502;
	public static final int MEDIA_VIDEO_CALLBACK_V5 = 503;

	public static final String LOADWEB_URL_KEY = "LOADWEB_URI";

	/**
	 * Type tags for media and document files.
	 */
	public static final String IMAGE_V5 = "image";
	public static final String VIDEO_V5 = "video";
	public static final String VOICE_V5 = "voice";
	public static final String TXT_V5 = "txt";
	public static final String WORD_V5 = "word";
	public static final String PDF_V5 = "pdf";
}
