package com.fenlerel.msdict.viewer.views;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The search field of the main window: the dictionary's language, the query text, a clear
 * button and a camera button. Every change of the text is reported to the QueryTextListener, and
 * the keyboard's action or enter key submits it.
 */
public class SearchView extends LinearLayout {

    public interface QueryTextListener {
        boolean onQueryTextSubmit(String query);

        boolean onQueryTextChange(String query);
    }

    public interface CloseListener {
        /**
         * Returns true when the listener handled the close; otherwise the text is cleared.
         */
        boolean onClose();
    }

    final TextView languageView;
    final EditText queryView;
    final ImageButton closeButton;
    final ImageButton cameraButton;

    QueryTextListener queryTextListener;
    CloseListener closeListener;
    Activity searchActivity;

    public SearchView(Context context) {
        this(context, null);
    }

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
                getResources().getDisplayMetrics());

        languageView = new TextView(context);
        languageView.setPadding(padding, 0, padding, 0);
        languageView.setVisibility(GONE);
        addView(languageView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        queryView = new EditText(context);
        queryView.setSingleLine(true);
        queryView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        addView(queryView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        closeButton = new ImageButton(context);
        closeButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        closeButton.setBackgroundDrawable(null);
        closeButton.setVisibility(GONE);
        addView(closeButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        cameraButton = new ImageButton(context);
        cameraButton.setImageResource(android.R.drawable.ic_menu_camera);
        cameraButton.setBackgroundDrawable(null);
        cameraButton.setVisibility(GONE);
        addView(cameraButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        queryView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                closeButton.setVisibility(s.length() > 0 ? VISIBLE : GONE);
                if (queryTextListener != null)
                    queryTextListener.onQueryTextChange(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        queryView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The enter key reports both its down and up events; only one submit is sent.
                if (event != null && event.getAction() != KeyEvent.ACTION_DOWN)
                    return true;
                submit();
                return true;
            }
        });

        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (closeListener == null || !closeListener.onClose())
                    setQuery("", false);
            }
        });
    }

    void submit() {
        if (searchActivity != null) {
            InputMethodManager imm = (InputMethodManager) searchActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(queryView.getWindowToken(), 0);
        }
        if (queryTextListener != null)
            queryTextListener.onQueryTextSubmit(getQuery().toString());
    }

    /**
     * The activity whose keyboard is hidden when a query is submitted.
     */
    public void setSearchActivity(Activity activity) {
        this.searchActivity = activity;
    }

    public void setImeOptions(int imeOptions) {
        queryView.setImeOptions(imeOptions);
    }

    public void setQueryHint(CharSequence hint) {
        queryView.setHint(hint);
    }

    /**
     * Shows the language (the dictionary's description) before the query; null hides it.
     */
    public void setLanguage(String language) {
        languageView.setText(language);
        languageView.setVisibility(language == null || language.length() == 0 ? GONE : VISIBLE);
    }

    public void setOnCloseListener(CloseListener listener) {
        this.closeListener = listener;
    }

    public void setOnQueryTextListener(QueryTextListener listener) {
        this.queryTextListener = listener;
    }

    /**
     * The camera button is shown while a listener is set.
     */
    public void setOnCameraClickListener(OnClickListener listener) {
        cameraButton.setOnClickListener(listener);
        cameraButton.setVisibility(listener != null ? VISIBLE : GONE);
    }

    public CharSequence getQuery() {
        return queryView.getText();
    }

    /**
     * Replaces the query text (reported as a change) with the cursor at its end, and submits it
     * when submit is set.
     */
    public void setQuery(CharSequence query, boolean submit) {
        queryView.setText(query);
        if (query != null)
            queryView.setSelection(queryView.length());
        if (submit && query != null && query.length() > 0)
            submit();
    }
}
