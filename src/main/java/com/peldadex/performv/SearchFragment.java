/*
 * Provides a home screen that searches presets, artists and genres as the user types, and then
 * either opens or sends the chosen result. Preset and artist names are loaded in onCreateView, but
 * the search box lives in the options menu, so onCreateOptionsMenu wires the SearchView and the
 * result list and needs the view to exist already. Each text change runs three filters and
 * rebuilds a sectioned SearchAdapter, storing the header positions in relatedStart and genreStart
 * so the click listener can map a list position back to the right array. In a non-primary mode a
 * click sends the preset instead of navigating; the sent marker is faded out on the old row and
 * faded in on the new one when the PRESET_RECEIVED broadcast arrives. Receivers are registered in
 * onResume and removed in onPause, and the query and focus survive through the saved bundle or
 * pendingQuery.
 */
package com.peldadex.performv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SearchView.OnQueryTextListener;
import android.widget.TextView;

import com.peldadex.performvk.R;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SearchFragment extends BaseFragment {
	
	/**
	 * Refreshes the options menu when a connection-change broadcast arrives, so
	 * onPrepareOptionsMenu shows or hides the mode item to match ModeState.available; the refresh
	 * is posted through runOnUiThread.
	 */
	private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					getActivity().invalidateOptionsMenu();
				}
			});
		}
		
	};
	
	/**
	 * Walks only the rows now on screen. getChildAt takes an index relative to the first visible
	 * row, while getItemViewType takes the absolute adapter position. It fades in the sent marker
	 * on the row whose text equals SentIndicator's stored name. Example: first visible 4 and last
	 * visible 9 give allItems 5, so ndx runs 0 to 5 and checks positions 4 to 9.
	 */
	private BroadcastReceiver presetReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int allItems = resultsList.getLastVisiblePosition() - resultsList.getFirstVisiblePosition();
			for (int ndx = 0; ndx <= allItems; ndx++) {
				// 0 is a result row, 1 is a section header
				if (((SearchAdapter) resultsList.getAdapter()).getItemViewType(resultsList.getFirstVisiblePosition() + ndx) != 1)	{
					View childView = (View) resultsList.getChildAt(ndx);
					TextView itemTextView = (TextView) childView.findViewById(R.id.search_preset_textview);
					String presetName = itemTextView.getText().toString();
					if (!presetName.isEmpty())  {
						if (presetName.equals(presetSender.presetName)) {
							ImageView sentImage = (ImageView) childView.findViewById(R.id.presetSentImageSearch);
							presetSender.fadeIn(sentImage, itemTextView);
						}
					}
				}
			}
			
			// Clearing this lets getView show the sent marker again on rows it builds from now on;
			// a result click sets it back to true.
			keyboardHidden = false;
		}
	};
	
	ModeState modeState;
	SearchView searchView;
	SentIndicator presetSender;
	private FavoritesStore favorites;
	
	String searchString;
	ListView resultsList;
	View rootView;
	ViewPager newsReel;
	
	/**
	 * Length of the query from the previous text change, compared with the new length to choose
	 * the news reel fade and the failure log.
	 */
	int queryLength = 0;
	/**
	 * Adapter position of the "Matched Genre" header, or -1 when that section is absent; reset on
	 * every non-empty query.
	 */
	int genreStart;
	/**
	 * Adapter position of the "Matched Related" header, or -1 when that section is absent.
	 */
	int relatedStart;
	
	/**
	 * Whether the search field had focus; saved in the bundle, and onCreateOptionsMenu clears
	 * focus when it is false.
	 */
	Boolean keyboardVisible = false;
	
	/**
	 * True from a result click until the next preset-received broadcast; while true, getView hides
	 * the sent marker on every row.
	 */
	boolean keyboardHidden = false;
	
	/**
	 * Views of one row; getView fills it and stores it as the row's tag.
	 */
	static final class SearchViewHolder {
		TextView presetText;
		ImageView sentImage;
		Button favoriteButton;
	}

	
	/**
	 * Full name lists come from the data manager in onCreateView; the matched lists are refilled
	 * by the filters on each non-empty query.
	 */
	ArrayList<String> presetNames = new ArrayList<String>();
	ArrayList<String> artistNames = new ArrayList<String>();
	ArrayList<String> matchedPresets = new ArrayList<String>();
	ArrayList<String> matchedRelated = new ArrayList<String>();
	
	/**
	 * Matched genre display names and their keys, kept in the same order so the click handler can
	 * use one index for both.
	 */
	ArrayList<String> matchedGenres = new ArrayList<String>();
	ArrayList<String> matchedGenreKeys = new ArrayList<String>();
	
	// Display names, parallel to genreKeys
	String[] genreNames = new String[] { 
										 "Pop", 
										 "Rock",
										 "Alternative",
										 "Country",
										 "Hip Hop / Rap",
										 "Dance/EDM",
										 "Echo",
										 "Double",
										 "Reverb",
										 "Harmony",
										 "HardTune",
										 "Megaphone",
										 "Extreme",
										 "Character"
										 };

	/**
	 * Must match genreNames in length and order, because filterGenres reads genreKeys[j] for each
	 * index j of genreNames.
	 */
	String[] genreKeys = new String[] { 
			 "POP", 
			 "ROCK",
			 "ALTERNATIVE",
			 "COUNTRY",
			 "HIPHOP_RAP",
			 "DANCE",
			 "ECHO",
			 "DOUBLING",
			 "REVERB",
			 "HARMONY",
			 "HARDTUNE",
			 "MEGAPHONE",
			 "EXTREME",
			 "CHARACTER"
			 };
	
	
	/**
	 * Query restored in onCreateView from the saved bundle, or else copied from pendingQuery.
	 */
	CharSequence savedQuery;
	/**
	 * Last text seen by onQueryTextChange. It lives on the fragment instance, so a view rebuilt
	 * without a bundle can restore the query from it, and it takes priority over savedQuery in
	 * onCreateOptionsMenu.
	 */
	String pendingQuery;
	
	/**
	 * Keeps each preset whose lowercased name fully matches pat, storing the original casing; the
	 * pattern is built from the lowercased query, so case is ignored.
	 */
	private void filterPresets(Pattern pat) {
		matchedPresets.clear();
		
		for (int j=0; j < presetNames.size(); j++) {
			String str = presetNames.get(j).toLowerCase();
			
			Matcher m = pat.matcher(str);
			if (m.matches()) {
				matchedPresets.add(presetNames.get(j));
			}
		}
	}
	
	/**
	 * Matches artist names the same way, then replaces each matched artist with the presets the
	 * data manager lists for it, so matchedRelated holds preset names, not artist names.
	 */
	private void filterArtists(Pattern pat) {
		matchedRelated.clear();
		
		ArrayList<String> matchedArtists = new ArrayList<String>();
		
		for (int j=0; j < artistNames.size(); j++) {
			String str = artistNames.get(j).toLowerCase();
			
			Matcher m = pat.matcher(str);
			if (m.matches()) {
				matchedArtists.add(artistNames.get(j));
			}
		}	
		
		for (int j=0; j < matchedArtists.size(); j++) {
			matchedRelated.addAll(((AppController) getActivity().getApplication()).dataManager.getPresetsForArtist(matchedArtists.get(j)));
		}		
	}
	
	/**
	 * Tests the display names, not the keys. A query such as "hip" matches "Hip Hop / Rap" and
	 * adds the key HIPHOP_RAP at the same index.
	 */
	private void filterGenres(Pattern pat) {
		matchedGenres.clear();
		matchedGenreKeys.clear();
		
		for (int j=0; j < genreNames.length; j++) {
			String str = (String)genreNames[j].toLowerCase();
			
			Matcher m = pat.matcher(str);
			if (m.matches()) {
				matchedGenres.add(genreNames[j]);
				matchedGenreKeys.add(genreKeys[j]);
			}
		}	
	}
	
	
	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
        // These lists are read later by the filters in onCreateOptionsMenu.
        presetNames = ((AppController) getActivity().getApplication()).dataManager.getPresetNames();
        artistNames = ((AppController) getActivity().getApplication()).dataManager.getArtistNames();
		
        rootView = inflater.inflate(R.layout.fragment_search, container, false);
        
        // A saved bundle takes priority; without one, pendingQuery from an earlier view on this
        // same instance is used.
        if (savedInstanceState != null) {
        	savedQuery = savedInstanceState.getCharSequence("searchString");
        	keyboardVisible = savedInstanceState.getBoolean("keyboard");
        } else if (pendingQuery != null) {
        	savedQuery = pendingQuery;
        	
        }
        
        newsReel = (ViewPager) rootView.findViewById(R.id.news_reel);
        ArrayList<String> newsImages = ((AppController) getActivity().getApplicationContext()).settingsManager.getNewsImages();
    	newsReel.setBackgroundResource(R.color.black);
    	newsReel.setAdapter(new NewsPagerAdapter(getActivity(), newsImages));
    	  
        // A touch that ends without moving counts as a click on the news reel
        newsReel.setOnTouchListener(new OnTouchListener() {
        	boolean moved = false;
            @Override
            public boolean onTouch(View v, MotionEvent m) {
                if (m.getAction()==MotionEvent.ACTION_DOWN){
                     moved = false;
                }
                if (m.getAction()==MotionEvent.ACTION_MOVE) {
                	moved = true;
                }                                                        
                if (m.getAction()==MotionEvent.ACTION_UP) {
                    if (!moved) 
                        v.performClick();
                }
                // Returning false leaves the event to the ViewPager, so swiping still works. A
                // down followed by an up with no move event in between calls performClick, which
                // runs the click listener below.
                return false;
            }

        });

    	// Shows a dialog only when the current news page has an action. The positive button reads
    	// the current page again when pressed and opens that page's action string as a URI with
    	// ACTION_VIEW.
    	newsReel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int index = newsReel.getCurrentItem();
				NewsData settings = ((AppController) getActivity().getApplicationContext()).settingsManager;
				if (settings.getNewsHasActionForIndex(index)) {
					
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(settings.getNewsTitleForIndex(index));
					builder.setMessage(settings.getNewsMessageForIndex(index));

					builder.setPositiveButton(settings.getNewsYesForIndex(index), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int which) {
							Uri location = Uri.parse(((AppController) getActivity().getApplicationContext()).settingsManager.getNewsActionForIndex(newsReel.getCurrentItem()));
							Intent mapIntent = new Intent(Intent.ACTION_VIEW, location);
							startActivity(mapIntent);
						}
					});

					// The negative button does nothing beyond closing the dialog.
					builder.setNegativeButton(settings.getNewsNoForIndex(index), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {

						}
					});
					builder.show();
				}
			}
        });

        return rootView;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Without this, onCreateOptionsMenu never runs, and the search box and result list are
		// never wired.
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
		modeState = ModeState.getInstance();
		favorites = new FavoritesStore(getActivity());
		presetSender = SentIndicator.getInstance();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		MenuItem modeMenuItem = menu.findItem(R.id.pv_mode_search_menu_item);
		// Hides the mode item when the mode is unavailable; otherwise the outline icon marks the
		// primary mode and the solid icon any other mode.
		if (ModeState.getInstance().available) {
			if (modeState.mode == modeState.MODE_PRIMARY) {
				modeMenuItem.setIcon(R.drawable.lightning_bolt);
			} else  {
				modeMenuItem.setIcon(R.drawable.lightning_bolt_solid);
			}
			modeMenuItem.setVisible(true);
		} else {
			modeMenuItem.setVisible(false);
		}
	}

	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
	   ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Home");
	   inflater.inflate(R.menu.search_menu, menu);

	   MenuItem item = menu.findItem(R.id.search_menu_item);
	   searchView = (SearchView) item.getActionView();
	   searchView.setIconified(false);
	   
	   searchView.setQueryHint("Search: Preset, Song or artist...");
	   
	   // resultsList is taken from rootView, so this method depends on onCreateView having run
	   // first.
	   resultsList = (ListView) rootView.findViewById(R.id.listview_search);

	   
	   searchView.setOnQueryTextFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				keyboardVisible = hasFocus;
			}
	   });
	   
	   
	   searchView.setOnQueryTextListener(new OnQueryTextListener() {
		   
		    @Override
		    public boolean onQueryTextSubmit(String query) {
		    	keyboardVisible = false;
				return false;
		    }

			// The news reel fades out only when the query goes from empty to non-empty, and fades
			// back in only on the reverse, so typing more characters does not restart an
			// animation.
			@Override
			public boolean onQueryTextChange(final String query) {
				int len = query.length();
				if (len > 0 && queryLength == 0) {
					Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
					anim.setAnimationListener(new AnimationListener() {
				        @Override
				        public void onAnimationEnd(Animation arg0) {
				           newsReel.setVisibility(View.INVISIBLE);
				        }
				        @Override
				        public void onAnimationRepeat(Animation arg0) {}
				        @Override
				        public void onAnimationStart(Animation arg0) {}
				    });
					newsReel.startAnimation(anim);
				} else if (len == 0 && queryLength > 0) {
					Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
					anim.setAnimationListener(new AnimationListener() {
				        @Override
				        public void onAnimationEnd(Animation arg0) {
				        }
				        @Override
				        public void onAnimationRepeat(Animation arg0) {}
				        @Override
				        public void onAnimationStart(Animation arg0) {
				        	newsReel.setVisibility(View.VISIBLE);
				        }
				    });
					newsReel.startAnimation(anim);
				}

	    		// Uses the previous length, and searchString still holds the previous query here.
	    		// Going from "rock" to "roc" logs "Deleted Character" with "rock". Clearing a
	    		// query of two or more characters logs "Clear pressed", while clearing a
	    		// one-character query counts as a deleted character.
	    		if (queryLength > 1 && query.length() == 0) {
    				AppController.logFlurryEvent("SearchStringFailure", "Clear pressed", searchString);
	    		} else if (queryLength > query.length()) {
	    			AppController.logFlurryEvent("SearchStringFailure", "Deleted Character", searchString);
	    		}
				queryLength = len;
				
				searchString = query;
				pendingQuery = query;
				
                if (query.length() > 0) {
                	resultsList.setVisibility(View.VISIBLE);
                	
				   // Matches when the query appears in a name starting at a word boundary: "rock"
				   // matches "hard rock" and "rocket" but not "hardrock". Pattern.quote keeps
				   // characters such as "+" or "." literal.
				   Pattern pat = Pattern.compile(".*\\b" + Pattern.quote(query.toLowerCase()) + ".*");

					filterPresets(pat);
					filterArtists(pat);
					filterGenres(pat);
					
		        // A new adapter is built on every change. Each non-empty section gets a header row
		        // followed by its items, in the order presets, related, genres.
		        final SearchAdapter searchResultsAdapter = new SearchAdapter(getActivity());
		        
		            if (matchedPresets.size() > 0) {
		                searchResultsAdapter.addHeader("Matched Presets");
		                searchResultsAdapter.addItems(matchedPresets);
		            }
		            
		            // Example: 2 presets, 3 related and 1 genre give header 0, presets at 1-2,
		            // relatedStart 3, related at 4-6, genreStart 7 and the genre at 8.
		            relatedStart = -1;
		            genreStart = -1;
		            
		            if (matchedRelated.size() > 0) {
			            relatedStart = searchResultsAdapter.getCount();
		                searchResultsAdapter.addHeader("Matched Related");
		                searchResultsAdapter.addItems(matchedRelated);
		            }
		            
		            if (matchedGenres.size() > 0) {
			            genreStart = searchResultsAdapter.getCount();
		                searchResultsAdapter.addHeader("Matched Genre");
		                searchResultsAdapter.addItems(matchedGenres);
		            }
		            
		            resultsList.setAdapter(searchResultsAdapter);
		            
		            resultsList.setOnItemClickListener(new OnItemClickListener() {
		                @Override
		                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
		                	// Header rows are not selectable
		                	if (position != 0 && position != genreStart && position != relatedStart) {
		        				// Any non-header row hides the keyboard first.
		        				InputMethodManager inputManager = (InputMethodManager)
		        			            getActivity().getSystemService(Context.INPUT_METHOD_SERVICE); 
		        			        inputManager.hideSoftInputFromWindow(view.getWindowToken(),		               
		        			                                             0);
		        			     
		        			    // Hides the sent markers in rows built before the next
		        			    // preset-received broadcast.
		        			    keyboardHidden = true;
		        			    
		        			    Fragment f = null;
		        			    
		        			    // Genre is tested first because a genre row also lies past
		        			    // relatedStart. With the example above, position 8 gives genre
		        			    // index 8-7-1 = 0, and position 5 gives related index 5-3-1 = 1.
		        			    boolean genreSelected = (genreStart != -1 && position > genreStart);
		        			    boolean relatedSelected = (relatedStart != -1 && position > relatedStart);
		        			    
		        			    if (genreSelected) {
		        			    	f = GenrePresetsFragment.newInstance(matchedGenreKeys.get(position - genreStart - 1), matchedGenres.get(position - genreStart - 1));
		        			    	String genreKey = matchedGenreKeys.get(position - genreStart - 1);
									AppController.logFlurryEvent("SearchSelect", "Genre Section", matchedGenreKeys.get(position - genreStart - 1));
				 			    	AppController.logFlurryEvent("SearchStringSuccess", "Genre Section", pendingQuery);
		        			    } else if (relatedSelected) {
		        			    	f = Preset.newInstance(matchedRelated.get(position - relatedStart - 1));
		        			    	String presetName = matchedRelated.get(position - relatedStart - 1);
									AppController.logFlurryEvent("SearchSelect", "Artist Section", matchedRelated.get(position - relatedStart - 1));
				 			    	AppController.logFlurryEvent("SearchStringSuccess", "Artist Section", pendingQuery);
		        			    } else {
		        			    	f = Preset.newInstance(matchedPresets.get(position - 1));
		        			    	String presetName = matchedPresets.get(position - 1);
		        			    	AppController.logFlurryEvent("SearchSelect", "Preset Section", matchedPresets.get(position - 1));
				 			    	AppController.logFlurryEvent("SearchStringSuccess", "Preset Section", pendingQuery);
		        			    }
		        			    
		        			    // The name that may be sent is read from the clicked row's text.
		        			    TextView itemTextView = (TextView) view.findViewById(R.id.search_preset_textview);
								String presetName = itemTextView.getText().toString();
		                                     
		                        // When the mode is available and not primary, a preset or related
		                        // row is sent; genre rows, and every row otherwise, open the
		                        // fragment built above.
		                        if (modeState.available && modeState.mode != modeState.MODE_PRIMARY && !genreSelected) {
		                        	
		                        	if (!presetName.isEmpty())  {
		                        		((AppController) getActivity().getApplication()).sendPreset(presetName);
		                        		
		                    			// Before the new name is recorded, fades out the marker on
		                    			// the visible row that shows the previously sent name,
		                    			// using the same visible-row walk as presetReceiver. The
		                    			// new row's marker is faded in later by presetReceiver.
		                    			int allItems = resultsList.getLastVisiblePosition() - resultsList.getFirstVisiblePosition();
		                    			for (int ndx = 0; ndx <= allItems; ndx++) {
			                    			// 0 is a result row, 1 is a section header
		                    				if (((SearchAdapter) resultsList.getAdapter()).getItemViewType(resultsList.getFirstVisiblePosition() + ndx) != 1)	{
			                    				View childView = (View) resultsList.getChildAt(ndx);
			                    				itemTextView = (TextView) childView.findViewById(R.id.search_preset_textview);
			                    				String sentName = itemTextView.getText().toString();
			                    				if (!sentName.isEmpty())  {
			                    					if (sentName.equals(presetSender.presetName)) {
			                    						ImageView sentImage = (ImageView) childView.findViewById(R.id.presetSentImageSearch);
									            		presetSender.fadeOut(sentImage, itemTextView);
									            	}
					            				}	  
			                    			}
		                    			}
		                    			
		                    			SentIndicator.getInstance().presetName = presetName;
		                        	}
		                        } else {
			                        // Turns off this fragment's menu, then replaces it in
			                        // fragment_mainLayout; the back stack entry lets Back return
			                        // to the search.
			                        f.setHasOptionsMenu(true);
		
		                        	setHasOptionsMenu(false);
									android.support.v4.app.FragmentManager fragmentManager = getFragmentManager();
									android.support.v4.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
									fragmentTransaction.addToBackStack(null);
				                    fragmentTransaction.replace(R.id.fragment_mainLayout, f).commit();
		                        }
		                	}
		                }
		            });
		            
		    		// Logs one success or failure per text change, based on whether any section
		    		// matched.
		    		if (matchedPresets.size() == 0 && matchedRelated.size() == 0 && matchedGenres.size() == 0) {
		    			AppController.logFlurryEvent("SearchStringFailure", "No results", query);
		    		} else {
		    			AppController.logFlurryEvent("SearchStringSuccess", "Got results", query);
		    		}

					
                } else {
                	// An empty query hides the list but keeps its adapter.
                	resultsList.setVisibility(View.INVISIBLE);
                }
				return false;
			}
	    });

	   // Restores the focus state saved in the bundle.
	   if (!keyboardVisible) {
		   searchView.clearFocus();
	   }
	   
	   // Replaying the query through setQuery rebuilds the results via onQueryTextChange. The news
	   // reel is hidden directly because that path fades it only when queryLength was 0.
	   if (pendingQuery != null) {
		   searchView.setQuery(pendingQuery, true);
		   if (pendingQuery.length() > 0) {
			   newsReel.setVisibility(View.INVISIBLE);
		   }
	   } else if (savedQuery != null) {
		   searchView.setQuery(savedQuery, true);
		   if (savedQuery.length() > 0) {
			   newsReel.setVisibility(View.INVISIBLE);
		   }
	   }

	   super.onCreateOptionsMenu(menu,inflater);
	}
	
	/**
	 * Flat list of strings in which some entries are headers. headerPositions records the index
	 * each header received, and getItemViewType returns 1 for those and 0 for results.
	 */
	final class SearchAdapter extends BaseAdapter {
	    Context context;
	    private ArrayList<String> items = new ArrayList<String>();
	    private ArrayList<Integer> headerPositions = new ArrayList<Integer>();
	    private LayoutInflater inflater;
	 
	    public SearchAdapter(Context ctx) {
	        inflater = LayoutInflater.from(ctx);
	        context = ctx;
	    }
	 
	    public void addHeader(String header) {
	        items.add(header);
	        headerPositions.add(items.size() - 1);
	        this.notifyDataSetChanged();
	    }
	 
	    /**
	     * Items are appended after whatever is already in the list, so a section's header must be
	     * added before its items.
	     */
	    public void addItems(ArrayList<String> items) {
	        this.items.addAll(items);
	        this.notifyDataSetChanged();
	    }
	 
	    @Override
	    public int getCount() {
	        return items.size();
	    }
	 
	    @Override
	    public Object getItem(int position) {
	        return items.get(position);
	    }
	 
	    @Override
	    public long getItemId(int position) {
	        return position;
	    }
	 
	    @Override
	    public int getItemViewType(int position) {
	    	if (headerPositions.contains(position)) {
	            return 1;
	        } else {
	        	return 0;
	        }
	    }
	    
	    @Override
	    public View getView(final int position, View convertView, ViewGroup parent) {
	        final int type = getItemViewType(position);
	        final SearchViewHolder holder = new SearchViewHolder();
	        switch (type) {
	            case 0:
	                convertView = inflater.inflate(R.layout.searchresults, null);
	                holder.presetText = (TextView) convertView.findViewById(R.id.search_preset_textview);
	                holder.favoriteButton =  (Button) convertView.findViewById(R.id.favoriteButtonSearch);
	                holder.sentImage =  (ImageView) convertView.findViewById(R.id.presetSentImageSearch);
	                
	                break;
	            case 1:
	                convertView = inflater.inflate(R.layout.searchresults_header, null);                
	                holder.presetText = (TextView) convertView.findViewById(R.id.textSeparator);
	                break;
	        }
	        convertView.setTag(holder);
	        holder.presetText.setText(items.get(position));
	  
        	if (type == 0) {
		        if (favorites.contains(items.get(position))) {
			 		holder.favoriteButton.setBackground(getActivity().getResources().getDrawable(R.drawable.favorites_filled_small));
			 	} else {
			 		holder.favoriteButton.setBackground(getActivity().getResources().getDrawable(R.drawable.favorite_smaller));
			 	}
		        
		        
		        View childView = convertView.findViewById(R.id.presetSentImageSearch);
		        // The sent marker shows only when the mode is available, a name has been sent,
		        // that name equals this row's text, and no result click is still waiting for its
		        // broadcast.
		        if (modeState.available && !presetSender.presetName.isEmpty() && presetSender.presetName.equals(items.get(position)) && !keyboardHidden) {
	       	        	holder.sentImage.setVisibility(View.VISIBLE);
	            } else {
	                holder.sentImage.setVisibility(View.INVISIBLE);
	            }
		      
		        // Reads the name from the row's text view through the button's parent, so it
		        // follows whatever row holds the button. Each tap flips both the stored favorite
		        // and the icon.
		        convertView.findViewById(R.id.favoriteButtonSearch).setOnClickListener(new OnClickListener() {
				 	@Override
					public void onClick(View v) {
				 		ViewGroup row = (ViewGroup)v.getParent(); 
				 		Button btn = (Button) v;
				 		TextView t = (TextView)row.findViewById(R.id.search_preset_textview);
				 		String s = t.getText().toString();
				 		if (favorites.contains(s.toString())) {
				 			btn.setBackground(getActivity().getResources().getDrawable(R.drawable.favorite_smaller));
				 			favorites.remove(getActivity(), s);
				 		} else {
				 			btn.setBackground(getActivity().getResources().getDrawable(R.drawable.favorites_filled_small));
				 			favorites.add(getActivity(), s);
				 		}
					}
	                 
	            });
        	
        	}
	        return convertView;
	    }
	}
	 
	

	/**
	 * Toggles the mode between primary and secondary and swaps the icon to match. It returns true
	 * only for the mode item, leaving other items unhandled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.pv_mode_search_menu_item:
				if (modeState.mode == modeState.MODE_PRIMARY) {
					item.setIcon(R.drawable.lightning_bolt_solid);
					modeState.mode = modeState.MODE_SECONDARY;
				} else if (modeState.mode == modeState.MODE_SECONDARY) {
					item.setIcon(R.drawable.lightning_bolt);
					modeState.mode = modeState.MODE_PRIMARY;
				}
				
				handled = true;
				break;

			default:
				break;
		}

		return handled;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
	  if (searchView != null) {
		  searchView.clearFocus();
	  }
	  // Unregisters the two receivers added in onResume, keeping registration paired with pause
	  // and resume.
	  LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(connectionReceiver);
	  LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(presetReceiver);
	  super.onPause();
	}
	
	@Override
	 public void onSaveInstanceState(Bundle outState) {
	     // Saves the query and focus state, which onCreateView reads back.
	     super.onSaveInstanceState(outState);
	     if (searchView != null) {
	    	 outState.putCharSequence("searchString", searchView.getQuery());
	     }
	     outState.putBoolean("keyboard", keyboardVisible);
	 }
	
	@Override
	public void onResume() {
	  super.onResume();

		// The connection and preset receivers are active only while the fragment is resumed.
		IntentFilter fs = new IntentFilter("com.peldadex.performv.PV_CONNECTION_CHANGE");
		LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(connectionReceiver, fs);
		
		IntentFilter fw = new IntentFilter("com.peldadex.performv.PRESET_RECEIVED");
		LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(presetReceiver, fw);

	  // The flag is read with a default of false, then set to true and committed on every resume.
	  // The dialog therefore shows only on the first resume, when the flag was not yet stored.
	  SharedPreferences prefs = ((AppController) getActivity().getApplication()).getSharedPreferences("MainPreferences", Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = prefs.edit();
	  boolean notFirstLogin = prefs.getBoolean("FirstLaunch", false);
      editor.putBoolean("FirstLaunch", true);
      editor.commit();
	  
	  if (!notFirstLogin) {
		  UpdateWarningDialog dlg = new UpdateWarningDialog(getActivity());
	      // Copies the dialog's window attributes and widens them to fill the parent; they are
	      // applied after show.
	      WindowManager.LayoutParams params = new WindowManager.LayoutParams();
	      params.copyFrom(dlg.getWindow().getAttributes());
	      params.width = WindowManager.LayoutParams.MATCH_PARENT;
	      params.height = WindowManager.LayoutParams.MATCH_PARENT;
	      dlg.show();
	      dlg.getWindow().setAttributes(params);
	  }
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onDestroyView() {
	  // Drops focus from the search field before the view is destroyed.
	  if (searchView != null) {
		  searchView.clearFocus();
	  }
	  super.onDestroyView();
	}
}
