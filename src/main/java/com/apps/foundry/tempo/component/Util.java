/*
 * Static helpers used across the app: stream copying, bitmap rotation and scaling, reading the
 * login choice and user details from the "Tempo" shared preferences, hex color parsing,
 * connectivity and screen-density checks, chunked logging, text cleanup for news titles and
 * summaries, HTTP response reading, and small EditText and keyboard helpers. Nothing here keeps
 * state between calls except the public screenWidth and screenHeight fields. The preference
 * readers share one file and the "preferredAccount" key, whose values "fb" and "twitter" choose
 * between the two login paths.
 */
package com.apps.foundry.tempo.component;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class Util {
	
	/*
	 * dikirimi inputStream, lalu di baca per 1024 lalu masukin ke outputStream satu per satu
	 */
	public static void CopyStream(InputStream is, OutputStream os) throws IOException {
		// Reads up to 1024 bytes at a time until read returns -1, writing only the count actually
		// read, so a final short read of 300 bytes writes 300, not 1024. Neither stream is closed
		// here.
		final int buffer_size = 1024;
		try {
			byte[] bytes = new byte[buffer_size];
			while (true) {
				// Read byte from input stream

				int count = is.read(bytes, 0, buffer_size);
				if (count == -1)
					break;

				// Write byte from output stream
				os.write(bytes, 0, count);
			}
		} catch (Exception ex) {
			throw ex;
		}
	}

	/**
	 * @param context
	 * @param drawableId : Gambar yang dimaksud
	 * @param rotate : Berapa derajat digeser, dari 1 - 360
	 * @return
	 */
	public static Bitmap rotateImage(Context context, int drawableId, int rotate) {
		// Decodes the drawable and returns a new bitmap rotated by rotate degrees; createBitmap
		// sizes the output to the rotated bounds, so a 100x50 image rotated by 90 comes back
		// 50x100, and filtering smooths angles that are not right angles.
		Bitmap bMap = BitmapFactory.decodeResource(context.getResources(), drawableId);

		Matrix mat = new Matrix();
		mat.postRotate(rotate);
		
		Bitmap bMapRotate = Bitmap.createBitmap(bMap, 0, 0, 
				bMap.getWidth(), bMap.getHeight(), mat, true);
		return bMapRotate;
	}
	/**
	 * Same rotation for an already decoded bitmap; context is not used.
	 */
	public static Bitmap rotateImage(Context context, Bitmap bMap, int rotate) {		
		Matrix mat = new Matrix();
		mat.postRotate(rotate);
		
		Bitmap bMapRotate = Bitmap.createBitmap(bMap, 0, 0, 
				bMap.getWidth(), bMap.getHeight(), mat, true);
		return bMapRotate;
	}
	
	/**
	 * 
	 * @param context
	 * @param drawableId : Gambar yang dimaksud
	 * @param w : Lebar yang diinginkan
	 * @param h : Tinggi yang diinginkan
	 * @return
	 */
	public static Bitmap scaleImage(Context context, int drawableId, int w, int h)
	{
		// Stretches to exactly w by h without keeping the aspect ratio, with filtering on.
		Bitmap bMap = BitmapFactory.decodeResource(context.getResources(), drawableId);
		Bitmap bMapScaled = Bitmap.createScaledBitmap(bMap, w,h, true);
		return bMapScaled;
	}
	
	public static Bitmap scaleImage(Bitmap bMap, int w, int h)
	{
		
		Bitmap bMapScaled = Bitmap.createScaledBitmap(bMap, w,h, true);
		return bMapScaled;
	}

	/**
	 * A missing key reads as "", which like any value other than "fb" or "twitter" gives
	 * LOGIN_TYPE_ERROR.
	 */
	public static Integer getLoginType(Activity context) {
		SharedPreferences appPref = context.getSharedPreferences("Tempo", Context.MODE_PRIVATE);
		String useAccount = appPref.getString("preferredAccount", "");
		if (useAccount.equals("fb")) {
			return Global.LOGIN_TYPE_FACEBOOK;
		}
		else if (useAccount.equals("twitter")) {
			return Global.LOGIN_TYPE_TWITTER;
		}
		return Global.LOGIN_TYPE_ERROR;
	}
	/**
	 * Both start at 0 and nothing in this class assigns them.
	 */
	public static int screenWidth = 0;
	public static int screenHeight =0;
	
	/**
	 * Reads the first six characters as RRGGBB hex pairs, so "FF8000" gives Color.rgb(255, 128, 0)
	 * and later characters are ignored. A leading "#" shifts the pairs and fails parsing; that and
	 * any short, null or non-hex input is caught and yields white.
	 */
	public static int hexColorToInt(String hexColor) {
		int color = Color.WHITE;
		try {
			String red = hexColor.substring(0, 2);
			String green = hexColor.substring(2, 4);
			String blue = hexColor.substring(4, 6);
			
			int r = Integer.parseInt(red, 16);
			int g = Integer.parseInt(green, 16);
			int b = Integer.parseInt(blue, 16);

			color = Color.rgb(r, g, b);
		}
		catch (Exception e) {
		}
		
		return color;
	}

	/**
	 * 
	 * @param context : Activity Context
	 * @return : status if connected or not
	 */
	public static boolean isHasConnection(Context context) {
		// getActiveNetworkInfo is null when no network is active, which is reported as not
		// connected.
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		boolean isConnected = false;
		if ((netInfo != null)) {
			isConnected = netInfo.isConnected();
		}
		return isConnected;
	} 
	
	/**
	 * 
	 * @param context : Activity Context
	 * @return : type metric display.
	 * 			5 : hdpi (dan selain yang di bawah)
	 * 			6 : mdpi
	 * 			7 : ldpi
	 */
	public static Integer getDisplayMetric(Context context) {
		DisplayMetrics metrics = new DisplayMetrics();
		// The cast requires an Activity, since the window manager is reached through it.
		Activity activity = (Activity) context;
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		// Densities other than high, medium and low, e.g. xhdpi, fall through to 5, the same as
		// hdpi.
		if (metrics.densityDpi  == metrics.DENSITY_HIGH) {
			return 5;
		}
		else if (metrics.densityDpi  == metrics.DENSITY_MEDIUM) {
			return 6;
		}
		else if (metrics.densityDpi  == metrics.DENSITY_LOW) {
			return 7;
		}
		
		return 5;
	}
	
	
	/*
	 *  Function khusus Log
	 *  karena LogCat tidak bisa log panjang
	 */
	public static void log(String msg)
	{
		// Logs 100-character pieces under the "Tempo" tag, so a 250-character message produces
		// lines of 100, 100 and 50.
		int count = 100;
		String tmp = null;
		while (msg.length() > count)
		{
			tmp = msg.substring(0, count);
			msg = msg.substring(count);
			Log.d("Tempo", tmp);	
		}
		Log.d("Tempo", msg);
		
		
	}

	/**
	 * Potong string sampai maks karakter lalu tambahkan "..."
	 * @param string
	 * @param maks
	 * @return
	 */
	public static String createEllipsize(String string, int maks) {
		// maks is the number of characters kept before the ellipsis, so the result can be maks + 3
		// long, e.g. "Breaking" with maks 5 gives "Break...".
		if (string.length() > maks) {
			string = string.substring(0, maks);
			string += "...";
		}
		return string;
	}	
	
	public static double deg2rad(double deg) {
        return (deg * Math.PI / 180.0);
   }
	public static double rad2deg(double rad) {
	        return (rad * 180.0 / Math.PI);
	}

	public static void decodeTitleAndShortContentNews(JSONObject data) {
		try {
			// Decodes HTML entities and then applies the cleanups innermost first; the net effect
			// on "a<br />b" is "a\nb", since the break becomes CRLF and then loses its CR. Both
			// fields are overwritten in place, and a missing key throws before either put, leaving
			// data unchanged.
			String title = HTMLDecoder.decode(data.getString("title"));
			String content = HTMLDecoder.decode(data.getString("shortContent"));
			
			data.put("title", removeSlashQuote(removeNewLine(removeSlashR(replaceBreakPointNewLine(title)))));
			data.put("shortContent", removeSlashQuote(removeNewLine(removeSlashR(replaceBreakPointNewLine(content)))));
						
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	public static String removeSlashQuote(String data) {
		// Turns each backslash followed by a quote into a plain quote.
		return data.replace("\\\"", "\"");
	}
	public static String replaceBreakPointNewLine(String data) {
		// Matches only the exact text "<br />" with one space; "<br>" and "<br/>" are left as they
		// are.
		return data.replaceAll("\\<br \\/\\>", "\r\n");
	}
	public static String removeSlashR(String data) {
		return data.replaceAll("\\r", "");
	}
	public static String removeNewLine(String data) {
		return data.replaceAll("\\r\\n", "");
	}

	
	public static HashMap<String, String> createHashMap(String key, String value) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(key, value);
		
		return params;
	}	
	
	public static String httpResponseHelper(HttpResponse response) {
		String result = null;
		
		// try-with-resources closes the content stream. Each line gets "\n" appended, so a
		// non-empty result always ends in a newline and CRLF endings become LF; any failure,
		// including a null entity, is caught and leaves result null.
		try (InputStream in = response.getEntity().getContent()) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			StringBuilder str = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				str.append(line + "\n");
			}
			result = str.toString();			
		}
		catch (Exception e) {
			
		}
		return result;
	}
	
	/**
	 * Returns the name stored for the preferred account, or "" when no account or an unknown one
	 * is set.
	 */
	public static String getUserName(Activity context) {
		String username = "";
		SharedPreferences appPref = context.getSharedPreferences("Tempo", Context.MODE_PRIVATE);
		String useAccount = appPref.getString("preferredAccount", "");
		Util.log("utiL" + useAccount );
		if (useAccount.equals("fb")) {
			username = appPref.getString("facebook_username", "");
		}
		else if (useAccount.equals("twitter")) {
			username = appPref.getString("twitter_username", "");
		}
		
		
		return username;
	}
	
	public static String getUserEmail(Activity context) {
		SharedPreferences appPref = context.getSharedPreferences("Tempo", Context.MODE_PRIVATE);
		// "" when no email has been stored.
		String useremail = appPref.getString("userEmail", "");
		Util.log("utiL" + useremail );
		
		
		
		return useremail;
	}
		public static void hideKeyboard(Activity _context , View txtField) {
		
			InputMethodManager imm = (InputMethodManager)_context.getSystemService(
				      Context.INPUT_METHOD_SERVICE);
			// txtField supplies the window token; flags 0 hides the keyboard however it was shown.
			imm.hideSoftInputFromWindow(txtField.getWindowToken(), 0);
		}
		
		public static void setTextViewMaxLength(EditText et, int maxLength) {
		    // Replaces all existing filters on et with this one length filter, so earlier filters
		    // are dropped.
		    InputFilter[] FilterArray = new InputFilter[1];
		    FilterArray[0] = new InputFilter.LengthFilter(maxLength);
		    et.setFilters(FilterArray);
		}
		
		public static void removeFilter(EditText et) {
		   et.setFilters(null);
		}
	
}
