/*
 * Draws a round target with crosshair axes and tick marks, scaled so that its radius spans the
 * outer distance in millimetres. It then plots the current beam position as a cross and, when a
 * size is known, as a filled disc of the beam's diameter. onMeasure reserves a square area and
 * stores the final size in mWidth and mHeight, which onDraw uses to work out the scale on each
 * pass. setPosition updates the millimetre values and triggers a redraw. In landscape the view
 * also prints X, Y and size values at its left side.
 */
package com.alvira.starviewer;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.view.View;

public class PositionView extends View {
    int mWidth;
    int mHeight;
    Rect mScaleBounds = new Rect();
    /**
     * Initialised after super(context) and before the constructor body, so the paint setup there
     * can already scale by it.
     */
    float mDensity = getResources().getDisplayMetrics().density;
    /**
     * Millimetres that the circle's radius stands for; only its integer part is used for both the
     * scale and the label.
     */
    double mPosOuterDistanceX;
    double mPosOuterDistanceY;

    private Paint mLinePaint = new Paint();
    private Paint mSizePaint;
    private Paint mScalePaint;
    private Paint cursorPaint; // paint for the position cursor
    private Paint mXySizePaint;

    private float mX; // current position [mm] x-axis
    private float mY; // current position [mm] y-axis
    /**
     * Positive infinity in all three of these fields means no in-range reading has arrived yet;
     * onDraw tests for it before drawing the beam disc and the text values.
     */
    private float mSize; // current beam size [mm]

    public PositionView(Context context, double PosOuterDistanceX, double PosOuterDistanceY) {
        super(context);

        mLinePaint.setColor(Color.BLACK);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setAntiAlias(true);
        // Thicker stroke on screens with a density of 2 or more.
        mLinePaint.setStrokeWidth(mDensity < 2 ? 2 : 4);

        mSizePaint = new Paint();
        mSizePaint.setColor(Color.GREEN);
        mSizePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mSizePaint.setAntiAlias(true);
        mSizePaint.setStrokeWidth(4);

        mScalePaint = new Paint();
        mScalePaint.setColor(Color.WHITE);
        mScalePaint.setAntiAlias(true);
        mScalePaint.setTextSize(18 * mDensity);

        mXySizePaint = new Paint(); // painting for the X-Y-Size texts
        mXySizePaint.setColor(Color.GREEN);
        mXySizePaint.setAntiAlias(true);
        mXySizePaint.setTextSize(22 * mDensity);

        cursorPaint = new Paint();  //  Set up paint for drawing the actual position
        cursorPaint.setColor(Color.WHITE);
        cursorPaint.setStyle(Paint.Style.STROKE);
        cursorPaint.setAntiAlias(true);
        cursorPaint.setStrokeWidth(mDensity < 2 ? 2 : 4);

        mSize = Float.POSITIVE_INFINITY;
        mY = Float.POSITIVE_INFINITY;
        mX = Float.POSITIVE_INFINITY;

        mPosOuterDistanceX = PosOuterDistanceX;
        mPosOuterDistanceY = PosOuterDistanceY;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Usable space excludes padding on both sides.
        int widthSize = MeasureSpec.getSize(widthMeasureSpec) - (getPaddingLeft() + getPaddingRight());
        int heightSize = MeasureSpec.getSize(heightMeasureSpec) - (getPaddingTop() + getPaddingBottom());

        Util.log("PositionView. onMeasure. #1. width=" +  widthSize + ", height=" + heightSize);
        // The smaller usable side; for example, 600 x 400 usable gives a 400 px square.
        int drawSize = (widthSize < heightSize) ? widthSize : heightSize; // side of the square drawing space

        int widthRoot; // width of the needed drawing space
        // resolveSizeAndState fits the padded square into the parent's spec: an EXACTLY spec
        // forces the spec size, and AT_MOST caps it.
        widthRoot = resolveSizeAndState(getPaddingLeft() + drawSize + getPaddingRight(), widthMeasureSpec, 0);

        int heightRoot; // height of the needed drawing space
        heightRoot = resolveSizeAndState(drawSize + getPaddingTop() + getPaddingBottom(), heightMeasureSpec, 0);

        Util.log("PositionView. onMeasure. #2. width=" +  widthRoot + ", height=" + heightRoot);

        // Stored because onDraw derives its drawing area from these values rather than from
        // getWidth and getHeight.
        mWidth = widthRoot;
        mHeight = heightRoot;

        setMeasuredDimension(widthRoot, heightRoot);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.TRANSPARENT);

