/*
 * Boots the app under Robolectric through its launcher intent, renders the first screen at
 * 1080x1920, saves it as a PNG and prints every visible non-empty text, depth first.
 */
package org.calvanix.autodonotdisturb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command, not a test (Surefire's default run leaves it out): launches the manifest's
 * launcher activity in Robolectric, the app's host, writes a screenshot to target/start.png and
 * prints the texts on screen.  mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
    @Test
    public void start() throws Exception
    {
        // The launcher activity is looked up from the manifest by package, as a home screen would,
        // instead of naming a class.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage( BuildConfig.APPLICATION_ID );
        @SuppressWarnings( "unchecked" )
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName( launch.getComponent().getClassName() );
        Activity activity = Robolectric.buildActivity( launcher, launch ).setup().get();
        // Runs the main-looper work posted during startup, so the drawn screen includes it.
        shadowOf( Looper.getMainLooper() ).idle();

        View root = activity.getWindow().getDecorView();
        // The decor view is not attached to a real display, so it is measured and laid out
        // explicitly at the bitmap's size before drawing.
        root.measure( View.MeasureSpec.makeMeasureSpec( 1080, View.MeasureSpec.EXACTLY ),
                View.MeasureSpec.makeMeasureSpec( 1920, View.MeasureSpec.EXACTLY ) );
        root.layout( 0, 0, 1080, 1920 );
        Bitmap bitmap = Bitmap.createBitmap( 1080, 1920, Bitmap.Config.ARGB_8888 );
        root.draw( new Canvas( bitmap ) );
        File out = new File( "target/start.png" );
        // Creates target when it does not exist yet.
        out.getParentFile().mkdirs();
        try( FileOutputStream stream = new FileOutputStream( out ) )
        {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress( Bitmap.CompressFormat.PNG, 100, stream );
        }
        System.out.println( "Started " + launcher.getName() + ", screenshot " + out.getAbsolutePath() );
        printTexts( root );
    }

    private static void printTexts( View view )
    {
        // An invisible or gone view hides its whole subtree, children included.
        if( view.getVisibility() != View.VISIBLE ) return;
        if( view instanceof TextView && ( (TextView) view ).getText().length() > 0 )
            System.out.println( "  " + ( (TextView) view ).getText() );
        if( view instanceof ViewGroup )
            for( int i = 0; i < ( (ViewGroup) view ).getChildCount(); i++ )
                printTexts( ( (ViewGroup) view ).getChildAt( i ) );
    }
}
