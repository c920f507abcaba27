package com.dalvimex.app;

import com.dalvimex.app.model.Rom;

import java.util.ArrayList;

public class RomList extends ArrayList<Rom> {
    
    public int getSizeByRegion(String region) {
        int size = 0;
        for (Rom rom : this) {
            // Only the label text before the first "(" is searched, e.g. "Europe (12)" checks
            // "Europe ".
            if (region.split("\\(")[0].contains(rom.region))
                size++;
        }
        return size;
    }
}
