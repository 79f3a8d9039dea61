/*
 * Tests for the profile screen, driven through AppHost under AppRunner. Each test first logs in
 * and waits for the food menu, opens the profile from the drawer, and changes the widgets with the
 * pick and clickBox helpers, each of which idles the host so that posted work runs. It then checks
 * either the widgets or the profile that the replacement server stores for LOGIN. Saves run in the
 * background after a drawn frame, so results are polled with runUntil rather than read at once.
 * The server, its log and EEMainActivity's static state persist across these calls within a test.
 */
package com.talvelio.easyeat;

import android.os.Bundle;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.talvelio.easyeat.datatypes.EEContentType;
import com.talvelio.lib.guikit.PCCheckBox;
import com.talvelio.stubs.start.AppHost;
import com.talvelio.stubs.start.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The native profile screen: GETPROFILE from the menu, editing with auto-save (SETPROFILE), the new user's end page. */
@RunWith(AppRunner.class)
public class ProfileTest {
    /**
     * Used both to log in and as the key for every server profile lookup, so the two must stay the
     * same.
     */
    private static final String LOGIN = "demo@easyeat.example";


    @Test
    public void menuProfileShowsStoredValues() {
        AppHost host = logIn();
        openFromMenu( host, EEContentType.PROFILE );
        // The server log holds one entry per API method called, so this proves the screen fetched
        // the profile instead of building it locally.
        assertTrue( host.server.getLog().contains( "apiUserManager.getUserProfile" ) );
        // The action bar shows its title upper-cased, so the expected text is upper-cased the same
        // way.
        assertEquals( "Your profile".toUpperCase(), ( (TextView) AppHost.find( R.id.textView_actionBar_title ) ).getText().toString() );
        // This user's stored profile starts with the date 1900-01-01, which the test at the end
        // also relies on.
        assertEquals( "1900", selected( R.id.spinner_birthYear ) );
        assertEquals( "Jan", selected( R.id.spinner_birthMonth ) );
        assertEquals( "1", selected( R.id.spinner_birthDay ) );
        assertEquals( R.drawable.green_style, background( R.id.button_female ) );   // stored Sex "" is shown as female
        for ( String allergy : new String[] { "Nuts", "Milk", "Gluten", "Eggs", "Fish", "Soy" } )
            assertFalse( box( allergy ).isChecked() );
        assertNotNull( AppHost.find( R.id.button_farewell ) );                        // a new user gets the end page
    }

