/*
 * Supplies the five result pages of a ViewPager, each page a new fragment built on demand, with
 * its title read from string resources. A single result object set through setGolfResult is handed
 * to every fragment created afterwards as a Serializable argument. destroyItem removes pages from
 * the FragmentManager rather than only detaching them, and getItemPosition reports every page as
 * gone, so after setGolfResult a notifyDataSetChanged or destroyAllItem leads to pages being built
 * again with the new result.
 */
package jp.co.dradania.exilimconnectnext.golf.model;

import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.golf.view.fragment.MTAngleFragment;
import jp.co.dradania.exilimconnectnext.golf.view.fragment.MTBaseFragment;
import jp.co.dradania.exilimconnectnext.golf.view.fragment.MTComprehensiveEvaluationFragment;
import jp.co.dradania.exilimconnectnext.golf.view.fragment.MTMovementFragment;
import jp.co.dradania.exilimconnectnext.golf.view.fragment.MTRotationSpeedFragment;
import jp.co.dradania.exilimconnectnext.golf.view.fragment.MTSwingRhythmFragment;

public class MTGolfFragmentPagerAdapter extends FragmentPagerAdapter {

    private Context context;
    /**
     * Null until setGolfResult is called; while null, getItem never calls setArguments, so the
     * fragment's getArguments returns null rather than an empty Bundle.
     */
    private GolfResult golfResult;

    public MTGolfFragmentPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Positions 0 to 4 here must stay in the same order as getItem's branches and within
        // getCount's 5; any other position yields a null title.
        if (position == 0) {
            return context.getString(R.string.fragment_title_rotation_speed);
        } else if (position == 1) {
            return context.getString(R.string.fragment_title_angle);
        } else if (position == 2) {
            return context.getString(R.string.fragment_title_movement);
        } else if (position == 3) {
            return context.getString(R.string.fragment_title_rhythm);
        } else if (position == 4) {
            return context.getString(R.string.fragment_title_comprehensive_evaluation);
        }
        return null;
    }

    @Override
    public Fragment getItem(int position) {
        // A new Bundle per call, attached only when a result exists; every branch stores it under
        // the same key, "itemResultValue".
        Bundle bundle = new Bundle();
        if (position == 0) {
            MTBaseFragment fragment = new MTRotationSpeedFragment();
            if(golfResult!=null) {
                bundle.putSerializable("itemResultValue", golfResult);
                fragment.setArguments(bundle);
            }
            return fragment;
        } else if (position == 1) {
            MTBaseFragment fragment = new MTAngleFragment();
            if(golfResult!=null ) {
                bundle.putSerializable("itemResultValue", golfResult);
                fragment.setArguments(bundle);
            }
            return fragment;
        } else if (position == 2) {
            MTBaseFragment fragment = new MTMovementFragment();
            if(golfResult!=null) {
                bundle.putSerializable("itemResultValue", golfResult);
                fragment.setArguments(bundle);
            }
            return fragment;
        } else if (position == 3) {
            MTBaseFragment fragment = new MTSwingRhythmFragment();
            if(golfResult!=null) {
                bundle.putSerializable("itemResultValue", golfResult);
                fragment.setArguments(bundle);
            }
            return fragment;
        } else if (position == 4) {
            MTBaseFragment fragment = new MTComprehensiveEvaluationFragment();
            if(golfResult!=null) {
                bundle.putSerializable("itemResultValue", golfResult);
                fragment.setArguments(bundle);
            }
            return fragment;
        }
        // Reached only for positions outside 0 to 4, which the ViewPager does not request while
        // getCount returns 5.
        return null;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        // The base class only detaches the page. Removing it from the FragmentManager as well
        // makes the next instantiateItem call getItem again, so the page is rebuilt with the
        // current result. A page that is removed already has no FragmentManager.
        if (position <= getCount() && ((Fragment) object).getFragmentManager() != null){
            FragmentManager fragmentManager = ((Fragment) object).getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove((Fragment) object);
            // The removal runs before this method returns, so a following instantiateItem cannot
            // find the old fragment, and the state-loss variant does not throw if the activity
            // state has already been saved.
            transaction.commitNowAllowingStateLoss();
        }
    }

    /**
     * Sends every position through instantiateItem and then destroyItem so each fragment is
     * removed. instantiateItem returns the FragmentManager's existing fragment for that position
     * or else calls getItem, so a page never shown is created just to be removed.
     */
    public void destroyAllItem(ViewPager pager){
        for(int i =  0 ; i < this.getCount() ; i ++){
            try{
                Object object = this.instantiateItem(pager,i);
                if(object != null){
                    this.destroyItem(pager,i,object);
                }
            }catch (Exception e){
                // Exceptions are caught per page and only printed, so a failure at one position
                // does not stop the loop for the remaining ones.
                e.printStackTrace();
            }
        }
    }

    /**
     * Only stores the reference; fragments already created keep their old arguments, and the new
     * result reaches only fragments that getItem builds afterwards.
     */
    public void setGolfResult(GolfResult golfResult){
        this.golfResult = golfResult;
    }

    @Override
    public int getCount() {
        // Must match the number of branches in getPageTitle and getItem.
        return 5;
    }

    /**
     * Combined with the removing destroyItem, every page is rebuilt on each data-set change,
     * including pages whose content would not change.
     */
    @Override
    public int getItemPosition(Object object) {
        // 常にPOSITION_NONEを返し、notifyDataSetChanged()で全ページを作り直す
        return POSITION_NONE;
    }

}
