/*
 * Static helpers used across the app. They compare map points, rewrite photo paths between the
 * full, screen and thumbnail folders, and turn district codes into localized names. They also
 * build clickable map attribution text, flatten values to strings, convert pixels to dp and post a
 * reupload log entry to the server. None of them keeps state of its own; strings, colors, display
 * metrics and activity launches go through App.appContext and App.me, so those must be set before
 * any helper that uses them is called.
 */
package com.mivelin.util;

import android.content.Intent;
import android.net.Uri;
import android.text.SpannableString;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.View;

import com.mivelin.R;
import com.mivelin.app.App;
import com.mivelin.app.AppServerTaskListener;
import com.mivelin.app.ServerLink;
import com.mivelin.manager.UserManager;
import com.mivelin.model.MapConfig;
import com.mivelin.model.TrackingActivity;
import com.mivelin.redsobase.util.network.ServerTaskManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.osmdroid.util.GeoPoint;

/**
 * Application level of common utilities
 */
public class Common extends com.mivelin.redsobase.util.Common {

	/**
	 * Returns true only when both points are non-null and their latitude and longitude are exactly
	 * equal as doubles. No tolerance is applied, so 22.3 and 22.3000001 count as different, and
	 * two null arguments give false.
	 */
	public static boolean compareGeoPoint(GeoPoint gp1, GeoPoint gp2) {
		if (gp1 == null) {
			return false;
		}
		if (gp2 == null) {
			return false;
		}
		if (gp1.getLatitude() == gp2.getLatitude() && gp1.getLongitude() == gp2.getLongitude()) {
			return true;
		}
		return false;
	}

	/**
	 * Rewrites a photo path to its screen-size copy by replacing the /Photos/ or /.thumbs/ segment
	 * with /.screen/, after dropping one leading dot. For example, ./Photos/a.jpg becomes
	 * /.screen/a.jpg. A null path yields an empty string, and a path with neither segment comes
	 * back unchanged apart from the dot.
	 */
	public static String convertToScreenImage(String imgPath) {
		if (imgPath != null) {
			if (imgPath.length() > 0 && imgPath.substring(0, 1).equalsIgnoreCase(".")) {
				return imgPath.substring(1).replace("/Photos/", "/.screen/").replace("/.thumbs/", "/.screen/");
			}
			else {
				return imgPath.replace("/Photos/", "/.screen/").replace("/.thumbs/", "/.screen/");
			}
		}
		else {
			return "";
		}

	}

	/**
	 * Thumbnail counterpart of convertToScreenImage: /Photos/ and /.screen/ both become /.thumbs/,
	 * so /.screen/a.jpg turns into /.thumbs/a.jpg. Converting back and forth between screen and
	 * thumb paths round-trips.
	 */
	public static String convertToThumbImage(String imgPath) {
		if (imgPath != null) {
			if (imgPath.length() > 0 && imgPath.substring(0, 1).equalsIgnoreCase(".")) {
				return imgPath.substring(1).replace("/Photos/", "/.thumbs/").replace("/.screen/", "/.thumbs/");
			}
			else {
				return imgPath.replace("/Photos/", "/.thumbs/").replace("/.screen/", "/.thumbs/");
			}
		}
		else {
			return "";
		}
	}

	/**
	 * Replaces district codes anywhere in the string with localized names, one plain substring
	 * replacement after another. A list such as 'HKG',KLN,SKT becomes three translated names with
	 * the commas kept. HKG is matched only together with its single quotes, while the other codes
	 * are matched bare, even inside longer words. The input must be non-null because replace is
	 * called on it directly.
	 */
	public static String bindDistrict(String districtCode) {
		e("[bindDistrict] name " + districtCode);
		String textDistrict = districtCode;
		textDistrict = textDistrict.replace("'HKG'", App.appContext.getString(R.string.TXT_DISTRICT_HKG));
		textDistrict =
				textDistrict.replace("HKI", App.appContext.getString(R.string.TXT_APP_HK_Island));
		textDistrict = textDistrict.replace("KLN", App.appContext.getString(R.string.TXT_APP_Kowloon));
		textDistrict = textDistrict.replace("NTE", App.appContext.getString(R.string.TXT_APP_NT_East));
		textDistrict = textDistrict.replace("NTW", App.appContext.getString(R.string.TXT_APP_NT_West));
		textDistrict =
				textDistrict.replace("LTI", App.appContext.getString(R.string.TXT_APP_Lantau_Island));
		textDistrict =
				textDistrict.replace("OLI", App.appContext.getString(R.string.TXT_APP_Outlying_Island));
		textDistrict = textDistrict.replace("SKT", App.appContext.getString(R.string.TXT_APP_Sai_Kung));
		textDistrict = textDistrict.replace("OUT", App.appContext.getString(R.string.TXT_APP_Outside_HK));
		return textDistrict;
	}

