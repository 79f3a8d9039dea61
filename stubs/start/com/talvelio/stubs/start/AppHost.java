/*
 * The host's part of a run of the app under Robolectric (its host here): starts the replacement API
 * server (stubs/server) and points the app at it, launches EEMainActivity, turns the main looper while
 * the app's requests run on their background threads, finds the app's views (in the activity and in its
 * popup windows), clicks them as a user would, prints each screen the app shows, and saves screenshots.
 * It holds no app logic and makes no assertions.
 */
package com.talvelio.stubs.start;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talvelio.easyeat.EEMainActivity;
import com.talvelio.easyeat.datatypes.EEContentType;
import com.talvelio.stubs.billing.BillingServiceStandIn;
import com.talvelio.stubs.server.ApiServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

public class AppHost {
    /**
     * One server a sandbox, as the app reads its URL once, when RuntimeFlags and EERequestType load. AppRunner
     * loads this class anew for each test, so each test has its own server.
     */
    private static ApiServer sServer;
    public final ApiServer server;
    public ActivityController<EEMainActivity> controller;
    public boolean denyPermissions;
    /** The system cancels the app's next permission requests (its answer carries no data: no permission, no result). */
    public boolean cancelPermissions;
    private ShadowActivity.PermissionsRequest mAnsweredRequest;
    private boolean mVerbose;
    private String mLastScreen;

    public AppHost( boolean verbose ) {
        mVerbose = verbose;
        if ( sServer == null ) {
            sServer = ApiServer.start( 0 );
            System.setProperty( "easyeat.api.url", sServer.getBaseUrl() );
        }
        server = sServer;
        installContentProviders();
        installPlayStore();
    }

    /** A device with the Play Store: the store's billing service (the stand-in, for a user who has not paid) answers its bind. */
    private static void installPlayStore() {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent( "com.android.vending.billing.InAppBillingService.BIND" ).setPackage( "com.android.vending" );
        ResolveInfo store = new ResolveInfo();
        store.serviceInfo = new ServiceInfo();
        store.serviceInfo.packageName = "com.android.vending";
        store.serviceInfo.name = BillingServiceStandIn.class.getName();
        shadowOf( app.getPackageManager() ).addResolveInfoForIntent( bind, store );
        shadowOf( app ).setComponentNameAndServiceForBindServiceForIntent( bind, new ComponentName( store.serviceInfo.packageName, store.serviceInfo.name ),
                Robolectric.setupService( BillingServiceStandIn.class ).onBind( bind ) );
    }

    /** As Android does at a process's start, creates the content providers that the manifest declares. */
    @SuppressWarnings("unchecked")
    private static void installContentProviders() {
        try {
            android.content.Context context = RuntimeEnvironment.getApplication();
            PackageInfo info = context.getPackageManager().getPackageInfo( context.getPackageName(), PackageManager.GET_PROVIDERS );
            if ( info.providers != null )
                for ( ProviderInfo provider : info.providers )
                    Robolectric.setupContentProvider( (Class<android.content.ContentProvider>) Class.forName( provider.name ), provider.authority );
        } catch ( ReflectiveOperationException | PackageManager.NameNotFoundException e ) {
            throw new IllegalStateException( e );
        }
    }

    public EEMainActivity launch() {
        controller = Robolectric.buildActivity( EEMainActivity.class ).setup();
        idle();
        return controller.get();
    }

    public EEMainActivity activity() { return controller.get(); }

