/*
 * Builds the fixed list of top-news channels; each entry's position becomes its id.
 */
package com.apps.foundry.tempo.model;

import android.content.Context;

import com.apps.foundry.tempo.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The channels of the top-news menu. Each entry is also the request of "/news/".
 */
public class Menu {
	/**
	 * The order sets the ids: position 0 becomes id "1".
	 */
	private static final int[] CHANNEL_NAMES = {
		R.string.menu_terkini,
		R.string.menu_nasional,
		R.string.menu_bisnis,
		R.string.menu_teknologi,
		R.string.menu_internasional,
		R.string.menu_selebritas,
		R.string.menu_olahraga,
		R.string.menu_metro,
		R.string.menu_nusa,
		R.string.menu_seni,
		R.string.menu_gaya,
		R.string.menu_otomotif,
		R.string.menu_terpopuler,
		R.string.menu_pilihan
	};

	/**
	 * @return one map per channel with "channel" and "channelId" (numeric text, 1 to 14) and
	 *         "channelName".
	 */
	public static ArrayList<HashMap<String, Object>> loadMenus(Context context) {
		ArrayList<HashMap<String, Object>> menus = new ArrayList<HashMap<String, Object>>();

		for (int i = 0; i < CHANNEL_NAMES.length; i++) {
			HashMap<String, Object> menu = new HashMap<String, Object>();
			// "channel" and "channelId" hold the same text; index 4, menu_internasional, gives
			// "5".
			menu.put("channel", String.valueOf(i + 1));
			menu.put("channelId", String.valueOf(i + 1));
			// Names are resolved now, in the context's current locale.
			menu.put("channelName", context.getString(CHANNEL_NAMES[i]));
			menus.add(menu);
		}

		return menus;
	}
}
