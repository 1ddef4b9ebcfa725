/*
 * Shows a retained, untitled dialog with a message and either a determinate progress bar or an
 * indeterminate wheel. Progress arrives through the LoadingProgressListener methods. Each one
 * returns at once when the fragment has no activity, posts its work through Threading, and checks
 * the activity again when that work runs. The goal decides the widget: a goal above zero shows the
 * bar with that maximum, and otherwise the wheel is shown. The message and goal are kept in
 * fields, so values set before the view exists are applied in onCreateView, while progress values
 * set then are dropped.
 */
package com.dorvotro.view.widgets;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorvotro.R;
import com.dorvotro.utils.LoadingProgressListener;
import com.dorvotro.utils.Threading;

public class ProgressDialogueFragment extends DialogFragment implements View.OnLongClickListener,  LoadingProgressListener {

    private ProgressBar mBar;
    private ProgressBar mWheel;
    private TextView mMessageTextView;
    private String mMessage;
    private boolean mIsBar = false;
    private int mGoal = 0;
    private DialogInterface.OnKeyListener mKeyListener;


    public ProgressDialogueFragment() {
    }

    /**
     * Stores the message in the arguments bundle under "message", which onCreate reads back.
     */
    public static ProgressDialogueFragment newInstance(String message) {
        ProgressDialogueFragment fragment = new ProgressDialogueFragment();
        Bundle bundle = new Bundle();
        bundle.putString("message", message);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Only records the listener; it is attached to the dialog in onCreateView, so a listener set
     * after that stays unattached until the view is created again.
     */
    public void setOnKeyListenerWhenReady(DialogInterface.OnKeyListener listener) {
        mKeyListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NO_TITLE, DialogFragment.STYLE_NORMAL);

        // Keeps this instance and its fields across configuration changes while its views are
        // rebuilt.
        setRetainInstance(true);

        // With no arguments, such as after the bare constructor, mMessage stays null and the
        // layout's own text is left as it is.
        if (getArguments() != null) {
            mMessage = getArguments().getString("message");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.fragment_progress_dialogue, container, false);

        TextView textView = (TextView) view.findViewById(R.id.fragment_progress_dialogue_textview_message);

        mMessageTextView = textView;

        if (mMessage != null) {
            textView.setText(mMessage);
        }

        mBar = (ProgressBar) view.findViewById(R.id.fragment_progress_dialog_progressbar);

        mWheel = (ProgressBar) view.findViewById(R.id.fragment_progress_dialog_progress_wheel);

        // Applies a goal recorded before the view existed: for example, setGoal(50) before
        // onCreateView shows the bar with a maximum of 50.
        if (mIsBar) {
            showBar();
            mBar.setMax(mGoal);
        } else {
            hideBar();
        }

        view.setOnLongClickListener(this);

        getDialog().setOnKeyListener(mKeyListener);

        return view;
    }

    @Override
    public void onDestroyView() {
        // Clear the dismiss message so the retained dialog is not dismissed along with its view
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }

        super.onDestroyView();
    }

    /**
     * Safe to call before the view exists, because mMessage is kept and set on the text view in
     * onCreateView.
     */
    public void setMessage(final String message) {
        mMessage = message;

        if (mMessageTextView != null) {
            mMessageTextView.setText(message);
        }
    }


    @Override
    public void setAction(final int messageId, final int goal)
    {
      // Posts one task that sets the message from the string resource, resets progress to zero and
      // applies the goal, in that order.
      if (getActivity() == null)
      {
        return;
      }
        Threading.postToMainIfNeeded(new Runnable() {
            @Override
            public void run() {
                // Checked again because the fragment can lose its activity between posting and
                // running.
                if (getActivity() == null)
                {
                  return;
                }

                setMessage(getText(messageId).toString());
                setProgress(0);
                setGoalFromMainThread(goal);
            }
        });
    }

    @Override
    public void setProgress(final int value)
    {
      if (getActivity() == null)
      {
        return;
      }

        Threading.postToMain(new Runnable() {
            @Override
            public void run() {
              if (getActivity() == null)
              {
                return;
              }

                // Before onCreateView mBar is null, and the value is dropped rather than stored
                // for later.
                if (mBar != null) {
                    mBar.setProgress(value);
                }
            }
        });
    }

    @Override
    public void incrementProgress(int incrementBy)
    {
      if (getActivity() == null)
      {
        return;
      }

        final int pc = incrementBy;

        Threading.postToMain(new Runnable() {
            @Override
            public void run() {
              if (getActivity() == null)
              {
                return;
              }

                if (mBar != null) {
                    // ProgressBar keeps the result between zero and the current maximum.
                    mBar.incrementProgressBy(pc);
                }
             }
        });
    }

    @Override
    public void completeProgress()
    {
      if (getActivity() == null)
      {
        return;
      }

        Threading.postToMain(new Runnable() {
            @Override
            public void run() {
              if (getActivity() == null)
              {
                return;
              }

                if (mBar != null) {
                    // Fills the bar to whatever maximum the last goal set; with a goal of zero the
                    // maximum is zero and the wheel is showing anyway.
                    mBar.setProgress(mBar.getMax());
                }
            }
        });
    }

    @Override
    public void setGoal(final int goal)
    {
      if (getActivity() == null)
      {
        return;
      }

        Threading.postToMain(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null)
                {
                  return;
                }

                setGoalFromMainThread(goal);
            }
        });
    }

    private void hideBar(){
        mBar.setVisibility(View.GONE);
        mWheel.setVisibility(View.VISIBLE);
    }

    private void showBar(){
        mBar.setVisibility(View.VISIBLE);
        mWheel.setVisibility(View.GONE);
    }

    @Override
    public boolean onLongClick(View v) {
        return false;
    }

    /**
     * Records the goal even without views so onCreateView can apply it; a goal of 0 gives mIsBar
     * false, the wheel and a maximum of 0.
     */
    private void setGoalFromMainThread(int goal)
    {
        mIsBar = goal > 0;
        mGoal = goal;

        if (mBar == null || mWheel == null)
        {
            return;
        }

        if (goal > 0)
        {
            showBar();
        }
        else
        {
            hideBar();
        }

        mBar.setMax(goal);
    }
}
