/*
 * Frame layout that holds a front and a back child and switches between them either at once or
 * with a two-stage flip animation. On attach, its first child becomes the front view and its
 * second the back view. frontShown records which side is visible and is saved and restored with
 * the instance state. doFlip plays an out animation on the visible side; that animation's end
 * listener starts an in animation on the hidden side, and in this animated path only the in
 * animation's end updates frontShown. The animating flag blocks overlapping flips, and when
 * cancelAnimation clears it, either end listener shows the recorded side again and reports a
 * cancel.
 */
package com.vellevio.workplace.core.browsing.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;

import com.vellevio.android.utilslibrary.generic.GenericUtils;
import com.vellevio.workplace.core.R;

/**
 * A layout designed to present a front and a back view. The
 * back view can be flipped to and back from like a card.
 */
public class FlipLayout extends FrameLayout
{
    public static final String TAG = GenericUtils.getClassSimpleName( FlipLayout.class );

    /**
     * Both interpolators keep no state, so one shared instance of each serves every layout.
     */
    private static final FrontAnimationInterpolator frontInterpolator = new FrontAnimationInterpolator();
    private static final BackAnimationInterpolator backInterpolator = new BackAnimationInterpolator();

    private View frontView;
    private View backView;
    /**
     * The side currently shown. Flips and the show methods update it, and it is persisted in
     * SavedState.
     */
    private boolean frontShown = true;
    /**
     * True only from the start of an animated flip until it completes or is cancelled.
     */
    private boolean animating;
    private OnFlipListener flipListener;

    public FlipLayout( Context context )
    {
        super( context );
    }

    /**
     * Show the back view and cancel any flip animations
     */
    public void showBackView()
    {
        // A running flip is cancelled first, so its listeners see the cleared flag and do not
        // finish that flip.
        if ( animating )
        {
            cancelAnimation();
        }

        if ( frontView != null )
        {
            // INVISIBLE rather than GONE keeps the hidden side laid out, so both faces keep the
            // same size.
            frontView.setVisibility( View.INVISIBLE );
        }

        if ( backView != null )
        {
            backView.setVisibility( View.VISIBLE );
        }
        // Because the flag is set here, any end listener of a cancelled flip that still runs shows
        // this side, not the one that flip was heading to.
        frontShown = false;
        // invalidate in case we are in a list
        invalidate();
    }

    /**
     * Show the front view and cancel any flip animations.
     */
    public void showFrontView()
    {
        if ( animating )
        {
            cancelAnimation();
        }

        if ( frontView != null )
        {
            frontView.setVisibility( View.VISIBLE );
        }
        if ( backView != null )
        {
            backView.setVisibility( View.INVISIBLE );
        }

        // Recorded as for the back view, so a cancelled flip's end listeners settle on the front.
        frontShown = true;
        // invalidate in case we are in a list
        invalidate();
    }

    /**
     * Executes a flip animation on the current front view.
     */
    public void flip()
    {
        // Always animated; use doFlip(false) to switch sides without animation.
        doFlip( true );
    }

    public View getBackView()
    {
        return backView;
    }

    public View getFrontView()
    {
        return frontView;
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        // Children are read again on every attach, so views added from XML or through the setters
        // are picked up. A third child throws, but only after the first two have been assigned.
        final int count = getChildCount();
        if ( count > 0 )
        {
            frontView = getChildAt( 0 );
        }

        if ( count > 1 )
        {
            backView = getChildAt( 1 );
        }

        if ( count > 2 )
        {
            throw new IllegalStateException( "Only two children allowed in a FlipLayout" );
        }

        // An attach starts with no flip running. The recorded side is applied again so the
        // visibilities match frontShown after inflation or a restore.
        animating = false;
        showView( frontShown );
    }

    @Override
    protected void onRestoreInstanceState( Parcelable state )
    {
        // States not made by this class are passed to the superclass alone and leave frontShown
        // unchanged.
        if ( !( state instanceof SavedState ) )
        {
            super.onRestoreInstanceState( state );
            return;
        }

        SavedState ss = (SavedState)state;
        super.onRestoreInstanceState( ss.getSuperState() );
        // Only the flag is restored here; the visibilities follow the next time showView runs, as
        // onAttachedToWindow does.
        frontShown = ss.frontShown;
    }

