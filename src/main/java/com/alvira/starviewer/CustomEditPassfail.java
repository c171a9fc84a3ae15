/*
 * Compound view for editing one limit as a mantissa of up to 999.9 plus a units spinner whose
 * positions step the power of ten by 3. setLimit must run before getLimit, since it is what finds
 * the child views. It splits the value into mantissa and exponent, fills the spinner and adds
 * listeners that keep the text field and the seek bar in step. getLimit then rebuilds the value
 * from the seek bar progress, in tenths, and the spinner position.
 */
package com.alvira.starviewer;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Locale;

public class CustomEditPassfail extends LinearLayout {

    private TextView mTextViewTitle;

    private EditText mEditText;
	Spinner mSpinner;
    private SeekBar mSeekBar;
    private float mLimit;
	private int mCurrentUnitsIndex=0;
    public CustomEditPassfail(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.custom_edit_passfail, this);
    }

    public float getLimit() {
		// Position 0 is exponent 9 and each later position is 3 lower; progress counts tenths,
		// hence the extra minus 1. Position 3 with progress 125 gives 125 × 10^-1 = 12.5.
		int currExp = 9 - mSpinner.getSelectedItemPosition()*3;
		mLimit = (float)(mSeekBar.getProgress()*Math.pow(10, currExp-1));
        return mLimit;
    }

    public void setLimit(String title, float limit, String unitsStr) {

		mLimit = limit;
        mTextViewTitle = findViewById(R.id.txtLimitTitle);
        mTextViewTitle.setText(title);
        mEditText = findViewById(R.id.editTextPassFail);
        mEditText.setText(String.valueOf(mLimit));
        mSeekBar = findViewById(R.id.seekBarPassFail);
		mSpinner=findViewById(R.id.unitsSpinner);

		// For 12500, log10 is 4.1, which floors to 4; 4 % 3 is 1, so num = 12500 × 10^-3 = 12.5
		// and currentExp = 3.
		int numOfZeros=(int)Math.floor(Math.log10(Math.abs(limit)));
		int divBy3=numOfZeros%3;
		// Java's % keeps the dividend's sign: for 0.0047 numOfZeros is -3, giving remainder 0 and
		// 4.7 × 10^-3, while -4 gives -1, which becomes 2, so the exponent drops to -6.
		if (divBy3<0)
			divBy3=divBy3+3;
		// scale the limit to a mantissa and an exponent that is a multiple of 3
		double num=limit*(Math.pow(10,(-numOfZeros+divBy3)));
		int currentExp=numOfZeros-divBy3;

		// The spinner covers exponents -12 to 9; any other exponent becomes 0, but num is not
		// scaled again.
		if (currentExp<=9 && currentExp>=-12) {
		}
		else
		{ //number is too small or too big, set defaults
			currentExp=0;
		}
		// A negative limit gives a negative num because log10 used the absolute value, so it is
		// replaced by the largest mantissa.
		if (num>999.9 || num < 0) { //number is too small or too big, set defaults
			num=999.9;
		}

		String [] strArray=getResources().getStringArray(R.array.units_array);
		for (int j=0;j<strArray.length;j++)
		{
			strArray[j]+=unitsStr;
		}

		ArrayAdapter<String> arrayAdapter;
		arrayAdapter = new ArrayAdapter<String>(getContext(),
				android.R.layout.simple_spinner_dropdown_item, strArray);
		mSpinner.setAdapter(arrayAdapter);
		// Exponent 9 maps to position 0 and -12 to position 7.
		mSpinner.setSelection((9-currentExp)/3);



		//populate edit text and seekbar with the scaled limit, in the form that the text watcher
		//parses whatever the locale, and rounded to the tenth that the text shows
		mEditText.setText(String.format(Locale.US, "%.1f", num));
		// Progress is in tenths: 12.5 becomes 125.
		mSeekBar.setProgress((int) Math.round(10*num));

		mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				// Updated only by this listener, so it stays 0 until the spinner reports a
				// selection; getLimit reads the spinner directly instead.
				mCurrentUnitsIndex=i;

			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});

		mEditText.addTextChangedListener(new TextWatcher() {
			String mStr;

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Keeps the text from before each edit so that rejected input can be put back.
				mStr=s.toString();
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				try {

					String str = s.toString();
					if (!str.equals("")) {
						double dVal = Double.parseDouble(str);
						// A value above 999.9 puts the old text back, which runs the watcher again
						// with that text.
						if (dVal > 999.9)
							mEditText.setText(mStr);
					}
				}
				catch(Exception e)
				{
					Util.log("TextWatcher. onTextChanged. exception:" + e.getMessage());
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				try {

					String str=s.toString();
					if (!str.equals("")) {
						double dVal = Double.parseDouble(str);
						// Only values in (0, 999.9] move the seek bar, cut down to whole tenths
						// (12.57 gives 125); an empty field sets it to 0, and text that will not
						// parse, such as "-", is undone in the catch.
						if (dVal <= 999.9 && dVal > 0) {
							mSeekBar.setProgress((int) (dVal * 10));
						}
					}
					else
					{
						mSeekBar.setProgress(0);
					}
				}
				catch (Exception e)
				{
					mEditText.setText(mStr);
					Util.log("TextWatcher. afterTextChanged. exception:" + e.getMessage());

				}
			}
		});

        // mirror seekbar changes made by the user into the edit text
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only changes made by the user are written to the text, so setProgress calls from
				// the text watcher do not loop back; progress 125 becomes "12.5".
				if (fromUser){
					mEditText.setText(Double.toString(progress/10.0));
					return;
				}

			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});

	}

    public int getCurrentUnitsIndex(){
    	return mCurrentUnitsIndex;
    }
}
