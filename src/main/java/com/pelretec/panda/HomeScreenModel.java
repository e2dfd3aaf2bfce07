package com.pelretec.panda;

import java.io.Serializable;
import java.util.List;

/**
 * The "home_screen" block of config.json, handed to the home screen as an intent extra.
 */
public class HomeScreenModel implements Serializable {

    public String bannerUrl;
    public List<HSActivityModel> hsActivities;
    public String homeScreenClass;
    public boolean showMapView;
    public String sectionSortMode;
    public String sectionTitle;
}
