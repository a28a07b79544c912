/*
 * Manages a stack of full-screen child pages drawn over the tabs, held in mStacks in the order
 * they were opened. startFragment creates a page by reflection, adds it to the container and
 * pushes it. onBackPressed, removeFragmentFromStacks and clearAllFragmentFromStacks take pages
 * off, and after each removal onStacksEmptied restores the tab view once the stack is empty.
 */
package com.ximalaya.subting.android.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.MainTabActivity;
import com.ximalaya.subting.android.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * 管理盖在各 tab 之上的全屏页面（分类标签、专辑、搜索等）：后打开的在最上面，返回时关闭最上面的一个。
 * 页面的根布局不透明并拦下触摸；栈空时容器透明，下面的 tab 重新露出来。
 */
public class ManageFragment extends Fragment
{
    private static final String TAG = ManageFragment.class.getSimpleName();

    /**
     * 打开着的页面，最后一个在最上面
     */
    private final List<Fragment> mStacks = new ArrayList<Fragment>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        // The child pages are added into R.id.manage_container inside this layout.
        return inflater.inflate(R.layout.fra_manage, container, false);
    }

    /**
     * 新建 cls 的页面（须有无参构造），带上 bundle 作为参数，放到最上面
     */
    public void startFragment(Class<?> cls, Bundle bundle)
    {
        Fragment fragment;
        try {
            // Needs a public no-argument constructor. If creation fails, the error is logged and
            // nothing is opened or pushed.
            fragment = (Fragment) cls.newInstance();
        } catch (Exception e) {
            Logger.e(TAG, "无法创建页面 " + cls.getName() + "：" + e);
            return;
        }
        fragment.setArguments(bundle);
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.add(R.id.manage_container, fragment);
        // Allowing state loss lets a page open even after the activity has saved its state, but
        // such a change may be missing after the activity is restored.
        transaction.commitAllowingStateLoss();
        // The page is pushed as soon as the transaction is committed, before it is actually
        // attached.
        mStacks.add(fragment);
    }

    /**
     * 有页面时关闭最上面的一个并返回 true；没有页面时返回 false，由 MainTabActivity 继续处理返回
     */
    public boolean onBackPressed()
    {
        if (mStacks.isEmpty()) {
            return false;
        }
        // Closes the newest page without the slide-out animation.
        removeFragmentFromStacks(mStacks.get(mStacks.size() - 1), false);
        return true;
    }

    /**
     * 关闭指定页面
     *
     * @param fragment
     * @param showAnimation 为 true 时页面向下滑出
     */
    public void removeFragmentFromStacks(Fragment fragment, boolean showAnimation)
    {
        // The list is updated before onStacksEmptied runs so its emptiness check sees the removal.
        // A page not in the stack is still removed from the fragment manager.
        mStacks.remove(fragment);
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        if (showAnimation) {
            // No enter animation; only the leaving page slides down.
            transaction.setCustomAnimations(0, R.anim.push_down_out);
        }
        transaction.remove(fragment);
        transaction.commitAllowingStateLoss();
        onStacksEmptied();
    }

    /**
     * 关闭所有页面
     */
    public void clearAllFragmentFromStacks()
    {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // All pages go in one transaction, so they disappear together.
        for (Fragment fragment : mStacks) {
            transaction.remove(fragment);
        }
        transaction.commitAllowingStateLoss();
        mStacks.clear();
        onStacksEmptied();
    }

    /**
     * 页面都关了，tab 重新露出：播放按钮恢复到 tab 栏中间的位置（页面打开时可能挪过它），
     * tab 的页面像切回本 tab 时一样重新显示并刷新
     */
    private void onStacksEmptied()
    {
        // Does nothing while any page remains, or when hosted by another activity.
        if (mStacks.isEmpty() && getActivity() instanceof MainTabActivity) {
            ((MainTabActivity) getActivity()).updateButtomLayout();
            ((MainTabActivity) getActivity()).showFragmentById();
        }
    }
}
