/*
 * Shows a quiz results dialog and finishes the host activity when that dialog is dismissed. The
 * dialog gives counts of correct, incorrect and skipped answers and the percentage correct.
 * newInstance stores the title and counts as fragment arguments, and onCreateDialog builds an
 * alert dialog around the results layout. onStart reads the arguments back and fills the labels.
 */
package com.fenlerel.msdict.viewer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

public class TestResultsDialogFragment extends DialogFragment {


    /**
     * The keys written here must match the ones onStart reads. A null title leaves the dialog's
     * default title in place.
     */
    public static TestResultsDialogFragment newInstance(String title, int answerCount, int correctCount, int incorrectCount) {
        TestResultsDialogFragment frag = new TestResultsDialogFragment();
        Bundle args = new Bundle();
        args.putString("TITLE", title);
        args.putInt("QUESTIONS", answerCount);
        args.putInt("CORRECT", correctCount);
        args.putInt("INCORRECT", incorrectCount);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = MSDictApp.getThemedContext(getActivity());
        return new AlertDialog.Builder(context)
                .setTitle(R.string.test_results_dialog_title)
                .setView(View.inflate(context, R.layout.test_results_fragment, null))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    @Override
    public void onStart() {
        // The base onStart shows the dialog, so its content views exist before the labels are
        // looked up below.
        super.onStart();

        Bundle parms = getArguments();

        AlertDialog thisDialog = ((AlertDialog) getDialog());


        if(parms.getString("TITLE") != null)
            thisDialog.setTitle(parms.getString("TITLE"));

        int totalQuestions = parms.getInt("QUESTIONS");
        int correctAns = parms.getInt("CORRECT");
        int incorrectAns = parms.getInt("INCORRECT");

        TextView correctLabel = (TextView)thisDialog.findViewById(R.id.answers_correct_lbl);
        correctLabel.setText(String.format(getActivity().getResources().getString(R.string.flashcards_answers_correct), correctAns, totalQuestions));

        TextView incorrectLabel = (TextView)thisDialog.findViewById(R.id.answers_incorrect_lbl);
        incorrectLabel.setText(String.format(getActivity().getResources().getString(R.string.flashcards_answers_incorrect), incorrectAns, totalQuestions));

        TextView skippedLabel = (TextView)thisDialog.findViewById(R.id.answers_skipped_lbl);
        // Skipped is derived, not passed in: with 10 questions, 6 correct and 3 incorrect, this
        // label shows 1 of 10.
        skippedLabel.setText(String.format(getActivity().getResources().getString(R.string.flashcards_answers_skipped), totalQuestions - correctAns - incorrectAns, totalQuestions));

        TextView percentLabel = (TextView)thisDialog.findViewById(R.id.answers_percent_lbl);
        // With zero questions the percentage is 0 and no division takes place; 6 correct out of 10
        // gives 60.0.
        float percent = totalQuestions > 0 ? (float)100 * correctAns / totalQuestions : 0;
        percentLabel.setText(String.format(getActivity().getResources().getString(R.string.flashcards_answers_percent), percent));

        // Finish the activity once the results dialog is dismissed, after the fragment's own
        // dismiss handling. A dismiss from a torn-down view (a turn of the screen) arrives after
        // the fragment has left its activity and finishes nothing.
        DialogInterface.OnDismissListener listener = new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface arg0)
            {
                TestResultsDialogFragment.this.onDismiss(arg0);
                if (getActivity() != null)
                    getActivity().finish();
            }
        };

        // A dialog holds one dismiss listener, so this one replaces the one it had, which is why
        // the handler forwards to onDismiss.
        getDialog().setOnDismissListener(listener);
    }
}
