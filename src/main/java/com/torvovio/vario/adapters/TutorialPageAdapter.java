/*
 * Supplies the seven pages of the tutorial pager in a fixed order, from the welcome page to the
 * done page. Every fragment is created once in the constructor, and getItem hands back those same
 * instances. setListener forwards the listener to the last page, which must be the
 * TutorialDoneFragment.
 */
package com.torvovio.vario.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.torvovio.vario.fragments.TutorialBatteryFragment;
import com.torvovio.vario.fragments.TutorialBeepFragment;
import com.torvovio.vario.fragments.TutorialDoneFragment;
import com.torvovio.vario.fragments.TutorialFragmentBase;
import com.torvovio.vario.fragments.TutorialGeneralFragment;
import com.torvovio.vario.fragments.TutorialHistoryFragment;
import com.torvovio.vario.fragments.TutorialTakeoffFragment;
import com.torvovio.vario.fragments.TutorialWelcomeFragment;
import com.torvovio.vario.listeners.ITutorialDoneListener;

import java.util.ArrayList;

public class TutorialPageAdapter extends FragmentStatePagerAdapter
{
	private ArrayList< TutorialFragmentBase > pages = null;
	private ITutorialDoneListener listener = null;
	
	public TutorialPageAdapter( FragmentManager fm )
	{
		super( fm );
		
		// The order of these adds is the page order. The done page must stay last because
		// setListener casts the final element.
		pages = new ArrayList< TutorialFragmentBase >();
		pages.add( TutorialWelcomeFragment.newInstance() );
		pages.add( TutorialGeneralFragment.newInstance() );
		pages.add( TutorialBeepFragment.newInstance() );
		pages.add( TutorialHistoryFragment.newInstance() );
		pages.add( TutorialTakeoffFragment.newInstance() );
		pages.add( TutorialBatteryFragment.newInstance() );
		pages.add( TutorialDoneFragment.newInstance() );
	}

	@Override
	public Fragment getItem( int position )
	{
		return pages.get( position );
	}

	@Override
	public int getCount()
	{
		// Fixed at 7 to match the seven pages added in the constructor, so adding or removing a
		// page requires changing it too.
		return 7;
	}
	
	public void setListener( ITutorialDoneListener listener )
	{
		/* Remember	*/
		this.listener = listener;
		
		/* Set it in the done page	*/
		((TutorialDoneFragment) pages.get( pages.size() - 1 )).setListener( listener );
	}
}
