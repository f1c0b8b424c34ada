package com.braviro.origami.orchid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import flowers.FlowerServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class OverlaysTest extends GameTestBase {
	String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	String loaded(int id) {
		return shadowOf((WebView) activity.findViewById(id)).getLastLoadedUrl();
	}

	@Test
	public void theInboxShowsEachMessageWithItsSenderAndSkipMarksAllRead() {
		server.message(UID, "Bob", "first");
		server.message(UID, "Cy", "second");
		server.message(UID, "Di", "third");
		launch();
		tap(5);
		// The heading counts the unread messages and names the current sender.
		assertEquals("Inbox(3) From: Bob", text(R.id.messageHeadingText));
		assertEquals("first", text(R.id.messageText));
		activity.findViewById(R.id.messageDoneButton).performClick();
		idle();
		// Done moves to the next message and the count drops to 2.
		assertEquals("Inbox(2) From: Cy", text(R.id.messageHeadingText));
		activity.findViewById(R.id.messageSkipButton).performClick();
		idle();
		assertFalse(shown(R.id.messageLayout));
		// Skip closes the inbox, and all three messages end up read on the server, including one
		// never shown; that happens off-thread, so this polls.
		waitFor(() -> server.player(UID).messages.stream().allMatch(m -> m.read));
	}

	@Test
	public void earnShopAndHelpLoadTheirPagesAndShowTheirProgress() {
		launch();
		tap(2);
		assertTrue(loaded(R.id.earnSeedsView).endsWith("&show=4&menu=true"));
		WebView earn = activity.findViewById(R.id.earnSeedsView);
		// onPageStarted is driven by hand and must show the progress bar.
		shadowOf(earn).getWebViewClient().onPageStarted(earn, loaded(R.id.earnSeedsView), null);
		assertTrue(shown(R.id.earnProgress));
		key(KeyEvent.KEYCODE_BACK);

		// Waits until the game has no refresh pending and no open connection before pressing MENU.
		waitFor(() -> !game._bRefreshRequested && game.iNumConnections == 0);
		key(KeyEvent.KEYCODE_MENU);
		assertTrue(loaded(R.id.spendSeedsView).endsWith("&show=0&menu=true"));
		key(KeyEvent.KEYCODE_BACK);
		tap(4);
		assertTrue(loaded(R.id.helpView).endsWith("&show=17&menu=false"));
	}

	@Test
	public void aGameLinkSendsItsMessageAndBuyingStarsAnswersUnpaid() {
		launch();
		tap(3);
		WebView shop = activity.findViewById(R.id.spendSeedsView);
		// Ordinary http links return false, so the WebView loads them itself.
		assertFalse(shadowOf(shop).getWebViewClient().shouldOverrideUrlLoading(shop, "http://flowers.example/x.jsp"));
		assertTrue(shadowOf(shop).getWebViewClient().shouldOverrideUrlLoading(shop, "game://buystars/stars100"));
		idle();
		assertTrue(ShadowLog.getLogsForTag("BillingService").stream()
				.anyMatch(l -> l.msg.contains("productId=stars100 payload=1") && l.msg.contains("not bought")));
		shadowOf(shop).getWebViewClient().shouldOverrideUrlLoading(shop, "game://close");
		idle();
		assertFalse(GameScreen.bSpendVisible);
	}

	@Test
	public void thePassingOverlayShowsTheRemainingTimeAndHidesWhenItHasPassed() {
		FlowerServer.Player me = server.player(UID);
		// Ten hours in ms; current is 3000 ms short of that, so about 3 s remain.
		me.timePassingTotal = 10 * 3600 * 1000L;
		me.timePassingCurrent = me.timePassingTotal - 3000;
		launch();
		waitFor(() -> text(R.id.passingText).endsWith("sec remaining..."));
		assertTrue(shown(R.id.passingLayout));
		key(KeyEvent.KEYCODE_MENU);
		// MENU does nothing while time is passing.
		assertFalse("no shop while time passes", GameScreen.bSpendVisible);
		me.timePassingCurrent = me.timePassingTotal;
		// Once the server reports current equal to total, the overlay hides after a later refresh.
		waitFor(() -> !shown(R.id.passingLayout));
	}
}
