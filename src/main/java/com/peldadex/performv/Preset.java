/*
 * Shows one preset's "on" and "hit" effect grids and its description, and drives a button that
 * either hands the preset to the app's direct transfer when ModeState reports a device, or
 * otherwise beams it as sound. Beaming renders the preset to a wave file through the native
 * TonePrintFromJNI, then opens a dialog whose steps, countdown and playback are driven by
 * advanceStep and torn down by dismissBeamDialog. These share stepIndex, beamDialog,
 * countDownTimer, audioPlayer and the two tutorial flags. onCreate must run first to set presetId,
 * the stores and deviceState; onCreateView then binds the views that onResume fills through
 * loadPreset. Between onStart and onStop, a local broadcast on connection changes refreshes the
 * button.
 */
package com.peldadex.performv;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.peldadex.performvk.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Preset extends BaseFragment {
	Button beamButton;
	Button cancelButton;
	Button nextButton;
	TextView beamText;
	TextView countDownText;
	ImageView beamImage;
	Dialog beamDialog;
	CountDownTimer countDownTimer;
	MediaPlayer audioPlayer;
	GridView onGrid;
	GridView hitGrid;
	TextView onGridLabel;
	TextView hitGridLabel;
	TextView descriptionText;
	View descriptionLine;
	/**
	 * Recents and favorites stores, both built from the activity in onCreate; a preset is added to
	 * recents only after it renders successfully for beaming.
	 */
	RecentsStore history;
	FavoritesStore favorites;
    String midiStatusKey = "MidiStatus";
    String presetId = "";
    /**
     * Read once from the favorites store in onCreate, then flipped by the favorite menu item,
     * which also writes the change back to the store.
     */
    Boolean isFavorite = false;
    /**
     * Holds the ModeState singleton taken in onCreate; its available flag picks direct transfer or
     * beaming, and its mode is switched from the menu.
     */
    ModeState deviceState;
    
	/**
	 * Loaded from "BeamTutorialDisabled" in MainPreferences; it is set to true once the full
	 * guided walk-through reaches its last step.
	 */
	boolean beamTutorialDisabled = false;
	/**
	 * True only when the user pressed Guide to see the full walk-through even though the tutorial
	 * is disabled; the step-2 and step-3 branches of advanceStep check it.
	 */
	boolean guideSkipped = false;
	/**
	 * Index into stepTexts and stepImageNames; advanceStep raises it, and dismissBeamDialog puts
	 * it back to 0.
	 */
	int stepIndex = 0;
	/**
	 * Has four entries; when advanceStep raises stepIndex to this length, the dialog is closed
	 * rather than read past the end.
	 */
	String[] stepTexts = {"Turn up the volume on this device.", "Select the destination preset on Perform-V and hold your device close to its RoomSense Mic.", "Wait until the sound stops and the destination preset briefly flashes blue.", "Preset beaming complete"};
	String[] stepImageNames = {"volume_iphone", "perform_image", "perform_image", ""};
	
	  static {
		     // Loaded when the class is initialised, so the native method below is bound before
		     // any beam can call it.
		     System.loadLibrary("TonePrintJNI");
		  }
	/**
	 * Takes the preset's syx path and the output wave path; the beam handler treats 0 as success
	 * and any other value as failure.
	 */
	public native int TonePrintFromJNI(String presetPath, String wavePath);
	
	/**
	 * Sets presetId directly rather than through arguments, so onSaveInstanceState must store it
	 * under "Preset" for it to survive re-creation.
	 */
	public static Preset newInstance(String presetId) {

		Preset preset;
		preset = new Preset();
		preset.presetId = presetId;
		return preset;
	}
	
	public Preset() {
	}
	/**
	 * Checks the seven effect labels in a fixed order and keeps only those present in the on-style
	 * JSON, resolving each value as a drawable name. For example, {"Reverb":"r1","Echo":"e1"}
	 * yields Echo then Reverb, which follows the label order and not the JSON order. A null style,
	 * or one with none of the labels, hides both the grid and its label.
	 */
	private void loadPreset(String id) {
		presetId = id;
		
		String[] labels = {"uMod", "Echo", "Reverb",
				"Harmony", "Double", "Transducer", "HardTune" };

		
		ArrayList<String> onText = new ArrayList<String>();
		ArrayList<Integer> onImages = new ArrayList<Integer>();
		JSONObject style = ((AppController) getActivity().getApplication()).dataManager.getOnStyles(presetId);

		// If the JSON throws partway through the loop, no adapter is set and the grid stays
		// visible.
		try {
			if (style != null) {
				int effectCount = 0;
				for (int i = 0; i < labels.length; ++i) {
					if (style.has(labels[i])) {
						onImages.add(getResources().getIdentifier("com.peldadex.performvk:drawable/" + style.getString(labels[i]), null, null));
						onText.add(labels[i]);
						++effectCount;
					}
				}
				if (effectCount > 0) {

					// The values are copied into a primitive array because IconGridAdapter takes
					// an int[].
					int[] onImgs = new int[onImages.size()];
					for (int i = 0; i < onImgs.length; ++i) {
						onImgs[i] = onImages.get(i);
					}
					String[] onTxt = onText.toArray(new String[onText.size()]);

					IconGridAdapter buttonAdapter = new IconGridAdapter(getActivity(), onTxt, onImgs);
					onGrid.setAdapter(buttonAdapter);
				} else {
					onGridLabel.setVisibility(View.GONE);
					onGrid.setVisibility(View.GONE);
				}
			} else {
				onGridLabel.setVisibility(View.GONE);
				onGrid.setVisibility(View.GONE);
			}
		} catch (JSONException e) {
			// malformed effect styles are ignored
		}

		// The hit grid is filled the same way from the hit styles of the same presetId.
		loadHitEffects();
		
		String description = ((AppController) getActivity().getApplication()).dataManager.getPresetDescription(presetId);
		// An empty description hides both the text and its divider line.
		if (!description.isEmpty()) {
			descriptionText.setText(description);
		} else {
			descriptionText.setVisibility(View.GONE);
			descriptionLine.setVisibility(View.GONE);
		}
		// beamButton is assigned in onCreateView, which runs before onResume calls this method.
		updateBeamButton();
	}
	
	/**
	 * Works like the grid part of loadPreset, but uses getHitStyles and the hit grid and label.
	 */
	private void loadHitEffects() {
		String[] labels = {"uMod", "Echo", "Reverb",
				"Harmony", "Double", "Transducer", "HardTune" };
		ArrayList<String> onText = new ArrayList<String>();
		ArrayList<Integer> onImages = new ArrayList<Integer>();
		JSONObject style = ((AppController) getActivity().getApplication()).dataManager.getHitStyles(presetId);

		try {
			if (style != null) {
				int effectCount = 0;
				for (int i = 0; i < labels.length; ++i) {
					if (style.has(labels[i])) {
						onImages.add(getResources().getIdentifier("com.peldadex.performvk:drawable/" + style.getString(labels[i]), null, null));
						onText.add(labels[i]);
						++effectCount;
					}
				}
				if (effectCount > 0) {

					int[] onImgs = new int[onImages.size()];
					for (int i = 0; i < onImgs.length; ++i) {
						onImgs[i] = onImages.get(i);
					}
					String[] onTxt = onText.toArray(new String[onText.size()]);

					IconGridAdapter buttonAdapter = new IconGridAdapter(getActivity(), onTxt, onImgs);
					hitGrid.setAdapter(buttonAdapter);
				} else {
					hitGridLabel.setVisibility(View.GONE);
					hitGrid.setVisibility(View.GONE);
				}
			} else {
				hitGridLabel.setVisibility(View.GONE);
				hitGrid.setVisibility(View.GONE);
			}
		} catch (JSONException e) {
			// malformed effect styles are ignored
		}
	}
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view;
		// Restores presetId again here, since the view can be rebuilt from saved state.
		if (savedInstanceState != null) {
			presetId = savedInstanceState.getString("Preset");
		}


		// Only the layout resource chosen here depends on the orientation.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Display display = getActivity().getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			int width = size.x;
			int height = size.y;
			view = inflater.inflate(R.layout.preset_landscape, container, false);
		}
		else {
			Display display = getActivity().getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			int width = size.x;
			int height = size.y;
			view = inflater.inflate(R.layout.preset, container, false);
		}
				
		// This local button and the field assigned at the end of the method both look up
		// R.id.beam, so they refer to the same view.
		Button beamButton = (Button)view.findViewById(R.id.beam);
		beamButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// When a device is available, the preset is sent directly and no beam dialog is
				// opened.
				if (ModeState.getInstance().available) {
					AppController controller = (AppController)getActivity().getApplication();
					controller.sendPreset(presetId);
				}
				else {
					guideSkipped = false;
					// While the app is finishing an update, beaming is refused with a toast.
					if (((AppController)getActivity().getApplication()).isFinishingUpdate()) {
						Toast.makeText(getActivity(), "Finishing Update, try again in minute", Toast.LENGTH_LONG).show();
					}
					else {
						AppController.logFlurryEvent("AudioBeam", "stepsBegun", presetId);
						getActivity().getFileStreamPath("SYX");
						// Renders the preset's syx file into the wave at getWavePath; the
						// countdown in advanceStep later plays that same path.
						int result = TonePrintFromJNI(((AppController)getActivity().getApplication()).dataManager.syxPathForPreset(presetId), ((AppController)getActivity().getApplication()).getWavePath());
						// On a nonzero result it returns before touching recents or building the
						// dialog.
						if(result==0)	{
							File file = getActivity().getFileStreamPath("WAVE.wav");
							boolean exists = (file.exists());
						}
						else {
							Toast.makeText(getActivity(), "Preset could not be prepared for beaming", Toast.LENGTH_LONG).show();
							return;
						}

						history.addRecent(getActivity(), presetId);
						
						beamDialog = new Dialog(getActivity());
						beamDialog.setCancelable(true);
						// Touches outside the dialog do not close it, but the back key still
						// cancels it and reaches the listener below.
						beamDialog.setCanceledOnTouchOutside(false);
						// The back key closes the beam as Cancel does.
						beamDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Dialog.cancel posts its callback, so when dismissBeamDialog
								// cancels the dialog, beamDialog is already null by the time this
								// runs, and the comparison stops the teardown from running twice.
								if (dialog == beamDialog) {
									dismissBeamDialog();
								}
							}
						});
						beamDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						beamDialog.setContentView(R.layout.beam_popup);
						
						WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
						Window window = beamDialog.getWindow();
						
						layoutParams.copyFrom(window.getAttributes());
						
						// Tablets get 70% of the fragment view's size, and phones get 80% of the
						// display. For example, a 1080x1920 phone gets a dialog of 864x1536.
						if (getResources().getBoolean(R.bool.isTablet)){
							layoutParams.width = (int) (getView().getWidth() * .7);
							layoutParams.height = (int) (getView().getHeight() * .7);
						}
						else {
							Display display = getActivity().getWindowManager().getDefaultDisplay();
							Point size = new Point();
							display.getSize(size);
							layoutParams.width = (int) (size.x * .8);
							layoutParams.height = (int) (size.y * .8);
						}
						window.setAttributes(layoutParams);
						
						beamText = (TextView)beamDialog.findViewById(R.id.beam_text);
						// stepIndex is 0 on each fresh open, because dismissBeamDialog reset it.
						beamText.setText(stepTexts[stepIndex]);
						
						cancelButton = (Button)beamDialog.findViewById(R.id.beam_cancel);
						cancelButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								if (stepIndex == 4) {
									AppController.logFlurryEvent("AudioBeam", "Try Again", presetId);
									stepIndex = -1;
									advanceStep();
									cancelButton.setText("CANCEL");
									nextButton.setText("NEXT");
								}
								else {
									AppController.logFlurryEvent("AudioBeam", "Cancel", presetId);
									dismissBeamDialog();
								}
								
							}
						});
						
						beamImage = (ImageView)beamDialog.findViewById(R.id.beam_image);
						beamImage.setImageResource(getResources().getIdentifier("com.peldadex.performvk:drawable/" + stepImageNames[stepIndex], null, null));
						
						nextButton = (Button)beamDialog.findViewById(R.id.beam_next);
						// With the tutorial disabled, stepIndex is set to 1 and advanced to 2, so
						// the countdown starts at once and the "Guide" button stays visible.
						// Pressing it stops the countdown, sets guideSkipped, rewires the button
						// to plain advancing, and restarts at step 0 through index -1.
						if (beamTutorialDisabled) {
							nextButton.setText("Guide");
							stepIndex = 1;
							advanceStep();
							nextButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									guideSkipped = true;
									countDownTimer.cancel();
									countDownText.setText("");
									nextButton.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View view) {
											advanceStep();
										}
									});
									nextButton.setText("Next");
									stepIndex = -1;
									advanceStep();
								}
							});
						}
						else {
							// With the tutorial enabled, each Next press moves one step, and
							// reaching step 2 starts the countdown.
							nextButton.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View view) {
									advanceStep();
								}
							});
						}
						beamDialog.show();
					}	
				}
			}
		});

		onGrid = (GridView) view.findViewById(R.id.onGrid);
		hitGrid = (GridView) view.findViewById(R.id.hitGrid);
		onGridLabel = (TextView) view.findViewById(R.id.onGridLabel);
		hitGridLabel = (TextView) view.findViewById(R.id.hitGridLabel);
		descriptionText = (TextView) view.findViewById(R.id.description);
		descriptionLine = view.findViewById(R.id.description_line);
		this.beamButton = (Button) view.findViewById(R.id.beam);
		
		return view;
	}
	/**
	 * Clears the dialog views, timer and player and resets stepIndex to 0 so the next dialog opens
	 * on the first step. The countdown label is only cleared when a timer was created.
	 */
	final void dismissBeamDialog() {
		// Nulling these views means any late callback that uses them fails instead of acting on a
		// closed dialog.
		cancelButton = null;
		nextButton = null;
		beamText = null;
		beamDialog.cancel();
		beamDialog.dismiss();
		beamDialog = null;
		if (countDownTimer != null) {
			countDownTimer.cancel();
			countDownText.setText("");
		}
		if (audioPlayer != null) {
			audioPlayer.release();
			audioPlayer = null;
		}
		stepIndex = 0;
	}
	/**
	 * Text and top icon reflect deviceState.available at the time of the call; the connection
	 * receiver calls this again whenever the state may have changed.
	 */
	private void updateBeamButton() {
		if (deviceState.available) {
			beamButton.setText("DIRECT TRANSFER");
			Drawable img = getResources().getDrawable(R.drawable.phone_direct_play);
			beamButton.setCompoundDrawablesWithIntrinsicBounds(null, img, null, null);
		}
		else {
			beamButton.setText("BEAM");
			Drawable img = getResources().getDrawable(R.drawable.phone_beam_play);
			beamButton.setCompoundDrawablesWithIntrinsicBounds(null, img, null, null);
		}
		beamButton.invalidate();
	}
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        favorites = new FavoritesStore(getActivity());
        history = new RecentsStore(getActivity());
        if (savedInstanceState != null) {
            presetId = savedInstanceState.getString("Preset");
        }
        // Membership is checked only here, so changes made to favorites elsewhere are not seen
        // until the fragment is re-created.
        isFavorite = favorites.contains(presetId);
        // Set before the view exists. The menu and loading rely on presetId having been assigned
        // by newInstance or restored from saved state.
        hidden = true;
        
        // Shares the "MainPreferences" file and key with the write in advanceStep's step 3.
        SharedPreferences mainPrefs = ((AppController)this.getActivity().getApplication()).getSharedPreferences("MainPreferences", Context.MODE_PRIVATE);
		beamTutorialDisabled = mainPrefs.getBoolean("BeamTutorialDisabled", false);
		deviceState = ModeState.getInstance();
	}

	@Override
	public final void onPrepareOptionsMenu(Menu menu) {
		// When the menu holds more than two items, the first one is removed before the icons are
		// set.
		if (menu.size() > 2) {
			menu.removeItem(menu.getItem(0).getItemId());
		}
		if (isFavorite) {
			MenuItem favoriteMenuItem = menu.findItem(R.id.favorite_menu_item);
			favoriteMenuItem.setIcon(R.drawable.favorites_filled);
		}
		MenuItem modeMenuItem = menu.findItem(R.id.pv_mode_menu_item);
		if (deviceState.available) {
			// The outline bolt marks MODE_PRIMARY and the solid bolt marks the other mode;
			// onOptionsItemSelected swaps them the same way.
			if (deviceState.mode == deviceState.MODE_PRIMARY) {
				modeMenuItem.setIcon(R.drawable.lightning_bolt);
			}
			else {
				modeMenuItem.setIcon(R.drawable.lightning_bolt_solid);
			}
			modeMenuItem.setVisible(true);
		}
		else {
			modeMenuItem.setVisible(false);
		}
		super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public final void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(presetId);
		menuInflater.inflate(R.menu.preset_menu, menu);
		super.onCreateOptionsMenu(menu, menuInflater);

	}
	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.favorite_menu_item:
			isFavorite = !isFavorite;
			if (isFavorite) {
				item.setIcon(R.drawable.favorites_filled);
				favorites.add(getActivity(), presetId);
			}
			else {
				item.setIcon(R.drawable.favorites);
				favorites.remove(getActivity(), presetId);
			}
			break;
		case R.id.pv_mode_menu_item:
			// Switches between the two modes; any other mode value leaves both the icon and the
			// mode unchanged.
			if (deviceState.mode == deviceState.MODE_PRIMARY) {
				item.setIcon(R.drawable.lightning_bolt_solid);
				deviceState.mode = deviceState.MODE_SECONDARY;
			}
			else if (deviceState.mode == deviceState.MODE_SECONDARY) {
				item.setIcon(R.drawable.lightning_bolt);
				deviceState.mode = deviceState.MODE_PRIMARY;
			}
			break;
		default:
			handled = false;
			break;			
		}
		return handled;
	}
	
	/**
	 * Each call raises stepIndex. Reaching the end of stepTexts closes the dialog, step 2 starts a
	 * four-second countdown that plays the wave, and step 3 either finishes the guided path or
	 * closes the quick one. The other steps only update the text and image.
	 */
	public final void advanceStep() {
		++stepIndex;
		if (stepIndex == stepTexts.length) {
			dismissBeamDialog();
			return;
		}
		if (stepIndex == 2) {
			
			// Next is hidden unless this is the quick path, where it acts as the "Guide" button
			// and must stay usable during the countdown.
			if (guideSkipped || !beamTutorialDisabled) {
				nextButton.setVisibility(View.GONE);
			}
			
			countDownText = (TextView)beamDialog.findViewById(R.id.beam_countDown);
			beamText.setText("3");
			
			// Ticks every second over four seconds; integer division shows about 3, 2 and then 1,
			// because 3999/1000 is 3.
			countDownTimer = new CountDownTimer(4000, 1000) {

			     public void onTick(long millisUntilFinished) {
			         countDownText.setText(""+millisUntilFinished / 1000);
			     }

			     // Cancel and Next are hidden during playback. The step only advances when the
			     // player reports completion. On an IOException it never advances, and Cancel is
			     // shown again to close the dialog.
			     public void onFinish() {
			    	 cancelButton.setVisibility(View.GONE);
			    	 nextButton.setVisibility(View.GONE);
			         countDownText.setText("");
					try {
						
					    String audioFile = ((AppController)getActivity().getApplication()).getWavePath();
						audioPlayer = new MediaPlayer();
						
						audioPlayer.setDataSource(audioFile);
						audioPlayer.prepare();
						audioPlayer.start();
						AppController.logFlurryEvent("AudioBeam", "playingAudio", presetId);
						audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer arg0) {
								advanceStep();
							}
						});
					} catch (IOException e) {
						AppController.logFlurryEvent("AudioBeam", "CriticalMediaPlayerException", presetId+e.toString());
						cancelButton.setVisibility(View.VISIBLE);
					}
			     }
			  }.start();
		}
		// On the guided path the dialog stays open with a single Done button, and the tutorial is
		// saved as disabled for later beams. On the quick path the dialog closes as soon as
		// playback completes.
		if (stepIndex == 3) {
			
			if (guideSkipped || !beamTutorialDisabled) {
				cancelButton.setVisibility(View.VISIBLE);
				nextButton.setVisibility(View.GONE);
				cancelButton.setText("Done");
				SharedPreferences mainPrefs = ((AppController)this.getActivity().getApplication()).getSharedPreferences("MainPreferences", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = mainPrefs.edit();
				editor.putBoolean("BeamTutorialDisabled", true);
				// commit writes synchronously, so the flag is on disk before the dialog is
				// dismissed.
				editor.commit();
				beamTutorialDisabled = true;
			}
			else {
				dismissBeamDialog();
				guideSkipped = false;//clear this flag 
				return;
			}

		}
		// Runs for step 0, 1 and 2 and for the guided step 3, showing that step's text and image.
		beamText.setText(stepTexts[stepIndex]);
		beamImage.setImageResource(getResources().getIdentifier("com.peldadex.performvk:drawable/" + stepImageNames[stepIndex], null, null));
	}

	@Override
	public final void onResume() {
		super.onResume();
		
		// Arguments, when present, take precedence; newInstance sets none, so presetId normally
		// comes from the field, and an empty id loads nothing.
		Bundle args = getArguments();
		if (args != null) {
			loadPreset(args.getString("Preset"));
		} 
		else if (!presetId.isEmpty()) {
			loadPreset(presetId);
		}

	}
	@Override
	public final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Uses the same "Preset" key that onCreate and onCreateView read back.
		outState.putString("Preset", presetId);
	}
	private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	      // The UI work is posted to the UI thread, and it can only arrive between onStart and
	      // onStop, while getActivity is attached.
	      getActivity().runOnUiThread(new Runnable() {
	        public void run() {
	        	updateBeamButton();
	        }
	      });
	    }
	};
	@Override
	public final void onStart() {
		super.onStart();
		// The receiver listens only while the fragment is started; onStop unregisters it.
		IntentFilter intentFilter = new IntentFilter("com.peldadex.performv.PV_CONNECTION_CHANGE");
		LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(connectionReceiver, intentFilter);
		// Marks the shared ModeState active while this fragment is started and inactive again in
		// onStop.
		deviceState.active = true;
	}
	@Override
	public final void onStop() {
		super.onStop();
		LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(connectionReceiver);
		deviceState.active = false;
	}
	   @Override
	   public final void onDestroyView() {
	        super.onDestroyView();

	    }
}