    @Test
    public void editedProfileIsSavedAndShownAgain() {
        AppHost host = logIn();
        openFromMenu( host, EEContentType.PROFILE );
        // The day is picked last because the day list is rebuilt whenever the year or month
        // changes.
        pick( host, R.id.spinner_birthYear, "1985" );
        pick( host, R.id.spinner_birthMonth, "Mar" );
        pick( host, R.id.spinner_birthDay, "7" );
        host.click( R.id.button_male );
        assertEquals( R.drawable.green_style, background( R.id.button_male ) );
        assertEquals( R.drawable.gray_to_green_style, background( R.id.button_female ) );
        // Child 2 is the third body-type box; box index i is stored as FatPercentage i + 1, so
        // this gives 3 (child 0 gives 1, as in the finish test).
        clickBox( host, ( (ViewGroup) AppHost.find( R.id.ll_bodytype ) ).getChildAt( 2 ) );
        assertEquals( "Endomorph", ( (TextView) AppHost.find( R.id.textView_bodytype ) ).getText().toString() );
        pick( host, R.id.spinner_weight, "72" );
        pick( host, R.id.spinner_height, "180" );
        pick( host, R.id.spinner_lifeActive, "Training 3-5 times a week" );
        // Goals map to GoalID as follows: "Lose weight" 1, "Keep my weight" 2, "Gain weight" 3.
        clickBox( host, box( "Gain weight" ) );
        clickBox( host, box( "Milk" ) );
        host.drawFrame();                                                            // the scroll view saves when drawn
        // Only the date is polled; the fields read below are expected to arrive in the same save.
        assertTrue( host.runUntil( () -> "1985-03-07".equals( host.server.getUserProfile( LOGIN ).get( "BirthDate" ).getAsString() ), 10000 ) );
        JsonObject stored = host.server.getUserProfile( LOGIN );
        assertEquals( "MAN", stored.get( "Sex" ).getAsString() );
        assertEquals( 72f, stored.get( "Weight" ).getAsFloat(), 0f );
        assertEquals( 180f, stored.get( "Height" ).getAsFloat(), 0f );
        assertEquals( 3, stored.get( "FatPercentage" ).getAsInt() );
        // "Training 3-5 times a week" is stored as TrainingTime 3.
        assertEquals( 3, stored.get( "TrainingTime" ).getAsInt() );
        assertEquals( 3, stored.get( "GoalID" ).getAsInt() );
        // AllergyList follows the screen order Nuts, Milk, Gluten, Eggs, Fish, Soy, so index 1 is
        // Milk; the flag is stored as the string "true".
        assertEquals( "true", stored.getAsJsonArray( "AllergyList" ).get( 1 ).getAsJsonObject().get( "selected" ).getAsString() );

        // Switching to another screen and back builds the profile screen anew, so every value
        // below must come back from what was saved.
        openFromMenu( host, EEContentType.FOOD_MENU );
        openFromMenu( host, EEContentType.PROFILE );
        assertEquals( "1985", selected( R.id.spinner_birthYear ) );
        assertEquals( "Mar", selected( R.id.spinner_birthMonth ) );
        assertEquals( "7", selected( R.id.spinner_birthDay ) );
        assertEquals( R.drawable.green_style, background( R.id.button_male ) );
        assertTrue( ( (PCCheckBox) ( (ViewGroup) AppHost.find( R.id.ll_bodytype ) ).getChildAt( 2 ) ).isChecked() );
        assertEquals( "72", selected( R.id.spinner_weight ) );
        assertEquals( "180", selected( R.id.spinner_height ) );
        assertEquals( "Training 3-5 times a week", selected( R.id.spinner_lifeActive ) );
        assertTrue( box( "Gain weight" ).isChecked() );
        assertTrue( box( "Milk" ).isChecked() );
        // The end page is shown only while the user counts as new, and a complete saved profile
        // ends that.
        assertNull( AppHost.find( R.id.button_farewell ) );                           // no longer a new user
    }

    @Test
    public void newUserFinishOpensFoodMenu() {
        AppHost host = logIn();
        openFromMenu( host, EEContentType.PROFILE );
        pick( host, R.id.spinner_birthYear, "1990" );
        clickBox( host, ( (ViewGroup) AppHost.find( R.id.ll_bodytype ) ).getChildAt( 0 ) );
        clickBox( host, box( "Lose weight" ) );
        pick( host, R.id.spinner_weight, "60" );
        // Finishing saves the profile as well as leaving, so GoalID is polled after the screen has
        // changed.
        host.click( R.id.button_farewell );
        assertTrue( host.runUntil( () -> EEMainActivity.getScreenContent() == EEContentType.FOOD_MENU, 10000 ) );
        assertTrue( host.runUntil( () -> host.server.getUserProfile( LOGIN ).get( "GoalID" ).getAsInt() == 1, 10000 ) );
        JsonObject stored = host.server.getUserProfile( LOGIN );
        // Only the year was picked, so month and day stay on their first entries, Jan and 1,
        // giving 1990-01-01.
        assertEquals( "1990-01-01", stored.get( "BirthDate" ).getAsString() );
        assertEquals( 1, stored.get( "FatPercentage" ).getAsInt() );
        assertEquals( 60f, stored.get( "Weight" ).getAsFloat(), 0f );
    }

