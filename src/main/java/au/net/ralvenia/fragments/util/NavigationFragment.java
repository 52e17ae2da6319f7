/*
 * Base fragment with helpers that put another fragment into one container, either by adding it on
 * top of the hidden current fragment or by replacing it. Both helpers use a static container id,
 * so setFragmentId must be called before either helper, and its value is shared by all instances.
 */
package au.net.ralvenia.fragments.util;

import android.app.Fragment;
import android.app.FragmentTransaction;

public class NavigationFragment extends Fragment
{
    /**
     * Static, so the container id is shared by every NavigationFragment.
     */
    private static int mFragmentId;

    protected void setFragmentId(int fragmentId)
    {
	mFragmentId = fragmentId;
    }

    /**
     * Hiding rather than removing keeps the previous fragment alive, so popping this back-stack
     * entry shows it again.
     */
    public void addFragment(Fragment fragment, String backStackName)
    {
        FragmentTransaction trans = getFragmentManager().beginTransaction();
        // Hide the fragment now shown so only the new one shows.
        Fragment shownFragment = getFragmentManager().findFragmentById(mFragmentId);
        if(shownFragment != null)
            trans.hide(shownFragment);
        trans.addToBackStack(backStackName);
        trans.add(mFragmentId, fragment);
        trans.commit();
    }

    public void replaceFragment(Fragment fragment, String backStackName)
    {
        FragmentTransaction trans = getFragmentManager().beginTransaction();
        // With a null name the replace is not added to the back stack, so Back cannot undo it.
        if(backStackName!=null)
            trans.addToBackStack(backStackName);
        trans.replace(mFragmentId, fragment);
        trans.commit();
    }
}