	/**
	 * Builds the attribution line for the given map source index, coloring each credited name and
	 * making it open its site in a browser. Each span's bounds run from the first indexOf of the
	 * name in the built text to that index plus the name's length, so only the first occurrence of
	 * a name is linked. Unknown indices give an empty SpannableString.
	 */
	public static SpannableString getMapContributeText(int mapSourceIndex) {
		switch (mapSourceIndex) {
			// Both of the app's own map styles share one credit: the app name, then the
			// contributors text, with only the contributors part linked.
			case MapConfig.MapMiveLin:
			case MapConfig.MapMiveLinTerrian: {
				String text =
						App.appContext.getString(R.string.TXT_APP_App_Name) + " "
								+ App.appContext.getString(R.string.TXT_APP_Map_OpenStreetMap_Contributors);
				SpannableString spanText = new SpannableString(text);
				spanText.setSpan(new ClickableSpan() {
					@Override
					public void onClick(View widget) {
						Intent browserIntent =
								new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.openstreetmap.org/"));
						// FLAG_ACTIVITY_NEW_TASK starts the browser in its own task, which Android
						// requires whenever the calling context is not an activity.
						browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						App.me.startActivity(browserIntent);

					}
				}, text.indexOf(App.appContext.getString(R.string.TXT_APP_Map_OpenStreetMap_Contributors)),
						text.indexOf(App.appContext
								.getString(R.string.TXT_APP_Map_OpenStreetMap_Contributors))
								+ App.appContext
										.getString(R.string.TXT_APP_Map_OpenStreetMap_Contributors).length(),
						0);
				// Colors exactly the range that the click span above covers, using the light blue
				// text color resource.
				spanText.setSpan(
						new ForegroundColorSpan(App.me.getResources().getColor(
								R.color.COLOR_Blue_Text_Light)),
						text.indexOf(App.appContext
								.getString(R.string.TXT_APP_Map_OpenStreetMap_Contributors)),
						text.indexOf(App.appContext
								.getString(R.string.TXT_APP_Map_OpenStreetMap_Contributors))
								+ App.appContext
										.getString(R.string.TXT_APP_Map_OpenStreetMap_Contributors).length(),
						0);
				return spanText;
			}
			// This credit links three names, each with a click span and a matching color span. The
			// case has no braces, so its locals share the switch scope, which is why the next case
			// must use the names text2 and spanText2.
			case MapConfig.MapOpenCycle:
				String text =
						App.appContext.getString(R.string.TXT_APP_All_Maps) + " "
								+ App.appContext.getString(R.string.TXT_APP_Map_ThunderForest) + " "
								+ App.appContext.getString(R.string.TXT_APP_Map_OpenCycleMap) + " "
								+ App.appContext.getString(R.string.TXT_APP_Map_OpenStreetMap_Contributors);
				SpannableString spanText = new SpannableString(text);
				spanText.setSpan(new ClickableSpan() {
					@Override
					public void onClick(View widget) {
						Intent browserIntent =
								new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.thunderforest.com/"));
						browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						App.me.startActivity(browserIntent);
					}
				}, text.indexOf(App.appContext.getString(R.string.TXT_APP_Map_ThunderForest)), text
						.indexOf(App.appContext.getString(R.string.TXT_APP_Map_ThunderForest))
						+ App.appContext.getString(R.string.TXT_APP_Map_ThunderForest).length(), 0);
				spanText.setSpan(
						new ForegroundColorSpan(App.me.getResources().getColor(
								R.color.COLOR_Blue_Text_Light)),
						text.indexOf(App.appContext.getString(R.string.TXT_APP_Map_ThunderForest)),
						text.indexOf(App.appContext.getString(R.string.TXT_APP_Map_ThunderForest))
								+ App.appContext.getString(R.string.TXT_APP_Map_ThunderForest).length(), 0);
				spanText.setSpan(new ClickableSpan() {
					@Override
					public void onClick(View widget) {
						Intent browserIntent =
								new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.opencyclemap.com/"));
						browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						App.me.startActivity(browserIntent);
					}
				}, text.indexOf(App.appContext.getString(R.string.TXT_APP_Map_OpenCycleMap)), text
						.indexOf(App.appContext.getString(R.string.TXT_APP_Map_OpenCycleMap))
						+ App.appContext.getString(R.string.TXT_APP_Map_OpenCycleMap).length(), 0);
				spanText.setSpan(
						new ForegroundColorSpan(App.me.getResources().getColor(
								R.color.COLOR_Blue_Text_Light)),
						text.indexOf(App.appContext.getString(R.string.TXT_APP_Map_OpenCycleMap)),
						text.indexOf(App.appContext.getString(R.string.TXT_APP_Map_OpenCycleMap))
								+ App.appContext.getString(R.string.TXT_APP_Map_OpenCycleMap).length(), 0);
				spanText.setSpan(new ClickableSpan() {
					@Override
					public void onClick(View widget) {
						Intent browserIntent =
								new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.openstreetmap.org/"));
						browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						App.me.startActivity(browserIntent);
					}
				}, text.indexOf(App.appContext
						.getString(R.string.TXT_APP_Map_OpenStreetMap_Contributors)), text
						.indexOf(App.appContext
								.getString(R.string.TXT_APP_Map_OpenStreetMap_Contributors))
						+ App.appContext.getString(R.string.TXT_APP_Map_OpenStreetMap_Contributors)
								.length(), 0);
				spanText.setSpan(
						new ForegroundColorSpan(App.me.getResources().getColor(
								R.color.COLOR_Blue_Text_Light)),
						text.indexOf(App.appContext
								.getString(R.string.TXT_APP_Map_OpenStreetMap_Contributors)),
						text.indexOf(App.appContext
								.getString(R.string.TXT_APP_Map_OpenStreetMap_Contributors))
								+ App.appContext
										.getString(R.string.TXT_APP_Map_OpenStreetMap_Contributors).length(),
						0);
				return spanText;
			case MapConfig.MapMapQuest:
				String text2 =
						App.appContext.getString(R.string.TXT_APP_Map_MapBox) + " "
								+ App.appContext.getString(R.string.TXT_APP_Map_OpenStreetMap);
				SpannableString spanText2 = new SpannableString(text2);
				spanText2.setSpan(new ClickableSpan() {
					@Override
					public void onClick(View widget) {
						Intent browserIntent =
								new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.mapbox.com/about/maps/"));
						browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						App.me.startActivity(browserIntent);
					}
				}, text2.indexOf(App.appContext.getString(R.string.TXT_APP_Map_MapBox)), text2
						.indexOf(App.appContext.getString(R.string.TXT_APP_Map_MapBox))
						+ App.appContext.getString(R.string.TXT_APP_Map_MapBox).length(), 0);
				spanText2.setSpan(
						new ForegroundColorSpan(App.me.getResources().getColor(
								R.color.COLOR_Blue_Text_Light)),
						text2.indexOf(App.appContext.getString(R.string.TXT_APP_Map_MapBox)),
						text2.indexOf(App.appContext.getString(R.string.TXT_APP_Map_MapBox))
								+ App.appContext.getString(R.string.TXT_APP_Map_MapBox).length(), 0);
				spanText2.setSpan(new ClickableSpan() {
					@Override
					public void onClick(View widget) {
						Intent browserIntent =
								new Intent(Intent.ACTION_VIEW,
										Uri.parse("http://www.openstreetmap.org/copyright"));
						browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						App.me.startActivity(browserIntent);
					}
				}, text2.indexOf(App.appContext.getString(R.string.TXT_APP_Map_OpenStreetMap)), text2
						.indexOf(App.appContext.getString(R.string.TXT_APP_Map_OpenStreetMap))
						+ App.appContext.getString(R.string.TXT_APP_Map_OpenStreetMap).length(), 0);
				spanText2.setSpan(
						new ForegroundColorSpan(App.me.getResources().getColor(
								R.color.COLOR_Blue_Text_Light)),
						text2.indexOf(App.appContext.getString(R.string.TXT_APP_Map_OpenStreetMap)),
						text2.indexOf(App.appContext.getString(R.string.TXT_APP_Map_OpenStreetMap))
								+ App.appContext.getString(R.string.TXT_APP_Map_OpenStreetMap).length(), 0);
				return spanText2;
			default:
				return new SpannableString("");
		}
	}

