/*
 * Round trip of TempoPersistentData on the followed-topics table: two inserts, a filtered load and
 * an ordered load, an update, and a delete of all rows. loadData wraps the rows in a JSON object
 * with code, total and results. Code is 200 when rows match and 300 when none do, and in that case
 * results is an empty array.
 */
package com.apps.foundry.tempo.component;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.apps.foundry.tempo.component.TempoPersistentData.PersistentTable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TempoPersistentDataTest {

	@Test
	public void rowsAreStoredReadChangedAndDeleted() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		JSONObject topic = new JSONObject().put("channel", "1").put("channelName", "Terkini").put("topicId", "7").put("topicTitle", "Pemilu");
		TempoPersistentData.insertData(context, PersistentTable.FOLLOWED_TOPICS, new JSONArray().put(topic), null);
		// A copy of the topic with topicId 8, so the two rows differ only in that field.
		TempoPersistentData.insertData(context, PersistentTable.FOLLOWED_TOPICS, new JSONArray().put(new JSONObject(topic.toString()).put("topicId", "8")), null);

		JSONObject loaded = TempoPersistentData.loadData(context, PersistentTable.FOLLOWED_TOPICS, "topicId = '7'", null);
		assertEquals(200, loaded.getInt("code"));
		assertEquals(1, loaded.getInt("total"));
		assertEquals("Pemilu", loaded.getJSONArray("results").getJSONObject(0).getString("topicTitle"));
		// "_id DESC" puts the later insert first, which shows the order clause is applied.
		assertEquals("8", TempoPersistentData.loadData(context, PersistentTable.FOLLOWED_TOPICS, null, "_id DESC")
				.getJSONArray("results").getJSONObject(0).getString("topicId"));

		// Only the given column changes, and only on rows that match the where clause.
		TempoPersistentData.updateData(context, PersistentTable.FOLLOWED_TOPICS, new JSONObject().put("topicTitle", "Pilkada"), "topicId = '7'");
		assertEquals("Pilkada", TempoPersistentData.loadData(context, PersistentTable.FOLLOWED_TOPICS, "topicId = '7'", null)
				.getJSONArray("results").getJSONObject(0).getString("topicTitle"));

		// deleteData returns the number of rows deleted; a null where clause deletes them all.
		assertEquals(2, TempoPersistentData.deleteData(context, PersistentTable.FOLLOWED_TOPICS, null));
		JSONObject empty = TempoPersistentData.loadData(context, PersistentTable.FOLLOWED_TOPICS, null, null);
		assertEquals(300, empty.getInt("code"));
		assertEquals(0, empty.getJSONArray("results").length());
	}
}
