/*
 * Shows a module's web page in a WebView, or a no-internet placeholder when the network is down.
 * onCreateView checks the network, reads the module URL from the database only while mUrl is
 * unset, and setupView builds the matching layout. onPause saves the WebView state unless a page
 * is still loading, and the next setupView restores it instead of reloading. onResume rechecks the
 * network and reloadFragmentView recreates the view through a detach and attach only when the
 * shown layout no longer matches the network state, then refreshes the hosting TabActivity's tabs.
 * PandaWebViewClient keeps links inside the WebView, records them in mUrl and drives the shared
 * progress bar.
 */
package com.pelretec.evp.fragments;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelretec.evp.activities.TabActivity;
import com.pelretec.panda.PandaFragment;
import com.pelretec.panda.PandaTabFragment;
import com.pelretec.panda.PandaUtility;
import com.pelretec.panda.model.PandaDbHelper;
import com.pelretec.panda.model.TTModule;
import com.pelretec.panda.model.TTSection;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;

import net.triptale.base.R;

public class WebsiteFragment extends PandaFragment implements PandaTabFragment
{
	/**
	 * Set from the module row only while null, then replaced by each followed link, so a recreated
	 * view returns to the last page visited.
	 */
	private String mUrl;
	private WebView mWebView;
	private ProgressBar progressBar;
	/**
	 * Filled by onPause; null makes setupView load mUrl afresh instead of restoring.
	 */
	private Bundle mSavedStateBundle;
	private boolean mIsNetworkAvailable;
	/**
	 * True while the offline placeholder is shown; shouldReload compares it with
	 * mIsNetworkAvailable.
	 */
	private boolean showingEmptyScreen;
	/**
	 * True between onPageStarted and onPageFinished of PandaWebViewClient.
	 */
	private boolean isPageLoading = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{		
		checkNetworkAvailability();
		try
		{
			QueryBuilder<TTModule, Integer> moduleBuilder = getPandaDbHelper().getModuleDao().queryBuilder();
			QueryBuilder<TTSection, Integer> sectionBuilder = getPandaDbHelper().getSectionDao().queryBuilder();
			sectionBuilder.where().eq("id", PandaDbHelper.sectionId);
			moduleBuilder.where().eq("module", moduleId);
			// First module with this moduleId that joins to the current section.
			TTModule module = moduleBuilder.join(sectionBuilder).queryForFirst();
			if(mUrl == null)
			{
			  mUrl = module.moduleUrl;
			}
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		
		return setupView(inflater, container);
	}
	
	private View setupView(LayoutInflater inflater, ViewGroup container)
	{
		View returnView = null;
		returnView = inflater.inflate(R.layout.fragment_webview, container, false);

		if(mIsNetworkAvailable)
		{
			showingEmptyScreen = false;
			mWebView = (WebView)returnView.findViewById(R.id.web_view);
			if(Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP)
			{
			    // just for lollipop
			    mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
			WebSettings webSettings = mWebView.getSettings();
			webSettings.setUseWideViewPort(true);
			webSettings.setLoadWithOverviewMode(true);
			webSettings.setJavaScriptEnabled(true);
			webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
			webSettings.setDomStorageEnabled(true);
			webSettings.setAppCacheEnabled(true);
		    // The bar lives in the container's parent, not in the inflated layout, so container
		    // must be non-null and its parent must hold R.id.progress_bar.
		    progressBar = (ProgressBar)((ViewGroup) container.getParent()).findViewById(R.id.progress_bar);
		    progressBar.getIndeterminateDrawable().setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_IN);
		    mWebView.setWebViewClient(new PandaWebViewClient());
		    
			if(mSavedStateBundle == null)
			{
			  mWebView.loadUrl(mUrl);
			}
			else
			{
			  mWebView.restoreState(mSavedStateBundle);
			}
		}
		else
		{
			showingEmptyScreen = true;
			// The placeholder replaces the layout inflated above, which is discarded.
			returnView = inflater.inflate(R.layout.favorite_empty_view, null, false);
			ImageView iv = (ImageView)returnView.findViewById(R.id.image_empty_view);
			iv.setImageResource(R.drawable.no_internet);
			TextView tv = (TextView)returnView.findViewById(R.id.title_view);
			tv.setText(getResources().getString(R.string.no_internet_title));
			tv = (TextView)returnView.findViewById(R.id.subtitle_view);
			tv.setText(getResources().getString(R.string.no_internet_subtitle));
		}
		
		return returnView;
	}
	
	public WebView getWebView()
	{
		return mWebView;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		checkNetworkAvailability();
		// Passing null keeps the network flag just measured.
		reloadFragmentView(getActivity(), null);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		hideProgressBar();
		// A half-loaded page is not saved, so the next view loads mUrl instead of restoring a
		// partial state.
		if(mWebView == null || isPageLoading)
		{
			mSavedStateBundle = null;
		}
		else
		{
		  mSavedStateBundle = new Bundle();
		  mWebView.saveState(mSavedStateBundle);
		}
	}
	
	public void reloadFragmentView(FragmentActivity activity, Boolean isNetworkAvailable)
	{
		// Null keeps the current flag; a value overrides it.
		if(isNetworkAvailable != null)
		{
			mIsNetworkAvailable = isNetworkAvailable;
		}
		
		if(shouldReload())
		{
		  if(getView() != null)
		  {
		  	// Removes the old view from its parent before the detach and attach, which runs
		  	// onCreateView again and picks the layout for the current network state.
		  	ViewGroup parent = (ViewGroup)getView().getParent();
		  	if(parent != null)
		  	  parent.removeView(getView());
		  }
		  
		  if(!isDetached())
		  {
		  	if(activity != null)
		  	{
		      activity.getSupportFragmentManager().beginTransaction().detach(this).attach(this).commit();
		  	}
		  }
		  
		  if (activity != null){
			  ((TabActivity)activity).refreshTabs();
		  }
		}
	}
	
	/**
	 * True only on a mismatch, e.g. the network is back while the placeholder shows, or lost while
	 * the WebView shows.
	 */
	private boolean shouldReload()
	{
		boolean shouldReload = false;
		
		if(mIsNetworkAvailable && showingEmptyScreen)
		{
			shouldReload = true;
		}
		else if(!mIsNetworkAvailable && !showingEmptyScreen)
		{
			shouldReload = true;
		}
		
		return shouldReload;
	}
	
	private void checkNetworkAvailability()
	{
		mIsNetworkAvailable = PandaUtility.isNetworkAvailable(getActivity());
	}

	@Override
	public void onTabUnselected(TabLayout.Tab tab)
	{
	}

	@Override
	public void onTabReselected(TabLayout.Tab tab)
	{
		// A reselected tab whose page is still loading gets the bar back, since onPause hid it.
		if (isPageLoading){
			showProgressBar();
		}
	}
	
	private class PandaWebViewClient extends WebViewClient
	{

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Keeps navigation inside this WebView and records the link so a recreated view
			// reloads it.
			mUrl = url;
			view.loadUrl(mUrl);
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			isPageLoading = true;
			// Only the visible fragment shows the shared bar, so tabs loading in the background
			// leave it alone.
			if (getUserVisibleHint())
				showProgressBar();
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			isPageLoading = false;
			hideProgressBar();
			super.onPageFinished(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl)
		{
			// Hides the bar but leaves isPageLoading for onPageFinished to clear.
			hideProgressBar();
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
	}
	
	private void showProgressBar() {
		if (progressBar != null){
			if (progressBar.getVisibility() != ProgressBar.VISIBLE) {
				progressBar.setVisibility(ProgressBar.VISIBLE);
			}
		}
	}
	
	private void hideProgressBar() {
		if (progressBar != null){
			if (progressBar.getVisibility() == ProgressBar.VISIBLE) {
				progressBar.setVisibility(ProgressBar.GONE);
			}
		}
	}
}
