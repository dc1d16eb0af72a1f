package com.mivelin.redsobase.activity;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.mivelin.redsobase.app.BaseApp;
import com.mivelin.redsobase.util.network.ServerTaskManager;

/**
 * Base of the app's fragments. The loading indicator is the host activity's, so a fragment shows
 * the same dialog as its screen.
 */
public class BaseFragment extends Fragment {
    protected ServerTaskManager stm = new ServerTaskManager();

    /**
     * Does nothing when the fragment is detached or its host is not a BaseFragmentActivity.
     */
    public void showLoading() {
        if (getActivity() instanceof BaseFragmentActivity) {
            ((BaseFragmentActivity) getActivity()).showLoading();
        }
    }

    public void hideLoading() {
        if (getActivity() instanceof BaseFragmentActivity) {
            ((BaseFragmentActivity) getActivity()).hideLoading();
        }
    }

    /**
     * Hides the soft keyboard of the view that has focus in the host activity, if any.
     */
    public void hideKB() {
        View focus = getActivity() == null ? null : getActivity().getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /**
     * A short toast. It uses the application context, so it also works once the fragment has been
     * detached.
     */
    public void showMsg(String msg) {
        Toast.makeText(BaseApp.me, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * This fragment, for use inside anonymous classes where "this" means the inner object.
     */
    public BaseFragment me() {
        return this;
    }
}
