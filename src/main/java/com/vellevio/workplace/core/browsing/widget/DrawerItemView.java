/*
 * Drawer entry built as a horizontal, vertically centred, clickable checkable row. It inflates its
 * icon-and-label layout into itself and then applies the label, icon and appearance read from XML
 * attributes. Appearance switches the label between the layout's own typeface at a larger size and
 * a shared thin sans-serif typeface at a smaller size. Because the class extends the checkable
 * linear layout, its drawables can also react to the checked state.
 */
package com.vellevio.workplace.core.browsing.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellevio.workplace.core.R;

/**
 * An item to be displayed in the drawer
 */
public class DrawerItemView extends CheckableLinearLayout
{
    public static final int APPEARANCE_REGULAR = 0;
    public static final int APPEARANCE_THIN = 1;

    /**
     * Passed to TextView.setTextSize(float), which reads the value as scaled sp units.
     */
    private static final float regularTextSize = 20;
    private static final float thinTextSize = 18;
    /**
     * Created once and shared by every item that uses the thin appearance.
     */
    private static final Typeface thinTypeface = Typeface.create( "sans-serif-thin", Typeface.NORMAL );

    private final ImageView iconView;
    private final TextView labelView;
    private final Typeface regularTypeface;

    public DrawerItemView( Context context )
    {
        this( context, null );
    }

    public DrawerItemView( Context context, AttributeSet attrs )
    {
        this( context, attrs, 0 );
    }

    public DrawerItemView( Context context, AttributeSet attrs, int defStyle )
    {
        super( context, attrs, defStyle );

        setOrientation( HORIZONTAL );
        setGravity( Gravity.CENTER_VERTICAL );
        setClickable( true );

        // init the view
        View v = LayoutInflater.from( context ).inflate( R.layout.brw_drawer_item, this, true );
        // Inflating with attachToRoot true adds the layout's views to this item and returns the
        // item itself, so these lookups search its new children.
        labelView = (TextView)v.findViewById( R.id.label );
        iconView = (ImageView)v.findViewById( R.id.icon );
        // Captured before setAppearance runs, so REGULAR can restore the typeface that came from
        // the layout instead of a hard-coded one.
        regularTypeface = labelView.getTypeface();

        // parse the attributes
        TypedArray attributes = context.getTheme().obtainStyledAttributes( attrs, R.styleable.DrawerItemView, 0, 0 );
        try
        {
            // A missing label or icon attribute yields null, which leaves the text empty and the
            // image cleared.
            setLabel( attributes.getString( R.styleable.DrawerItemView_label ) );
            setIcon( attributes.getDrawable( R.styleable.DrawerItemView_icon ) );
            // Defaults to REGULAR; any other value in XML makes setAppearance throw while the view
            // is being constructed.
            setAppearance( attributes.getInt( R.styleable.DrawerItemView_appearance, APPEARANCE_REGULAR ) );
        }
        finally
        {
            // Recycling in finally returns the TypedArray even if setAppearance throws.
            attributes.recycle();
        }
    }

    /**
     * Sets the appearance of the drawer item.
     * Must be either APPEARANCE_REGULAR or APPEARANCE_THIN
     */
    public void setAppearance( int appearance )
    {
        switch ( appearance )
        {
            case APPEARANCE_THIN:
                labelView.setTypeface( thinTypeface );
                labelView.setTextSize( thinTextSize );
                break;

            case APPEARANCE_REGULAR:
                labelView.setTypeface( regularTypeface );
                labelView.setTextSize( regularTextSize );
                break;

            default:
                // Any other number is rejected, so the label is never left half-styled.
                throw new IllegalArgumentException( "type must be either THIN or REGULAR" );
        }

    }

    public void setIcon( Drawable drawable )
    {
        iconView.setImageDrawable( drawable );
    }

    public void setLabel( String label )
    {
        labelView.setText( label );
    }
}
