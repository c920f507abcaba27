/*
 * Supplies the three main pager pages: emulators at position 0, ROMs at 1 and favorites at 2.
 * getCount returns PAGE_COUNT, so the pager only asks for those positions, and any other position
 * would fall through the switch and return null.
 */
package com.dalvimex.app.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.actionbarsherlock.app.SherlockFragment;
import com.dalvimex.app.fragments.Emulators;
import com.dalvimex.app.fragments.Favorites;
import com.dalvimex.app.fragments.Roms;

public class ViewPagerAdapter extends FragmentPagerAdapter {

	    
	    /**
	     * This value must match the number of cases handled in getItem.
	     */
	    final int PAGE_COUNT = 3;
	      
	    public ViewPagerAdapter(FragmentManager fm) {
	        super(fm);
	    }
	 
	    @Override
		public Fragment getItem(int position) {
	        SherlockFragment fragment = null;
	        
	        switch(position) {
			case 0:	        	
	            fragment = new Emulators();	              
	            break;
	        case 1:
	            fragment = new Roms();	
	            break;
	        case 2:
	            fragment = new Favorites();	              
	            break;
	        } 
	        return fragment;
		}
	    
	    @Override
	    public int getCount() {  
	        return PAGE_COUNT;  
	    }
	}
