/*
 * Keeps regions in list order and builds parallel arrays of their checked flags and names, so
 * index i in either array matches position i, which setChecked updates in place.
 */
package com.dalvimex.app;

import com.dalvimex.app.model.Region;

import java.util.ArrayList;

public class RegionList extends ArrayList<Region> {

    public boolean[] getCheckedArray() {
        boolean[] checked = new boolean[size()];
        int i = 0;
        for (Region region : this)
            checked[i++] = region.isChecked;
        return checked;
    }

    public void setChecked(int position, boolean checked) {
        this.get(position).isChecked = checked;
    }

    public String[] getRegionsArray() {
        String[] res = new String[size()];
        int i = 0;
        for (Region region : this)
            res[i++] = region.name;
        return res;
    }

}