    @Test
    public void profileComesBackWhenTheAppReturnsAfterItsProcessEnded() {
        AppHost host = logIn();
        // This edits the server's own object, so the screen's fetch below already gets the date.
        storedProfile( host ).addProperty( "BirthDate", "1985-03-07" );
        openFromMenu( host, EEContentType.PROFILE );
        Bundle saved = new Bundle();
        // Saves the state, then tears the activity down in the same order as the platform
        // lifecycle.
        host.controller.saveInstanceState( saved ).pause().stop().destroy();
        // Android ends the process and keeps the saved state as a parcel; the new process starts without a profile
        Parcel parcel = Parcel.obtain();
        // A round trip through a Parcel keeps only state that can really be parcelled, as happens
        // across processes.
        saved.writeToParcel( parcel, 0 );
        parcel.setDataPosition( 0 );
        Bundle restored = Bundle.CREATOR.createFromParcel( parcel );
        // Parcelled values that use the app's classes cannot be unmarshalled without the app's
        // class loader.
        restored.setClassLoader( EEMainActivity.class.getClassLoader() );
        // Clears the static profile, so the new activity cannot reuse the one still held in
        // memory.
        EEMainActivity.setUserProfile( null );
        host.controller = Robolectric.buildActivity( EEMainActivity.class ).setup( restored );
        // The wait is longer because the restored activity must fetch the profile again before the
        // spinners exist.
        assertTrue( host.runUntil( () -> AppHost.find( R.id.spinner_birthYear ) != null, 15000 ) );
        assertEquals( "1985", selected( R.id.spinner_birthYear ) );
        assertEquals( "Mar", selected( R.id.spinner_birthMonth ) );
    }

    // ------------------------------------------------------------ rules and error paths

    @Test
    public void profileWithoutBirthDateIsSavedWithTheShownDate() {
        AppHost host = logIn();
        storedProfile( host ).remove( "BirthDate" );                                 // the server keeps this profile without a date
        openFromMenu( host, EEContentType.PROFILE );
        // A profile without a date shows the first year entry, 1900.
        assertEquals( "1900", selected( R.id.spinner_birthYear ) );
        host.drawFrame();                                                            // the scroll view saves when drawn
        assertTrue( host.runUntil( () -> host.server.getUserProfile( LOGIN ).has( "BirthDate" ), 10000 ) );
        assertEquals( "1900-01-01", host.server.getUserProfile( LOGIN ).get( "BirthDate" ).getAsString() );
    }

    @Test
    public void finishWithMissingFieldsListsThemAndStays() {
        AppHost host = logIn();
        openFromMenu( host, EEContentType.PROFILE );
        // "Keep my weight" is GoalID 2, which the poll at the end of this test expects.
        clickBox( host, box( "Keep my weight" ) );
        host.click( R.id.button_farewell );
        List<View> roots = AppHost.rootViews();
        // The popup is the last root view, drawn above the activity; its collected text is also
        // passed as the message of the assertion below.
        String popup = AppHost.texts( roots.get( roots.size() - 1 ) );
        assertTrue( popup, popup.contains( "[Error]" ) && popup.contains( "Date of birth is missing." ) && popup.contains( "Body type or goal is missing." ) );
        assertFalse( popup, popup.contains( "Weight is missing." ) );                // the spinners start at their lowest value
        assertEquals( EEContentType.PROFILE, EEMainActivity.getScreenContent() );
        // saved before the check: the purpose reaches the server though the profile is not complete
        assertTrue( host.runUntil( () -> host.server.getUserProfile( LOGIN ).get( "GoalID" ).getAsInt() == 2, 10000 ) );
    }