	/**
	 * Flattens a value to text. Strings pass through, Integers print in decimal, and Doubles are
	 * cut toward zero, so 3.9 gives 3 and -3.9 gives -3. An ArrayList is joined with commas after
	 * each element is converted the same way, so nested lists flatten too: [1, [2.5, "a"]] becomes
	 * 1,2,a. Null, an empty list and any other type give an empty string.
	 */
	public static String convertAllTypeToString(Object obj) {
		String value = "";
		if (obj instanceof String) {
			return (String) obj;
		}
		else if (obj instanceof Integer) {
			return obj + "";
		}
		else if (obj instanceof Double) {
			return ((int) (double) ((Double) obj)) + "";
		}
		else if (obj instanceof ArrayList) {
			for (int i = 0; i < ((ArrayList<?>) obj).size(); i++) {
				if (i == 0) {
					value = convertAllTypeToString(((ArrayList<?>) obj).get(i));
				}
				else {
					value =
							value + "," + convertAllTypeToString(((ArrayList<?>) obj).get(i));
				}
			}
			return value;
		}
		return value;
	}

	/**
	 * Divides by the display density and truncates, e.g. 301 px at density 2.0 gives 150.
	 */
	public static int pxToDp(int px) {
		DisplayMetrics displayMetrics = App.me.getApplicationContext().getResources().getDisplayMetrics();
		return (int) ((px) / displayMetrics.density);
	}