    /** Turns the main looper (and its clock, by small steps) until the condition holds or the time is out. */
    public boolean runUntil( BooleanSupplier condition, long timeoutMs ) {
        long end = System.currentTimeMillis() + timeoutMs;
        while ( true ) {
            idle();
            if ( condition.getAsBoolean() )
                return true;
            if ( System.currentTimeMillis() > end )
                return false;
            try { Thread.sleep( 20 ); } catch ( InterruptedException e ) { return false; }
            shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 20 ) );
        }
    }

    public void idle() {
        shadowOf( Looper.getMainLooper() ).idle();
        answerPermissions();
        report();
    }

    /** The device's answer to the app's permission request: the user allows (or, if told so, denies) it. */
    private void answerPermissions() {
        if ( controller == null )
            return;
        ShadowActivity.PermissionsRequest request = shadowOf( activity() ).getLastRequestedPermission();
        if ( request == null || request == mAnsweredRequest )
            return;
        mAnsweredRequest = request;
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill( results, denyPermissions ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED );
        if ( !denyPermissions && !cancelPermissions )
            shadowOf( activity().getApplication() ).grantPermissions( request.requestedPermissions );
        // delivered as the system's permission dialog delivers its answer
        android.content.Intent answer = cancelPermissions ? null : new android.content.Intent()
                .putExtra( "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions )
                .putExtra( "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results );
        ReflectionHelpers.callInstanceMethod( android.app.Activity.class, activity(), "dispatchActivityResult",
                ReflectionHelpers.ClassParameter.from( String.class, "@android:requestPermissions:" ),
                ReflectionHelpers.ClassParameter.from( int.class, request.requestCode ),
                ReflectionHelpers.ClassParameter.from( int.class, android.app.Activity.RESULT_OK ),
                ReflectionHelpers.ClassParameter.from( android.content.Intent.class, answer ),
                ReflectionHelpers.ClassParameter.from( String.class, "permissions" ) );
        shadowOf( Looper.getMainLooper() ).idle();
    }

    private void report() {
        if ( !mVerbose )
            return;
        EEContentType ct = EEMainActivity.getScreenContent();
        StringBuilder screen = new StringBuilder( "screen " + ( ct == null ? "none" : ct.name() ) );
        for ( View root : rootViews() )
            if ( root != activity().getWindow().getDecorView() && root.isShown() )
                screen.append( " | popup: " ).append( texts( root ) );
        if ( !screen.toString().equals( mLastScreen ) )
            System.out.println( mLastScreen = screen.toString() );
    }

    /** The root views of every window the app shows: the activity's and its popups', last opened last. */
    @SuppressWarnings("unchecked")
    public static List<View> rootViews() {
        try {
            Class<?> global = Class.forName( "android.view.WindowManagerGlobal" );
            Object instance = global.getMethod( "getInstance" ).invoke( null );
            java.lang.reflect.Field views = global.getDeclaredField( "mViews" );
            views.setAccessible( true );
            return new ArrayList<>( (List<View>) views.get( instance ) );
        } catch ( ReflectiveOperationException e ) {
            throw new IllegalStateException( e );
        }
    }

    /** The shown view whose text is the given one, in the top-most window that has it. */
    public static View findText( String text ) {
        List<View> roots = rootViews();
        for ( int i = roots.size() - 1; i >= 0; i-- ) {
            View found = findText( roots.get( i ), text );
            if ( found != null )
                return found;
        }
        return null;
    }

    private static View findText( View view, String text ) {
        if ( !view.isShown() )
            return null;
        if ( view instanceof TextView && text.contentEquals( ( (TextView) view ).getText() ) )
            return view;
        if ( view instanceof ViewGroup )
            for ( int i = 0; i < ( (ViewGroup) view ).getChildCount(); i++ ) {
                View found = findText( ( (ViewGroup) view ).getChildAt( i ), text );
                if ( found != null )
                    return found;
            }
        return null;
    }

    /** The shown view with the given id, in the top-most window that has it. */
    public static View find( int id ) {
        List<View> roots = rootViews();
        for ( int i = roots.size() - 1; i >= 0; i-- ) {
            View found = roots.get( i ).findViewById( id );
            if ( found != null && found.isShown() )
                return found;
        }
        return null;
    }

    public void click( String text ) {
        View view = findText( text );
        if ( view == null )
            throw new IllegalStateException( "no view shows \"" + text + "\"" );
        view.performClick();
        idle();
    }

    public void click( int id ) {
        View view = find( id );
        if ( view == null )
            throw new IllegalStateException( "no view shown with id " + id );
        view.performClick();
        idle();
    }

    public static String texts( View view ) {
        StringBuilder all = new StringBuilder();
        if ( view.isShown() && view instanceof TextView && ( (TextView) view ).getText().length() > 0 )
            all.append( '[' ).append( ( (TextView) view ).getText() ).append( ']' );
        if ( view instanceof ViewGroup )
            for ( int i = 0; i < ( (ViewGroup) view ).getChildCount(); i++ )
                all.append( texts( ( (ViewGroup) view ).getChildAt( i ) ) );
        return all.toString();
    }

    /** Draws the activity's window and every popup over it into one PNG. */
    public void screenshot( File file ) throws Exception {
        View decor = activity().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap( Math.max( 1, decor.getWidth() ), Math.max( 1, decor.getHeight() ), Bitmap.Config.ARGB_8888 );
        Canvas canvas = new Canvas( bitmap );
        for ( View root : rootViews() )
            if ( root.isShown() ) {
                int[] at = new int[2];
                root.getLocationOnScreen( at );
                canvas.save();
                canvas.translate( at[0], at[1] );
                root.draw( canvas );
                canvas.restore();
            }
        file.getParentFile().mkdirs();
        try ( FileOutputStream out = new FileOutputStream( file ) ) {
            bitmap.compress( Bitmap.CompressFormat.PNG, 100, out );
        }
        System.out.println( "screenshot " + file.getAbsolutePath() );
    }

    /** Draws every shown window once, as the device draws a frame (views run their computeScroll while drawn). */
    public void drawFrame() {
        for ( View root : rootViews() )
            if ( root.isShown() && root.getWidth() > 0 && root.getHeight() > 0 )
                root.draw( new Canvas( Bitmap.createBitmap( root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888 ) ) );
        idle();
    }
}
