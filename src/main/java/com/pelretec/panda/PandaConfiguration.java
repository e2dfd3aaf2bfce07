/*
 * Loads the app's JSON configuration from the assets once per process and answers questions about
 * layout, features and screens from it. The private constructor parses config.json and then
 * chooses a content language. It then builds the preloaded-content loader, the sharing
 * configuration and the module configuration, and the first two are given that language. Most
 * getters read one flag under "app_settings" or "social_settings" and return false, null or a
 * default when the section or key is missing. moduleFragmentsModels and welcomeScreenModel turn
 * view-controller entries into screen models through screenModel, which resolves a class by name,
 * picks a title and builds a tab icon through up to three fallback stages.
 */
package com.pelretec.panda;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;
import android.view.View;

import com.pelretec.evp.MainActivity;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import net.triptale.base.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PandaConfiguration {

    /**
     * Log tag used by every message this class writes.
     */
    public static final String Tag = "PandaConfiguration";
    
    /**
     * Layout of the groups view; groupViewStyle picks it from "group_view_style" and uses the list
     * style unless the value is "square_with_map".
     */
    public enum  PandaGroupViewStyle {
        PandaGroupViewStyleList,
        PandaGroupViewStyleSquareWithMap
    }
    
    /**
     * Kinds of content that can be shared; activeSharingFeatures returns the subset switched on in
     * the configuration.
     */
    public enum  PandaSharingFeatures {
        PandaSharingFeaturePlace,
        PandaSharingFeatureEvent,
        PandaSharingFeatureGroup
    }
    
    /**
     * Created lazily by getInstance and kept for the life of the process; no code here resets it,
     * so config.json is parsed once.
     */
    private static PandaConfiguration sharedInstance = null;
    /**
     * Holds the application context rather than the caller's context, so the long-lived singleton
     * keeps no reference to an activity.
     */
    private Context mApplicationContext;
    /**
     * Set by setupLanguages; it stays null when the config has no "language_settings", and that
     * null is then handed on unchanged to the loaders and used as the title lookup key.
     */
    private String mContentLanguageCode;
    private PreferenceManager mPreferenceManager;
    /**
     * Parsed root of config.json that every query method reads; it is set for any instance that
     * exists, because a read or parse failure aborts the constructor.
     */
    private JSONObject mConfigJson;
    private PandaPreloadedContentLoader mContentLoader;
    private PandaSharingConfiguration mSharingConfiguration;
    /**
     * Written on each setFragmentModelIcon call and read again later by the image-loader
     * callbacks, so the callbacks see the values set by the most recent call.
     */
    private int normalColorResource;
    private int selectedColorResource;
    
    /**
     * Built from the "modules" object; optJSONObject passes null to it when that key is missing or
     * is not an object.
     */
    public PandaModuleConfiguration moduleConfiguration;

    /**
     * The order of steps matters: the language must be known before the content loader and sharing
     * configuration are created, because each of them receives mContentLanguageCode.
     */
    private PandaConfiguration(Context context) {
        mApplicationContext = context.getApplicationContext();
        mPreferenceManager = new PreferenceManager(mApplicationContext);
        
        // load json configuration for current app
        try {
            // Reads the whole asset into one buffer sized by available() and decodes it with the
            // platform default charset.
            InputStream is = mApplicationContext.getAssets().open("config.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            String jsonText = new String(buffer);
            mConfigJson = new JSONObject(jsonText);
        } catch (IOException e) {
            e.printStackTrace();
            // A read failure or a parse failure is fatal. The exception escapes before getInstance
            // assigns sharedInstance, so the singleton stays null and a later call parses the file
            // again.
            throw new RuntimeException();
        } catch (JSONException e) {
            e.printStackTrace();
            throw new RuntimeException();
        }
        
        // Make sure this gets called after loading the configuration.
        setupLanguages();
        
        // Always do this after setting up the languages.
        mContentLoader = new PandaPreloadedContentLoader(mApplicationContext, mContentLanguageCode);
        // Gets the same content language as the content loader, so shared text and preloaded
        // content use one language.
        mSharingConfiguration = new PandaSharingConfiguration(mApplicationContext, mContentLanguageCode);
        
        JSONObject modules = mConfigJson.optJSONObject("modules");
        moduleConfiguration = new PandaModuleConfiguration(modules);
    }
    /**
     * Chooses the content language and updates the stored system language. It returns early,
     * leaving mContentLanguageCode null and the preferences untouched, when "language_settings" is
     * missing.
     */
    private void setupLanguages() {
        JSONObject languageSettings = mConfigJson.optJSONObject("language_settings");
        if (languageSettings == null) {
            // Allow this method to return without any effect
            return;
        }
        // A missing list becomes an empty array, so the contains check below never matches and the
        // default language is always chosen.
        JSONArray contentLanguagesArray = languageSettings.optJSONArray("content_languages");
        if (contentLanguagesArray == null) {
            // Without the list, the default content language is taken.
            contentLanguagesArray = new JSONArray();
        }
        // Entries that are absent or null become empty strings, so the array length always equals
        // the JSON array length.
        String[] contentLanguages = new String[contentLanguagesArray.length()];
        for (int i = 0; i < contentLanguagesArray.length(); i++) {
            contentLanguages[i] = contentLanguagesArray.optString(i, "");
        }
        List<String> contentLanguagesList = Arrays.asList(contentLanguages);
        // Falls back to "en" when the config names no default language.
        String defaultContentLanguage = languageSettings.optString("default_content_language", "en");
        // Only the language and country of the current locale are used; variants and scripts in
        // the locale are ignored.
        Locale userLocale = mApplicationContext.getResources().getConfiguration().locale;
        String systemLanguage = userLocale.getLanguage();
        String systemRegion = userLocale.getCountry();
        
        // Chinese content is keyed by script, so map "zh" to "zh-Hant" for Taiwan
        // and to "zh-Hans" otherwise.
        if (systemLanguage.equalsIgnoreCase("zh")) {
            // For example, locale zh_TW gives "zh-Hant", while zh_CN or zh_HK gives "zh-Hans". The
            // content list must therefore use these script forms for Chinese content to be
            // matched.
            Log.i(Tag, "Detected zh as system language, refining system language setting.");
            if (systemRegion.equalsIgnoreCase("TW")) {
                // Use traditional chinese representation.
                systemLanguage = "zh-Hant";
            }
            else {
                // Use simplified chinese as fallback.
                systemLanguage = "zh-Hans";
            }
        }
        // Exact, case-sensitive match. With the list ["en","de"], system "de" gives "de"; system
        // "fr" gives the default language; system "DE" also gives the default.
        if (contentLanguagesList.contains(systemLanguage)) {
            mContentLanguageCode = systemLanguage;
        }
        else {
            mContentLanguageCode = defaultContentLanguage;
        }

        Log.i(Tag, String.format("System language: %s", systemLanguage));
        Log.i(Tag, String.format("System region: %s", systemRegion));
        Log.i(Tag, String.format("Available content languages: %s", contentLanguagesList.toString()));
        Log.i(Tag, String.format("Content language selected: %s", mContentLanguageCode));
        // The check compares the refined system language, not the chosen content language. On a
        // first launch the stored code is null, so nothing is reset. Switching between two
        // unsupported languages still resets the date, even though the content language stays the
        // same.
        String lastLanguageCode = mPreferenceManager.getLastSystemLanguageCode();
        if ((lastLanguageCode != null) && !lastLanguageCode.equals(systemLanguage)) {
            // System language has changed since last launch, so we reset the time of the last
            // sync, so all content will get synced.
            Log.i(Tag, "System language changed since last launch, resetting sync date.");
            // Rewinding to the initial production date makes the next sync fetch all content
            // again, now in the new language.
            mPreferenceManager.setLastSyncedDate(getInitialContentProductionDate());
        }
        // Stored on every launch that reaches this point, so the next launch compares against this
        // run's language.
        mPreferenceManager.setLastSystemLanguageCode(systemLanguage);
    }
    /**
     * Null when the configuration has no "language_settings".
     */
    public String getContentLanguageCode() {
        return (mContentLanguageCode);
    }
    
    public PandaPreloadedContentLoader getContentLoader() {
        return(mContentLoader);
    }
    public PandaSharingConfiguration getSharingConfiguration() {
        return mSharingConfiguration;
    }
    
    /**
     * @return The date to use as the initial cutoff date for content downloaded from the server:
     * the configured production date, or one day before now if none is configured.
     */
    public Date getInitialContentProductionDate() {
        // start with one day before now()
        Calendar yesterdayCal = new GregorianCalendar();
        // The yesterday fallback is computed first, so it is available to both the missing-section
        // case and the zero case below.
        yesterdayCal.add(Calendar.DATE, -1);
        Date yesterday = yesterdayCal.getTime();
        
        Date productionDate;
        JSONObject appSettings = mConfigJson.optJSONObject("app_settings");
        if (appSettings != null) {
            // "production_datetime" is read as seconds since the epoch; optDouble gives 0.0 when
            // the key is missing or not numeric, and 0.0 means not configured.
            double productionTimestampSeconds = appSettings.optDouble("production_datetime", 0.0);
            if (productionTimestampSeconds != 0.0) {
                // Scaled to milliseconds and then truncated, so 1500000000.5 seconds becomes
                // 1500000000500 ms; any nonzero value, negative ones included, is used as given.
                productionDate = new Date((long) (productionTimestampSeconds * 1000));
            }
            else {
                productionDate = yesterday;
            }
        }
        else {
            productionDate = yesterday;
        }
        return productionDate;
    }
    /**
     * To access the properties of the basic app configuration use this singleton instance method.
     * 
     * @return the singleton instance
     */
    public static PandaConfiguration getInstance(Context context) {
        // The context argument is used only on the first call; later calls return the existing
        // instance and ignore it.
        if (sharedInstance == null) {
            sharedInstance = new PandaConfiguration(context);
        }
        return sharedInstance;
    }

    /**
     * Builds screen models for the root view's view controllers and keeps only those that resolved
     * to fragment classes; entries that screenModel cannot resolve are skipped.
     */
    public List<PandaScreenModel> moduleFragmentsModels() {
        // filter fragment classes
        List<PandaScreenModel> fragmentModels = new ArrayList<PandaScreenModel>();
        // Expects "root_view" and its "view_controllers" array to be present in the configuration.
        JSONObject rootView = mConfigJson.optJSONObject("root_view");
        JSONArray viewControllers = rootView.optJSONArray("view_controllers");
        for(int idx = 0; idx < viewControllers.length(); idx++) {
            JSONObject viewController = viewControllers.optJSONObject(idx);
            PandaScreenModel fragmentModel = screenModel(viewController);
            if(fragmentModel != null) {
                // The check is case-sensitive, so the lowercase "fragments" package segment does
                // not count. Fragment classes pass through their "Fragment" suffix, while an
                // activity fallback passes only if the module name itself contains "Fragment".
                if(fragmentModel.className.contains("Fragment")) {
                    fragmentModels.add(fragmentModel);
                }
            }
        }

        return fragmentModels;
    }

    public PandaGroupViewStyle groupViewStyle() {
        // List is the default for a missing section, a missing key or an unknown value.
        PandaGroupViewStyle groupViewStyle = PandaGroupViewStyle.PandaGroupViewStyleList;
        JSONObject appSettings = mConfigJson.optJSONObject("app_settings");
        // optString returns an empty string for a missing key, so the missing and empty cases both
        // keep the list default.
        String stringValue = (appSettings != null) ? appSettings.optString("group_view_style") : "";
        if(stringValue.equals("square_with_map")) {
            groupViewStyle = PandaGroupViewStyle.PandaGroupViewStyleSquareWithMap;
        } else if(stringValue.equals("list")) {
            groupViewStyle = PandaGroupViewStyle.PandaGroupViewStyleList;
        }
        
        // return it (as enum instance)
        return groupViewStyle;
    }
    
    /**
     * Uses "social_settings" as a whole if it exists and reads "app_settings" only when it is
     * absent; keys are never merged across the two sections. The flag getters further down check
     * the sections in the opposite order.
     */
    public EnumSet<PandaSharingFeatures> activeSharingFeatures() {
        // object for setting
        EnumSet<PandaSharingFeatures> shareFeatures =  EnumSet.noneOf(PandaSharingFeatures.class);

        // see if present, or it is overall for all activities,
        // first _social_ settings, then _general_ settings.
        JSONObject shareSettings = mConfigJson.optJSONObject("social_settings");
        // Falls back per section, not per key: a "social_settings" that lacks a share flag still
        // hides the same flag in "app_settings".
        if(shareSettings == null) {
            shareSettings = mConfigJson.optJSONObject("app_settings");
        }
        
        if (shareSettings != null) {
            if (shareSettings.optBoolean("enable_share_places")) {
                shareFeatures.add(PandaSharingFeatures.PandaSharingFeaturePlace);
            }
            if (shareSettings.optBoolean("enable_share_groups")) {
                shareFeatures.add(PandaSharingFeatures.PandaSharingFeatureGroup);
            }
            if (shareSettings.optBoolean("enable_share_events")) {
                shareFeatures.add(PandaSharingFeatures.PandaSharingFeatureEvent);
            }
        }

        return shareFeatures;
    }

    /**
     * Null when there is no "welcome_screen" entry or when screenModel cannot resolve its module
     * to a class.
     */
    public PandaScreenModel welcomeScreenModel() {
        PandaScreenModel welcomeScreenModel = null;
        JSONObject welcomeScreen = mConfigJson.optJSONObject("welcome_screen");
        if(welcomeScreen != null) {
            welcomeScreenModel = screenModel(welcomeScreen);
        }

        return welcomeScreenModel;
    }

    /**
     * Reads "app_settings" first and "social_settings" only when that whole section is missing;
     * false when neither section holds the flag.
     */
    public boolean isPlaceFavoritingEnabled() {
        boolean isFavoritingEnabled = false;
        JSONObject favoritingSettings = mConfigJson.optJSONObject("app_settings");
        if (favoritingSettings == null) {
            favoritingSettings = mConfigJson.optJSONObject("social_settings");
        }
        if (favoritingSettings != null) {
            isFavoritingEnabled = favoritingSettings.optBoolean("enable_favorite_places");
        }

        return isFavoritingEnabled;
    }

    /**
     * Same section order as the favoriting check, so the result can differ from
     * activeSharingFeatures when both sections set "enable_share_places".
     */
    public boolean isPlaceSharingEnabled() {
        boolean isPlaceSharingEnabled = false;
        JSONObject shareSettings = mConfigJson.optJSONObject("app_settings");
        if(shareSettings == null) {
            shareSettings = mConfigJson.optJSONObject("social_settings");
        }
        if(shareSettings != null) {
            isPlaceSharingEnabled = shareSettings.optBoolean("enable_share_places");
        }

        return isPlaceSharingEnabled;
    }

    /**
     * Same lookup as isPlaceFavoritingEnabled, but for the "enable_favorite_events" flag.
     */
    public boolean isEventFavoritingEnabled() {
        boolean isFavoritingEnabled = false;
        JSONObject favoritingSettings = mConfigJson.optJSONObject("app_settings");
        if (favoritingSettings == null) {
            favoritingSettings = mConfigJson.optJSONObject("social_settings");
        }
        if (favoritingSettings != null) {
            isFavoritingEnabled = favoritingSettings.optBoolean("enable_favorite_events");
        }

        return isFavoritingEnabled;
    }

    /**
     * Same lookup as isPlaceSharingEnabled, but for the "enable_share_events" flag.
     */
    public boolean isEventSharingEnabled() {
        boolean isEventSharingEnabled = false;
        JSONObject shareSettings = mConfigJson.optJSONObject("app_settings");
        if(shareSettings == null) {
            shareSettings = mConfigJson.optJSONObject("social_settings");
        }
        if(shareSettings != null) {
            isEventSharingEnabled = shareSettings.optBoolean("enable_share_events");
        }

        return isEventSharingEnabled;
    }
    /**
     * Maps a view controller entry to a screen model. An empty or missing "module" gives null. For
     * example, "SquarePlacesViewController" resolves to
     * com.pelretec.evp.fragments.SquarePlacesFragment, with title resource tab_title_places and
     * icon base button_places.
     */
    private PandaScreenModel screenModel(JSONObject viewController) {
        // optString returns an empty string for a missing key, so the length check below treats a
        // missing module and an empty module alike and returns null.
        String moduleName = viewController.optString("module");
        String moduleId = viewController.optString("module_id");
        PandaScreenModel fragmentModel = null;
        // Any non-empty module name always yields a model unless neither a fragment class nor an
        // activity class can be found.
        if(moduleName.length() > 0) {
            boolean classExist = false;
            fragmentModel = new PandaScreenModel();

            // try to create fragment class name
            String fragmentname = moduleName.replace("ViewController", "Fragment");
            //hard fix for grouped places and offline map
            if(fragmentname.contains("GroupedPlaces")) {
                fragmentname = fragmentname.replace("GroupedPlaces", "GroupedGroups");
            }
            if(fragmentname.contains("OfflineMap")) {
                fragmentname = fragmentname.replace("OfflineMap", "Map");
            }
            // For example, "OfflineMapViewController" becomes "OfflineMapFragment" and then
            // "MapFragment", and "GroupedPlacesViewController" becomes "GroupedGroupsFragment"
            // before this package prefix is added.
            String classFragmentname = "com.pelretec.evp.fragments." + fragmentname;
            try {
                // Class.forName only checks that the class can be loaded (and initializes it); the
                // Class object itself is not kept.
                Class.forName(classFragmentname);
                classExist = true;
            } catch(ClassNotFoundException ex) {
                Log.d(Tag,"class: "+classFragmentname +" does not exist.");
            }
            
            // in case of fragment wasn't, try to check for activity.
            if(!classExist) {
                // The activity fallback uses the raw module name, without the renames applied to
                // fragment names. If neither class exists the method returns null, and callers
                // skip the entry.
                String activityname = moduleName.replace("ViewController", "Activity");
                classFragmentname = "com.pelretec.evp.activities."+activityname;
                try {
                    Class.forName(classFragmentname);
                } catch(ClassNotFoundException ex) {
                    Log.d(Tag,"class: "+classFragmentname +" does not exist.");
                    return null;
                }
            }

            // title
            fragmentModel.title = null;

            // The title is looked up under the content-language key, for example
            // {"en":"Map","de":"Karte"} with content language "de" gives "Karte"; a missing or
            // empty translation leaves the title null for the resource fallback below.
            JSONObject titleObject = viewController.optJSONObject("title");
            if(titleObject != null) {
                String languageKey = mContentLanguageCode;
                String titleStringTranslated = titleObject.optString(languageKey);
                if (titleStringTranslated != null && titleStringTranslated.length() > 0) {
                    fragmentModel.title = titleStringTranslated;
                }
            }

            // Strips "ViewController" and maps several modules onto shared resource names. For
            // example, "EventCalendarViewController" gives "EventCalendar", then "Events", then
            // "events", which selects tab_title_events and button_events.
            String resourceExtenstion = moduleName.replace("ViewController", "");

            //hard fix for places
            if(resourceExtenstion.equals("SquarePlaces")
                    || resourceExtenstion.equals("GroupedPlaces")
                    || resourceExtenstion.equals("GroupedGroups")
                    || resourceExtenstion.equals("MappedGroups")
                    || resourceExtenstion.equals("MapList")
                    || resourceExtenstion.equals("Themes")) {
                resourceExtenstion = "Places";
            }
            //hard fixes for Instagram
            else if(resourceExtenstion.equals("InstagramHashtag")) {
                resourceExtenstion = "Photos";
            } else if(resourceExtenstion.equals("LinksPage")) {
                resourceExtenstion = "More";
            } else if(resourceExtenstion.equals("FavoritePlaces")) {
                resourceExtenstion = "Favorites";
            } else if(resourceExtenstion.equals("TopTabMedia")) {
                resourceExtenstion = "Transport";
            } else if(resourceExtenstion.equals("MapListGroups")) {
                resourceExtenstion = "Routes";
            } else if(resourceExtenstion.equals("OfflineMap")) {
                resourceExtenstion = "Map";
            } else if(resourceExtenstion.equals("MapListPlaces") && fragmentModel.title != null && fragmentModel.title.toLowerCase().equals("camping")) {
                resourceExtenstion = "Camping";
            } else if(resourceExtenstion.equals("MapListPlaces") && fragmentModel.title != null
                    && fragmentModel.title.toLowerCase().equals("danhostel")) {
                resourceExtenstion = "Danhostel";
            } else if(resourceExtenstion.equals("PhotoBooth")) {
                resourceExtenstion = "Photobooth";
            } else if(resourceExtenstion.equals("Website")) {
                resourceExtenstion = "Website";
            } else if(resourceExtenstion.equals("EventCalendar")) {
                resourceExtenstion = "Events";
            }

            // Lowercased so the name fits Android resource naming, which the title and drawable
            // lookups below rely on.
            resourceExtenstion = resourceExtenstion.toLowerCase();

            // title
            if(fragmentModel.title == null) {
                // Used only when no translated title was found; if no such string resource exists,
                // the title stays null.
                String titleResourceName = "tab_title_"+resourceExtenstion;

                // A returned id of 0 is treated as no resource with that name.
                int reourceId = MainActivity.ResourceNamed("string/"+titleResourceName);
                if(reourceId != 0) {
                    fragmentModel.title = this.mApplicationContext.getString(reourceId);
                }
            }

            // class name
            fragmentModel.className = classFragmentname;

            // id
            fragmentModel.moduleId = moduleId;

            // icon
            setFragmentModelIcon(viewController, resourceExtenstion, fragmentModel);
        }
            
        return fragmentModel;
    }

    /**
     * Tries three icon sources in order, and each stage runs only while the icon is still null.
     * The first is the assets named by "tab_bar_icon", the second is the "menu_icon" entry (assets
     * first, then a remote load), and the third is the drawable resources button_<ext> and
     * button_<ext>_selected. Because stage three always assigns a StateListDrawable, the icon is
     * never null after this method, though it may have no states.
     */
    private void setFragmentModelIcon(JSONObject viewController, String resourceExtenstion, PandaScreenModel fragmentModel) {
        // defaults
        fragmentModel.icon = null;
        // Resets the shared color fields on every call; the selected color falls back to the theme
        // accent only when its resource id is 0.
        this.normalColorResource = R.color.tab_bar_text_normal;
        this.selectedColorResource = R.color.tab_bar_text_selected;
        if(this.selectedColorResource == 0) {
            this.selectedColorResource = R.color.theme_accent_color;
        }

        // 1. from configuration
        String tabbarIconNormalName = viewController.optString("tab_bar_icon");
        String tabbarIconSelectedName = viewController.optString("tab_bar_icon_selected");
        // Stage one is chosen whenever "tab_bar_icon" is non-empty. The icon is assigned even if
        // both assets fail to load, so stages two and three are then skipped.
        if(tabbarIconNormalName != null && tabbarIconNormalName.length()>0) {
            // try to load #1 (from corresponding assets)
            String filenameNormal = PandaUtility.assetFilenameForCurrentDensity(mApplicationContext,tabbarIconNormalName);
            Drawable drawableNormal = PandaImageHandler.tryGetDrawableFromAssets(mApplicationContext,filenameNormal);
            // A missing asset gives null, and StateListDrawable leaves out a null state.
            if(drawableNormal != null && this.normalColorResource != 0) {
                drawableNormal.setColorFilter(this.mApplicationContext.getResources().getColor(this.normalColorResource), PorterDuff.Mode.SRC_IN);
            }

            // check for selected tabbar item icon
            StateListDrawable stateListDrawable = new StateListDrawable();
            // A selected variant is optional; without one, the drawable has only the normal state.
            if(tabbarIconSelectedName != null && tabbarIconSelectedName.length()>0) {
                // try to load #1 (from corresponding assets)
                String filenameSelected = PandaUtility.assetFilenameForCurrentDensity(mApplicationContext,tabbarIconSelectedName);
                Drawable drawableSelected = PandaImageHandler.tryGetDrawableFromAssets(mApplicationContext,filenameSelected);

                // set color filter
                if(drawableSelected != null) {
                    drawableSelected.setColorFilter(this.mApplicationContext.getResources().getColor(this.selectedColorResource), PorterDuff.Mode.SRC_IN);
                }

                // create state list drawable
                stateListDrawable.addState(new int[] {android.R.attr.state_selected}, drawableSelected);
            }
            // The normal entry matches only an item that is not selected, not focused and not
            // pressed.
            stateListDrawable.addState(new int[] { -android.R.attr.state_selected, -android.R.attr.state_focused, -android.R.attr.state_pressed}, drawableNormal);
            fragmentModel.icon = stateListDrawable;
        }

        // 2. from configuration
        if(fragmentModel.icon == null) {
            // Stage two reads "menu_icon". optString returns empty strings rather than null, so
            // whenever "menu_icon" exists both values are non-null and the branch below is
            // entered.
            String iconURL = null;
            String iconSelectedURL = null;
            // icons
            // check for normal tabbar item icon
            final StateListDrawable stateListDrawable = new StateListDrawable();
            JSONObject menuIconJSONObject = viewController.optJSONObject("menu_icon");
            if(menuIconJSONObject != null) {
                iconURL = menuIconJSONObject.optString("icon");
                iconSelectedURL = menuIconJSONObject.optString("icon_selected");
            }

            // Both values are null only when there is no "menu_icon" object, and then the method
            // moves on to stage three.
            if(iconURL != null && iconSelectedURL != null) {
                // try to load #1 (from corresponding assets)
                Drawable normalAsset = PandaImageHandler.tryGetDrawableFromAssets(mApplicationContext, iconURL);
                Drawable selectedAsset = PandaImageHandler.tryGetDrawableFromAssets(mApplicationContext, iconSelectedURL);
                // The asset pair is used only when both files load; otherwise the remote load
                // below runs.
                if (normalAsset != null && selectedAsset != null) {
                    if (this.normalColorResource != 0) {
                        normalAsset.setColorFilter(this.mApplicationContext.getResources().getColor(this.normalColorResource), PorterDuff.Mode.SRC_IN);
                    }
                    // set color filter
                    selectedAsset.setColorFilter(this.mApplicationContext.getResources().getColor(this.selectedColorResource), PorterDuff.Mode.SRC_IN);
                    // create state list drawable
                    stateListDrawable.addState(new int[]{-android.R.attr.state_selected, -android.R.attr.state_focused, -android.R.attr.state_pressed}, normalAsset);
                    stateListDrawable.addState(new int[]{android.R.attr.state_selected}, selectedAsset);

                    fragmentModel.icon = stateListDrawable;
                }

                // try to load #2 (loader and internet)
                if (fragmentModel.icon == null) {
                    // The remote load requests both images with a "fill" crop option.
                    HashMap<String, String> options = new HashMap<String, String>();
                    options.put("kCloudinaryCropModeAttributeName", "fill");
                    CloudinaryImageLoader cloudLoader = CloudinaryImageLoader.getInstance();
                    cloudLoader.loadImage("triptale", iconURL, null, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String s, View view) {

                        }

                        @Override
                        public void onLoadingFailed(String s, View view, FailReason failReason) {

                        }

                        @Override
                        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                            // The callbacks run after this method has returned. They add the
                            // normal and selected states to the shared StateListDrawable as each
                            // bitmap arrives, and read the color fields as they are at that
                            // moment.
                            Drawable normalAsset = new BitmapDrawable(mApplicationContext.getResources(), bitmap);
                            
                            if(normalColorResource != 0) {
                                normalAsset.setColorFilter(mApplicationContext.getResources().getColor(normalColorResource), PorterDuff.Mode.SRC_IN);
                            }
                            stateListDrawable.addState(new int[]{-android.R.attr.state_selected, -android.R.attr.state_focused, -android.R.attr.state_pressed}, normalAsset);
                        }

                        @Override
                        public void onLoadingCancelled(String s, View view) {

                        }
                    }, null);

                    cloudLoader.loadImage("triptale", iconSelectedURL, null, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String s, View view) {

                        }

                        @Override
                        public void onLoadingFailed(String s, View view, FailReason failReason) {

                        }

                        @Override
                        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                            Drawable selectedAsset = new BitmapDrawable(mApplicationContext.getResources(), bitmap);
                            // selected image
                            {
                                // set color filter
                                selectedAsset.setColorFilter(mApplicationContext.getResources().getColor(selectedColorResource), PorterDuff.Mode.SRC_IN);
                                // create state list drawable
                                stateListDrawable.addState(new int[]{android.R.attr.state_selected}, selectedAsset);
                            }
                        }

                        @Override
                        public void onLoadingCancelled(String s, View view) {

                        }
                    }, null);

                    // Assigned before either load finishes, so stage three is skipped. The icon
                    // fills in as the loads complete, and a failed or cancelled load leaves its
                    // state out.
                    fragmentModel.icon = stateListDrawable;
                }
            }
        }

        // 3. make icon
        if(fragmentModel.icon == null) {
            // check for selected tabbar item icon
            StateListDrawable stateListDrawable = new StateListDrawable();

            {
                // create filename
                String filenameSelected = "button_" + resourceExtenstion + "_selected";

                // determine resource Id
                int resourceIdSelected = MainActivity.ResourceNamed("drawable/" + filenameSelected);
                // Stage three: a missing button_<ext>_selected resource just leaves the selected
                // state out.
                if (resourceIdSelected != 0) {
                    // load drawable
                    Drawable drawableSelected = this.mApplicationContext.getResources().getDrawable(resourceIdSelected);

                    // set color filter
                    drawableSelected.setColorFilter(this.mApplicationContext.getResources().getColor(this.selectedColorResource), PorterDuff.Mode.SRC_IN);

                    // create state list drawable
                    stateListDrawable.addState(new int[]{android.R.attr.state_selected}, drawableSelected);
                }
            }

            // check for normal tabbar item icon
            {
                // create filename
                String filenameNormal = "button_" + resourceExtenstion;

                // determine Id
                int resourceIdNormal = MainActivity.ResourceNamed("drawable/" + filenameNormal);
                // A missing button_<ext> resource leaves the normal state out; the empty
                // StateListDrawable is still assigned below.
                if (resourceIdNormal != 0) {
                    // load drawable
                    Drawable drawableNormal = this.mApplicationContext.getResources().getDrawable(resourceIdNormal);
                    if(this.normalColorResource != 0) {
                        drawableNormal.setColorFilter(this.mApplicationContext.getResources().getColor(this.normalColorResource), PorterDuff.Mode.SRC_IN);
                    }

                    // create state list drawable
                    stateListDrawable.addState(new int[]{-android.R.attr.state_selected, -android.R.attr.state_focused, -android.R.attr.state_pressed}, drawableNormal);
                }
            }

            // set icon
            fragmentModel.icon = stateListDrawable;
        }

    }


    /**
     * Returns a boxed value that is never null: false unless "app_settings" sets "show_part_of".
     */
    public Boolean isShowPartOfCellEnabled() {
        Boolean isShowPartOfCellEnabled = false;
        JSONObject settings = mConfigJson.optJSONObject("app_settings");
        if(settings != null) {
            isShowPartOfCellEnabled = settings.optBoolean("show_part_of");
        }
        return isShowPartOfCellEnabled;
    }

    /**
     * Null when there is no "home_screen" entry; otherwise the fields are filled from it, with
     * each activity and the section title resolved for the content language.
     */
    public HomeScreenModel getHomeScreenModel() {
        HomeScreenModel model = null;

        JSONObject homeScreenObject = mConfigJson.optJSONObject("home_screen");
        if (homeScreenObject != null) {
            model = new HomeScreenModel();
            model.bannerUrl = homeScreenObject.optString("banner");
            model.hsActivities = new ArrayList<HSActivityModel>();
            // Expects an "activities" array whenever "home_screen" exists; each element is parsed
            // in order by HSActivityModel.
            JSONArray activityObjects = homeScreenObject.optJSONArray("activities");
            for (int i = 0; i < activityObjects.length(); i++) {
                JSONObject activityObject = activityObjects.optJSONObject(i);
                HSActivityModel activityModel = HSActivityModel.hsactivityFromDictionary(activityObject,
                        mContentLanguageCode);
                model.hsActivities.add(activityModel);
            }
            // Missing string keys become empty strings and a missing "show_map_view" becomes
            // false.
            model.homeScreenClass = homeScreenObject.optString("class");
            model.showMapView = homeScreenObject.optBoolean("show_map_view");
            model.sectionSortMode = homeScreenObject.optString("sections_sort_mode");
            
            JSONObject sectionTitleObj = homeScreenObject.optJSONObject("sections_title");
            if (sectionTitleObj != null) {
                // sectionTitle is left unset when there is no translation for the content language
                // or the translation is empty.
                String titleStringTranslated = sectionTitleObj.optString(mContentLanguageCode);
                if (titleStringTranslated != null && titleStringTranslated.length() > 0) {
                    model.sectionTitle = titleStringTranslated;
                }
            }
            
        }

        return model;
    }
    /**
     * False unless "app_settings" sets "shows_all_places_in_groups".
     */
    public boolean showsAllPlacesInGroups() {
        boolean result = false;
        JSONObject appSettings = mConfigJson.optJSONObject("app_settings");
        if(appSettings != null) {
            result = appSettings.optBoolean("shows_all_places_in_groups");
        }
        
        return result;
    }
    /**
     * False unless "app_settings" sets "shows_favourites_in_groups".
     */
    public boolean showsFavouritesInGroups() {
        boolean result = false;
        JSONObject appSettings = mConfigJson.optJSONObject("app_settings");
        if(appSettings != null) {
            result = appSettings.optBoolean("shows_favourites_in_groups");
        }
        
        return result;
    }
    /**
     * False unless "app_settings" sets "use_offline_map".
     */
    public boolean loadsOfflineMap() {
        boolean result = false;
        JSONObject appSettings = mConfigJson.optJSONObject("app_settings");
        if(appSettings != null) {
            result = appSettings.optBoolean("use_offline_map");
        }
        
        return result;
    }
    /**
     * Null when "app_settings" is missing or "place_title_buttons" is absent or is not an array.
     */
    public JSONArray placeTitleButtons() {
        JSONArray result = null;
        JSONObject appSettings = mConfigJson.optJSONObject("app_settings");
        if(appSettings != null) {
            result = appSettings.optJSONArray("place_title_buttons");
        }
        
        return result;
    }
    /**
     * Returns the numeric app id as text. For example, 42 or "42" gives "42", while a missing,
     * negative or non-numeric value gives null.
     */
    public String ttAppId() {
        String result = null;
        JSONObject appSettings = mConfigJson.optJSONObject("app_settings");
        if(appSettings != null) {
            // optInt turns numeric strings into numbers and uses -1 otherwise; -1 is the marker
            // for no id.
            Integer ttAppId = appSettings.optInt("app_id", -1);
            if (ttAppId >= 0) {
                result = ttAppId.toString();
            }
        }
        
        return result;
    }
    /**
     * Null when "app_settings" is missing, but an empty string when the section exists and lacks
     * "timezone_for_events".
     */
    public String timezoneForEvents() {
        String result = null;
        JSONObject appSettings = mConfigJson.optJSONObject("app_settings");
        if(appSettings != null) {
            result = appSettings.optString("timezone_for_events");
        }
        
        return result;
    }
}