	/**
	 * Posts a logger entry tagged Reupload, with the activity's extraJson as its message, for the
	 * current user; nothing is sent when the user is not valid. The call does not wait for a
	 * result: success only passes the response to Common.d, and errors are dropped.
	 */
	public static void logReUploadToServer(TrackingActivity activity) {
		if (!UserManager.isUserValid()) {
			return;
		}
		HashMap<String, String> httpPostParams = new HashMap<String, String>();
		// prepareParams returns the map to use, so its result replaces the empty one. The request
		// fields are put afterwards and overwrite any keys of the same name it added.
		httpPostParams = ServerLink.prepareParams(httpPostParams);
		httpPostParams.put("t", "logger");
		httpPostParams.put("action", "w");
		httpPostParams.put("mode", "o");
		httpPostParams.put("tag", "Reupload");
		httpPostParams.put("uid", UserManager.getUser().userId);
		httpPostParams.put("message", activity.extraJson);
		// The request carries no query parameters; this empty map is passed as the GET parameters.
		HashMap<String, String> httpGetParams = new HashMap<String, String>();
		ServerTaskManager serverTaskManager = new ServerTaskManager();
		serverTaskManager.startTask(ServerLink.SERVER_PREFIX, httpPostParams, httpGetParams,
				new AppServerTaskListener() {
					@Override
					public void onSuccess(String response) {
						Common.d("logReUploadToServer result" + response);

					}

					@Override
					public void onError(String errorCode, String errorMessage, String errorJson) {

					}

					@Override
					public void onStart() {

					}
				});
	}

	public static void remoteLog(String message) {
	}

}
