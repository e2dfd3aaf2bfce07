/*
 * Draws a clickable region map from a base image with sixteen overlay images stacked on it. Each
 * region has a hidden button that opens the place group matched to that region by name. onCreate
 * decodes and crops every layer. onActivityCreated stacks the layers, hides the overlays and loads
 * the groups. Once the container has been measured, setupResources fits it to a fixed 320x424
 * reference size, scales the hard-coded rectangles and adds the buttons. A database update event
 * reloads the group list, and onDestroy recycles all layer bitmaps.
 */
package com.pelretec.evp.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.pelretec.evp.MainActivity;
import com.pelretec.evp.activities.GroupedGroupsActivity;
import com.pelretec.panda.PandaFragment;
import com.pelretec.panda.PandaTabFragment;
import com.pelretec.panda.api.DatabaseContentUpdatedEvent;
import com.pelretec.panda.model.PlaceGroup;
import com.squareup.otto.Subscribe;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.triptale.base.R;

public class MappedGroupsFragment extends PandaFragment implements PandaTabFragment {

    public static final String Tag = "MappedGroupsFragment";

    /**
     * Loaded before the first layout pass, so mapButtonToRegion has groups to match against when
     * the buttons are created.
     */
    private List<PlaceGroup> mMappedGroups;
	/**
	 * Region name to overlay drawable, keyed by the same names used as button content
	 * descriptions, so a touch can find its overlay.
	 */
	private Map<String, Drawable> layerHashMap;
	protected FrameLayout frameView;
	/**
	 * Layer order: index 0 is the base map, and indexes 1 to 16 are the region overlays in
	 * layerNames order.
	 */
	private Drawable[] mapDrawables;
	private LayerDrawable mapLayerDrawable;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers on the database event bus so databaseContentUpdate is called when the content
		// changes.
		getPandaDbEventBus().register(this);
		mMappedGroups = new ArrayList<PlaceGroup>();
		trackedViewName = getActivity().getString(R.string.tab_title_places);
		layerHashMap = new HashMap<String, Drawable>();
		// Sized to match the 17 entries of layerNames; adding a region needs both to grow
		// together.
		mapDrawables = new Drawable[17];
		String[] layerNames = {"map", "baden", "bayern", "berlin", "brandenburg", "bremen",
				"hamburg", "hessen", "mecklenburg", "niedersachsen", "nordrhein",
				"rheinland", "saarland", "sachsen", "sachsenanhalt", "schleswig",
				"thüringen"};
		for (int i = 0; i < layerNames.length; i++) {
			String resourceName;
			
			resourceName = "drawable/";
			
			if(i == 0) {
				// The base map uses its plain name; every other layer loads an overlay_ resource
				// whose name has ü replaced by u. The map key keeps the original name, for example
				// "thüringen" loads drawable/overlay_thuringen but is stored as "thüringen".
				resourceName += layerNames[i];
			} else {
				resourceName += ("overlay_" + layerNames[i].replace("ü", "u"));
			}
			
		    loadBitmap(MainActivity.ResourceNamed(resourceName), i, layerNames[i]);
		}
		
	}
	
	/**
	 * Decodes the resource, crops it the same way as every other layer so all layers stay aligned,
	 * and stores it both by position and by name.
	 */
	public void loadBitmap(int resId, int pos, String layerName) {
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resId);
		bitmap = this.cropBitmap(bitmap);
		BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bitmap);
		mapDrawables[pos] = bitmapDrawable;
		layerHashMap.put(layerName, bitmapDrawable);
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		return inflater.inflate(R.layout.activity_mappedgroup, container, false);
	}

	
	@SuppressWarnings("deprecation")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		frameView = (FrameLayout) getActivity().findViewById(R.id.activity_mappedgroup_mapcontainer);
		// The layer list wraps the same drawable objects kept in layerHashMap, so changing an
		// overlay's alpha through the map changes what this background draws.
		mapLayerDrawable = new LayerDrawable(mapDrawables);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			frameView.setBackgroundDrawable(mapLayerDrawable);
		} else {
			frameView.setBackground(mapLayerDrawable);
		}
		mapLayerDrawable.getDrawable(0).setAlpha(255);
		// Hides every overlay, so only the base map shows at first.
		this.resetSelection();
        // Groups must be loaded here, before the layout listener below runs and maps buttons to
        // groups.
        this.setupMappedGroups();
		ViewTreeObserver vto = frameView.getViewTreeObserver();
		// Sizes are only known after layout, so button placement waits for the first global
		// layout. The listener removes itself so buttons are added once.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout()
			{
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					frameView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				} else {
					frameView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
				int width  = frameView.getMeasuredWidth();
				int height = frameView.getMeasuredHeight();
				setupResources(width, height);
			}
		});
		
		int logo = getResources().getIdentifier("map_logo", "drawable", getActivity().getPackageName());
		// getIdentifier returns 0 when the package has no map_logo drawable, so the logo is
		// optional.
		if(logo != 0) {
			ImageView mapLogo = new ImageView(getActivity());
				
			mapLogo.setImageDrawable(getResources().getDrawable(MainActivity.ResourceNamed("drawable/map_logo")));
			mapLogo.setPadding(5, 25, 18, 0);
			
			FrameLayout.LayoutParams mapLogoLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			mapLogoLayoutParams.gravity = Gravity.RIGHT | Gravity.TOP;
			mapLogo.setLayoutParams(mapLogoLayoutParams);
			
			frameView.addView(mapLogo);
		}
		
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Subscribe
    public void databaseContentUpdate(DatabaseContentUpdatedEvent event) {
		// Skips the reload when the fragment is detached. Buttons already created keep the group
		// tags they were given earlier.
		if (getActivity() != null) {
            setupMappedGroups();
		}
	}

    private void setupMappedGroups() {
        try {
            // On failure the list is replaced with an empty one, so later matching finds no group
            // and every button shows the not-resolved message.
            mMappedGroups = getPandaDbHelper().getPlaceGroupDao().getGroups(-1, 0, -1);
        } catch (SQLException e) {
            e.printStackTrace();
            mMappedGroups = new ArrayList<PlaceGroup>();
        }
    }
	

	/**
	 * Scales the container to the largest 320x424 box that fits, keeping its aspect ratio. For
	 * example, 640x1000 gives factors 2.0 and about 2.36. The smaller factor, 2.0, wins, so the
	 * height becomes 848 and the buttons are offset down by (int)(848*0.05)=42.
	 */
	private void setupResources(int width, int height) {
		Map<String, double[]> coors = this.getRectCoordinates();
		
		//Facktor ORIGINAL WIDTH: 320, HEIGHT: 424
		double result;
		double widthFacktor  = width / 320f;
		double heightFacktor = height / 424f;
		
		if (widthFacktor < heightFacktor) {
			// We have to adjust the height.
			height = (int)(424 * widthFacktor);
			result = widthFacktor;
		} else {
			// We have to adjust the width.
			width  = (int)(320 * heightFacktor);
			result = heightFacktor;
		}
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
		params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
		frameView.setLayoutParams(params);

		
		//adding touch buttons only for Android to correctly map the iOS coordinates to the buttons
		this.addButtons(coors, result, (int)(height * 0.05));
	}
	
	/**
	 * Entries are {x, y, width, height} in 320x424 reference units and are scaled in place. This
	 * is only valid because getRectCoordinates builds fresh arrays on every call. With factor 2.0,
	 * bayern {152,296,114,139} becomes x 304, y (296-53)*2=486 plus offset 42 = 528, width 228 and
	 * height 278.
	 */
	private void addButtons(Map<String, double[]> rectF, double factor, int offset) {
		if (!rectF.isEmpty() || factor != 0) {
			for (Map.Entry<String, double[]> entry : rectF.entrySet()) {
                for (int i = 0; i < entry.getValue().length; i++) {
                    if (i == 1) {
                        entry.getValue()[i] = (entry.getValue()[i] - 53) * factor; //The -53 comes from iOS
                    } else {
                        entry.getValue()[i] = entry.getValue()[i] * factor;
                    }
                }
			}
		}
		
		for (Map.Entry<String, double[]> entry : rectF.entrySet()) {
			Button button = new Button(getActivity());
			
			// Values are rounded to whole pixels for size and position.
			frameView.addView(button, (int)Math.round(entry.getValue()[2]), (int)Math.round(entry.getValue()[3]));
			button.setX((int)Math.round(entry.getValue()[0]));
			button.setY((int)Math.round(entry.getValue()[1]) + offset);
			button.setContentDescription(entry.getKey());
			// Buttons are invisible; the visible feedback is the overlay layer shown on touch.
			button.setAlpha(0f);
			this.mapButtonToRegion(button);
			
			button.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Down shows the region's overlay; up either opens the group or shows a
					// message, and in both cases hides the overlays again. Returning true consumes
					// all events, so the button's own click handling never runs.
					if (event.getAction() == MotionEvent.ACTION_UP) {
						if (v.getTag() != null) {
                            //start groupgrouped activity with selected group as argument
                            Intent intent = new Intent(getActivity(), GroupedGroupsActivity.class);

                            Bundle extras = new Bundle();
                            // The tag holds the matched group's _id, and parsing it through
                            // toString gives the parentId for the grouped activity.
                            extras.putInt("parentId", Integer.parseInt(v.getTag().toString()));
							intent.putExtras(extras);

							//reset selection
							resetSelection();

							startActivity(intent);
						} else {
                            //not resolved
                            Toast.makeText(getActivity(), getResources().getString(MainActivity.ResourceNamed("string/mapped_group_not_implemented")), Toast.LENGTH_SHORT).show();
                            
                            //reset selection
                            resetSelection();
                            
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
						// Looked up by content description, so the highlight works even for
						// regions that have no matching group.
						Drawable overlayItem = layerHashMap.get(v.getContentDescription());
						if (overlayItem != null) {
							overlayItem.setAlpha(255);
						}
					}
					return true;
				}
			});
		}
	}
	
	/**
	 * Tags the button with the _id of the first group whose lowercased name matches the region.
	 * With no match, no tag is set and a touch shows the not-resolved message.
	 */
	private void mapButtonToRegion(Button btn) {
	    CharSequence contentDesc = btn.getContentDescription();
	    if(contentDesc != null) {
    	    // map region -> groupId
    	    for(PlaceGroup group : this.mMappedGroups) {
    	        String name = group.name != null ? group.name.toLowerCase() : null;
    	        if(name != null) {
    	            // Order matters because "sachsen" is part of other names. For example, a group
    	            // "Sachsen-Anhalt" contains "sachsen", but the button sachsen takes only an
    	            // exact "sachsen", and the button sachsenanhalt matches through "anhalt".
    	            if(contentDesc.equals("niedersachsen") && name.contains("nieder")) {
    	                btn.setTag(group._id);
    	                break;
    	            } else if(contentDesc.equals("sachsenanhalt") && name.contains("anhalt")) {
                        btn.setTag(group._id);
                        break;
                    } else if(contentDesc.equals("sachsen") && name.equals("sachsen")) {
                        btn.setTag(group._id);
                        break;
                    } else if(name.equals(contentDesc)) {
    	                btn.setTag(group._id);
    	                break;
    	            } else if(name.contains(contentDesc) && !contentDesc.equals("sachsen")) {
    	                btn.setTag(group._id);
                        break;
                    }
    	        }
    	    }
	    }
	}
	
	/**
	 * Rectangles are in the 320x424 reference space; the y values include a 53-unit top margin
	 * that addButtons subtracts.
	 */
	private Map<String, double[]> getRectCoordinates() {
		//name, location x, location y, width, height
		Map<String, double[]> iOSCoordinates = new HashMap<String, double[]>();
		
		iOSCoordinates.put("bayern", 			new double[]{152, 296, 114, 139});
		iOSCoordinates.put("baden", 			new double[]{74, 334, 71, 93});
		iOSCoordinates.put("bremen", 			new double[]{54, 129, 66, 50});
		iOSCoordinates.put("berlin", 			new double[]{224, 148, 48, 40});
		iOSCoordinates.put("brandenburg", 		new double[]{234, 192, 77, 36});
		iOSCoordinates.put("hessen", 			new double[]{95, 238, 50, 79});
		iOSCoordinates.put("hamburg", 			new double[]{121, 117, 66, 42});
		iOSCoordinates.put("mecklenburg",		new double[]{191, 67, 89, 76});
		iOSCoordinates.put("niedersachsen", 	new double[]{122, 163, 46, 70});
		iOSCoordinates.put("nordrhein", 		new double[]{10, 204, 84, 61});
		iOSCoordinates.put("rheinland", 		new double[]{20, 282, 71, 41});
		iOSCoordinates.put("schleswig", 	    new double[]{95, 53, 84, 64});
		iOSCoordinates.put("sachsenanhalt", 	new double[]{173, 163, 46, 69});
		iOSCoordinates.put("sachsen", 			new double[]{213, 232, 89, 60});
		iOSCoordinates.put("saarland", 			new double[]{7, 325, 58, 35});
		iOSCoordinates.put("thüringen", 		new double[]{146, 238, 62, 54});
		

		return iOSCoordinates;
	}

	/**
	 * Starts at 1 so the base map at index 0 stays visible.
	 */
	private void resetSelection() {
        if(mapLayerDrawable != null) {
    		for (int i = 1; i < mapLayerDrawable.getNumberOfLayers(); i++) {
                mapLayerDrawable.getDrawable(i).setAlpha(0);
    		}
		}
	}
	
	/**
	 * Stores the group id as the content_autoid argument.
	 */
	public static MappedGroupsFragment newInstance(int groupAutoId) {
		MappedGroupsFragment fragment = new MappedGroupsFragment();

		Bundle args = new Bundle();
		args.putInt("content_autoid",groupAutoId);
		fragment.setArguments(args);

		return fragment;
	}	

	
	@Override
	public void onTabReselected(TabLayout.Tab tab) {
		//do nothing
	}

	@Override
	public void onTabUnselected(TabLayout.Tab tab) {
		//do nothing
	}
	
	/**
	 * Keeps the full width and the rows from 5% to 90% of the height. For example, a height of
	 * 1000 keeps rows 50 to 899, so 5% is cut at the top and 10% at the bottom.
	 */
	public Bitmap cropBitmap(final Bitmap bm) {
        float width = bm.getWidth();
        float height = bm.getHeight();
        int heightChopped = (int) (height * 0.85f);
        int xPos = 0;
        int yPos = (int) (height * 0.05f); // 5 % chopped of at the top
        return Bitmap.createBitmap(bm, xPos, yPos, (int) width, heightChopped, null, false);
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Every slot is treated as a BitmapDrawable whose bitmap is recycled. After this the
		// layers can no longer be drawn.
		for (Drawable drawable : this.mapDrawables) {
			Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
			bitmap.recycle();
		}
	}
}
