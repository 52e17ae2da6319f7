package au.net.ralvenia.fragments.util;

import android.app.Fragment;
import android.app.FragmentTransaction;

public class NavigationFragment extends Fragment
{
    /**
     * The fragment shown in the container when the last one was added. The container id is
     * static, so it is shared by every NavigationFragment.
     */
    private Fragment mPrevFragment;
    private static int mFragmentId;

    protected void setFragmentId(int fragmentId)
    {
	mFragmentId = fragmentId;
    }

    public void addFragment(Fragment fragment, String string)
    {
        FragmentTransaction trans = getFragmentManager().beginTransaction();
        // Hide the fragment now shown so only the new one shows.
        mPrevFragment = getFragmentManager().findFragmentById(mFragmentId);
        if(mPrevFragment != null)
            trans.hide(mPrevFragment);
        trans.addToBackStack(string);
        trans.add(mFragmentId, fragment);
        trans.commit();
        mPrevFragment = fragment;
    }

    public void replaceFragment(Fragment fragment, String string)
    {
        FragmentTransaction trans = getFragmentManager().beginTransaction();
        // A null name keeps the replacement off the back stack.
        if(string!=null)
            trans.addToBackStack(string);
        trans.replace(mFragmentId, fragment);
        trans.commit();
    }
}
