package com.braviro.origami.orchid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatTest extends GameTestBase {
	@Test
	public void anotherPlayersPostShowsAndItsNameBecomesAFriendInAddFriendMode() {
		// Seeded before launch with lid 7, so the first chat fetch already returns it.
		server.post(7, "Zed", "hi <all>");
		launch();
		tap(1);
		TableLayout table = activity.findViewById(R.id.chatTable);
		waitFor(() -> table.getChildCount() == 1);
		WebView row = (WebView) ((TableRow) table.getChildAt(0)).getChildAt(0);
		String html = shadowOf(row).getLastLoadDataWithBaseURL().data;
		// The sender name becomes a link carrying its lid, and the post text is HTML-escaped so
		// "<all>" shows as plain text.
		assertTrue(html, html.contains("game://friend/7\">Zed</a>: hi &lt;all&gt;"));

		((Spinner) activity.findViewById(R.id.chatClickableNameSpinner)).setSelection(1);
		idle();
		assertTrue(shadowOf(row).getWebViewClient().shouldOverrideUrlLoading(row, "game://friend/7"));
		// Polled because the add reaches the server through friends.jsp on another thread.
		waitFor(() -> server.player(UID).friends.contains(7L));
		((Spinner) activity.findViewById(R.id.chatClickableNameSpinner)).setSelection(2);
		idle();
		shadowOf(row).getWebViewClient().shouldOverrideUrlLoading(row, "game://friend/7");
		waitFor(() -> server.player(UID).friends.isEmpty());
	}

	@Test
	public void sendingFromTheEntryPostsIt() {
		launch();
		tap(1);
		((EditText) activity.findViewById(R.id.chatEntry)).setText("hello");
		activity.findViewById(R.id.chatDoneButton).performClick();
		waitFor(() -> server.posts.size() == 1);
		assertEquals("hello", server.posts.get(0).text);
		assertEquals("Ann", server.posts.get(0).name);
		// The entry is emptied after a successful send.
		assertEquals("", ((EditText) activity.findViewById(R.id.chatEntry)).getText().toString());
	}

	@Test
	public void aBlockedPlayerCannotPost() {
		// FlowerServer then reports blocked in every chat.jsp reply and drops the player's posts,
		// and the overlay disables both the entry and Done.
		server.player(UID).blocked = true;
		launch();
		tap(1);
		waitFor(() -> !activity.findViewById(R.id.chatEntry).isEnabled());
		assertFalse(activity.findViewById(R.id.chatDoneButton).isEnabled());
	}

	@Test
	public void aChatMenuEntryOpensItsPageInTheSpendView() {
		server.player(UID).mod = true;
		launch();
		tap(1);
		Spinner menu = activity.findViewById(R.id.chatMenuSpinner);
		// The Report item sits at CHAT_MENU_REPORT_ABUSE only for moderators, so mod is set on the
		// server first.
		assertEquals("moderators get Report", "Report", menu.getAdapter().getItem(GameScreen.CHAT_MENU_REPORT_ABUSE));
		menu.setSelection(GameScreen.CHAT_MENU_SCORES);
		waitFor(() -> GameScreen.bSpendVisible);
		assertFalse(GameScreen.bChatVisible);
		String url = shadowOf((WebView) activity.findViewById(R.id.spendSeedsView)).getLastLoadedUrl();
		// A chat menu page opens the spend view with its own show value (16) and menu=false, and
		// chat closes.
		assertTrue(url, url.endsWith("uid=" + UID + "&gid=Orchid&device=android&show=16&menu=false"));
		key(KeyEvent.KEYCODE_BACK);
		tap(3);
		url = shadowOf((WebView) activity.findViewById(R.id.spendSeedsView)).getLastLoadedUrl();
		// After BACK, opening the shop normally through button 3 goes back to show=0 and
		// menu=true.
		assertTrue("the chosen page is used once", url.endsWith("&show=0&menu=true"));
	}

	/**
	 * Ids 10 to 14 fill the five friend slots that FlowerServer gives by default, so the overlay
	 * offers an upgrade instead of the name spinner.
	 */
	void openChatWithAFullFriendsListAnd(long stars) {
		for (long lid = 10; lid < 15; lid++) {
			server.player(UID).friends.add(lid);
		}
		server.player(UID).stars = stars;
		launch();
		tap(1);
	}

	@Test
	public void aFullFriendsListUpgradesWithEnoughStars() {
		// FlowerServer's upgrade costs (5 + 5) * 20 = 200 stars, so 230 leaves 30 and raises the
		// limit to 10.
		openChatWithAFullFriendsListAnd(230);
		Button upgrade = activity.findViewById(R.id.chatUpgradeFriendsButton);
		waitFor(() -> upgrade.getVisibility() == View.VISIBLE);
		upgrade.performClick();
		waitFor(() -> game.maxFriends == 10);
		assertEquals(30, server.player(UID).stars);
		// With free slots again, the name spinner comes back.
		waitFor(() -> activity.findViewById(R.id.chatClickableNameSpinner).getVisibility() == View.VISIBLE);
	}

	@Test
	public void withoutEnoughStarsTheButtonSaysHowManyMoreAreNeeded() {
		openChatWithAFullFriendsListAnd(150);
		Button getStars = activity.findViewById(R.id.chatGetStarsButton);
		waitFor(() -> getStars.getVisibility() == View.VISIBLE);
		// The 200 stars needed minus the 150 held gives the 50 in the label.
		assertEquals("Get 50 more stars to upgrade", getStars.getText().toString());
	}
}