    @Override
    protected Parcelable onSaveInstanceState()
    {
        // The superclass state is wrapped so the framework restores both layers.
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState( superState );
        ss.frontShown = frontShown;
        return ss;
    }

    public void setBackView( View backView )
    {
        this.backView = backView;
        // Index 1 keeps this view second in child order, which is where onAttachedToWindow looks
        // for the back view. ViewGroup needs the index to be no greater than the child count, so
        // one child must already exist.
        addView( this.backView, 1 );
        // invalidate in case we are in a list
        invalidate();
    }

    public void setFrontView( View frontView )
    {
        this.frontView = frontView;
        // Index 0 makes it the first child, the slot read as the front view on attach.
        addView( this.frontView, 0 );
        // invalidate in case we are in a list
        invalidate();
    }

    public void setOnFlipListener( OnFlipListener listener )
    {
        flipListener = listener;
    }

    /**
     * Cancels the running flip animation immediately.
     */
    public void cancelAnimation()
    {
        // Clearing the flag first is what the end listeners check to tell a cancel from a normal
        // finish.
        animating = false;

        if ( frontView != null )
        {
            frontView.clearAnimation();
        }

        if ( backView != null )
        {
            backView.clearAnimation();
        }
    }

    public FlipLayout( Context context, AttributeSet attrs )
    {
        super( context, attrs );
        readAttributes( attrs );
    }

    private void readAttributes( AttributeSet attrs )
    {
        TypedArray attributes =
                        getContext().getTheme().obtainStyledAttributes( attrs, R.styleable.FlipLayout, 0, 0 );
        try
        {
            // The display attribute defaults to 1, meaning the front is shown; any other value
            // starts on the back.
            frontShown = attributes.getInt( R.styleable.FlipLayout_display, 1 ) == 1;
        }
        finally
        {
            attributes.recycle();
        }
    }

    public void doFlip( boolean animate )
    {
        // With either side missing there is nothing to flip, so the call does nothing.
        if ( frontView == null || backView == null )
        {
            return;
        }

        if ( !animate )
        {
            // Without animation the side switches at once through showView, which also cancels any
            // running flip.
            showView( !frontShown );
            return; // don't animate
        }

        // A flip that is already running makes further animated requests do nothing; they are not
        // queued.
        if ( animating )
        {
            return;
        }
        animating = true;

        // determine which is the front and which the back view
        View frontView = FlipLayout.this.frontView;
        View backView = FlipLayout.this.backView;
        if ( !frontShown )
        {
            frontView = FlipLayout.this.backView;
            backView = FlipLayout.this.frontView;
        }

        // make sure the front view is visible, the back invisible
        frontView.setVisibility( View.VISIBLE );
        backView.setVisibility( View.INVISIBLE );

        // load and setup animations
        final View incoming = backView;
        final View outgoing = frontView;
        // Both animations are loaded again for every flip, so the listeners and durations set
        // below apply only to this flip.
        final Animation inAnimation = AnimationUtils.loadAnimation( getContext(), R.anim.new_flip_in );
        final Animation outAnimation = AnimationUtils.loadAnimation( getContext(), R.anim.new_flip_out );
        // Each half runs for the flip_time_half resource, so a complete flip takes twice that
        // value.
        final long duration = getContext().getResources().getInteger( R.integer.flip_time_half );
        outAnimation.setDuration( duration );
        // The out half eases in and the in half eases out, so the motion speeds up into the
        // midpoint and slows down after it.
        outAnimation.setInterpolator( frontInterpolator );
        inAnimation.setDuration( duration );
        inAnimation.setInterpolator( backInterpolator );
        outAnimation.setAnimationListener( new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart( Animation animation )
            {
                if ( flipListener != null )
                {
                    // The incoming side is passed as the front argument and the outgoing side as
                    // the back argument.
                    flipListener.onFlipStarted( FlipLayout.this, incoming, outgoing );
                }
            }

            @Override
            public void onAnimationRepeat( Animation animation )
            {
            }

            @Override
            public void onAnimationEnd( Animation animation )
            {
                // A cleared flag here means the flip was cancelled during the first half. The
                // recorded side, which has not changed yet, is shown, the cancel is reported, and
                // the second half never starts.
                if ( !animating )
                {
                    showView( frontShown );
                    if ( flipListener != null )
                    {
                        flipListener.onFlipCancelled( FlipLayout.this, incoming, outgoing );
                    }
                    return;
                }

                // start next animations
                incoming.setVisibility( View.VISIBLE );
                outgoing.setVisibility( View.INVISIBLE );
                incoming.startAnimation( inAnimation );
            }
        } );