    @Test
    public void dayListFollowsMonthAndYearAndBodyListsKeepTheLimits() {
        AppHost host = logIn();
        openFromMenu( host, EEContentType.PROFILE );
        // Day 29 is picked while the month is Jan, so it exists. Then 2000 Feb, a leap year, keeps
        // a 29-day list and the same day; 1999 Feb has 28 days, and the selection falls back to
        // the first entry.
        pick( host, R.id.spinner_birthDay, "29" );
        pick( host, R.id.spinner_birthYear, "2000" );
        pick( host, R.id.spinner_birthMonth, "Feb" );
        assertEquals( 29, spinner( R.id.spinner_birthDay ).getCount() );
        assertEquals( "29", selected( R.id.spinner_birthDay ) );
        pick( host, R.id.spinner_birthYear, "1999" );
        assertEquals( 28, spinner( R.id.spinner_birthDay ).getCount() );
        assertEquals( "1", selected( R.id.spinner_birthDay ) );                   // day 29 is gone: the list starts again
        pick( host, R.id.spinner_birthMonth, "Dec" );
        assertEquals( 31, spinner( R.id.spinner_birthDay ).getCount() );
        Spinner weight = spinner( R.id.spinner_weight ), height = spinner( R.id.spinner_height );
        // Spinner items are strings, so the limits are compared as text.
        assertEquals( String.valueOf( RuntimeFlags.MIN_USER_WEIGHT ), weight.getItemAtPosition( 0 ) );
        assertEquals( String.valueOf( RuntimeFlags.MAX_USER_WEIGHT ), weight.getItemAtPosition( weight.getCount() - 1 ) );
        assertEquals( String.valueOf( RuntimeFlags.MIN_USER_HEIGHT ), height.getItemAtPosition( 0 ) );
        assertEquals( String.valueOf( RuntimeFlags.MAX_USER_HEIGHT ), height.getItemAtPosition( height.getCount() - 1 ) );
        pick( host, R.id.spinner_height, String.valueOf( RuntimeFlags.MAX_USER_HEIGHT ) );
        host.drawFrame();
        assertTrue( host.runUntil( () -> host.server.getUserProfile( LOGIN ).get( "Height" ).getAsFloat() == RuntimeFlags.MAX_USER_HEIGHT, 10000 ) );
        // The day was reset to 1, a single digit, so "1999-12-0" + "1" gives 1999-12-01; this
        // build of the expected date holds only for days 1 to 9.
        assertEquals( "1999-12-0" + selected( R.id.spinner_birthDay ), host.server.getUserProfile( LOGIN ).get( "BirthDate" ).getAsString() );
    }

    @Test
    public void autoSaveSendsOnlyWhenSomethingChanged() {
        AppHost host = logIn();
        openFromMenu( host, EEContentType.PROFILE );
        host.drawFrame();                                            // the spinners' first values count as changes
        // The first drawn frame sends exactly one save.
        assertTrue( host.runUntil( () -> saves( host ) == 1, 10000 ) );
        host.drawFrame();
        // A condition that is never true just runs the host for 500 ms, long enough for a stray
        // save to reach the log.
        host.runUntil( () -> false, 500 );
        assertEquals( 1, saves( host ) );                            // nothing changed, nothing sent
        clickBox( host, box( "Soy" ) );
        host.drawFrame();
        // Index 5 is Soy in the allergy order; the flag is polled because the log entry can appear
        // before the server has applied the change.
        assertTrue( host.runUntil( () -> saves( host ) == 2 && "true".equals( host.server.getUserProfile( LOGIN )
                .getAsJsonArray( "AllergyList" ).get( 5 ).getAsJsonObject().get( "selected" ).getAsString() ), 10000 ) );   // once the server has applied it
        JsonObject stored = host.server.getUserProfile( LOGIN );
        assertEquals( "1900-01-01", stored.get( "BirthDate" ).getAsString() );   // never changed, never sent
    }

    // ------------------------------------------------------------ helpers

    private static AppHost logIn() {
        AppHost host = UserSteps.toFirstScreen();
        UserSteps.logIn( host, LOGIN, "demo1234" );
        // Login ends on the food menu; the long wait covers the whole login exchange with the
        // server.
        assertTrue( host.runUntil( () -> EEMainActivity.isLoggedIn() && EEMainActivity.getScreenContent() == EEContentType.FOOD_MENU, 30000 ) );
        return host;
    }

    /** The profile the replacement server keeps for the user (its own object). */
    private static JsonObject storedProfile( AppHost host ) {
        // Reads the private user map and profile field by reflection and returns the server's own
        // object, so changing it changes what later requests receive.
        return ReflectionHelpers.getField( ( (java.util.Map<?, ?>) ReflectionHelpers.getField( host.server, "mUsers" ) ).get( LOGIN ), "profile" );
    }

