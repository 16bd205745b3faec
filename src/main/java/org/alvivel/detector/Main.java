/*
 * Settings screen for the detector. It inflates the option preferences, wires their listeners, and
 * locks or unlocks option groups depending on whether Engine reports it is working. Starting,
 * stopping, focus, pause and preview requests go to a service through intents built by Active.
 * While the screen is resumed, DetectorRefresh polls CameraWindow and pushes changed percent and
 * event counts into the detection view. The isStop flag and the launching intent's action together
 * decide whether onResume may auto-start the service.
 */
package org.alvivel.detector;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.util.List;

import org.lorletia.selector.IntegerSelector;
import org.lorletia.selector.IntegerSelectorPreference;
import org.me.constant.Constant;
import org.me.core.Implements;
import org.me.core.RepeatTask;
import org.me.file.selector.SelectorCallback;
import org.me.floating.FloatingScreen;
import org.me.media.FrameSaver;
import org.me.options.widget.CommandPreference;
import org.me.options.widget.DetectionPreference;
import org.me.options.widget.SwitchPreference;
import org.me.preference.PreferenceLoader;
import org.me.preview.camera.CameraWindow;
import org.me.views.DialogCustom;
import org.me.views.FolderSelect;

/**
 * Handles callbacks for dialogs, command switches, the main switch, Active changes, unit labels,
 * preference clicks and changes, and folder selection.
 */
