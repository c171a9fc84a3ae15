/*
 * Draws a half-circle gauge: a grey band, a scale whose ticks and labels run from 10 to 170
 * degrees, coloured arcs under the ticks, a red needle with a hub, and a units caption. Callers
 * set the maximum, units and scale factor through setMaxSpeed, then push readings through
 * setSpeed. Each setter stores state and most call invalidate; onDraw then repaints from those
 * fields. Every drawing step takes its geometry from getOval, which fits a circle whose upper half
 * fills the padded area, and onMeasure keeps that area twice as wide as it is high. Paints are
 * built once in the constructor and reused on every frame.
 */
package com.alvira.starviewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class SpeedometerView extends View {

	private static final String 	TAG = "SpeedometerView";
	public static final int			DEFAULT_LABEL_TEXT_SIZE_DP = 14;
	public static final double 		DEFAULT_MAX_SPEED = 100;
	public static final double 		DEFAULT_MAJOR_TICK_STEP = 20;
	public static final int 		DEFAULT_MINOR_TICKS = 1;

	/**
	 * Top of the scale in the units of the tick labels and coloured ranges; the needle instead
	 * works in mMaxSpeed divided by mScaleFactor.
	 */
	private double 					mMaxSpeed = DEFAULT_MAX_SPEED;
	/**
	 * Needle reading, kept between 0 and mMaxSpeed/mScaleFactor by setSpeed.
	 */
	private double 					speed = 0;
	private Paint 					ticksPaint;
	private int 					defaultColor = Color.WHITE;
	private double 					majorTickStep = DEFAULT_MAJOR_TICK_STEP;
	private int 					minorTicks = DEFAULT_MINOR_TICKS;
	private Paint 					colorLinePaint;
	private Paint 					needlePaint;
	private LabelConverter 			labelConverter;
	private List<ColoredRange> 		ranges = new ArrayList<ColoredRange>();
	private String					mUnits = "W";
	private int 					labelTextSize;
	private Paint 					txtPaint;
	private Paint 					backgroundPaint;
	private Paint 					backgroundInnerPaint;
	/**
	 * Pixels reserved below the dial: onMeasure adds them to the height, and getOval subtracts
	 * them before fitting the circle.
	 */
	private int 					mHeightExtra = 20;
	private int 					mBackgroundColor;

	/**
	 * Length of a major tick in pixels; drawBackground and drawTicks drop it to 15 at density 1.5
	 * or below, and otherwise leave it as it stands.
	 */
	float							majorTicksLength = 30;
    private Paint 					linePaint;
    private Paint 					needleScrewPaint;
    private Matrix 					matrix;
    private Path 					linePath;
    private Paint mPersistencePaint;
    private Path persistencePth;
	/**
	 * Divisor between mMaxSpeed and the needle's units: for max 100 and factor 1000 the needle
	 * spans 0 to 0.1. It is only set by setMaxSpeed, so that call must come before setSpeed and
	 * the first drawn frame.
	 */
	double								mScaleFactor;
    private LinkedList<Double> mPersistenceList;
	private boolean mIsPersistenceOn;
	
	/**
	 * init runs before setLabelTextSize so that txtPaint already exists and takes the
	 * density-scaled size; for example, 14 dp at density 2 gives 28 px. initNeedle runs last and
	 * sets mBackgroundColor to grey, after init has already copied the constructor's colour into
	 * backgroundInnerPaint.
	 */
	public SpeedometerView(Context context, boolean isPersistenceOn, int backgroundColor) 
	{
		super(context);
		mBackgroundColor = backgroundColor;
		init();
		float scale = getResources().getDisplayMetrics().density;
		setLabelTextSize(Math.round(DEFAULT_LABEL_TEXT_SIZE_DP * scale));
		mIsPersistenceOn = isPersistenceOn;
		initNeedle();
	}
	/**
	 * Builds the needle paint, the hub paint and the rotation matrix once, so that drawNeedle only
	 * has to build the path and hub shader on each frame.
	 */
	private void initNeedle() {
		
        matrix = new Matrix();

        linePaint = new Paint();
        linePaint.setColor(Color.rgb(227, 27, 35));
        linePaint.setStyle(Style.FILL_AND_STROKE);
        linePaint.setAntiAlias(true);

        needleScrewPaint = new Paint();
        needleScrewPaint.setColor(Color.BLACK);
        needleScrewPaint.setAntiAlias(true);
        
        mPersistencePaint = new Paint();
        mPersistencePaint.setColor(Color.GREEN);
        mPersistencePaint.setStyle(Style.STROKE);
        mPersistencePaint.setStrokeWidth(3);
        mPersistencePaint.setAntiAlias(true);
        
        mBackgroundColor = Color.GRAY;
        
	}
	
	/**
	 * Stores the colour in mBackgroundColor without updating any paint or calling invalidate.
	 */
	@Override
	public void setBackgroundColor(int color) {
		mBackgroundColor = color;
	}
	
	/**
	 * @return Maximum speed declared for this speedometer view
	 */
	public double getMaxSpeed() 
	{
		return mMaxSpeed;
	}
	
	/**
	 * Set max speed for this speedometer view.
	 * @param maxSpeed
	 */
	public void setMaxSpeed(double maxSpeed, String units, double scaleFactor)
	{
		// Zero or negative maxima are rejected because every angle computation divides by the
		// maximum.
		if (maxSpeed <= 0)
			throw new IllegalArgumentException("Non-positive value specified as max speed.");
		mMaxSpeed = maxSpeed;
		mUnits = units;
		mScaleFactor = scaleFactor;
		invalidate();
	}

	/**
	 * @return Current speed of this speedometer view
	 */
	public double getSpeed() 
	{
		return speed;
	}

	/**
	 * Set current speed for this speedometer view.
	 * @param speed
	 */
	public void setSpeed(Double speed, LinkedList<Double> persistenceList) 
	{
		// Negative readings pin to zero, and readings above mMaxSpeed/mScaleFactor pin to that
		// limit, which keeps the needle inside the sweep; with max 100 and factor 1, a reading of
		// 130 is stored as 100.
		if (speed < 0)
			speed = 0d;
		this.speed = (speed > mMaxSpeed/mScaleFactor) ? mMaxSpeed/mScaleFactor : speed;
		// The list is kept by reference and replaced on each call.
		mPersistenceList = persistenceList;
		invalidate();
	}

	public void setPersistence(boolean isPersistenceOn) 
	{
		mIsPersistenceOn = isPersistenceOn;
	}

	/**
	 * @return Default color of the "not-napped" part of the lineView.
	 */
	public int getDefaultColor() 
	{
		return defaultColor;
	}

	/**
	 * Set default color for this speedometer view.
	 * @param defaultColor
	 */
	public void setDefaultColor(int defaultColor)
	{
		this.defaultColor = defaultColor;
		invalidate();
	}

	/**
	 * @return Major tick step that will be used to add ticks on this speedometer.
	 */
	public double getMajorTickStep() 
	{
		return majorTickStep;
	}

	/**
	 * Set major tick step for this speedometer view.
	 * @param majorTickStep
	 */
	public void setMajorTickStep(double majorTickStep) 
	{
		if (majorTickStep <= 0)
			throw new IllegalArgumentException("Non-positive value specified as a major tick step.");
		this.majorTickStep = majorTickStep;
		invalidate();
	}

	/**
	 * @return Minor ticks value that will be used.
	 */
	public int getMinorTicks() 
	{
		return minorTicks;
	}

	/**
	 * Set minor ticks count for this speedometer view and refresh the view.
	 * @param minorTicks
	 */
	public void setMinorTicks(int minorTicks) 
	{
		// drawTicks splits each major step into minorTicks + 1 equal parts, so a value of 1 puts
		// one minor tick midway between majors.
		this.minorTicks = minorTicks;
		invalidate();
	}

	/**
	 * @return Label converter that will be used.
	 */
	public LabelConverter getLabelConverter() 
	{
		return labelConverter;
	}

	/**
	 * Set label converter for this speedometer view.
	 * @param labelConverter
	 */
	public void setLabelConverter(LabelConverter labelConverter)
	{
		this.labelConverter = labelConverter;
		invalidate();
	}

	/**
	 * Clear previously defined colored ranges for this speedometer view.
	 */
	public void clearColoredRanges() 
	{
		ranges.clear();
		invalidate();
	}

	/**
	 * Adds new colored range for this speedometer view. Throws an exception if begin is not
	 * less than end.
	 * @param begin
	 * @param end
	 */
	public void addColoredRange(double begin, double end, int color) 
	{
		if (begin < end)
		{
			// Each end is clamped to 1/32 of the maximum beyond the scale. Since 0.03125 * 160 is
			// 5 degrees, this matches the 5-degree overhang of the default-colour arc in
			// drawTicks. For max 100, a begin below -3.125 becomes -3.125 and an end above 103.125
			// becomes 103.125. The limits use mMaxSpeed at this moment, so set the maximum before
			// adding ranges.
			if (begin < -mMaxSpeed * 0.03125)
			{
				begin = -mMaxSpeed * 0.03125; //considering angle offset
			}
			if (end > mMaxSpeed * 1.03125)
			{
				end = mMaxSpeed*1.03125; //considering angle offset
			}
			ranges.add(new ColoredRange(color, begin, end));
			invalidate();
		}
		else 
		{
			throw new IllegalArgumentException("Incorrect number range specified!");
		}
	}

	/**
	 * @return Label text size in pixels.
	 */
	public int getLabelTextSize() {
		return labelTextSize;
	}

	/**
	 * Set label text size in pixels.
	 * @param textSize
	 */
	public void setLabelTextSize(int textSize) 
	{
		labelTextSize = textSize;
		// txtPaint is null until init runs; in that case the size is only stored, and init reads
		// it from the field.
		if (txtPaint != null)
		{
			txtPaint.setTextSize(textSize);
			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) 
	{
		super.onDraw(canvas);

		canvas.drawColor(Color.TRANSPARENT);
		// Later steps paint over earlier ones, so the needle lies over the ticks and the units
		// caption lies over the needle.
		drawBackground(canvas);
		drawTicks(canvas);
		drawNeedle(canvas);
		drawUnits(canvas);
	}

	private void drawUnits(Canvas canvas) {
		final RectF oval = getOval(canvas, 1f);
		final float width = oval.width();
		// The caption's baseline sits 0.425 * 0.425 of the oval width above the centre; for a 400
		// px oval that is 72.25 px up, inside the half disc. A new paint is built on each call, at
		// 1.5 times the label size.
		float radius = width * 0.425f;
		float cx = oval.centerX();
		float cy = oval.centerY() - radius * 0.425f;
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
		paint.setTextSize(labelTextSize * 1.5f);
		paint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(mUnits, cx, cy, paint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{			
		// Fits a 2:1 box into the space left after padding and mHeightExtra by cutting the height
		// to half the width or the width to twice the height. For 600 by 400 px with no padding, h
		// is 380 and doubleH is 760, which exceeds 600, so h becomes 300. The result is 600 by 320
		// once mHeightExtra is added back.
		int w = MeasureSpec.getSize(widthMeasureSpec) - (getPaddingLeft() + getPaddingRight());
		int h = MeasureSpec.getSize(heightMeasureSpec) - (getPaddingTop() + getPaddingBottom()) - mHeightExtra;

		int doubleH = h * 2;
		if (w < doubleH) 
		{
			h = w / 2;
		} 
		else 
		{
			w = doubleH;
		}			
		w = getPaddingLeft() + w + getPaddingRight();
		h = getPaddingTop() + h + getPaddingBottom() + mHeightExtra;			
		// resolveSizeAndState lets the parent's EXACTLY or AT_MOST spec override or cap the
		// desired size.
		setMeasuredDimension(resolveSizeAndState(w, widthMeasureSpec, 0), resolveSizeAndState(h, heightMeasureSpec, 0));
	}

	/**
	 * Maps a reading onto the sweep: speed over mMaxSpeed/mScaleFactor, times 160, plus 10,
	 * rounded to the nearest half degree and clamped to 10..170. With max 100 and factor 1, speed
	 * 50 gives 90. Speed 50.2 gives 90.32, and floor(180.64 + 0.5) / 2 turns that into 90.5.
	 */
	private float getAngle(double speed) {
		float angle = (float) (
				(speed / 
				 (getMaxSpeed()/mScaleFactor)) 
				* 160);
		angle = angle + 10;
		final float Half = 0.5f;
		angle = (float) Math.floor(angle * 2 + Half)/2.0f; //roundup to nearest 0.5f
		if (angle > 170)
			angle = 170;
		if (angle < 10)
			angle = 10;
		return angle;
	}
	private void drawNeedle(Canvas canvas) {
		final RectF oval = getOval(canvas, 1f);
		final float width = oval.width();
        // The tip reaches 0.425 of the oval width plus 5 px from the centre, just past the tick
        // middle radius of 0.4125 of the width used in drawTicks.
        float needleX = width * 0.425f + 5;

        linePath = new Path();
        linePath.moveTo(oval.centerX(), oval.centerY());

        float density= getResources().getDisplayMetrics().density;

		// The hub radius steps with screen density (12, 20, 30 or 40 px), and the needle's base
		// half-width rad is half of it.
		float radius;
		float rad;
		if (density <= 1.5) 
		{
			radius = 12.0f;
			rad = radius/2.0f;
		} else if (density <= 2.0f) 
		{
			radius = 20.0f;
			rad = radius/2.0f;
		} else if (density <= 3.0f) 
		{
			radius = 30.0f;
			rad = radius/2.0f;
		} 
		else 
		{
			radius = 40.0f;
			rad = radius/2.0f;
		}

        final float angle = getAngle(getSpeed());
        linePath.addCircle(oval.centerX(),oval.centerY(), radius, Path.Direction.CW);

        // The triangle is built pointing along +x, with its base running from centre + rad to
        // centre - rad in y and its tip needleX to the right; the rotation below aims it.
        linePath.lineTo(oval.centerX(), oval.centerY()+rad);

        linePath.lineTo(oval.centerX() + needleX, oval.centerY());

        linePath.lineTo(oval.centerX(), oval.centerY()-rad);

        linePath.addCircle(oval.centerX(),oval.centerY(), radius, Path.Direction.CW);
        linePath.close();
        
        // Rotating by angle + 180 turns the +x needle into the upper half: 10 becomes 190 (left
        // and slightly up), 90 becomes 270 (straight up) and 170 becomes 350. save and restore
        // keep this rotation off the units caption.
        matrix.setRotate(angle+180,oval.centerX(), oval.centerY());
        canvas.save();
        canvas.concat(matrix);
        canvas.drawPath(linePath, linePaint);
        // The hub's gradient is centred on the hub itself.
        needleScrewPaint.setShader(new RadialGradient(oval.centerX(),oval.centerY(),radius*0.75f,Color.DKGRAY,Color.BLACK,Shader.TileMode.CLAMP));
        // The hub is drawn under the same rotation, but a circle about the pivot looks the same at
        // every angle.
        canvas.drawCircle(oval.centerX(),oval.centerY(), radius*0.75f, needleScrewPaint);
        canvas.restore();
	}

	private void drawTicks(Canvas canvas) 
	{
		// Degrees per major step: for step 20 and max 100 this is 32, so majors fall at 10, 42,
		// 74, 106, 138 and 170, labelled 0 to 100; with one minor tick, minorStep is 16.
		final float step = (float) (majorTickStep / (mMaxSpeed) * 160f);
		final float minorStep = step / (minorTicks + 1);
		final RectF oval = getOval(canvas, 1f);
		float width = oval.width();
		// r is the middle radius of the ticks: majors run from r minus half the tick length to r
		// plus half, while minors run only from r outward.
		float r = width * 0.4125f;
		double majorCaption = 0;

        float density= getResources().getDisplayMetrics().density;

		if (density <= 1.5f) 
		{
			ticksPaint.setStrokeWidth(2.5f);
			colorLinePaint.setStrokeWidth(3.0f);
			majorTicksLength = 15f;
		} else if (density <= 2.0f) 
		{
			ticksPaint.setStrokeWidth(3.0f);
			colorLinePaint.setStrokeWidth(5.0f);
		} else if (density <= 3.0f) 
		{
			ticksPaint.setStrokeWidth(4.0f);
			colorLinePaint.setStrokeWidth(5.0f);
		} 
		else 
		{
			ticksPaint.setStrokeWidth(5.0f);
			colorLinePaint.setStrokeWidth(5.0f);
		}
		
		float effectiveR = r + majorTicksLength/2.0f;

		// i is the scale angle measured from the left end. Using cos(180 - i) and sin(i) places it
		// on the upper half, so i = 10 lands left of the centre and slightly above it, and i = 90
		// lands straight above. majorCaption advances with i, so each label carries its tick's
		// value.
		for (float i = 10; i <= 170; i += step, majorCaption += majorTickStep) 
		{
			canvas.drawLine(
				(float) (oval.centerX() + Math.cos(Math.toRadians(180 - i)) * (r - majorTicksLength/2.0f)), 
				(float) (oval.centerY() - Math.sin(Math.toRadians(i)) * (r - majorTicksLength/2.0f)), 
				(float) (oval.centerX() + Math.cos(Math.toRadians(180 - i)) * (effectiveR)),
				(float) (oval.centerY() - Math.sin(Math.toRadians(i)) * (effectiveR)), 
				ticksPaint);

			for (int j = 1; j <= minorTicks; ++j) 
			{
				// Stops minor ticks past the end of the scale, allowing half a minor step of
				// slack; at i = 170 with minorStep 16, j = 1 gives 186, which is above 178, so
				// nothing is drawn past the last major.
				if (i + j * minorStep >= 170 + minorStep / 2)
				{
					break;
				}
				canvas.drawLine(
					(float) (oval.centerX() + Math.cos(Math.toRadians(180 - (i + j * minorStep)))
						* (r)), (float) (oval.centerY() - Math.sin(Math
						.toRadians((i + j * minorStep))) * (r)), (float) (oval.centerX() + Math
						.cos(Math.toRadians(180 - (i + j * minorStep))) * (effectiveR)),
					(float) (oval.centerY() - Math.sin(Math.toRadians(i + j * minorStep)) * (effectiveR)), ticksPaint);
			}
			if (labelConverter != null) 
			{
				// Rotating by i + 180 puts the +x axis along the tick, so the caption point 8 px
				// beyond the tick's outer end lies on that radius; the further 90-degree turn
				// about that point lays the text along the arc.
				canvas.save();
		        canvas.rotate(i+180, oval.centerX(), oval.centerY());
		        float captionX = oval.centerX() + effectiveR + 8;
		        float captionY = oval.centerY();
		        canvas.rotate(90.0f, captionX, captionY);
                canvas.drawText(labelConverter.getLabelFor(majorCaption, mMaxSpeed), captionX, captionY, txtPaint);
		        canvas.restore();
			}
		}
        final RectF innerOval = getOval(canvas, 0.825f);

        // Draw background for the colored line
        colorLinePaint.setColor(defaultColor);
        // The default-colour arc starts at canvas angle 185 and sweeps 170 degrees, extending 5
        // degrees past each end of the 190 to 350 span the ticks occupy.
        canvas.drawArc(innerOval, 180 + 5, 170, false, colorLinePaint);

        // Draw colored part
        for (ColoredRange range : ranges) 
        {
        	colorLinePaint.setColor(range.getColor());

        	// Ranges use the same mapping as the ticks, 190 + value/mMaxSpeed * 160: for max 100,
        	// a range from 60 to 100 starts at 286 and sweeps 64 degrees. Later ranges paint over
        	// earlier ones where they overlap.
        	canvas.drawArc(innerOval, (float) (180 + 10 + range.getBegin() / mMaxSpeed * 160), (float) ((range.getEnd() - range.getBegin()) / mMaxSpeed * 160), false, colorLinePaint);
        }
    }

    private RectF getOval(Canvas canvas, float scale) 
    {
    	// Fits a circle whose upper half fills the padded area minus mHeightExtra: size is the
    	// smaller of twice the height and the width, and the centre sits size/4 below the middle
    	// of that area. For 400 by 200 px with no padding, the circle is 400 wide and centred at
    	// (200, 200). The scale argument shrinks the circle about that same centre.
    	int desiredWidth = canvas.getWidth() - getPaddingLeft() - getPaddingRight();
    	int desiredHeight = canvas.getHeight() - getPaddingTop() - getPaddingBottom() - mHeightExtra;
    	int size = Math.min(desiredHeight * 2, desiredWidth);

    	float l = desiredWidth / 2 + getPaddingLeft();
    	float t = desiredHeight / 2 + size / 4 + getPaddingTop();
    	float w2 = (size * scale) / 2f;
    	float h2 = (size * scale) / 2f;
    	return new RectF(l - w2, t - h2, l + w2, t + h2);
    }

    /**
     * Holds a colour plus begin and end values in mMaxSpeed units. addColoredRange clamps these on
     * creation; the setters here do not call invalidate, so changes made through them show on the
     * next redraw.
     */
    public static class ColoredRange 
    {
    	private int color;
    	private double begin;
    	private double end;

    	public ColoredRange(int color, double begin, double end) 
    	{
    		this.color = color;
    		this.begin = begin;
    		this.end = end;
    	}

    	public int getColor() 
    	{
    		return color;
    	}

    	public void setColor(int color) 
    	{
    		this.color = color;
    	}

    	public double getBegin() 
    	{
    		return begin;
    	}

    	public void setBegin(double begin) 
    	{
    		this.begin = begin;
    	}

    	public double getEnd() 
    	{
    		return end;
    	}

    	public void setEnd(double end) 
    	{
    		this.end = end;
    	}
    }

    private void drawBackground(Canvas canvas) 
    {
        float density= getResources().getDisplayMetrics().density;

		if (density <= 1.5f) 
		{
			// Matches the tick length drawTicks sets, which runs after this, so the band is sized
			// with the same length.
			majorTicksLength = 15f;
		}
    	float radius = 0.84f;
        final RectF oval = getOval(canvas, radius);
        // The negative inset grows the 0.84 oval by half a tick, 8 px and the label's ascent
        // height (ascent is negative). This is the reach of the captions, so the labels sit on the
        // grey band.
        float offset = -(majorTicksLength/2f + 8f - txtPaint.getFontMetrics().ascent);
        oval.inset(offset,offset);
        // useCenter true with start 180 and sweep 180 fills the upper half disc.
        canvas.drawArc(oval, 180, 180, true, backgroundPaint);

        radius = 0.75f;
        final RectF innerOval = getOval(canvas, radius);
        innerOval.offset(0f, 2f);
        canvas.drawArc(innerOval, 180, 180, true, backgroundInnerPaint);
	}

    /**
     * Returns label for the tick to be drawn on the lineView.
     */
    public static interface LabelConverter 
    {
		/**
		 * Called for each major tick with the tick's value (0, majorTickStep, 2 * majorTickStep,
		 * and so on) and mMaxSpeed; no labels are drawn while the converter is null.
		 */
		public abstract String getLabelFor(double progress, double maxProgress);
	}

	/**
	 * Initializes paints.
	 */
	private void init() 
	{
		// Outside the layout editor, the view is drawn in a software layer.
		if (!isInEditMode())
		{
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		
        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setStyle(Style.FILL);
        backgroundPaint.setColor(Color.rgb(127, 127, 127));
        
        backgroundInnerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundInnerPaint.setStyle(Style.FILL);
        // Takes the colour passed to the constructor; later changes to mBackgroundColor do not
        // reach this paint.
        backgroundInnerPaint.setColor(mBackgroundColor);

        txtPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        txtPaint.setColor(Color.WHITE);
        txtPaint.setTextSize(labelTextSize);
		txtPaint.setTextAlign(Paint.Align.CENTER);

		ticksPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		ticksPaint.setStrokeWidth(3.0f);
		ticksPaint.setStyle(Paint.Style.STROKE);
		ticksPaint.setColor(defaultColor);

		colorLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		colorLinePaint.setStyle(Paint.Style.STROKE);
		colorLinePaint.setStrokeWidth(5.0f);
		colorLinePaint.setColor(defaultColor);
	
        needlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        needlePaint.setStrokeWidth(5);
        needlePaint.setStyle(Paint.Style.STROKE);
        needlePaint.setColor(Color.YELLOW);
	}
}
