/*
 * Base for fragments that turns an exception thrown while building the view into an in-place error
 * page instead of a crash. Subclasses build their view in safeOnCreateView. onCreateView is final,
 * so every subclass goes through the guard. The inherited onShown does nothing unless overridden.
 */
package com.norbelix.delta.squad.ui.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.norbelix.delta.squad.net.CrashLog;

/** Fragment崩溃隔离基类：onCreateView异常时显示错误页（带重试/注销） */
public abstract class SafeFragment extends Fragment implements Refreshable {

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            return safeOnCreateView(inflater, container, savedInstanceState);
        } catch (Throwable t) {
            // Logged under the concrete subclass's simple name, so crash entries show which
            // fragment failed.
            CrashLog.write(requireContext().getApplicationContext(), getClass().getSimpleName() + ".onCreateView", t);
            return ErrorPage.build(requireContext(), t,
                    () -> {
                        try {
                            // Detach then attach runs onCreateView again; in one transaction the
                            // fragment manager folds the two away, so each gets its own. If either
                            // throws, the whole activity is recreated instead.
                            getParentFragmentManager().beginTransaction().detach(this).commitNowAllowingStateLoss();
                            getParentFragmentManager().beginTransaction().attach(this).commitAllowingStateLoss();
                        } catch (Exception ignored) {
                            // Falls back to recreating the whole activity when re-running view
                            // creation fails.
                            requireActivity().recreate();
                        }
                    },
                    () -> { ErrorPage.logout(requireContext()); requireActivity().finish(); });
        }
    }

    /**
     * May throw any Throwable. Whatever it returns becomes the fragment's view.
     */
    protected abstract View safeOnCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) throws Throwable;

    @Override
    public void onShown() {}
}
