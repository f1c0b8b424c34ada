/*
 * Covers the player's identity. The name overlay lists six flags and sends a chosen flag or a
 * typed name to FlowerServer. A launch with no saved player creates one, shows help once, and
 * keeps the uid, name and flag for the next launch. The progress overlay stays up while a request
 * is unanswered.
 */
package com.braviro.origami.orchid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest extends GameTestBase {
	@Test
	public void theNameOverlayListsFlagsAndSendsTheChosenFlagAndNameToTheServer() {
		launch();
		tap(0);
		TableLayout flags = activity.findViewById(R.id.flagTable);
		assertEquals(6, flags.getChildCount());
		// Row 2 is Canada, which is sent as code "ca".
		TableRow canada = (TableRow) flags.getChildAt(2);
		assertEquals("Canada", ((TextView) canada.getChildAt(1)).getText().toString());
		canada.performClick();
		// Choosing a flag closes the overlay without a Done press.
		waitFor(() -> !GameScreen.bNameVisible && "ca".equals(server.player(UID).flag));

		tap(0);
		((EditText) activity.findViewById(R.id.nameEntry)).setText("Bea");
		activity.findViewById(R.id.nameDoneButton).performClick();
		waitFor(() -> "Bea".equals(server.player(UID).name));
		// Sending a name leaves the chosen flag in place.
		assertEquals("ca", server.player(UID).flag);
	}

	@Test
	public void aNewPlayerIsSavedAndSeesHelpOnlyTheFirstTime() {
		// No uid is saved in preferences, so the game makes a new player and opens help.
		launchAsIs();
		waitFor(() -> GameScreen.bHelpVisible);
		String uid = game._sPlayerUID;
		game.setScreenName("Cara");
		game.setChosenFlagCode("jp");
		controller.pause().stop().destroy();
		// Static, so it is cleared by hand to see whether the second launch sets it again.
		GameScreen.bHelpVisible = false;

		launchAsIs();
		waitFor(() -> game._gameState == 1);
		assertEquals(uid, game._sPlayerUID);
		assertEquals("Cara", game.getScreenName());
		assertEquals("jp", game.getChosenFlagCode());
		assertFalse(GameScreen.bHelpVisible);
	}

	@Test
	public void theProgressOverlayShowsWhileARequestIsInFlight() {
		launch();
		waitFor(() -> !GameScreen.bProgressVisible);
		// FlowerServer's handler synchronizes on the same object. While this block holds the lock,
		// the refresh cannot be answered and the progress overlay must stay visible.
		synchronized (server) {
			game.requestRefresh();
			waitFor(() -> shown(R.id.progressLayout));
		}
		waitFor(() -> !shown(R.id.progressLayout));
	}
}
