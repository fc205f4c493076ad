/*
 * Robolectric tests that drive CarListActivity through an ActivityController. They launch it, tap
 * list tiles, pick a car and wait for its CarDisplayView to load, rev it by touch, and return to
 * the list by the back button or by pause. They also cover the locked tiles with and without a
 * bound billing service, and the store tile. Each test calls launch, which stores the controller
 * that tearDown later shuts down, and await advances the main looper in real time until a
 * condition holds.
 */
package com.zenleno.supercarsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.ViewSwitcher;

import com.android.vending.billing.InAppBillingStandIn;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CarListActivityTest {
    /**
     * Set by launch and shut down by tearDown. After a test relaunches, it holds the newest
     * activity's controller.
     */
    ActivityController<CarListActivity> controller;

    /**
     * Gives every data source empty media info, so each sound the activity sets can be prepared
     * under ShadowMediaPlayer.
     */
    @Before
    public void setUp() {
        // the host's media player is told what the media is
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
    }

    @After
    public void tearDown() {
        // Runs after every test, so every test must call launch first or controller is null here.
        controller.pause().stop().destroy();
    }

    CarListActivity launch() {
        // setup() runs the activity through create, start and resume and makes it visible, so the
        // list is laid out and its rows exist as children.
        controller = Robolectric.buildActivity(CarListActivity.class).setup();
        return controller.get();
    }

    /**
     * Checks the condition before idling, so an already true condition returns at once. Otherwise
     * it polls every 5 ms and fails after 10000 ms.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(5); // real time: the host's clock stands still, so no sound runs out
        }
    }

    /**
     * Position is a child index of the laid out ListView, so it only reaches rows on screen. All
     * five fit, as the first test asserts. The car_id in the row's tag is compared against
     * R.drawable ids.
     */
    static int tileImage(CarListActivity activity, int position) {
        ListView list = activity.findViewById(R.id.car_list);
        return ((CarListActivity.CarListAdapter.CarItemTag) list.getChildAt(position).getTag()).car_id;
    }

    static ViewSwitcher switcher(CarListActivity activity) {
        return activity.findViewById(R.id.viewSwitcher);
    }

    static void clickTile(CarListActivity activity, int position) {
        ((ListView) activity.findViewById(R.id.car_list)).getChildAt(position).performClick();
    }

    /** Picks the car on a tile and waits until its display shows with all frames loaded. */
    static CarDisplayView pickCar(CarListActivity activity, int position) throws InterruptedException {
        clickTile(activity, position);
        // The tile click is expected to have shown the loading dialog as the latest dialog.
        ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Loading car...", shadowOf(loading).getMessage().toString());
        // Child 1 of the switcher is the car display, and child 0 is the list.
        await(() -> switcher(activity).getDisplayedChild() == 1);
        CarDisplayView display = activity.findViewById(R.id.carDisplayView);
        assertEquals(20, display.carBmp.length);
        for (int i = 0; i < 20; i++)
            assertNotNull("frame " + (i + 1), display.carBmp[i]);
        assertTrue(display.audioStart.isPlaying());
        return display;
    }

    /**
     * Checks that the list is shown again and the frames are dropped. It also checks that the
     * player reached END, the MediaPlayer state after release().
     */
    static void assertBackOnListAndFreed(CarListActivity activity, CarDisplayView display, MediaPlayer player) {
        assertEquals(0, switcher(activity).getDisplayedChild());
        assertNull(display.carBmp);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void startsOnFiveTilesWithCars3And4LockedAndBindsBilling() {
        CarListActivity activity = launch();
        ListView list = activity.findViewById(R.id.car_list);
        assertEquals(5, list.getChildCount());
        assertEquals(R.drawable.car1, tileImage(activity, 0));
        assertEquals(R.drawable.car3_locked, tileImage(activity, 2));
        assertEquals(R.drawable.car4_locked, tileImage(activity, 3));
        // The single bound connection is the billing bind made at startup.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
    }

    @Test
    public void pickingTile1LoadsTheCarAndPlaysItsStart() throws InterruptedException {
        CarDisplayView display = pickCar(launch(), 0);
        assertNotNull(display.animatorThread);
    }

    @Test
    public void holdingRevsToTheTopWithTheLoopAndLiftingFallsBackWithTheDown() throws InterruptedException {
        CarDisplayView display = pickCar(launch(), 1);
        // Touching at (10,10) starts the rev. The loop must play and the frame index must reach 15
        // before the finger lifts.
        display.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        await(() -> display.audioLoop.isPlaying() && display._cyclePNGIndex >= 15);
        display.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        // Lifting swaps the loop for the down sound at once. The frame index then falls back to 0.
        assertTrue(!display.audioLoop.isPlaying() && display.audioDown.isPlaying());
        await(() -> display._cyclePNGIndex == 0 && !display.audioDown.isPlaying());
    }

    @Test
    public void backButtonAndPauseReturnToTheListAndFreeTheCar() throws InterruptedException {
        CarListActivity activity = launch();
        CarDisplayView display = pickCar(activity, 0);
        // Car 1's 5 s start plus a 500 ms margin.
        long firstStartEnds = System.currentTimeMillis() + 5500; // car 1's start runs 5 s
        MediaPlayer player = display.audioStart;
        activity.findViewById(R.id.back_btn).performClick();
        assertBackOnListAndFreed(activity, display, player);

        player = pickCar(activity, 1).audioStart;
        // Sleeps past the moment the first car's start would have ended. A timer left over from
        // the freed car would then have stopped this car's start.
        Thread.sleep(Math.max(0, firstStartEnds - System.currentTimeMillis()));
        assertTrue("the freed car's timer cut this car's start", player.isPlaying());
        // Pausing frees the second car as well.
        controller.pause();
        assertBackOnListAndFreed(activity, display, player);
        // A resume after the pause stays on the list.
        controller.resume().pause();
        assertEquals(0, switcher(activity).getDisplayedChild());
    }

    @Test
    public void lockedTileWithoutBillingSaysPurchaseFailed() {
        CarListActivity activity = launch();
        clickTile(activity, 2);
        assertEquals("Purchase failed!", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.car3_locked, tileImage(activity, 2));
    }

    @Test
    public void onlyAnAcceptedPurchaseUnlocksCars3And4ForGood() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // Makes bindService with this intent resolve to a local InAppBillingStandIn.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "Billing"), new InAppBillingStandIn(app));
        CarListActivity activity = launch();

        clickTile(activity, 3);
        IntentForResult purchase = shadowOf(activity).getNextStartedActivityForResult();
        // The purchase screen must be started for result with request code 4097 and the activity's
        // INAP_PURCHASE sku.
        assertEquals(4097, purchase.requestCode);
        assertEquals(activity.INAP_PURCHASE, purchase.intent.getStringExtra(InAppBillingStandIn.EXTRA_SKU));
        // A cancelled purchase must leave both cars locked.
        shadowOf(activity).receiveResult(purchase.intent, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();
        assertEquals(R.drawable.car3_locked, tileImage(activity, 2));
        assertEquals(R.drawable.car4_locked, tileImage(activity, 3));

        clickTile(activity, 2);
        purchase = shadowOf(activity).getNextStartedActivityForResult();
        // One accepted purchase unlocks both tiles, and car 3 then loads like any other car.
        shadowOf(activity).receiveResult(purchase.intent, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        assertEquals(R.drawable.car3, tileImage(activity, 2));
        assertEquals(R.drawable.car4, tileImage(activity, 3));
        pickCar(activity, 2);

        // Destroying the activity must release the one billing connection.
        controller.pause().stop().destroy();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        // A fresh launch still shows both cars unlocked, so the unlock outlives the activity.
        activity = launch();
        assertEquals(R.drawable.car3, tileImage(activity, 2));
        assertEquals(R.drawable.car4, tileImage(activity, 3));
    }

    @Test
    public void storeTileOpensTheStorePageOrSaysItCannot() {
        CarListActivity activity = launch();
        clickTile(activity, 4);
        // With activity checking off, the store intent is only recorded.
        assertEquals(Uri.parse("market://details?id=com.zenleno.supercarsounds"),
                shadowOf(activity).getNextStartedActivity().getData());
        // From here, starting an activity that nothing resolves throws. The activity must catch
        // this and show the toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        clickTile(activity, 4);
        assertEquals("Couldn't launch the market", ShadowToast.getTextOfLatestToast());
    }
}
