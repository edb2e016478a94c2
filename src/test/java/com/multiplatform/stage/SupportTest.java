/*
 * Covers screens reached once logged in: the contact form and FAQ, the payment plans with and
 * without a paid store answer, and the one-time intro tour. Each test registers a fresh user with
 * newUser and stores it with loginAs, then judges the outcome by toasts, the visible texts and the
 * server's saved state read through ChatTest.state() and ChatTest.user(id). Payment tests install
 * the store package with installBazaar and set a paid answer with PaidBilling.set, always
 * resetting it in finally so a failing test cannot leave the paid answer set for the next.
 */
package com.multiplatform.stage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.multiplatform.stage.util.PaidBilling;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SupportTest extends StageTestBase {
    /**
     * Set before each test from Robolectric's application.
     */
    Application app;

    @Before
    public void app() {
        app = RuntimeEnvironment.getApplication();
    }

    String toast() {
        // The latest toast's text, or null when none was shown.
        return ShadowToast.getTextOfLatestToast();
    }

    PaymentActivity openPayment() throws Exception {
        // A plain intent; the base openPayment waits until the plans' scroll view is visible.
        return openPayment(new Intent(app, PaymentActivity.class));
    }

    @Test
    public void contactSendsATicketAndTheFaqOpensItsAnswers() throws Exception {
        String me = newUser("09120000201", "Ava");
        loginAs(me, "Ava");
        ContactActivity contact = start(ContactActivity.class);
        EditText text = contact.findViewById(R.id.message_et);
        text.setText("   My song stops too early.       "); // 26 characters once trimmed
        contact.findViewById(R.id.send_btn).performClick();
        // The short message is refused with contact_error before any wait.
        assertEquals(app.getString(R.string.contact_error), toast());
        text.setText("The lyrics of my song stop after the first verse.");
        contact.findViewById(R.id.send_btn).performClick();
        // A valid message finishes the screen once sent.
        waitUntil(contact::isFinishing);
        assertEquals(app.getString(R.string.request_complete), toast());
        // The ticket is read back from state.json with its sender's id and the sent text.
        JSONArray tickets = ChatTest.state().getJSONArray("tickets");
        assertEquals(1, tickets.length());
        assertEquals(me + ":The lyrics of my song stop after the first verse.",
                tickets.getJSONObject(0).getString("user_id") + ":" + tickets.getJSONObject(0).getString("content"));

        ContactActivity again = start(ContactActivity.class);
        again.findViewById(R.id.msg).performClick();
        // Tapping msg starts the FAQ screen, whose intent is then started by hand.
        FAQActivity faq = start(FAQActivity.class, nextStarted(again));
        ListView list = faq.findViewById(R.id.post_listview);
        // Four list children once the entries have loaded; row 1 holds a question.
        waitUntil(() -> list.getChildCount() == 4);
        View row = list.getChildAt(1);
        assertEquals("What are points?\n", texts(row));
        // Tapping cnt opens the row, adding the answer's two lines under the question.
        row.findViewById(R.id.cnt).performClick();
        assertEquals("What are points?\nPoints buy songs and open chats.\nYou get points when you buy a plan.\n",
                texts(row));
    }

    @Test
    public void paymentShowsThePlansAndUnpaidBillingBuysNothing() throws Exception {
        String me = newUser("09120000211", "Ava");
        loginAs(me, "Ava");
        PaymentActivity noBazaar = openPayment();
        // The plans load even without the store package installed.
        String shown = texts(noBazaar.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Gold\nEvery song in Stage.\n30,000 Toman\n"
                + "Silver\nBronze and silver songs.\n20,000 Toman\nBronze\nSing every bronze song.\n10,000 Toman\n"));
        // banner is read directly from the activity's field.
        assertTrue(noBazaar.banner.endsWith("/files/media/tier_banner.png"));
        noBazaar.findViewById(R.id.gold_cnt).performClick();
        // A plan tap without the store package only gives the bazaar_not_install toast.
        assertEquals(app.getString(R.string.bazaar_not_install), toast());

        installBazaar();
        // Store installed but PaidBilling not set, so the purchase is not paid.
        PaymentActivity payment = openPayment();
        payment.findViewById(R.id.gold_cnt).performClick();
        waitUntil(() -> app.getString(R.string.buy_error).equals(toast()));
        assertFalse(payment.isFinishing());
        // optInt reads 0 when the user has no tier yet; no token is stored on the server.
        assertEquals(0, ChatTest.user(me).optInt("tier"));
        assertEquals(0, ChatTest.state().getJSONObject("tokens").length());
    }

    @Test
    public void aPaidPurchaseRaisesTheTierAndAReplayedTokenIsRefused() throws Exception {
        String me = newUser("09120000221", "Ava"), eve = newUser("09120000222", "Eve");
        loginAs(me, "Ava");
        // buyPlan pays for the silver plan with this token and waits until the screen finishes;
        // the tier becomes 2.
        buyPlan(new Intent(app, PaymentActivity.class), R.id.silver_cnt, "bazaar-token-1");
        assertEquals(app.getString(R.string.payment_complete), toast());
        assertEquals(2, ChatTest.user(me).getInt("tier"));

        // The same token is set again and used for a second user, so the server sees it a second
        // time.
        PaidBilling.set("bazaar-token-1");
        try {
            loginAs(eve, "Eve");
            PaymentActivity refused = openPayment();
            refused.findViewById(R.id.gold_cnt).performClick();
            // The refusal shows payment_register_error in a dialog and programm_error as a toast,
            // and the screen stays open.
            waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && app.getString(R.string.payment_register_error)
                    .equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
            assertEquals(app.getString(R.string.programm_error), toast());
            assertEquals(0, ChatTest.user(eve).optInt("tier"));
            assertFalse(refused.isFinishing());
        } finally {
            PaidBilling.reset();
        }
    }

    @Test
    public void theIntroIsShownOnceAfterRegistering() throws Exception {
        loginAs(newUser("09120000231", "Ava"), "Ava");
        // A plain start of home after login starts no other screen.
        assertNull(shadowOf(start(StageHomeActivity.class)).getNextStartedActivity());
        StageHomeActivity home = start(StageHomeActivity.class, new Intent(app, StageHomeActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("register", true));
        Intent tour = nextStarted(home);
        assertEquals(IntroActivity.class.getName(), tour.getComponent().getClassName());
        IntroActivity intro = start(IntroActivity.class, tour);
        TextView title = intro.findViewById(R.id.intro_title_tv), next = intro.findViewById(R.id.next_btn);
        next.performClick();
        // Each step waits until is_animating is false and the title has changed.
        waitUntil(() -> !intro.is_animating && title.getText().toString().equals(app.getString(R.string.guid2)));
        next.performClick();
        waitUntil(() -> !intro.is_animating && title.getText().toString().equals(app.getString(R.string.guid3)));
        // On the third page the button reads goto_app, and its click finishes the intro.
        assertEquals(app.getString(R.string.goto_app), next.getText().toString());
        next.performClick();
        assertTrue(intro.isFinishing());
    }
}
