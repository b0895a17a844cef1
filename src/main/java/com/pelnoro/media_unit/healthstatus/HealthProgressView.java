/*
 * Draws a row or column of progress markers: numbered circles at indices 0, 4 and 8 with dots
 * between them, each coloured by its state. The dots pulse in a wave. setProgress and setState
 * store values and call reloadData, which recomputes every marker's state. Choreographer drives
 * doFrame, which advances each marker's sine phase and resizes the dots. When every phase has
 * finished, the wave restarts after animationInterval milliseconds. The paints are static and
 * rebuilt by each instance's init, so all instances draw with the most recently built set. Frame
 * callbacks are posted only while animating is set and are cleared on stop, hide and detach.
 */
package com.pelnoro.media_unit.healthstatus;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.Choreographer;

import com.pelnoro.media_unit.R;
import com.pelnoro.shared.objects.ObjectView;

@SuppressWarnings("PointlessArithmeticExpression")
public class HealthProgressView
    extends ObjectView<HealthProgressView>
    implements Choreographer.FrameCallback
{
    // Constants

    private final static String TAG = HealthProgressView.class.getName();

    /**
     * reloadData compares state only against STATE_ERROR; any other value draws as normal
     * progress.
     */
    public static final int STATE_ERROR = -1;
    /**
     * Passed to setProgress, this maps to marker index -1, so no marker is active and all are
     * NOT_DONE.
     */
    public static final int PROGRESS    = 0;

    enum MarkerState
    {
        ERROR,
        NOT_DONE,
        ACTIVE,
        DONE
    }

    enum MarkerType
    {
        CIRCLE,
        DOT
    }

    enum Orientation
    {
        VERTICAL,
        HORIZONTAL
    }

    /**
     * getMarkers writes markers 4 and 8 directly, so the marker count must be at least 9.
     */
    private static final int DEFAULT_NUM_MARKERS     = 9;
    private static final int DEFAULT_ANIMATION_INTERVAL = 500;

    private static final float CIRCLE_RADIUS            = 20f;
    private static final float DOT_RADIUS               = 4.5f;

    private static final double TWO_PI  = 2 * Math.PI;
    private static final float STEP_SIZE = 2.8274333f;


    // Data members

    public boolean animating = true;

    /**
     * Static, so every instance shares these paints; each init call replaces them.
     */
    private static Paint solidWhite;
    private static Paint solidRed;
    private static Paint solidGreen;
    private static Paint outlineWhite;
    private static Paint outlineRed;
    private static Paint outlineGreen;

    private Marker [] markers;
    private PointF    point     = new PointF(0, 0);
    private Orientation orientation = Orientation.VERTICAL;
    /**
     * Read when the markers array is first built and by onMeasure. Changing the count later does
     * not rebuild the array.
     */
    private int       numMarkers;
    private int       animationInterval;
    private long      lastTimeNanos    = 0;
    private int       state;
    private int       progress;
    private float     pulseSpeed;


    // Public Properties

    public void resume()
    {
        // Posting only when animation was stopped keeps a second callback chain from starting;
        // removing before posting leaves at most one callback pending.
        if (!animating)
        {
            animating = true;
            Choreographer.getInstance().removeFrameCallback(this);
            Choreographer.getInstance().postFrameCallback(this);
        }
    }

    public void stop()
    {
        animating = false;
        Choreographer.getInstance().removeFrameCallback(this);
        // Also clears any View animation attached to this view.
        setAnimation(null);
    }

    /**
     * Once the markers exist, this changes only the measured size, not the number of markers
     * drawn.
     */
    public void setNumMarkers(int value)
    {
        this.numMarkers = value;
        requestLayout();
    }

    public int getNumMarkers()
    {
        return this.numMarkers;
    }

    public void setAnimationInterval(int value)
    {
        this.animationInterval = value;
        requestLayout();
    }

    public int getAnimationInterval()
    {
        return this.animationInterval;
    }

    public void resetAnimation()
    {
        setProgress (PROGRESS);
        setState (0);
        setPulseSpeed (0.2f);
    }

    public void setState(int state)
    {
        this.state = state;
        reloadData();
     }

    public int getState()
    {
        return state;
    }

    /**
     * Clamps the value to 0..3 and stores it as a marker index, progress * 3 - 1. So 0 gives -1, 1
     * gives 2, 2 gives 5 and 3 gives 8, the last circle. getProgress returns this index, not the
     * value passed in.
     */
    public void setProgress(int progress)
    {
        if (progress < 0)
            progress = 0;
        else if (progress > 3)
            progress = 3;

        this.progress = (progress * 3) - 1 ;
        reloadData();
    }

    public int getProgress()
    {
        return progress;
    }

    /**
     * Clamps the value to 0..1 and scales it to radians. The default of 0.2 gives about 1.257,
     * which restartPulse uses as the phase lag between neighbouring markers.
     */
    public void setPulseSpeed(float value)
    {
        if (value < 0)
            value = 0;
        else if (value > 1)
            value = 1;

        pulseSpeed = value * (float)TWO_PI;
    }

    public float getPulseSpeed()
    {
        return pulseSpeed;
    }

    // Construction

    public HealthProgressView(Context context)
    {
        super (context);
        setWillNotDraw (false);
        // With attributes, loadCustomViewAttribs sets these fields directly instead.
        setNumMarkers (DEFAULT_NUM_MARKERS);
        setAnimationInterval (DEFAULT_ANIMATION_INTERVAL);

        init();
    }

    public HealthProgressView(Context context, AttributeSet attrs)
    {
        super (context, attrs);
        setWillNotDraw (false);

        if (attrs!=null)
            loadCustomViewAttribs (context, attrs, 0);

        init();
    }

    public HealthProgressView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super (context, attrs, defStyleAttr);
        setWillNotDraw (false);

        if (attrs!=null)
            loadCustomViewAttribs (context, attrs, defStyleAttr);

        init();
     }

    private void loadCustomViewAttribs(Context    context,
                                          AttributeSet   ats,
                                          int            defaultStyle)
    {
        // The TypedArray is recycled in the finally block, so it is released even when the
        // orientation lookup throws.
        TypedArray a = context.getTheme().obtainStyledAttributes (ats, R.styleable.HealthProgressView, defaultStyle, 0);

        try
        {
            // The orientation value must be 0 (VERTICAL) or 1 (HORIZONTAL), or the values() lookup
            // throws.
            this.numMarkers        = a.getInteger (R.styleable.HealthProgressView_numMarkers, DEFAULT_NUM_MARKERS);
            this.animationInterval = a.getInteger (R.styleable.HealthProgressView_animationInterval, DEFAULT_ANIMATION_INTERVAL);
            this.orientation       = Orientation.values()[ a.getInteger(R.styleable.HealthProgressView_orientation, Orientation.VERTICAL.ordinal()) ];
        }
        finally
        {
            a.recycle();
        }
    }

    private void init()
    {
        int clrRed   = getResources().getColor(R.color.redish);
        int clrGreen = getResources().getColor(R.color.greenish);
        int clrWhite = getResources().getColor(R.color.whiteish);

        solidWhite = new Paint (Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        solidWhite.setColor (clrWhite);

        solidGreen = new Paint (Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        solidGreen.setColor (clrGreen);

        solidRed = new Paint (Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        solidRed.setColor (clrRed);

        outlineWhite = new Paint (Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        outlineWhite.setColor (clrWhite);
        outlineWhite.setStyle (Paint.Style.STROKE);
        outlineWhite.setStrokeWidth (2f);
        outlineWhite.setTextSize (20f);

        outlineGreen = new Paint (Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        outlineGreen.setColor (clrGreen);
        outlineGreen.setStyle (Paint.Style.STROKE);
        outlineGreen.setStrokeWidth (2.5f);
        outlineGreen.setTextSize (20f);

        outlineRed = new Paint (Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        outlineRed.setColor (clrRed);
        outlineRed.setStyle (Paint.Style.STROKE);
        outlineRed.setStrokeWidth (2.5f);
        outlineRed.setTextSize (20f);

        // This builds the markers through setProgress, reloadData and getMarkers, so numMarkers
        // must already be set when init runs.
        resetAnimation();
     }

    private Marker[] getMarkers()
    {
        if (markers == null)
        {
            markers = new Marker[getNumMarkers()];

            for (int i = 0; i < markers.length; i++)
            {
                markers[i] = new Marker();
                markers[i].index = i;
                markers[i].type  = MarkerType.DOT;
                markers[i].state = MarkerState.NOT_DONE;
            }

            // The circles carry labels 1 to 3, which drawCircle prints.
            markers[0].type = MarkerType.CIRCLE;
            markers[0].mark = 1;

            markers[4].type = MarkerType.CIRCLE;
            markers[4].mark = 2;

            markers[8].type = MarkerType.CIRCLE;
            markers[8].mark = 3;
        }

        return markers;
    }

    @Override
    protected void reloadData()
    {
        Marker [] markers = getMarkers();

        // For example, after setProgress(1) the index is 2: markers 0 and 1 are DONE, 2 is ACTIVE,
        // and 3 to 8 are NOT_DONE. Under STATE_ERROR, markers 2 to 8 become ERROR instead.
        for (Marker marker : markers)
        {
            // Markers past the progress index are NOT_DONE, or ERROR while state is
            // STATE_ERROR. Those before it are DONE, and the one at it is ACTIVE or ERROR.
            if      (marker.index >  getProgress())
            {
                if (state == STATE_ERROR)
                    marker.state = MarkerState.ERROR;
                else
                    marker.state = MarkerState.NOT_DONE;
            }
            else if (marker.index <  getProgress())
                marker.state = MarkerState.DONE;
            else if (marker.index == getProgress())
            {
                if (state == STATE_ERROR)
                    marker.state = MarkerState.ERROR;
                else
                    marker.state = MarkerState.ACTIVE;
            }
        }
    }



    @Override
    protected void onFinishInflate()
    {
        // Sets the staggered starting phases before the first frame is posted.
        restartPulse();

        if (animating)
        {
            Choreographer.getInstance().removeFrameCallback(this);
            Choreographer.getInstance().postFrameCallback(this);
        }

        super.onFinishInflate();
    }

    private void restartPulse()
    {
        Marker [] markers = getMarkers();

        // Marker i starts i * pulseSpeed radians below zero. doFrame leaves its radius alone until
        // the phase reaches 0, so the pulse travels along the line.
        for (int i = 0; i < markers.length; i++)
            markers[i].anim = -(getPulseSpeed() * i);
    }

    @Override
    public void doFrame(long frameTimeNanos)
    {
        // fps here is the reciprocal of the elapsed milliseconds. For a 16 ms gap it is 1/16 =
        // 0.0625, and the phase grows by about 0.177 radians. After a reset, lastTimeNanos is 0,
        // so the first gap is the whole frame time and the step is close to zero.
        long timeDiff = frameTimeNanos - lastTimeNanos;
        float fps     = 1/ (((float)timeDiff) / 1e6f) ;
        boolean done  = true;

        lastTimeNanos = frameTimeNanos;

        Marker [] markers = getMarkers();

        for (Marker marker : markers)
        {
            // Markers whose phase has reached 2π stop moving, and done stays true only when every
            // marker has finished.
            if (marker.anim < TWO_PI)
            {
                marker.anim += STEP_SIZE * fps;
                done = false;

                if (marker.anim >= 0)
                    marker.radius = DOT_RADIUS + (1.125f * (float)Math.sin (marker.anim));
            }
        }

        // The next wave waits animationInterval milliseconds; resetting lastTimeNanos makes its
        // first gap be measured from 0.
        if (done)
        {
            restartPulse();
            lastTimeNanos = 0;

            if (animating)
            {
                Choreographer.getInstance().removeFrameCallback(this);
                Choreographer.getInstance().postFrameCallbackDelayed(this, getAnimationInterval());
            }
        }
        else if (animating)
        {
            Choreographer.getInstance().removeFrameCallback(this);
            Choreographer.getInstance().postFrameCallback(this);
        }

        // Requests a redraw so the new radii appear on the next frame.
        if (animating)
            postInvalidateOnAnimation();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int desiredWidth, desiredHeight;
        // (int) 4.5 is 4, so each marker reserves 39 pixels, and nine markers add 351 along the
        // orientation axis.
        int minWidth  = 35 + (int)DOT_RADIUS;

        int markers   = numMarkers * minWidth;

        desiredWidth  = getPaddingLeft() + getPaddingRight () + getSuggestedMinimumWidth();
        desiredHeight = getPaddingTop () + getPaddingBottom() + getSuggestedMinimumHeight();

        if (orientation == Orientation.VERTICAL)
            desiredHeight += markers;
        else
            desiredWidth  += markers;


        setMeasuredDimension(resolveSizeAndState(desiredWidth, widthMeasureSpec, 1),
                             resolveSizeAndState(desiredHeight, heightMeasureSpec, 1));
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // drawCircle moves point as it draws, so the start is reset on every pass. Vertically,
        // circle 0 centres at y 26.5, and the next marker sits at 22 + 4.5 + 4.5 + 35 = 66.
        point.x = 22f;
        point.y = 22f;

        super.onDraw(canvas);

        for (Marker marker : getMarkers())
        {
            drawMarker(canvas, point, marker);

            if (orientation == Orientation.VERTICAL)
                point.y += 35;
            else
                point.x += 35;
        }
    }

    private void drawMarker(Canvas canvas, PointF point, Marker marker)
    {
        switch (marker.type)
        {
            case CIRCLE: drawCircle (canvas, point, marker); break;
            case DOT:    drawDot    (canvas, point, marker); break;
         }
    }

    private void drawCircle(Canvas canvas, PointF point, Marker marker)
    {
        // The ring and the label use separate paints; an ACTIVE circle gets a green ring around a
        // white number.
        Paint paint = HealthProgressView.outlineWhite;
        Paint text  = HealthProgressView.outlineGreen;

        switch (marker.state)
        {
            case ERROR:   paint = text = HealthProgressView.outlineRed;   break;
            case NOT_DONE:paint = text = HealthProgressView.outlineWhite; break;
            case ACTIVE:  paint = HealthProgressView.outlineGreen; text = HealthProgressView.outlineWhite; break;
            case DONE:    paint = text = HealthProgressView.outlineGreen; break;
        }

        if (orientation == Orientation.VERTICAL)
            point.y += DOT_RADIUS;
        else
            point.x += DOT_RADIUS;

        canvas.drawCircle(point.x, point.y,
                          CIRCLE_RADIUS,
                          paint);

        // The offsets move the label left and down from the circle centre, since drawText
        // positions by the text baseline.
        canvas.drawText(Integer.toString (marker.mark),
                        point.x - 5.5f,
                        point.y + 6,
                        text);

        if (orientation == Orientation.VERTICAL)
            point.y += DOT_RADIUS;
        else
            point.x += DOT_RADIUS;
    }

    private void drawDot(Canvas canvas, PointF point, Marker marker)
    {
        // ACTIVE and DONE dots share the green paint, so only circles tell them apart.
        Paint paint = HealthProgressView.solidWhite;

        switch (marker.state)
        {
            case ERROR:   paint = HealthProgressView.solidRed;   break;
            case NOT_DONE:paint = HealthProgressView.solidWhite; break;
            case ACTIVE:  paint = HealthProgressView.solidGreen; break;
            case DONE:    paint = HealthProgressView.solidGreen; break;
        }

        canvas.drawCircle (point.x, point.y,
                           marker.radius,
                           paint);

    }

    // View property

    @Override
    public void setVisibility(int visibility)
    {
        // The callback is always removed and reposted only when the view is visible and animating,
        // so a hidden view stops animating.
        super.setVisibility(visibility);

        Choreographer.getInstance().removeFrameCallback(this);

        if (visibility == VISIBLE && animating)
            Choreographer.getInstance().postFrameCallback(this);
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        if (animating)
        {
            Choreographer.getInstance().removeFrameCallback(this);
            Choreographer.getInstance().postFrameCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // Removing the callback keeps Choreographer from calling into a detached view.
        Choreographer.getInstance().removeFrameCallback(this);
        super.onDetachedFromWindow();
    }

    @Override
    public boolean hasOverlappingRendering()
    {
        return false;
    }

    /**
     * Reporting the view as opaque tells the framework that it covers its bounds, so views behind
     * it need not be drawn.
     */
    @Override
    public boolean isOpaque()
    {
        return true;
    }



    /**
     * index is the marker's position and mark is the circle label. anim is the pulse phase in
     * radians, and radius is the current dot size.
     */
    public static class Marker
    {
        public int          index;
        public MarkerType   type;
        public MarkerState  state;
        public int          mark;
        public float        anim;
        public float        radius = DOT_RADIUS;
        public float        time;
    }
}