        int width;
        int height;

        width = mWidth - getPaddingLeft() - getPaddingRight();
        height = mHeight - getPaddingTop() - getPaddingBottom();

        String s;
        int scaleHeight;
        int scaleWidth;
        // The label is the outer distance truncated to an int; its text bounds set the margin kept
        // for it beside the circle.
        s = String.valueOf((int)mPosOuterDistanceX);
        mScalePaint.getTextBounds(s, 0, s.length(), mScaleBounds);
        scaleHeight = mScaleBounds.height();
        scaleWidth = mScaleBounds.width();

        Util.log("PositionView. onDraw. width=" + width + ", height=" + height );
        // draw main circle
        int currentCircleDiameter;
        // After the halving below, this holds the radius in pixels. Example: 400 x 400 content
        // with a 30 px label gives 400 - 15 = 385, which is 355 in portrait and 177 after halving.
        currentCircleDiameter = (height > width ? width : height) - scaleWidth/2;
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Portrait orientation: leave room for the scale text
            currentCircleDiameter -= scaleWidth;
        }
        currentCircleDiameter /= 2;
        // Integer division happens before the padding offset is added.
        float centerX = width / 2 + getPaddingLeft();
        float centerY = height / 2 + getPaddingTop();
        canvas.drawCircle(centerX, centerY, currentCircleDiameter, mLinePaint);
        // With a 177 px radius and an outer distance of 10 mm, one millimetre is 17.7 px.
        float pixPerMm = (float) currentCircleDiameter / (int)mPosOuterDistanceX; // number of pixel for one mm


        // draw lateral lines
        canvas.drawLine(centerX, centerY - currentCircleDiameter, centerX, centerY + currentCircleDiameter, mLinePaint);
        canvas.drawLine(centerX - currentCircleDiameter, centerY, centerX + currentCircleDiameter, centerY, mLinePaint);

        // draw small marks on big lines (every quarter of the radius)
        for (int i = 1; i < 8; i++) {
            // Ticks step by a quarter of the radius from the left and top edges, so i from 1 to 7
            // places seven 20 px ticks across the diameter, with i = 4 on the centre.
            canvas.drawLine(centerX - currentCircleDiameter + i * (currentCircleDiameter / 4.0f), centerY - 10, centerX - currentCircleDiameter + i * (currentCircleDiameter / 4.0f), centerY + 10, mLinePaint);
            canvas.drawLine(centerX - 10, centerY - currentCircleDiameter + i * (currentCircleDiameter / 4.0f), centerX + 10, centerY - currentCircleDiameter + i * (currentCircleDiameter / 4.0f), mLinePaint);

        }
        mScalePaint.setTextAlign(Paint.Align.LEFT);
        // The label sits 3 px right of the circle on the horizontal axis, lowered by half its text
        // height to centre it vertically.
        canvas.drawText(String.valueOf((int)mPosOuterDistanceX), centerX + currentCircleDiameter + 3, centerY + scaleHeight/2, mScalePaint);



        // draw current position
        if(mSize != Float.POSITIVE_INFINITY) {
            Path beamSize = new Path();
            beamSize.moveTo(centerX, centerY);
            // Y is negated because canvas y grows downward, and the radius is half the beam size.
            // For example, mX = 2, mY = 1 at 17.7 px/mm centres the disc at (cx + 35.4, cy -
            // 17.7).
            beamSize.addCircle(centerX + (mX)*pixPerMm, centerY - (mY)*pixPerMm, mSize*pixPerMm/2, Path.Direction.CW);
            beamSize.close();
            canvas.drawPath(beamSize, mSizePaint);
            // The cross is black so it shows against the green disc, and white when no disc is
            // drawn.
            cursorPaint.setColor(Color.BLACK);
        } else
            cursorPaint.setColor(Color.WHITE);

        Path cursor = new Path();
        // Half the arm length in px; for example, density 1.5 gives 15 and density 3 gives 36.
        int lineLenHalf = (int)(mDensity * (mDensity < 2 ? 10 : 12));
        cursor.moveTo(centerX + (mX)*pixPerMm - lineLenHalf, centerY - (mY)*pixPerMm);
        cursor.lineTo(centerX + (mX)*pixPerMm + lineLenHalf, centerY - (mY)*pixPerMm);
        cursor.moveTo(centerX + (mX)*pixPerMm, centerY - (mY)*pixPerMm - lineLenHalf);
        cursor.lineTo(centerX + (mX)*pixPerMm, centerY - (mY)*pixPerMm + lineLenHalf);
        cursor.close();
        canvas.drawPath(cursor, cursorPaint);

        String otherTxt;
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Rect shortBounds = new Rect();
            Rect longBounds = new Rect();
            mXySizePaint.setTextAlign(Paint.Align.LEFT);
            mXySizePaint.getTextBounds("Size: ", 0, "Size: ".length(), shortBounds);
            mXySizePaint.setTextAlign(Paint.Align.RIGHT);
            // The bounds of a sample wide value fix where the right-aligned value column ends
            // (xValueStart).
            mXySizePaint.getTextBounds("99.99mm", 0, "99.99mm".length(), longBounds);

            int ySpace;
            int sizeSpace;
            float density = getResources().getDisplayMetrics().density;
            if(density < 2) {
                ySpace = 5;
                sizeSpace = 10;
            } else {
                ySpace = 20;
                sizeSpace = 40;

            }

            float xStart = density < 2 ? 10 : 20;
            float xValueStart = xStart + shortBounds.width() + longBounds.width() + 10;
            // Rows start one fifth of the way down; for example, mHeight 500 puts X at 100 and Y
            // one text height plus ySpace lower.
            int xStartCoord = mHeight/5;
            int yStartCoord = xStartCoord + shortBounds.height() + ySpace;
            // The size row sits two text heights plus sizeSpace below the X row.
            int sizeStartCoord = xStartCoord + 2 * shortBounds.height() + sizeSpace;
            mXySizePaint.setTextAlign(Paint.Align.LEFT);

            canvas.drawText("X: ", xStart, xStartCoord, mXySizePaint);
            canvas.drawText("Y: ", xStart, yStartCoord, mXySizePaint);
            canvas.drawText("Size: ", xStart, sizeStartCoord, mXySizePaint);

            mXySizePaint.setTextAlign(Paint.Align.RIGHT);

            // An infinite value means no reading yet and is shown as "---".
            if(Double.isInfinite(mX))
                otherTxt = "---";
            else
                otherTxt = String.valueOf(mX) + "mm";


            canvas.drawText(otherTxt, xValueStart, xStartCoord, mXySizePaint);

            if(Double.isInfinite(mY))
                otherTxt = "---";
            else
                otherTxt = String.valueOf(mY) + "mm";
            canvas.drawText(otherTxt, xValueStart, yStartCoord, mXySizePaint);
            if(Double.isInfinite(mSize))
                otherTxt = "---";
            else
                otherTxt = String.valueOf(mSize) + "mm";
            canvas.drawText(otherTxt, xValueStart, sizeStartCoord, mXySizePaint);
        }


    }

    public void setPosition(boolean isInRange, float posX, float posY, float beamSize) {

        // Out-of-range readings keep the last position on screen, but the view is still
        // invalidated so a redraw is scheduled either way.
        if(isInRange) {
            mX = posX;
            mY = posY;
            mSize = beamSize;
        }
        invalidate();
    }
}