public class Main extends PreferenceActivity
			   implements Constant, DialogCustom.HazeCallback, CommandPreference.CommandChanged, SwitchPreference.SwitchInterface, Active.ActiveChaged, IntegerSelector.UnitCallback, Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener, SelectorCallback{

  /**
   * Dialog id that onPositive matches to open the system battery optimization settings.
   */
  public static final int BATTERY_OPTIMALIZATION_DISABLE = 4;
  /**
   * Request code for the combined camera and storage permission request made in onResume.
   */
  public static final int MY_PERMISSIONS_REQUEST = 3;
  /**
   * Request code for the ringtone picker; onActivityResult stores the picked URI under it.
   */
  private static final int RING_TONE_PICK = 1;
  /**
   * Id passed to FolderSelect.deploy; the selection comes back through onItemsSelected.
   */
  private static final int SAVE_FOLDER_SELECTOR = 2;
  /**
   * Request code for the overlay permission screen; its result only resyncs the preview window
   * checkbox.
   */
  private static final int OVERLAY = 5;

  private SwitchPreference mSwitch;
  private DetectionPreference mDetector;
  private CheckBoxPreference mSignal;
  private Preference mSound;
  private CheckBoxPreference mFrame;
  private Preference mCount;
  private CheckBoxPreference mIndex;
  private CheckBoxPreference mInPrint;
  private CheckBoxPreference mDoRotate;
  private CheckBoxPreference mDoExif;
  private Preference mImages;
  private Preference mEvents;
  private CheckBoxPreference mEvent;
  private CheckBoxPreference mDelete;  
  private CommandPreference mUpload;
  private CommandPreference mPost;
  private CommandPreference mMail;
  private Preference mFolder;
  private CheckBoxPreference mBroadcast; 
  private Preference mVolume;
  private CheckBoxPreference mLoop;
  private Preference mPause;
  private Preference mTimelapse;
  private IntegerSelectorPreference mProtect;
  private ListPreference mQuality;
  private Preference mCustomDate;
  private CheckBoxPreference mPreviewHttp;
  private CheckBoxPreference mPreviewWindow;
  /**
   * Loaded from "preview_frame_port" in onResume (default "8080") and appended to the device
   * address in the HTTP preview summary.
   */
  private String mPort;
  
  private Active mActive;
  private DetectorRefresh mDetectorRefresh;
  /**
   * Stays null until onCreateOptionsMenu runs, which is why setEnabled checks it before use.
   */
  private MenuItem mShowPreview;
  /**
   * Copy of the "preview_display" setting, read in onResume and updated in onPreferenceChange; it
   * gates the preview menu item.
   */
  private boolean mPrevieDisplay;
  /**
   * True on a fresh create. onPause sets it to isFinishing(), so coming back from another screen
   * of the app does not trigger auto-start again.
   */
  private boolean isStop = true;
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    PreferenceLoader.setDefaultSharedPreferences(this);
    addPreferencesFromResource(R.xml.options);
    isStop = true;
    // Created with a null payload; started in onResume and stopped in onPause, so polling only
    // happens while this screen is in front.
    mDetectorRefresh = new DetectorRefresh(null);
    mActive = new Active(this);
    
    mSwitch = (SwitchPreference)findPreference("detectSwitch");
    mSwitch.setInsterface(this);
    mDetector = (DetectionPreference)findPreference("detectView");

    mSignal = (CheckBoxPreference)findPreference("play_signal");
    mSignal.setOnPreferenceChangeListener(this);
    mSound = findPreference("selectSound");
    mSound.setOnPreferenceClickListener(this);
    mFrame = (CheckBoxPreference)findPreference("save_frame");
    mFrame.setOnPreferenceChangeListener(this);
    mCount = findPreference("frame_count");
    mIndex = (CheckBoxPreference)findPreference("index_galery");
    mInPrint = (CheckBoxPreference)findPreference("in_print");
    mDoRotate = (CheckBoxPreference)findPreference("do_rotate");
    mDoExif = (CheckBoxPreference)findPreference("do_exif");
    mImages = findPreference("selectImage");
    mImages.setOnPreferenceClickListener(this);
    mEvents = findPreference("viewLogs");
    mEvents.setOnPreferenceClickListener(this);    
    mEvent = (CheckBoxPreference)findPreference("save_logs");
    mEvent.setOnPreferenceChangeListener(this);
	mDelete = (CheckBoxPreference)findPreference("delete_on_start");
    mUpload = (CommandPreference)findPreference("upload_switch");
    mUpload.setIntent(new Intent(this, Server.class));
    mUpload.setCallback(this);
    mPost = (CommandPreference)findPreference("post_switch");
    mPost.setIntent(new Intent(this, Website.class));
    mPost.setCallback(this);
    mMail = (CommandPreference)findPreference("mail_switch");
    mMail.setIntent(new Intent(this, Mailbox.class));
    mMail.setCallback(this);
    mFolder = findPreference("folderSelect");
    mFolder.setOnPreferenceClickListener(this);    
    mBroadcast = (CheckBoxPreference)findPreference("send_broadcast"); 
    mVolume = findPreference("max_volume");
    mLoop = (CheckBoxPreference)findPreference("loop_player");
    mPause = findPreference("pauseSound");
    mPause.setOnPreferenceClickListener(this);
    mTimelapse = findPreference("time_lapse");
    mProtect = (IntegerSelectorPreference)findPreference("protect_storage");
    // Registers this activity as the unit callback, so onUnit formats the selector labels. With
    // the range 0 to 50, a value of 0 shows the "off" text.
    mProtect.setHelper(true, this);
    mProtect.setRange(0, 50);
    mQuality = (ListPreference)findPreference("image_quality");    
    mCustomDate = findPreference("custom_format");
    mPreviewHttp = (CheckBoxPreference)findPreference("preview_frame");
    mPreviewWindow = (CheckBoxPreference)findPreference("preview_display");
    
    // The checkbox follows the real overlay permission rather than the stored value, so it shows
    // unchecked if the permission was revoked outside the app.
    mPreviewWindow.setChecked(FloatingScreen.canOverlay(this));
    mPreviewWindow.setOnPreferenceChangeListener(this);
    // Event counts are cleared only while the engine is idle, so the counts of a running session
    // stay on display.
    if(!Engine.isWorking())
      CameraWindow.clearEvents();
    // Only warns here; setEnabled separately keeps save_frame disabled while media is not mounted.
    if(!FrameSaver.mediaMount())
      Toast.makeText(getApplicationContext(), R.string.no_storege, Toast.LENGTH_LONG).show();
  }
  
  @Override
  protected void onNewIntent(Intent intent){
    // Replaces the stored intent so that onResume's getIntent() sees the new action when this
    // activity is reused, for example CHANGE_PROFILE_ACTION.
    setIntent(intent);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    switch (requestCode) {
      case MY_PERMISSIONS_REQUEST: {
        // The two indexes follow the order of the permissions requested in onResume: camera first,
        // then external storage. If either is denied, a dialog is shown. An interrupted request
        // delivers empty arrays and counts as cancelled, so onResume asks again.
        if (grantResults.length > 1 && (grantResults[0] == PackageManager.PERMISSION_DENIED || grantResults[1] == PackageManager.PERMISSION_DENIED)) {
          DialogCustom alert = new DialogCustom(this, 0, DialogCustom.DISABLED, R.string.no_permisions, null);
          alert.deploy(R.string.ok, DialogCustom.DISABLED);
        }
      }
      break;
    }
  }  
  
  @Override
  protected void onResume(){
    super.onResume();
    SharedPreferences settings = PreferenceLoader.getDefaultSharedPreferences(this);
    
    // Runtime permissions exist only from API 23. Both are requested together if either is
    // missing, which fixes the result indexes checked in onRequestPermissionsResult.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED 
        || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
        requestPermissions(new String[] { Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST);
      }
    }     
    
    // A profile change clears isStop, which blocks auto-start on this resume. The action is reset
    // to MAIN so that later resumes with the same intent do not clear it again.
    if("org.alvivel.detector.CHANGE_PROFILE_ACTION".equals(getIntent().getAction())){
      isStop = false;
      getIntent().setAction(Intent.ACTION_MAIN);
    }    
    mPort = String.valueOf(settings.getString("preview_frame_port", "8080"));
    // The receiver lets Active call onActiveChange while visible; onPause removes it, so
    // registration and removal stay paired.
    mActive.registerReceiver(this);
    setEnabled(Engine.isWorking());
    mDetectorRefresh.start(500, 100);
    mDetector.setThreshold(settings.getInt("threshold_value", 20));
    mSwitch.updateState();
    // Auto-start needs all three conditions: a fresh start, an idle engine, and auto_start on.
    // setEnabled(true) locks the options at once instead of waiting for onActiveChange.
    if (isStop && !Engine.isWorking() && settings.getBoolean("auto_start", false)) {
      startService(Active.getServiceIntent(this, Bundle.EMPTY));
      setEnabled(true);
    }
    mFolder.setSummary(FrameSaver.getFolder(this).getPath());
    mPrevieDisplay = settings.getBoolean("preview_display", false);
  }

  @Override
  protected void onPause(){
    super.onPause();
    mDetectorRefresh.stop();
    mActive.removeReceiver(this);
    // Set before the engine check; it is true only when the activity is finishing, and onCreate
    // resets it anyway.
    isStop = isFinishing();
    if(Engine.isWorking())
      startService(Active.getPreviewIntentOff(this));
  }

  @Override
  public void onPositive(DialogCustom alert, int id) {
    switch(id){
      case BATTERY_OPTIMALIZATION_DISABLE:
        Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        startActivity(intent);
        break;
    }
  }

  @Override
  public void onNegative(int id) {
  }
    
  @Override
  public boolean dispatchKeyEvent (KeyEvent event){
    // Both volume keys return true for down and up events, so they never reach the default
    // handling. Only the key-up while the engine works sends the focus intent.
    boolean res = true;
    int action = event.getAction();
    int keyCode = event.getKeyCode();
    switch (keyCode) {
      case KeyEvent.KEYCODE_VOLUME_DOWN:
      case KeyEvent.KEYCODE_VOLUME_UP:
        if(Engine.isWorking() && action == KeyEvent.ACTION_UP)
          startService(Active.getFocusIntent(this));
        break;
      default:
        res = super.dispatchKeyEvent(event);
    }
    return res;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu){
    getMenuInflater().inflate(R.menu.menu_main, menu);
    mShowPreview = menu.findItem(R.id.camera_menu);
    // Same three-part rule as onPrepareOptionsMenu, setEnabled and onOptionsItemSelected: engine
    // working, preview display on, and overlay allowed.
    mShowPreview.setEnabled(Engine.isWorking() && mPrevieDisplay && FloatingScreen.canOverlay(this));
    return true;
  }
  
  @Override
  public boolean onPrepareOptionsMenu (Menu menu){
    mShowPreview.setEnabled(Engine.isWorking() && mPrevieDisplay && FloatingScreen.canOverlay(this));
    return super.onPrepareOptionsMenu(menu);
  }
   
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean res = true;
    switch(item.getItemId()){
      case R.id.camera_menu:
        // The rule is checked again because the state can change between menu preparation and
        // selection.
        if(Engine.isWorking() && mPrevieDisplay && FloatingScreen.canOverlay(this))
          startService(Active.getPreviewIntent(this));
        break;
      case R.id.profile_menu:
        startActivity(new Intent(this, Profile.class));
        // This screen is finished so that the profile screen replaces it instead of stacking on
        // top of it.
        finish();
        break;
      case R.id.config_menu:
        startActivity(new Intent(this, Detector.class));
        break;
      default:
        res = super.onOptionsItemSelected(item);
        break;
    }
    return res;
  }

  /**
   * Each tick reads the percent and event count from CameraWindow and calls mDetector.setPercent
   * only when one of them differs from the last pushed pair.
   */
  private class DetectorRefresh extends RepeatTask<Object>{
    /**
     * The last pushed values start at 0. A first tick reading 0 and 0 pushes nothing, while
     * reading 35 and 0 pushes setPercent(35, 0).
     */
    private int mPrecent;
    private int mEvents;

    public DetectorRefresh(Object object){
      super(object);
      mPrecent = 0;
      mEvents = 0;
    }

    @Override
    protected void execute(Object object){
      int percent = CameraWindow.getPercent();
      int events = CameraWindow.getEvents();
      if(percent != mPrecent || events != mEvents){
        mPrecent = percent;
        mEvents = events;
        mDetector.setPercent(percent, events);
      }
    }
  }

   @Override
  public void onSwitchChanged(boolean value) {
    // The same service intent with an empty bundle is sent for both switch states; value only
    // decides whether the options are locked.
    startService(Active.getServiceIntent(this, Bundle.EMPTY));
    setEnabled(value);
  }

  @Override
  public void onActiveChange() {
    mSwitch.updateState();
    setEnabled(Engine.isWorking());
  }

  /**
   * When value is true (running), every option is locked except pause, which is enabled only if
   * both play_signal and loop_player are checked. When false, each option is enabled by its
   * parent: sound options follow play_signal, frame options follow save_frame, and delete_on_start
   * follows save_logs. save_frame itself also needs mounted media.
   */
  private void setEnabled(boolean value){
    if(value){
      mSignal.setEnabled(false);
      mFrame.setEnabled(false);
      mSound.setEnabled(false);
      mCount.setEnabled(false);
      mIndex.setEnabled(false);
      mInPrint.setEnabled(false);
      mDoRotate.setEnabled(false);
      mDoExif.setEnabled(false);
      mImages.setEnabled(false);
      mEvents.setEnabled(false);
      mEvent.setEnabled(false);
      mDelete.setEnabled(false);
      mUpload.setEnabledClick(false);
      mPost.setEnabledClick(false);
      mMail.setEnabledClick(false);
      mFolder.setEnabled(false);
      mBroadcast.setEnabled(false);
      mVolume.setEnabled(false);
      mLoop.setEnabled(false);
      mPause.setEnabled(mSignal.isChecked() && mLoop.isChecked());
      mTimelapse.setEnabled(false);
      mProtect.setEnabled(false);
      mQuality.setEnabled(false);
      mCustomDate.setEnabled(false);
      mPreviewHttp.setEnabled(false);
      mPreviewWindow.setEnabled(false);
      // The summary becomes address:port, for example the current address plus ":8080". It stays
      // empty if no address is available.
      if(mPreviewHttp.isChecked()){
        String curentAdress = Implements.getCurentAdress(this);
        mPreviewHttp.setSummary(curentAdress != null ? curentAdress.concat(":" + mPort) : "");
      }
    }else{
      mSignal.setEnabled(true);
      mFrame.setEnabled(FrameSaver.mediaMount());
      mSound.setEnabled(mSignal.isChecked());
      mCount.setEnabled(mFrame.isChecked());
      mIndex.setEnabled(mFrame.isChecked());
      mInPrint.setEnabled(mFrame.isChecked());
      mDoRotate.setEnabled(mFrame.isChecked());
      mDoExif.setEnabled(mFrame.isChecked());
      mImages.setEnabled(true);
      mEvents.setEnabled(true);
      mEvent.setEnabled(true);
      mDelete.setEnabled(mEvent.isChecked());
      mUpload.setEnabledClick(mFrame.isChecked());
      mPost.setEnabledClick(mFrame.isChecked());
      mMail.setEnabledClick(mFrame.isChecked());
      mFolder.setEnabled(mFrame.isChecked());
      mBroadcast.setEnabled(true);
      mVolume.setEnabled(mSignal.isChecked());
      mLoop.setEnabled(mSignal.isChecked());
      mPause.setEnabled(false);
      mTimelapse.setEnabled(mFrame.isChecked());
      mProtect.setEnabled(mFrame.isChecked());
      mQuality.setEnabled(mFrame.isChecked());
      mCustomDate.setEnabled(mFrame.isChecked());
      mPreviewHttp.setEnabled(true);
      mPreviewWindow.setEnabled(true);
      mPreviewHttp.setSummary("");
    }
    // The menu item may not exist yet if the menu has not been created.
    if(mShowPreview != null)
      mShowPreview.setEnabled(value && mPrevieDisplay && FloatingScreen.canOverlay(this));
  }

  @Override
  public boolean onPreferenceClick(Preference preference) {
    if(preference.getKey().equals("selectSound")){
      Intent ringIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
      ringIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALL);
      ringIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.signal_selector));
      ringIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
      // The picker preselects the stored tone, or the default notification tone when none is
      // stored.
      String setRingtone = preference.getSharedPreferences().getString("signal_sound", null);
      if(setRingtone != null)
        ringIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(setRingtone));
      else
        ringIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
      startActivityForResult(ringIntent, RING_TONE_PICK);
    }else if(preference.getKey().equals("selectImage")){
      startActivity(new Intent(this, Images.class));
    }else if(preference.getKey().equals("viewLogs")){
      startActivity(new Intent(this, Events.class));
    }else if(preference.getKey().equals("folderSelect")){
      new FolderSelect(this, this).deploy(SAVE_FOLDER_SELECTOR);
    }else if(preference.getKey().equals("pauseSound") && Engine.isWorking()){
      startService(Active.getPauseIntent(this));
    }
    // Returns true for every key, marking the click as handled.
    return true;
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // A null picked URI removes the key, so the next picker opens on the default notification
    // tone. commit writes synchronously before returning.
    if (requestCode == RING_TONE_PICK && data != null) {
      Uri uri = (Uri) data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
      SharedPreferences.Editor editTonePath = PreferenceLoader.getDefaultSharedPreferences(this).edit();
      if(uri != null)
        editTonePath.putString("signal_sound", uri.toString());
      else
        editTonePath.remove("signal_sound");
      editTonePath.commit();
    }else if(requestCode == OVERLAY){
      mPreviewWindow.setChecked(FloatingScreen.canOverlay(this));
    }
  }
  
  @Override
  public boolean onPreferenceChange(Preference preference, Object value) {
    if(preference.getKey().equals("play_signal")){
      // Children are enabled only when the new value is true and the engine is idle. Unchecking
      // while idle, for example, disables sound, volume and loop.
      boolean enabled =  ((Boolean)value) && !Engine.isWorking();
      mSound.setEnabled(enabled);
      mVolume.setEnabled(enabled);
      mLoop.setEnabled(enabled);
      mPause.setEnabled(enabled && Engine.isWorking());
    }else if(preference.getKey().equals("save_frame")){
      // Same rule for every save_frame child, including the three command switches, which get
      // setEnabledClick.
      boolean enabled =  ((Boolean)value) && !Engine.isWorking();
      mCount.setEnabled(enabled);
      mIndex.setEnabled(enabled);
      mInPrint.setEnabled(enabled);
      mDoRotate.setEnabled(enabled);
      mDoExif.setEnabled(enabled);
      mUpload.setEnabledClick(enabled);
      mPost.setEnabledClick(enabled);
      mMail.setEnabledClick(enabled);
      mFolder.setEnabled(enabled);
      mTimelapse.setEnabled(enabled);
      mProtect.setEnabled(enabled);
      mQuality.setEnabled(enabled);
      mCustomDate.setEnabled(enabled);  
    }else if(preference.getKey().equals("save_logs")){
      boolean enabled =  ((Boolean)value) && !Engine.isWorking();
      mDelete.setEnabled(enabled);
    }else if(preference.getKey().equals("preview_display")){
      // The overlay permission screen opens only on API 23+, when preview is being turned on and
      // permission is missing; OVERLAY brings the result back.
      mPrevieDisplay = ((Boolean)value).booleanValue();
      if(mPrevieDisplay && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !FloatingScreen.canOverlay(this)){
        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
        startActivityForResult(intent, OVERLAY);
      }
    }
    // Returning true lets every change be persisted.
    return true;
  }
  
  @Override
  public void onItemsSelected(int id, List<File> items, Context context, LinearLayout view) {
    // Only the first selected item is used; an empty list would throw IndexOutOfBoundsException
    // here.
    String folder = items.get(0).getPath();
    SharedPreferences.Editor editSaveFolder = PreferenceLoader.getDefaultSharedPreferences(this).edit();
    editSaveFolder.putString("save_folder", folder);
    editSaveFolder.commit();
    mFolder.setSummary(folder);
  }
  
  @Override
  public void onNothingSelected(int id, Context context, LinearLayout view) {}

  @Override
  public String onUnit(int value) {
    // Positive values go through procent_format, so 10 becomes that format filled with 10; 0 shows
    // the off string.
    return value > 0 ? String.format(getResources().getString(R.string.procent_format), value) : getResources().getString(R.string.off);
  }

  @Override
  public void onCommandChange(String key, boolean checked) {
    // Checking one of the upload, post or mail switches unchecks the other two, so at most one is
    // checked through this path. Unchecking a switch changes nothing else.
    if(checked){
      if(key.equals("upload_switch")){
        mPost.setChecked(false);
        mMail.setChecked(false);
      }else if(key.equals("post_switch")){
        mUpload.setChecked(false);
        mMail.setChecked(false);
      }else if(key.equals("mail_switch")){
        mUpload.setChecked(false);
        mPost.setChecked(false); 
      }
    }
  }
}
