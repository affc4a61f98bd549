/*
 * Shows a popup text entry screen set up from the launching intent's extras, and reports to
 * xtSystem as the user types. Every edit is forwarded through xtTextInputUpdateText, and focus
 * changes from onResume and onPause go through xtTextInputUpdateIsFocused. The session ends with a
 * result code sent to xtTextInputOver from a submit, a tap on the background or onDestroy. The
 * mIsFinished flag lets onDestroy skip its cancel report when an earlier path has already ended
 * the session.
 */
package io.bravaria;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import io.bravaria.tradetown.R;

public class xtTextInputActivity extends Activity {

    public final static String EXTRAS_PARAM_TITLE                = "EXTRAS_PARAM_TITLE";
    public final static String EXTRAS_PARAM_HINT                 = "EXTRAS_PARAM_HINT";
    public final static String EXTRAS_PARAM_INITIAL_TEXT         = "EXTRAS_PARAM_INITIAL_TEXT";
    public final static String EXTRAS_PARAM_ALLOW_AUTO_CORRECT   = "EXTRAS_PARAM_ALLOW_AUTO_CORRECT";
    public final static String EXTRAS_PARAM_MAX_LENGTH           = "EXTRAS_PARAM_MAX_LENGTH";


    /**
     * Result codes passed to xtTextInputOver: a tap on the background ends with 0, a submit with
     * 1, and a destroy with no earlier ending with 2.
     */
    private static final int INPUT_RESULT_ENDED            = 0;
    private static final int INPUT_RESULT_ENDED_WITH_SUBMIT= 1;
    private static final int INPUT_RESULT_CANCEL           = 2;

    /**
     * Set to true by whichever path reports the end first; submitTextInput and onDestroy check it
     * before reporting.
     */
    private boolean mIsFinished = false;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();

        setTitle(extras.getString(EXTRAS_PARAM_TITLE));
        setContentView(R.layout.activity_text_input);

        // make sure the keyboard is opened by default when showing the popup
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        // don't close the popup when touching outside of it
        setFinishOnTouchOutside(false);

        TextView aEditInput = findViewById(R.id.TextInputEdit);
        aEditInput.setHint(            extras.getString(EXTRAS_PARAM_HINT));
        aEditInput.append(             extras.getString(EXTRAS_PARAM_INITIAL_TEXT));
        // Bundle.getInt returns 0 when the extra is missing, and a LengthFilter of 0 accepts no
        // characters.
        aEditInput.setFilters(         new InputFilter[] { new InputFilter.LengthFilter(extras.getInt(EXTRAS_PARAM_MAX_LENGTH)) });


        // Without auto-correct, the visible-password variation keeps the text readable but stops
        // the keyboard from offering suggestions.
        if (extras.getBoolean(EXTRAS_PARAM_ALLOW_AUTO_CORRECT))
        {
            aEditInput.setInputType(   InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
        }
        else
        {
            aEditInput.setInputType(   InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        }
        aEditInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int keyCode, KeyEvent event) {
                // The IME Done action arrives with a null event, so the null check lets either it
                // or a hardware Enter key submit. Returning true consumes the action.
                if (keyCode == EditorInfo.IME_ACTION_DONE || (event!=null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    submitTextInput(v.getText().toString());
                    return true;
                }
                return false;
            }
        });
        // The watcher is added after the initial text is appended, so that text is not reported as
        // an edit.
        aEditInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                xtSystem.xtTextInputUpdateText(s.toString());
            }
        });

        View aBackgroundView = findViewById(R.id.BackgroundInputPad);
        aBackgroundView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only lifting the finger ends input. Down events return true so that the later up
                // event still reaches this listener, while other actions such as moves return
                // false.
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_POINTER_UP) {
                    mIsFinished = true;
                    xtSystem.xtTextInputOver(INPUT_RESULT_ENDED);
                    finish();
                } else if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_POINTER_DOWN) {
                } else {
                    return false;
                }
                return true;
            }
        });

    }

    private void submitTextInput(String s)
    {
        if (!mIsFinished) {
            mIsFinished = true;
            // The final text is sent before the result code, so the receiver already holds it when
            // the session ends.
            xtSystem.xtTextInputUpdateText(s);
            xtSystem.xtTextInputOver(INPUT_RESULT_ENDED_WITH_SUBMIT);
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Reached when the screen closes with no submit or background tap, for example with the
        // back button, which is reported as a cancel.
        if (!mIsFinished) {
            mIsFinished = true;
            xtSystem.xtTextInputOver(INPUT_RESULT_CANCEL);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        xtSystem.xtTextInputUpdateIsFocused(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        xtSystem.xtTextInputUpdateIsFocused(false);
    }

}