        inAnimation.setAnimationListener( new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart( Animation animation )
            {
            }

            @Override
            public void onAnimationRepeat( Animation animation )
            {
            }

            @Override
            public void onAnimationEnd( Animation animation )
            {
                // A cancel during the second half is handled the same way: the side from before
                // the flip is shown again.
                if ( !animating )
                {
                    showView( frontShown );
                    if ( flipListener != null )
                    {
                        flipListener.onFlipCancelled( FlipLayout.this, incoming, outgoing );
                    }
                    return;
                }
                // The flag is cleared and the side recorded before the listener runs, so a
                // listener that starts another flip sees consistent state.
                animating = false;

                frontShown = !frontShown;
                if ( flipListener != null )
                {
                    flipListener.onFlipCompleted( FlipLayout.this, incoming, outgoing );
                }
            }
        } );

        // start first animation
        frontView.startAnimation( outAnimation );
    }

    public FlipLayout( Context context, AttributeSet attrs, int defStyle )
    {
        super( context, attrs, defStyle );
        readAttributes( attrs );
    }

    public void showView( boolean showFront )
    {
        if ( showFront )
        {
            showFrontView();
        }
        else
        {
            showBackView();
        }
    }

    private static class BackAnimationInterpolator implements Interpolator
    {

        @Override
        public float getInterpolation( float input )
        {
            // Ease-out: sin(x·π/2) rises fast and then levels off; an input of 0.5 gives about
            // 0.707.
            return (float)Math.sin( input * Math.PI / 2 );
        }

    }

    private static class FrontAnimationInterpolator implements Interpolator
    {

        @Override
        public float getInterpolation( float input )
        {
            // Ease-in: 1 − cos(x·π/2) starts slowly and accelerates; an input of 0.5 gives about
            // 0.293, and an input of 1 gives 1.
            return (float)( 1 - Math.cos( input * Math.PI / 2 ) );
        }

    }

    /**
     * A callback Interface to receive notification about the progress of a flip animation.
     */
    public static interface OnFlipListener
    {
        /**
         * Method which is called when a new flip animation has started.
         * 
         */
        public void onFlipStarted( View parent, View front, View back );

        /**
         * Method which is called when the flip animation has finished.
         * 
         */
        public void onFlipCompleted( View parent, View front, View back );

        /**
         * Method which is called when the flip animation has been cancelled.
         * 
         */
        public void onFlipCancelled( View parent, View front, View back );
    }

    /**
     * Internal savings state
     */
    private static class SavedState extends BaseSavedState
    {
        boolean frontShown;

        public SavedState( Parcelable superState )
        {
            super( superState );
        }

        @Override
        public void writeToParcel( Parcel dest, int flags )
        {
            super.writeToParcel( dest, flags );
            // Written after the superclass data and read back in the same order by the Parcel
            // constructor; 1 means the front is shown.
            dest.writeInt( frontShown ? 1 : 0 );
        }

        public SavedState( Parcel in )
        {
            super( in );
            frontShown = in.readInt() == 1;
        }

        /**
         * Parcelable requires this so the framework can rebuild SavedState from a parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>()
        {
            @Override
            public SavedState createFromParcel( Parcel in )
            {
                return new SavedState( in );
            }

            @Override
            public SavedState [] newArray( int size )
            {
                return new SavedState [ size ];
            }
        };
    }

}
