/*
 * Checks the fixed-term product list on MainActivity's page "1": its order by product state, the
 * text drawn in each row, loading of further sold-out pages when scrolling stops at the end, and
 * opening a product's details. A second test checks that the loading overlay is lifted both when
 * the list query fails and when it returns text that is not a list. rowText renders one row
 * through the adapter so its views can be read.
 */
package com.quasanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.quasanix.entity.ProductListModel;
import com.quasanix.ui.MainActivity;
import com.quasanix.ui.ProductDetails;
import com.welvodor.constants.AppGlobal;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ProductListTest extends AppTestCase {

	@Test
	public void listsProductsInStateOrderAndPagesSoldOut() {
		// The static page is set before the activity is built so that MainActivity opens on the
		// list tab.
		AppGlobal.Page = "1";
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = (ListView) main.findViewById(R.id.dingqiproductlist);
		// header + new/top 1 + raising 2 + released 1 + first sold-out page of 10
		waitFor(() -> list.getCount() == 15);
		assertEquals("4.50%", ((TextView) main.findViewById(R.id.currentRate)).getText().toString());
		assertEquals("1元起购", ((TextView) main.findViewById(R.id.mAmount)).getText().toString());
		// Position 0 is the header, so states[i] is compared with row i + 1; the new/top product
		// counts as the first "raising" row.
		String[] states = { "raising", "raising", "raising", "released", "success" };
		for (int i = 0; i < states.length; i++) {
			assertEquals(states[i], ((ProductListModel) list.getItemAtPosition(i + 1)).getState().getValue());
		}
		assertEquals("新手专享1号", ((ProductListModel) list.getItemAtPosition(1)).getName());

		// rows as drawn: progress, term with its unit, release label
		assertEquals("20%", rowText(list, 1, R.id.progress));
		assertEquals("个月", rowText(list, 2, R.id.mDay));
		assertTrue(rowText(list, 4, R.id.IsReleased).endsWith("发售"));
		assertEquals("已售罄", rowText(list, 5, R.id.progress));

		// stopping at the end loads the next sold-out page
		AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
		// First visible 5 plus 10 visible rows equals the count of 15, so the last row is in view
		// when scrolling goes idle.
		scroll.onScroll(list, 5, 10, list.getCount());
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// Advancing the looper by 800 ms lets any posted delay before the next page request run.
		shadowOf(main.getMainLooper()).idleFor(Duration.ofMillis(800));
		// The second sold-out page adds two rows, taking the count from 15 to 17.
		waitFor(() -> list.getCount() == 17);

		shadowOf(list).performItemClick(2);
		Intent details = shadowOf(main).getNextStartedActivity();
		assertEquals(ProductDetails.class.getName(), details.getComponent().getClassName());
		// Row 2 is product "2", and its id is passed to ProductDetails as the "id" extra.
		assertEquals("2", details.getStringExtra("id"));
	}

	@Test
	public void aFailedOrGarbledStepLiftsTheLoadingOverlay() {
		failRoute("/product/finds.json", 0);
		AppGlobal.Page = "1";
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// A zero-delay failure of the list query must give this toast and then hide the overlay.
		waitForToast("请求失败！");
		waitFor(() -> !shadowOf(controller.get().getApplication()).getLatestPopupWindow().isShowing());

		AtomicBoolean garbled = new AtomicBoolean();
		// The route is replaced by one that answers "no list", and the flag shows the new answer
		// was actually requested.
		server.routes.put("/product/finds.json", call -> {
			garbled.set(true);
			return "no list";
		});
		// Pausing and resuming reloads the list, which is what reaches the garbled route.
		controller.pause().resume();
		waitFor(() -> garbled.get() && !shadowOf(controller.get().getApplication()).getLatestPopupWindow().isShowing());
	}

	static String rowText(ListView list, int position, int id) {
		// A null convertView makes the adapter inflate a fresh row, so the text read is what the
		// adapter draws for that position.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id))
				.getText().toString();
	}
}
