/*
 * Drives fragment transactions for one FragmentActivity: it replaces the content of a fixed
 * container, removes fragments named by back stack entries, switches bottom-navigation tabs by
 * hiding and showing tagged fragments, and layers a locale picker on top. Back stack entry names
 * are looked up as fragment tags, so entries and fragments only line up when both were given the
 * same string. Each method commits its own transaction. Only popAllFragments acts synchronously;
 * the FragmentManager applies the other commits later.
 */
package com.elnovik.utilities;

import android.content.Context;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.elnovik.R;
import com.elnovik.fragments.CommunityFragment;
import com.elnovik.fragments.MyTopicsFragment;
import com.elnovik.fragments.NotificationsFragment;
import com.elnovik.fragments.PickLocaleFragment;
import com.elnovik.fragments.SavedItemsFragment;
import com.elnovik.fragments.SummaryViewFragment;

import java.util.List;

public class FragmentHandler {

    private int containerId;
    private FragmentActivity mContext;
    private FragmentManager mFragmentManager;

    /**
     * The context must be a FragmentActivity; any other Context fails the cast with
     * ClassCastException.
     */
    public FragmentHandler(Context context, int container_id) {
        mContext = (FragmentActivity) context;
        containerId = container_id;
        mFragmentManager = mContext.getSupportFragmentManager();
    }

    /**
     * Replaces whatever is in containerId and tags the new fragment with its class name; nothing
     * is added to the back stack.
     */
    public void addFragment(Fragment fragment) {
        FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
        fragmentTransaction
                .replace(containerId, fragment, fragment.getClass().getName())
                .commit();
    }

    /**
     * Removes the fragment tagged with the top back stack entry's name, but the entry itself stays
     * on the stack. Nothing happens when the stack is empty or no fragment has that tag.
     */
    public void popFragment() {
        int backStackCount = mFragmentManager.getBackStackEntryCount();
        if (backStackCount > 0) {
            FragmentManager.BackStackEntry backStackEntry = mFragmentManager.
                    getBackStackEntryAt(backStackCount - 1);
            Fragment fragment = mFragmentManager.findFragmentByTag(backStackEntry.getName());
            if (fragment != null) {
                mFragmentManager.beginTransaction().remove(fragment).commit();
            }
        }
    }

    public void popAllFragments() {
        // Each pass pops the current top entry inclusively and immediately, so the count re-read
        // here shrinks until it reaches zero.
        while (mFragmentManager.getBackStackEntryCount() > 0) {
            int backStackCount = mFragmentManager.getBackStackEntryCount();
            FragmentManager.BackStackEntry backStackEntry = mFragmentManager.getBackStackEntryAt(backStackCount - 1);
            mFragmentManager.popBackStackImmediate(backStackEntry.getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);

        }
    }


    /**
     * Walks back stack entries from the top down, removing each entry's tagged fragment, and stops
     * at the first entry whose name equals the argument ignoring case; that fragment stays.
     * Example: entries A, B, C with target "b" remove only C. If no entry matches, the fragments
     * of all entries are removed. The argument must be non-null.
     */
    public void popFragmentsUpto(String fragmenttoBeAtTop) {
        int backStackCount = mFragmentManager.getBackStackEntryCount();

        boolean flag = false;

        while (!flag && backStackCount > 0) {

            FragmentManager.BackStackEntry backStackEntry = mFragmentManager.getBackStackEntryAt(backStackCount - 1);

            System.out.println("Frgment to be at top == "+fragmenttoBeAtTop +"  last fragment == "+backStackEntry.getName());
            if (fragmenttoBeAtTop.equalsIgnoreCase(backStackEntry.getName())) {
                flag = true;
            } else {
                Fragment fragment = mFragmentManager.findFragmentByTag(backStackEntry.getName());
                // Each removal is committed as its own transaction.
                if (fragment != null) {
                    mFragmentManager.beginTransaction().remove(fragment).commit();
                }
                // The local count is stepped down because these removals are committed
                // asynchronously and leave the back stack entries in place, so the manager's own
                // count would not move.
                backStackCount--;
                flag = false;
            }
        }
    }

    public void showBottomNavFragment(String fragmentTag) {
        List<Fragment> fragments = mFragmentManager.getFragments();
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.fade_in_short,0);

        if (fragments != null) {
            for (Fragment fragment : fragments) {
                // Every listed fragment must have a tag, since getTag() is dereferenced. The
                // target tag is skipped, so its fragment is never both hidden and shown in one
                // transaction.
                if (fragment != null && !fragment.getTag().equals(fragmentTag) && fragment.isVisible()) {
                    transaction.hide(fragment);
                    fragment.setUserVisibleHint(false);
                    Log.v("FRAGMENTS", "Hiding fragment " + fragment);
                }
            }
        }

        Fragment fragment = mFragmentManager.findFragmentByTag(fragmentTag);
        if (fragment != null) {
            transaction.show(fragment);
            fragment.setUserVisibleHint(true);
            Log.i("FRAGMENTS","Showing fragment " + fragment);
        } else {
            fragment = createFragmentByTag(fragmentTag);
            Log.i("FRAGMENTS","Adding fragment " + fragment);
            fragment.setUserVisibleHint(true);
            transaction.add(R.id.container, fragment, fragmentTag);
        }
        // commitAllowingStateLoss lets the switch go through even after the activity's state is
        // saved, at the cost of the change being lost if that state is restored.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Matches the tag against localized string resources, so tags must be those same strings. Any
     * other tag yields a SummaryViewFragment built with Constants.PERSPECTIVE_MAJOR and an empty
     * string.
     */
    private Fragment createFragmentByTag(String fragmentTag) {
        if (fragmentTag.equals(mContext.getString(R.string.my_topics))) {
            return new MyTopicsFragment();
        } else if(fragmentTag.equals(mContext.getString(R.string.read_later))){
            return new SavedItemsFragment();
        } else if(fragmentTag.equals(mContext.getString(R.string.notifications))){
            return new NotificationsFragment();
        } else if(fragmentTag.equals(mContext.getString(R.string.community))){
            return new CommunityFragment();
        }else{
            return SummaryViewFragment.getInstance(Constants.PERSPECTIVE_MAJOR,"");
        }
    }

    public void showPickLocaleFragment() {
        PickLocaleFragment pickLocaleFragment = new PickLocaleFragment();
        FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
        // Added over the existing content of R.id.window_container rather than replacing it, and
        // put on the back stack so that Back removes it.
        fragmentTransaction.add(R.id.window_container, pickLocaleFragment, "locale_frag").addToBackStack(null);
        fragmentTransaction.commit();
    }
}