    /** Opens the drawer with the menu button and taps the row of the given screen. */
    private static void openFromMenu( AppHost host, EEContentType item ) {
        host.click( R.id.button_menu );
        ListView menu = host.activity().findViewById( R.id.listView_menu );
        // The drawer becomes visible only as frames are drawn, so each poll draws one.
        assertTrue( host.runUntil( () -> { host.drawFrame(); return menu.isShown(); }, 5000 ) );   // the drawer slides in while drawn
        int pos = 0;
        // Menu items are compared by identity with the content type. There is no bound, so the
        // item must be in the menu.
        while ( menu.getAdapter().getItem( pos ) != item )
            pos++;
        // Child views cover only the visible rows, so the adapter position is shifted by the first
        // visible position.
        View row = menu.getChildAt( pos - menu.getFirstVisiblePosition() );
        assertTrue( row.isShown() );
        menu.performItemClick( row, pos, pos );
        // For the profile, the screen type alone is not enough; the male button appears only once
        // the fetched profile is shown.
        assertTrue( host.runUntil( () -> EEMainActivity.getScreenContent() == item
                && ( item != EEContentType.PROFILE || AppHost.find( R.id.button_male ) != null ), 20000 ) );
    }

    /** Opens the spinner's drop-down and taps the item. */
    private static void pick( AppHost host, int spinnerId, String item ) {
        Spinner spinner = spinner( spinnerId );
        // The click opens the drop-down in its own window, and idling lets it appear.
        spinner.performClick();
        host.idle();
        ListView list = null;
        // Each shown root view is searched, and the list found last wins, which is taken to be the
        // open drop-down.
        for ( View root : AppHost.rootViews() )
            if ( root.isShown() && root instanceof ViewGroup )
                list = dropDown( (ViewGroup) root, list );
        int pos;
        // Finds the item's position in the spinner's adapter by its text; the loop has no bound,
        // so the item must exist.
        for ( pos = 0; !item.equals( spinner.getItemAtPosition( pos ).toString() ); pos++ ) ;
        list.performItemClick( list.getChildAt( pos - list.getFirstVisiblePosition() ), pos, pos );
        host.idle();
        // Confirms that the tap changed the selection.
        assertEquals( item, selected( spinnerId ) );
    }

    /**
     * Returns the first ListView met in depth-first order in this subtree, or found if there is
     * none, skipping the drawer menu.
     */
    private static ListView dropDown( ViewGroup group, ListView found ) {
        if ( group instanceof ListView && group.getId() != R.id.listView_menu )
            return (ListView) group;
        for ( int i = 0; i < group.getChildCount(); i++ )
            if ( group.getChildAt( i ) instanceof ViewGroup )
                found = dropDown( (ViewGroup) group.getChildAt( i ), found );
        return found;
    }

    private static void clickBox( AppHost host, View box ) {
        box.performClick();
        // Idling runs the work the click posted, such as a save being scheduled or a label being
        // updated.
        host.idle();
    }

    /** The check box in the row that shows the text (allergy or purpose). */
    private static PCCheckBox box( String text ) {
        // The row's first child is taken to be its check box; the text view found is another child
        // of the same row.
        return (PCCheckBox) ( (ViewGroup) AppHost.findText( text ).getParent() ).getChildAt( 0 );
    }

    private static Spinner spinner( int id ) {
        return (Spinner) AppHost.find( id );
    }

    private static String selected( int id ) {
        return spinner( id ).getSelectedItem().toString();
    }

    private static int background( int id ) {
        // Robolectric's shadow gives the resource id the background drawable was created from, so
        // styles are compared by resource.
        return shadowOf( AppHost.find( id ).getBackground() ).getCreatedFromResId();
    }

    private static long saves( AppHost host ) {
        // Counts how many profile saves the server has logged so far.
        return host.server.getLog().stream().filter( "apiUserManager.setUserProfile"::equals ).count();
    }
}
