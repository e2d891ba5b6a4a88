/*
 * Runs one screen of an emoji word-guessing game: each round shows a row of emoji images, a
 * pattern of empty letter boxes and up to three lines of letter buttons, and the player fills the
 * boxes to spell the answer. On start, importData shows a splash dialog and loads bundled or
 * server quiz JSON into the local quiz database on a worker thread. When that finishes, a
 * main-thread handler wires the side menu, ads, sounds, shake hints and item buttons, then reset
 * draws the next quiz. Progress lives in the shared UserState singleton: its solved count decides
 * the level, which quiz is drawn, when ads appear and when level-up gifts are given. Skip, reveal
 * and remove items spend counters from that state or open PurchaseActivity. A win raises the
 * solved count, may hand the screen to an ad first, and then shows a winning dialog whose next
 * button leads through winContinue to a level-up dialog or the next reset.
 */
package com.drasano.emojipopxmashk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AppEventsLogger;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.Session.StatusCallback;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.drasano.emojipopxmashk.ads.SWavesAds;
import com.drasano.emojipopxmashk.appirater.Appirater;
import com.drasano.emojipopxmashk.db.Quiz;
import com.drasano.emojipopxmashk.db.QuizDataHandler;
import com.drasano.emojipopxmashk.db.WordsMap;
import com.drasano.emojipopxmashk.db.WordsMapHandler;
import com.drasano.emojipopxmashk.notification.IRemoteService;
import com.drasano.emojipopxmashk.notification.NotifRegister;
import com.drasano.emojipopxmashk.notification.NotifyService;
import com.drasano.emojipopxmashk.utils.Tools;
import com.drasano.swsidemenu.SideMenu;
import com.drasano.swsidemenu.menuitem.BaseMenuItem;
import com.drasano.swsidemenu.menuitem.FbLikeMenuItem;
import com.drasano.swsidemenu.menuitem.MenuItem;
import com.drasano.swsidemenu.menuitem.ToggleMenuItem;
import com.drasano.swsidemenu.menuitem.UrlMenuItem;
import com.drasano.swsidemenu.utils.ImageHelper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Round state is kept in three parallel structures: answerSpaceHolder (one box button per answer
 * letter, in answer order), answerHolder (every letter button in the pool) and userAnswer (box
 * index to the letter placed there). The tag_reference tag on a box points at the letter button it
 * holds, and the tag_status tag on a letter button holds one of the STATUS_ values. Every handler
 * that moves a letter must update all three together, or later completion checks and reveals read
 * stale data.
 */
public class GameActivity extends Activity {
    
    /**
     * Created with a null status callback in onCreate; here it is only handed activity results so
     * the Facebook SDK can finish its login and permission flows.
     */
    private UiLifecycleHelper uiHelper;
    /**
     * Static, so the id is looked up once per process and shared by every instance; getAndroidId
     * fills it lazily.
     */
    private static String androidId = null;
    /**
     * Stays null until a Graph "me" request succeeds in swLogFbUser or _fbFeed. While null, win()
     * posts no feed request and purchase intents carry no fbId extra, and _fbFeed fetches the id
     * before posting.
     */
    private String fbid;
    
    /**
     * Static handle set in onCreate; the rewarded-video callback uses it to refresh the item
     * counters.
     */
    public static GameActivity _activity;
    /**
     * Null until mConnection reports the service as connected and again after it disconnects;
     * drawQuestion pushes the current quiz through it only while it is set.
     */
    private IRemoteService mBoundService;
    
    /**
     * Bound in onCreate with BIND_AUTO_CREATE and unbound in onDestroy; the connect and disconnect
     * callbacks arrive on the main thread.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBoundService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Wraps the raw binder in the AIDL proxy so calls go across to NotifyService.
            mBoundService = IRemoteService.Stub.asInterface(service);
            try {
                // Tells the service which component of this app to target, using the package and
                // class name from the intent that launched this activity.
                mBoundService.setResultComponent(getIntent().getComponent().getPackageName()
                        , getIntent().getComponent().getClassName());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    };
    
    /**
     * One placeholder character per answer letter in normalizedQuestion; the layout code treats
     * any space-separated word that starts with '_' as a run of letter boxes.
     */
    private final String underScore = "_";
    /**
     * Set at the start of each round; win() and prepareWinningScreen subtract it from the current
     * time to get the solve time.
     */
    private Date startTime;
    /**
     * Solve time in seconds, e.g. 12400 ms elapsed gives 12.4; _fbFeed sends it with two decimals
     * in a winshare post.
     */
    private float timePassed;
    
    /**
     * Every letter button in the pool for the current round, in the order they were laid out;
     * replaced with a new list by reset.
     */
    private List<Button> answerHolder;
    /**
     * One box button per answer letter in reading order, so index i here is also answer position i
     * and the key used in userAnswer.
     */
    private List<Button> answerSpaceHolder;
    /**
     * Answer position to the letter placed there; a position is filled exactly when its key is
     * present, and its size reaching normalizedAnswer.length() triggers the win or lose check.
     */
    private HashMap<Integer, String> userAnswer;
    
    /**
     * Built by drawQuestion for the drawn quiz and Config.LANG; it supplies the normalized answer,
     * the pool letters and the letters the remove item may take away.
     */
    private QuizQA quizQA;
    /**
     * Null when no quiz is left to play; reset skips all round layout in that case and the
     * finished screen is shown instead.
     */
    private Quiz currentQuiz;
    
    /**
     * Last quiz content version recorded in the "quizContentVersion" file. It is read and written
     * on the importData worker thread, sent to the server as current_version, and included in the
     * help center link.
     */
    private int quizContentVersion = 0;
    
    private Button skipQuestionButton;
    private Button revealCharacterButton;
    private Button removeCharacterButton;
    /**
     * The two side buttons start as a tweet button and a Facebook button;
     * setXSellButtonImagesAndLinks may later replace an image and its click listener with a
     * cross-promotion link.
     */
    private ImageButton xButton1;
    private ImageButton xButton2;
    private Button menuButton;
    /**
     * Hidden in onCreate and by each reset; it is only shown again after a two-second delay for
     * eligible non-paying users.
     */
    private Button freeItemButton;
    
    private TextView solvedTextView;
    private TextView lvTextView;
    
    /**
     * Holds the emoji images of the current question; alignQuestion clears and refills it each
     * round.
     */
    private LinearLayout questionArea; 
    /**
     * The pool has exactly three line containers: alignPossibleAnswer moves to the next one after
     * 7 and 14 buttons.
     */
    private LinearLayout availableAnswerLine1;
    private LinearLayout availableAnswerLine2;
    private LinearLayout availableAnswerLine3;
    
    /**
     * The boxes also use exactly three line containers; any wrapped lines after the third are all
     * added to the third.
     */
    private LinearLayout answerSpaceLine1;
    private LinearLayout answerSpaceLine2;
    private LinearLayout answerSpaceLine3;
    
    /**
     * Winning, star, trash, connect, splash and free-item dialogs are built once and reused; the
     * finished dialog is rebuilt on every call and the level-up dialog is a local created per
     * level.
     */
    private Dialog winningScreen;
    private Dialog finishedScreen;
    private Dialog outOfStarScreen;
    private Dialog outOfTrashScreen;
    private Dialog splashScreen;
    private Dialog fbConnectScreen;
    private Dialog freeItemScreen;
    
    private static int kAnswersPerLine = 7;
    private static int kMaxAnswersAvailable = 21;
    /**
     * One character per box: the handlers index answerSpaceHolder with every position below its
     * length, so it must be exactly as long as the sum of the {n} counts in the quiz display.
     */
    private String normalizedAnswer;
    /**
     * The quiz display with every {n} token replaced by n underscores, e.g. "{3} of {4}" becomes
     * "___ of ____".
     */
    private String normalizedQuestion;
    /**
     * Letters shown on the pool buttons, in display order.
     */
    private List<String> answerMappingList;
    /**
     * Letters the remove item may delete; each successful use removes one entry, and an empty list
     * makes the item refuse to spend.
     */
    private List<String> rubbishAnswerList;
    
    /**
     * Values stored in a letter button's tag_status: NORMAL in the pool, USED when the player
     * placed it, CONFIRMED when a reveal locked it in a box, REMOVED when the remove item hid it.
     * They are compared with equals against the boxed Integer in the tag.
     */
    private static int STATUS_NORMAL = 0;
    private static int STATUS_USED = 1;
    private static int STATUS_CONFIRMED = 2;
    private static int STATUS_REMOVED = 3;
    
    /**
     * Recreated by setupAudio on each import and released in onDestroy; soundMap maps a raw
     * resource name to the id returned by SoundPool.load.
     */
    private SoundPool soundPool;
    private HashMap<String, Integer> soundMap;
    
    /**
     * Written to the "dbContentVersion" file after each content update; when the stored value
     * differs from this one, importData loads the bundled quiz and words files again.
     */
    private static int DB_CONTENT_VERSION = 5;
    /**
     * Version given to the bundled quiz set; a recorded quiz version below it also forces the
     * bundled import.
     */
    private static int QUIZ_CONTENT_INIT_VERSION = 2;
    
    /**
     * Rebuilt by setupSideMenu on every import; menuButton is its trigger.
     */
    private SideMenu sideMenu;
    
    /**
     * Ad callbacks are created in setupAds: adLoadListener for the ad shown between wins,
     * incentiveVideoListener for the rewarded video that grants one remove item,
     * displayVideoListener for the plain video ad.
     */
    private SWavesAds.AdLoadListener adLoadListener;
    private SWavesAds.EventListener incentiveVideoListener;
    private SWavesAds.EventListener displayVideoListener;
    /**
     * Public and null until setupAds runs in the import handler; onResume and the banner helpers
     * check for null, while reset and win read it directly and so must run after setupAds.
     */
    public SWavesAds ads;
    private Appirater appirater;
    
    /**
     * Extra Facebook permissions already asked for during the current connect flow. Each
     * open-session flow starts it empty, and the status callbacks ask for a permission only if it
     * is neither granted nor listed here, so a declined request is not asked again in a loop.
     */
    private List<String> fbRequestedPermissions = new ArrayList<String>();

    /**
     * Refetches from Settings.Secure whenever the cached value is null or empty, otherwise returns
     * the static cache.
     */
    public String getAndroidId() {
        if(androidId == null || androidId.length() == 0) {
            androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        
        return androidId;
    }
    
    /**
     * Returns true whenever the system reports any active network entry; it does not ask whether
     * that network is connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager 
              = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }
    
    /**
     * Loading a bitmap from a internal (private) file, given context and file name (ex: "testPicture")
     */
    private static Bitmap loadBitmap(Context context, String picName){
        // Stays null when the file is missing, unreadable or not decodable; callers treat null as
        // "no cached image".
        Bitmap b = null;
        try {
            FileInputStream fis = context.openFileInput(picName);
            b = BitmapFactory.decodeStream(fis);
            fis.close();
            Log.d("loadBitmap", "loadBitmap");
        }
        catch (FileNotFoundException e) {
            Log.d("loadBitmap", "file not found");
            e.printStackTrace();
        }
        catch (IOException e) {
            Log.d("loadBitmap", "io exception");
            e.printStackTrace();
        }
        return b;
    }
    
    /**
     * Saving a bitmap to a internal (private) file, given context, bitmap file, and file name (ex: "testPicture")
     */
    private static void saveBitmap(Context context, Bitmap b, String picName){   
        try {
            // MODE_PRIVATE replaces any earlier file of the same name, so each save overwrites the
            // previous image for that button.
            FileOutputStream fos = context.openFileOutput(picName, Context.MODE_PRIVATE);
            // PNG is lossless, so the quality argument of 100 has no effect here.
            b.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
            Log.d("saveFile", "saved file");
        }
        catch (FileNotFoundException e) {
            Log.d("saveFile", "file not found");
            e.printStackTrace();
        }
        catch (IOException e) {
            Log.d("saveFile", "io exception");
            e.printStackTrace();
        }
    }
    
    /**
     * Sizes the image to match the skip button and installs a click handler that opens the
     * deeplink or the click URL. The layout is inflated again only to measure a detached skip
     * button, so the size is known even before the real screen has been laid out.
     */
    private void setXSellButtonImagesAndLinks(final ImageButton button, final Bitmap bitmap
            , final String clickUrl, final String deeplink) {
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.activity_game,null);
        
        Button skipQuestionButton = (Button) layout.findViewById(R.id.skip_question);
        // Measuring with 0, 0 is an unspecified measure spec in both directions, so the button
        // reports its natural size.
        skipQuestionButton.measure(0, 0);
        // Scaled to a square whose side is the skip button height, e.g. a 64-pixel-high button
        // gives a 64 by 64 image.
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, skipQuestionButton.getMeasuredHeight()
                , skipQuestionButton.getMeasuredHeight(), false);
        
        // A tenth of the height, e.g. 64 / 10 = 6 pixels of corner radius in integer division.
        int cornerRadius = resizedBitmap.getHeight() / 10;

        // If rounding throws, the square image is kept as it is.
        try {
            resizedBitmap = ImageHelper.getRoundedCornerBitmap(resizedBitmap, cornerRadius);
        } catch (Exception e) { }

        button.setImageBitmap(resizedBitmap);
        final Activity activity = this;
        // Click order: launch the installed app whose package equals deeplink; else open deeplink
        // as a URI; else open clickUrl. Each step that succeeds returns, so only one target opens.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (deeplink != null && deeplink.length() != 0) {
                    PackageManager pm = activity.getPackageManager();
                    // Returns null when no launchable app has that package name, which moves on to
                    // treating deeplink as a URI.
                    Intent appStartIntent = pm.getLaunchIntentForPackage(deeplink);
                    if (appStartIntent != null) {
                        activity.startActivity(appStartIntent);
                        return;
                    } else {
                        // If no activity can handle the URI, startActivity throws and the catch
                        // swallows it, so the click falls through to clickUrl.
                        try {
                            Intent url_intent = new Intent (Intent.ACTION_VIEW,
                                Uri.parse(deeplink));
                            if (url_intent != null) {
                                activity.startActivity(url_intent);
                                return;
                            }
                        } catch (Exception e) { }
                    }
                }
                // With both deeplink and clickUrl empty, the click does nothing.
                if (clickUrl != null && clickUrl.length() != 0) {
                    Uri uri = Uri.parse(clickUrl);
                    Intent i = new Intent(Intent.ACTION_VIEW, uri);
                    activity.startActivity(i);
                }
            }
        });
    }
    
    /**
     * Downloads the image on an AsyncTask worker thread and hands the result to
     * updateXSellButtonPostExecute on the main thread, where views may be touched.
     */
    private void updateXSellButton(final int buttonIdx, String imgUrl
            , final String clickUrl, final String deeplink) {
        try {
            final AsyncTask<String, Void, Bitmap> task = new AsyncTask<String, Void, Bitmap>() {
                @Override
                protected Bitmap doInBackground(String... urls) {
                    // Only the first URL passed to execute is used; on any download or decode
                    // failure bm stays null.
                    String url = urls[0];
                    Bitmap bm = null;
                    try {
                        URL aURL = new URL(url);
                        URLConnection conn = aURL.openConnection();
                        conn.connect();
                        InputStream is = conn.getInputStream();
                        BufferedInputStream bis = new BufferedInputStream(is);
                        bm = BitmapFactory.decodeStream(bis);
                        bis.close();
                        is.close();
                    } catch (Exception e) {
                        Log.e("Hub", "Error getting the image from server : " + e.getMessage().toString());
                    }
                    return bm;
                }

                @Override
                protected void onPostExecute(Bitmap result) {
                    // onPostExecute runs on the main thread, so the button can be updated there.
                    updateXSellButtonPostExecute(result, buttonIdx, clickUrl, deeplink);
                }
            };
            task.execute(imgUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Index 1 maps to xButton1 and 2 to xButton2; any other index or a null bitmap leaves both
     * buttons and the cache unchanged.
     */
    private void updateXSellButtonPostExecute(Bitmap bitmap, int buttonIdx
            , String clickUrl, String deeplink) {
        ImageButton button = null;
        if (buttonIdx == 1) { button = xButton1;
        } else if (buttonIdx == 2) { button = xButton2; }
        else return;

        // the image download may have failed
        if (bitmap == null) {
            return;
        }

        // The image and links are stored under names ending in the button index, so
        // setupSpecialItems can restore this button from them on a later start without a network.
        saveBitmap(this, bitmap, "xButtonImg" + buttonIdx);
        SharedPreferences myPrefs = this.getSharedPreferences
                (GameActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor e = myPrefs.edit();
        e.putString("xButtonUrl" + buttonIdx, clickUrl);
        e.putString("xButtonDeeplink" + buttonIdx, deeplink);
        // commit writes synchronously before the button is updated.
        e.commit();
        
        setXSellButtonImagesAndLinks(button, bitmap, clickUrl, deeplink);

        return;
    }
    
    /**
     * Does nothing until setupAds has created ads.
     */
    private void hideFbBannerAd() {
        if (ads != null) {
            ViewGroup vg = (ViewGroup) findViewById(R.id.activity_layout);
            ads.hideFbBannerAd(vg);
        }
    }
    
    /**
     * Armed by reset for each new round and cleared by win() and by showing the banner, so the
     * idle banner appears at most once per round.
     */
    private boolean enableFbBannerAd = false;
    private void showFbBannerAd() {
        Log.i("showFbBannerAd", "enableFbBannerAd:" + enableFbBannerAd);
        // enableFbBannerAd used as a guard to prevent multiple calls
        if (ads != null && enableFbBannerAd) {
            // Cleared before showing, so further idle timer firings in the same round do nothing.
            enableFbBannerAd = false;
            ViewGroup vg = (ViewGroup) findViewById(R.id.activity_layout);
            ads.showFbBannerAd(vg);
        }
    }
    
    /**
     * Created with the activity on the main thread, so runnables posted from the Timer thread run
     * where views can be changed.
     */
    private final Handler fbBannerAdHandler = new Handler();
    private final Runnable showFbBannerAdRunnable = new Runnable() {

           @Override
           public void run() {
               showFbBannerAd();
           }
    };
    
    // shows the FB banner ad after 10 seconds without user interaction
    private Timer idleTimer;
    /**
     * Each call cancels the previous countdown and starts a new 10000 ms one, so the banner only
     * shows after ten seconds with no interaction. TimerTask runs on a background thread, which is
     * why it posts to fbBannerAdHandler instead of calling showFbBannerAd directly.
     */
    private void refreshIdleTimer() {
        if (idleTimer != null) {
            idleTimer.cancel();
        }

        idleTimer = new Timer();
        idleTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                fbBannerAdHandler.post(showFbBannerAdRunnable);
            }
          }, 10000);
    }
    
    @Override
    public void onUserInteraction() {
        refreshIdleTimer();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views are looked up before importData because the import handler and reset use these
        // fields.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game);
        
        // The Facebook helper is given no status callback; onActivityResult forwards results to
        // it.
        uiHelper = new UiLifecycleHelper(this, null);
        
        _activity = this;
        
        skipQuestionButton = (Button) this.findViewById(R.id.skip_question);
        revealCharacterButton = (Button) this.findViewById(R.id.reveal_character);
        removeCharacterButton = (Button) this.findViewById(R.id.remove_character);
        
        xButton1 = (ImageButton) this.findViewById(R.id.xbutton1);
        // Default images for the two side buttons; a cross-promotion result may replace them
        // later.
        xButton1.setImageDrawable(getResources().getDrawable(R.drawable.twitter_button));
        
        xButton2 = (ImageButton) this.findViewById(R.id.xbutton2);
        xButton2.setImageDrawable(getResources().getDrawable(R.drawable.fb_button));
        
        menuButton = (Button) this.findViewById(R.id.sound_button);
        freeItemButton = (Button) this.findViewById(R.id.free_item_button);
        
        solvedTextView = (TextView) this.findViewById(R.id.solved_text_view);
        lvTextView = (TextView) this.findViewById(R.id.lv_text_view);
        
        freeItemButton.setVisibility(View.GONE);
        
        questionArea = (LinearLayout) this.findViewById(R.id.question_area);
        availableAnswerLine1 = (LinearLayout) this.findViewById(R.id.available_answers1);
        availableAnswerLine2 = (LinearLayout) this.findViewById(R.id.available_answers2);
        availableAnswerLine3 = (LinearLayout) this.findViewById(R.id.available_answers3);
        
        answerSpaceLine1 = (LinearLayout) this.findViewById(R.id.answer_space_line1);
        answerSpaceLine2 = (LinearLayout) this.findViewById(R.id.answer_space_line2);
        answerSpaceLine3 = (LinearLayout) this.findViewById(R.id.answer_space_line3);
        
        // Both state singletons are initialised before importData, because its worker thread reads
        // DebugState and its handler reads UserState.
        DebugState.sharedState().initState(this);
        UserState.sharedState().initState(this);
        
        // Returns at once; the round is drawn later by the handler that runs when the worker
        // thread ends.
        importData();
        
        NotifRegister.sharedAPI().register(this, Config.SWAVES_APPID);
        
        // Kept across calls so one rating helper serves the whole activity.
        if (appirater == null) {
            appirater = new Appirater(this);
        }
        
        appirater.appLaunched(true);

        Intent intent = new Intent(this, NotifyService.class);
        // BIND_AUTO_CREATE starts NotifyService if needed; mBoundService is set later by
        // onServiceConnected, so the first drawQuestion may run before or after the connection
        // exists.
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Sends an access record on every resume; fbid may still be null.
        RestAPIHelper.access(getAndroidId(), this.fbid);
        
        // When every quiz is solved, the finished screen stays up. On resume it is closed and the
        // import runs again: it fetches newer server questions, and the handler rebuilds the menu,
        // ads, audio and animations, and shows a new finished screen if none is left.
        if (finishedScreen != null && finishedScreen.isShowing()) {
            // Closing the finished screen and importing again lets a round start if the server
            // added questions while the app was away.
            finishedScreen.dismiss();
            importData();
        }
        
        AppEventsLogger.activateApp(this, Config.FB_APPID);
        appirater.appEnteredForeground(true);
        
        // ads is null until the first import handler has run.
        if (ads != null) {
            ads.onResume();
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with bindService in onCreate.
        unbindService(mConnection);
        // Cancelling stops the idle timer from posting banner work after the activity is gone.
        if (idleTimer != null) {
            idleTimer.cancel();
        }
        if (soundPool != null) {
            soundPool.release();
        }

        // ads is only told to pause here; onPause is not overridden.
        if (ads != null) {
            ads.onPause();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are first handed to the Facebook helper and the active session, so login and
        // permission screens started by Session calls can complete.
        super.onActivityResult(requestCode, resultCode, data);
        uiHelper.onActivityResult(requestCode, resultCode, data, null);
        if (Session.getActiveSession() != null) {
            Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
        }
        
        // 100 is the request code every item button uses to start PurchaseActivity; the counters
        // are refreshed for any result code, because a purchase may have changed them.
        if (requestCode == 100) {
            Log.d("PurchaseActivity", "GOT IT");
            Log.d("PurchaseActivity", "" + requestCode);
            refreshItems();
        }
    }
    
    /**
     * Shows at most one cross-promotion prompt per four hours. The expiry (now + 4*60*60*1000 =
     * 14,400,000 ms) is saved before the request is sent, so a failed or empty request still uses
     * up the window; the default of -1 lets the first call through.
     */
    private void xsellPrompt() {
        SharedPreferences prefs = getSharedPreferences(
                GameActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        long expirationTime = prefs.getLong("XSELL_PROMPT_EXPIRY", -1);
        if (System.currentTimeMillis() > expirationTime) {
            SharedPreferences.Editor editor = prefs.edit();
            expirationTime = System.currentTimeMillis() + 4*60*60*1000;
            editor.putLong("XSELL_PROMPT_EXPIRY", expirationTime);
            editor.commit();
        } else {
            return;
        }

        String xsURL = String.format("%s://%s/%s?client=%s",
                Config.PROTOCOL, Config.ENDPOINT,
                Config.XSELL_EP, Config.CLIENT);

        AsyncHttpClient client = new AsyncHttpClient();
        // The client is created on the main thread, so onSuccess runs there and may build a dialog
        // directly.
        client.get(xsURL, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jObj = new JSONObject(response);
                    int status = Integer.parseInt(jObj.getString("status"));
                    // Only a status of 1 shows a prompt; any other status does nothing.
                    if (status == 1) {
                        String name = "";
                        if (jObj.has("name")) {
                            name = jObj.getString("name");
                        }
                        String message = "";
                        if (jObj.has("message")) {
                            message = jObj.getString("message");
                        } else {
                            // With no message field, the enjoy_download string is formatted with
                            // the app name, which is empty if name is also missing.
                            message = String.format(getString(R.string.enjoy_download), name);
                        }
                        String xsellURL = "";
                        if (jObj.has("url")) {
                            xsellURL = jObj.getString("url");
                        }
                        String deeplink = "";
                        if (jObj.has("deeplink")) {
                            deeplink = jObj.getString("deeplink");
                        }
                        
                        AlertDialog.Builder builder = new AlertDialog.Builder(GameActivity.this);
                        builder.setMessage(message);
                        
                        final String deeplink_final = deeplink;
                        final String xsellURL_final = xsellURL;
                        // Same order as the cross-promotion buttons: installed package, then
                        // deeplink as a URI, then the plain URL.
                        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (deeplink_final != null && deeplink_final.length() != 0) {
                                    PackageManager pm = GameActivity.this.getPackageManager();
                                    Intent appStartIntent = pm.getLaunchIntentForPackage(deeplink_final);
                                    if (appStartIntent != null) {
                                        GameActivity.this.startActivity(appStartIntent);
                                        return;
                                    } else {
                                        try {
                                            Intent url_intent = new Intent (Intent.ACTION_VIEW,
                                                Uri.parse(deeplink_final));
                                            if (url_intent != null) {
                                                GameActivity.this.startActivity(url_intent);
                                                return;
                                            }
                                        } catch (Exception e) { }
                                    }
                                }
                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(xsellURL_final));
                                startActivity(i);
                            }
                        });

                        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                        builder.show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
    
    /**
     * Starts a new round. The holders are replaced before drawQuestion, and the layout steps run
     * only when a quiz was drawn. prepareAnswerSpace must run before alignAnswerSpace, which reads
     * normalizedQuestion and fills answerSpaceHolder, and alignPossibleAnswer needs the pool
     * letters from preparePossibleAnswer.
     */
    private void reset() {
        // startTime feeds timePassed in win() and prepareWinningScreen.
        startTime = new Date();
        timePassed = 0;
        // A fresh map and lists drop every button of the previous round, so the old views are no
        // longer referenced by the handlers.
        userAnswer = new HashMap<Integer, String>();
        answerHolder = new ArrayList<Button>();
        answerSpaceHolder = new ArrayList<Button>();
        
        // refreshStatus reads the level from the saved solved count, so it reflects any win that
        // has just been counted.
        refreshStatus();
        refreshItems();
        
        // May set currentQuiz to null and open the finished screen when nothing is left to play.
        drawQuestion();
        
        if (this.currentQuiz != null) {
            alignQuestion();
            prepareAnswerSpace();
            alignAnswerSpace();
            prepareAnswer();
            preparePossibleAnswer();
            alignPossibleAnswer();
            
            // Each round hides any banner, arms the banner for this round, and restarts the
            // ten-second idle countdown.
            hideFbBannerAd();
            enableFbBannerAd = true;
            refreshIdleTimer();
            
            final Quiz currentQuiz = this.currentQuiz;
            // The free-item button is hidden first and only comes back after the delay below.
            hideFreeItemButton();
            // Shows the free-item offer only to users with a paid-user value of 0, with at least
            // 10 solved, and only when the ads object reports a cached video. ads must already
            // exist, which the import handler ensures by calling setupAds before reset.
            if (UserState.sharedState().getUser().getPaidUser() == 0
                    && this.currentQuiz != null
                    && currentQuiz.getQid().equals(this.currentQuiz.getQid())
                    && UserState.sharedState().getUser().getSolved() >= 10 && ads.hasCachedVideoAds()) {
                // The button appears 2000 ms later with the slide-down animation.
                freeItemButton.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showFreeItemButton();
                    }
                }, 2000);
            }
        }
    }
    
    public void refreshStatus() {
        solvedTextView.setText(Long.toString(UserState.sharedState().getUser().getSolved()));
        lvTextView.setText(getString(R.string.level) + " " + Long.toString(this.currentLevel()));
        
        // At 1000 or more solved the count has four digits, so the text is shrunk to size 11 to
        // fit.
        if(UserState.sharedState().getUser().getSolved() >= 1000) {
            solvedTextView.setTextSize(11);
        }
    }
    
    /**
     * Copies the three item counters from the saved user into the item buttons; called after every
     * spend, gift or purchase.
     */
    public void refreshItems() {
        skipQuestionButton.setText(Long.toString(UserState.sharedState().getUser().getSkipCount()));
        revealCharacterButton.setText(Long.toString(UserState.sharedState().getUser().getStarCount()));
        removeCharacterButton.setText(Long.toString(UserState.sharedState().getUser().getDeleteCount()));
    }
    
    /**
     * Builds a query string with the app id, app name, client, OS release, content version, device
     * id, model and solved count. The current qid is added only while a quiz is shown, and
     * gameVersion only when the package info can be read.
     */
    private String getHelpCenterLink() {
        String params = String.format("appid=%s&appName=%s&os=%s&osVersion=%s&dbVersion=%s&uid=%s&deviceModel=%s&solved=%s"
                , Config.SWAVES_APPID
                , this.getString(R.string.app_name)
                , Config.CLIENT
                , android.os.Build.VERSION.RELEASE
                , Integer.toString(quizContentVersion)
                , this.getAndroidId()
                , android.os.Build.MODEL
                , Long.toString(UserState.sharedState().getUser().getSolved()));
        
        if (currentQuiz != null) {
            params = String.format("%s&qid=%s", params, currentQuiz.getQid());
        }
        
        try {
            PackageInfo pinfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
            params = String.format("%s&gameVersion=%s", params, pinfo.versionName);
        } catch (Exception e) {}
        
        return Config.LINK_HELP_CENTER + "?" + params;
    }
    
    /**
     * Called on every import, so the menu is rebuilt each time; the menu button is its trigger.
     */
    private void setupSideMenu() {
        sideMenu = new SideMenu(this);
        sideMenu.setTrigger(menuButton);
        
        MenuItem helpCenterItem = new BaseMenuItem(this, getString(R.string.help_center), R.drawable.menu_icon_help);
        helpCenterItem.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                String url = getHelpCenterLink();
                
                Uri uri = Uri.parse(url);  
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(i);
            }
        });
        sideMenu.addItem(helpCenterItem);
        
        sideMenu.addItem(new UrlMenuItem(this, getString(R.string.facebook)
                , R.drawable.menu_icon_fb, Config.LINK_FACEBOOK));
        sideMenu.addItem(new FbLikeMenuItem(this, Config.LINK_FACEBOOK));
        
        sideMenu.addItem(new UrlMenuItem(this, getString(R.string.twitter)
                , R.drawable.menu_icon_twitter, Config.LINK_TWITTER));
        
        boolean soundEnabled = false;
        // The saved sound value counts as on when above 0; the toggle below writes 1 or 0 and
        // playAudio plays only when it is exactly 1.
        if (UserState.sharedState().getUser().getSound() > 0) {
            soundEnabled = true;
        }
        
        MenuItem soundItem = new ToggleMenuItem(this, getString(R.string.sound)
                , R.drawable.menu_icon_sound, soundEnabled, new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    UserState.sharedState().getUser().setSound(1);
                } else {
                    UserState.sharedState().getUser().setSound(0);
                }
                
                // Saved at once, so the sound choice survives a restart.
                UserState.sharedState().saveState();
            }
        });
        sideMenu.addItem(soundItem);
        
        Session fbSession = Session.getActiveSession();
        // The label reflects the session at build time: logout when a Facebook session is open,
        // login otherwise.
        String fbConnectLabel = (fbSession != null && fbSession.isOpened()) ? this.getString(R.string.logout) : this.getString(R.string.login);
        final MenuItem fbConnectItem = new BaseMenuItem(this, fbConnectLabel, R.drawable.menu_icon_fb) {
            @Override
            public void reload() {
                // reload recomputes the label from whatever session is active when it is called.
                Session fbSession = Session.getActiveSession();
                super.setLabel((fbSession != null && fbSession.isOpened()) ? GameActivity.this.getString(R.string.logout) : GameActivity.this.getString(R.string.login));
            }
        };

        fbConnectItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Session fbSession = Session.getActiveSession();

                // Toggles: an open session is closed and its token cleared; otherwise a login flow
                // is started with its UI allowed.
                if (fbSession != null && fbSession.isOpened()) { // open -> close
                    fbSession.closeAndClearTokenInformation();
                    
                    // The label view inside the item is updated directly so the change shows
                    // without waiting for a refresh.
                    TextView label = (TextView) fbConnectItem.findViewById(R.id.textLabel);
                    label.setText(GameActivity.this.getString(R.string.login));
                    
                    Toast.makeText(GameActivity.this, GameActivity.this.getString(R.string.logout_success), Toast.LENGTH_LONG).show();
                } else { // close -> open
                    Session.openActiveSession(GameActivity.this, true, new StatusCallback() {

                        @Override
                        public void call(Session session, SessionState state, Exception exception) {
                            // Either opened state counts as a successful login.
                            if (state.equals(SessionState.OPENED) || state.equals(SessionState.OPENED_TOKEN_UPDATED)) {
                                TextView label = (TextView) fbConnectItem.findViewById(R.id.textLabel);
                                label.setText(GameActivity.this.getString(R.string.logout));
                                
                                Toast.makeText(GameActivity.this, GameActivity.this.getString(R.string.login_success), Toast.LENGTH_LONG).show();
                            } else if (state.equals(SessionState.CLOSED_LOGIN_FAILED)) {
                                Log.d(getClass().getSimpleName(), "CLOSED LOGIN FAILED");
                                // A failed login clears the stored token and closes the session,
                                // so the next tap starts fresh.
                                session.closeAndClearTokenInformation();
                                session.close();
                                
                                Toast.makeText(GameActivity.this, GameActivity.this.getString(R.string.fb_try_again), Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            }
        });
        
        sideMenu.addItem(fbConnectItem);
        
        String url = String.format("%s://%s/%s?client=%s&appid=%s"
                , Config.PROTOCOL, Config.ENDPOINT, Config.XSELL_SIDE_MENU_EP
                , Config.CLIENT, Config.SWAVES_APPID);
        // The side menu loads its cross-promotion entries from this URL.
        sideMenu.loadXsellApps(url);
        
        sideMenu.refresh();
        // The menu is refreshed once now and again every time it opens.
        sideMenu.setOnOpenListener(new SideMenu.OnOpenListener() {
            @Override
            public void onOpen() {
                sideMenu.refresh();
            }
        });
    }
    
    /**
     * A new ads object is created on every import and its listeners are rebuilt with it.
     */
    private void setupAds() {
        ads = new SWavesAds();
        ads.init(this);
        
        // Used by win() between rounds. Each callback cancels the 2500 ms fallback timer; a load
        // only cancels it, so the winning screen then waits for onAdClosed, while a failure or a
        // close shows the winning screen and drops the listener.
        adLoadListener = new SWavesAds.AdLoadListener() {
            @Override
            public void onAdLoaded() {
                Log.i("adLoadListener", "onAdLoaded");
                
                if (GameActivity.this.adLoadFailedTimerHandler != null) {
                    GameActivity.this.adLoadFailedTimerHandler.removeCallbacksAndMessages(null);
                }
            }
            
            @Override
            public void onAdFailedToLoad() {
                Log.i("adLoadListener", "onAdFailedToLoad");
                
                if (GameActivity.this.adLoadFailedTimerHandler != null) {
                    GameActivity.this.adLoadFailedTimerHandler.removeCallbacksAndMessages(null);
                }

                // Clearing the listener after showing the winning screen keeps a late ad callback
                // from showing it a second time.
                GameActivity.this.prepareWinningScreen();
                GameActivity.this.ads.clearAdLoadListener();
            }
            
            @Override
            public void onAdClosed() {
                GameActivity.this.prepareWinningScreen();
                
                if (GameActivity.this.adLoadFailedTimerHandler != null) {
                    GameActivity.this.adLoadFailedTimerHandler.removeCallbacksAndMessages(null);
                }

                Log.i("adLoadListener", "onAdClosed");
                GameActivity.this.ads.clearAdLoadListener();
            }
        };
        
        // Listener for the rewarded video started from the free-item dialog.
        incentiveVideoListener = new SWavesAds.EventListener() {
            @Override
            public void onOpen() {
                Log.i(getClass().getSimpleName(), "Ad Open");
            }
            
            @Override
            public void onClose() {
                Log.i(getClass().getSimpleName(), "Ad Close");
                // Closing the video hides the offer button and its dialog, whether or not a reward
                // was earned.
                hideFreeItemButton();
                if (freeItemScreen != null) {
                    freeItemScreen.dismiss();
                }
            }
            
            @Override
            public void onReward() {
                // Each reward adds exactly one remove item and saves the state before refreshing
                // the counters.
                long newDeleteCount = UserState.sharedState().getUser().getDeleteCount() + 1;
                UserState.sharedState().getUser().setDeleteCount(newDeleteCount);
                UserState.sharedState().saveState();
                GameActivity._activity.refreshItems();

                Toast.makeText(GameActivity.this, R.string.get_free_remove_msg, Toast.LENGTH_LONG).show();
                hideFreeItemButton();
            }
        };
        
        // The plain video ad shown every tenth win needs no in-game effect, so all three callbacks
        // are empty.
        displayVideoListener = new SWavesAds.EventListener() {
            @Override
            public void onOpen() {
            }
            
            @Override
            public void onClose() {
            }
            
            @Override
            public void onReward() {
            }
        };
        
        // The free-item button only opens the offer dialog; the video starts from its watch
        // button.
        freeItemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prepareAndShowFreeItemScreen();
            }
         });
    }
    
    protected void showFreeItemButton() {
        freeItemButton.setVisibility(View.VISIBLE);
        // The slide-down animation plays each time the button is shown.
        Animation ani = AnimationUtils.loadAnimation(this, R.anim.anim_slidedown);
        freeItemButton.startAnimation(ani);
    }

    protected void hideFreeItemButton() {
        // Clearing the animation first lets GONE take effect on a view that may still be
        // animating.
        freeItemButton.clearAnimation();
        freeItemButton.setVisibility(View.GONE);
        if (freeItemScreen != null) {
            freeItemScreen.dismiss();
        }
    }
    
    /**
     * Shows the splash, then a worker thread checks the version files, imports the bundled JSON if
     * needed and asks the server for newer questions. When it ends, it messages a handler that
     * builds the rest of the screen on the main thread; importData is called from onCreate and
     * onResume, so that handler is bound to the main thread.
     */
    private void importData() {
        splash();
        
        final Handler mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Order matters: ads must exist before reset reads them, sounds must be loaded
                // before any playAudio, and the splash is dismissed only after the first round is
                // drawn.
                initWinningScreen();
                
                setupSideMenu();
                setupAds();
                setupAudio();
                setupAnimation();
                setupSpecialItems();
                
                reset();
                
                splashScreen.dismiss();
                
                xsellPrompt();
            }
        };
        
        new Thread(new Runnable() {
            
            @Override
            public void run() {
                
                // Defaults to importing, so a first start with no version files loads the bundled
                // data.
                Boolean shouldImport = true;
                
                /* Validate DB version */
                try {
                    // A missing file throws FileNotFoundException, which is an IOException and is
                    // caught below.
                    FileInputStream fis = openFileInput("dbContentVersion");
                    InputStreamReader inputStreamReader = new InputStreamReader(fis);
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        sb.append(line);
                    }
                    
                    // Only an exact text match with DB_CONTENT_VERSION skips the bundled import,
                    // e.g. a stored "5" while the constant is 5.
                    if (sb.toString().equals(Integer.toString(DB_CONTENT_VERSION))) {
                        shouldImport = false;
                    }
                    
                    fis.close();
                    
                    /* Validate Quiz Content */
                    fis = openFileInput("quizContentVersion");
                    inputStreamReader = new InputStreamReader(fis);
                    bufferedReader = new BufferedReader(inputStreamReader);
                    sb = new StringBuilder();
                    while ((line = bufferedReader.readLine()) != null) {
                        sb.append(line);
                    }
                    
                    quizContentVersion = Integer.parseInt(sb.toString());
                    
                    fis.close();
                } catch (IOException e) {
                    shouldImport = true;
                    quizContentVersion = 0;
                }
                /* End of DB validation */
                
                if ((shouldImport || quizContentVersion < QUIZ_CONTENT_INIT_VERSION)) {
                    // The bundled quiz set is recorded as QUIZ_CONTENT_INIT_VERSION once it is
                    // written.
                    InputStream in = GameActivity.this.getResources().openRawResource(R.raw.quizset);
                    JSONArray jArray;
                    try {
                        jArray = new JSONArray(Tools.convertStreamToString(in));
                        updateQuizContent(QUIZ_CONTENT_INIT_VERSION, jArray);
                    } catch (JSONException e) {
                        Log.e(getClass().getSimpleName(), "JSON parser failed");
                        e.printStackTrace();
                    } catch (IOException e) {
                        Log.e(getClass().getSimpleName(), "Failed to convert input stream into string");
                    }
                    
                    // Words map entries are only added, never updated.
                    InputStream inMap = GameActivity.this.getResources().openRawResource(R.raw.wordsmap);
                    try {
                        jArray = new JSONArray(Tools.convertStreamToString(inMap));
                        updateWordsMap(QUIZ_CONTENT_INIT_VERSION, jArray);
                    } catch (JSONException e) {
                        Log.e(getClass().getSimpleName(), "JSON parser failed");
                        e.printStackTrace();
                    } catch (IOException e) {
                        Log.e(getClass().getSimpleName(), "Failed to convert input stream into string");
                    }
                    
                }
                
                /* Update Quiz Data */
                if(Tools.connectedToNetwork()) {
                    try {
                        // The server receives the version this device already has.
                        String url = String.format("%s://%s/%s?current_version=%s&appid=%s"
                                , Config.PROTOCOL, Config.ENDPOINT, Config.QUIZ_UPDATE_EP
                                , quizContentVersion, Config.SWAVES_APPID);
                        
                        // In debug mode the test endpoint is used, with the debug version when it
                        // is above 0 and the recorded version otherwise.
                        if (DebugState.sharedState().isDebug()) {
                            long requestVersion = (DebugState.sharedState().getVersion() > 0 ? DebugState.sharedState().getVersion() : quizContentVersion);
                            url = String.format("%s://%s/%s?current_version=%s&appid=%s"
                                    , Config.PROTOCOL, Config.ENDPOINT, Config.QUIZ_UPDATE_TEST_EP
                                    , requestVersion, Config.SWAVES_APPID);
                        }
                        
                        HttpClient httpclient = new DefaultHttpClient();
                        HttpGet request = new HttpGet(url);
                        ResponseHandler<String> responseHandler = new BasicResponseHandler();
                        // A blocking call, allowed here because this runs on the worker thread; an
                        // HTTP error status makes the response handler throw, which the catch
                        // below logs.
                        String result = httpclient.execute(request, responseHandler);
                        
                        JSONObject response = new JSONObject(result);
                        
                        // Only status 1 carries a new version and a questions array; any other
                        // status leaves the content as it is.
                        if (response.getInt("status") == 1) {
                            int version = response.getInt("version");
                            JSONArray content = response.getJSONArray("questions");
                            
                            updateQuizContent(version, content);
                        }
                    } catch(Exception e) {
                        Log.e("GameActivity", e.getMessage());
                    }
                }
                /* End of data update */
                
                mHandler.sendEmptyMessage(0);
            }
            
        }).start();
    }
    
    /**
     * Upserts quizzes by qid: unknown qids are created with done set to 0, while known ones get
     * every field rewritten but keep their done flag. The version files are written only after
     * both database writes return, so a failure that throws earlier leaves the old versions and
     * the next start tries again.
     */
    private void updateQuizContent(int version, JSONArray content) throws JSONException, IOException {
        QuizDataHandler quizHandler = new QuizDataHandler(this);
        ArrayList<Quiz> newQuizes = new ArrayList<Quiz>();
        ArrayList<Quiz> oldQuizes = new ArrayList<Quiz>();
        
        for (int i = 0; i < content.length(); ++i) {
            JSONObject jObj = content.getJSONObject(i);
            Quiz quiz = quizHandler.findQuizByQid(jObj.getString("qid"));
            
            if(quiz == null) {
                quiz = new Quiz();
                quiz.setQid(jObj.getString("qid"));
                quiz.setWord(jObj.getString("word"));
                quiz.setAnswer(jObj.getString("answer"));
                quiz.setLevel(jObj.getLong("level"));
                quiz.setDisplay(jObj.getString("display"));
                // JSONArray.join quotes string elements, so ["12","7"] joins to "12","7" with the
                // quotes, and removing the quotes gives 12,7; numeric elements join to 12,7
                // directly.
                quiz.setImgids(jObj.getJSONArray("imgids").join(",").replaceAll("\"", ""));
                quiz.setQnum(jObj.getLong("qnum"));
                // category is optional; a missing field leaves the quiz without one.
                try { quiz.setCategory(jObj.getString("category")); } catch(JSONException e) { }
                quiz.setDone(0);
                
                newQuizes.add(quiz);
            } else {
                quiz.setQid(jObj.getString("qid"));
                quiz.setWord(jObj.getString("word"));
                quiz.setAnswer(jObj.getString("answer"));
                quiz.setLevel(jObj.getLong("level"));
                quiz.setDisplay(jObj.getString("display"));
                quiz.setImgids(jObj.getJSONArray("imgids").join(",").replaceAll("\"", ""));
                quiz.setQnum(jObj.getLong("qnum"));
                try { quiz.setCategory(jObj.getString("category")); } catch(JSONException e) { }
                
                oldQuizes.add(quiz);
            }
        }
        
        if (newQuizes.size() > 0) {
            // New and existing quizzes go to the database in two batches.
            quizHandler.createQuizes(newQuizes);
        }
        if (oldQuizes.size() > 0) {
            quizHandler.updateQuizes(oldQuizes);
        }
        
        // End of DB update, mark as finished for DB version
        FileOutputStream fos;
        // Records that the database now matches DB_CONTENT_VERSION.
        fos = openFileOutput("dbContentVersion", Context.MODE_PRIVATE);
        fos.write(Integer.toString(DB_CONTENT_VERSION).getBytes());
        fos.close();
        
        fos = openFileOutput("quizContentVersion", Context.MODE_PRIVATE);
        // Records the content version passed in: the bundled constant or the server's version.
        fos.write(Integer.toString(version).getBytes());
        fos.close();
        
        // Also updates the field, so a later server request in the same import sends the new
        // version.
        quizContentVersion = version;
    }
    
    /**
     * Adds only mappings not already stored; existing mappings are left alone. The words array is
     * joined with newlines and stripped of quotes, e.g. ["cat","dog"] becomes cat and dog on two
     * lines.
     */
    private void updateWordsMap(int version, JSONArray content) throws JSONException, IOException {
        WordsMapHandler wMapHandler = new WordsMapHandler(this);
        ArrayList<WordsMap> wMaps = new ArrayList<WordsMap>();
        
        for (int i = 0; i < content.length(); ++i) {
            JSONObject jObj = content.getJSONObject(i);
            WordsMap wMap = wMapHandler.findByMapping(jObj.getString("mapping"));
            
            if (wMap == null) {
                wMap = new WordsMap();
                wMap.setWords((jObj.getJSONArray("words").join("\n")).replaceAll("\"", ""));
                wMap.setMapping(jObj.getString("mapping"));
                
                wMaps.add(wMap);
            }
        }
        
        // Called even when the list is empty.
        wMapHandler.batchCreate(wMaps);
    }

    /**
     * Picks the next quiz from the solved count. Up to level 5 it indexes the ordered list by the
     * solved count itself. From level 6 it shuffles the level's list and indexes it by the solved
     * count minus the first count of the level. When no quiz can be picked, it shows the finished
     * screen and clears the quiz in the service.
     */
    private void drawQuestion() {
        QuizDataHandler quizHandler = new QuizDataHandler(this);
        List<Quiz> quizes;
        int idx;
        if (currentLevel() > 5) {
            quizes = quizHandler.findAllNewQuiz(currentLevel());
        } else {
            quizes = quizHandler.findOrderedNewQuiz();
        }
        
        // When the stored total is no higher than the solved count, every quiz is done.
        if (quizHandler.getGlobalQuizCount() <= UserState.sharedState().getUser().getSolved()) {
            Log.e(getClass().getSimpleName(), "NO QUIZZZZZZ");
            prepareAndShowFinishedScreen();
            
            currentQuiz = null;
            
            // The service gets an empty quiz string; a null service throws here and is ignored.
            try { mBoundService.setQuiz(""); } catch(Exception e) {}
        } else {
            if (currentLevel() > 5) { // randomize questions from level 6
                // Seeding with the user's key hash gives the same shuffle for the same list on
                // every start, so the index keeps pointing into one stable sequence.
                Random random = new Random(UserState.sharedState().getUser().getKeyHash());
                
                int count = quizes.size();
                // Each step swaps position i with a random position from i to the end, so every
                // order is equally likely for a given seed.
                for (int i = 0; i < count; ++i) {
                    int nElements = count - i;
                    int n = random.nextInt(nElements) + i;
                    Collections.swap(quizes, i, n);
                }
                
                // index relative to the first question of the current level
                int base = 75;
                if (UserState.sharedState().getUser().getSolved() >= 150) {
                    int mul = (int) ((UserState.sharedState().getUser().getSolved() - 150) / 40);
                    base = mul * 40 + 150;
                } else if (UserState.sharedState().getUser().getSolved() >= 110) {
                    base = 110;
                }
                idx = (int)(UserState.sharedState().getUser().getSolved() - base);
            } else {
                // Levels 1 to 5 take quizzes in list order, e.g. 12 solved picks element 12.
                idx = (int) UserState.sharedState().getUser().getSolved(); // retrieve sequentially
            }
            try {
                // An index past the end of the list means nothing is left at this level, handled
                // like the finished case.
                currentQuiz = quizes.get(idx);
                quizQA = new QuizQA(Config.LANG, currentQuiz, this);
            } catch (IndexOutOfBoundsException e) {
                Log.e(getClass().getSimpleName(), "NO QUIZZZZZZ");
                prepareAndShowFinishedScreen();
                
                currentQuiz = null;
                
                try { mBoundService.setQuiz(""); } catch(Exception e2) {}
            }
        }
        
        // Sends the current quiz as JSON to the bound service; if the service is not yet
        // connected, nothing is sent for this round.
        if (mBoundService != null && currentQuiz != null) {
            try {
                JSONObject json = new JSONObject();
                json.put("qid", currentQuiz.getQid());
                json.put("word", currentQuiz.getWord());
                json.put("answer", currentQuiz.getAnswer());
                json.put("level", currentQuiz.getLevel());
                json.put("display", currentQuiz.getDisplay());
                json.put("qnum", currentQuiz.getQnum());
                
                mBoundService.setQuiz(json.toString());
            } catch(Exception e) {}
        }
    }
    
    /**
     * Lays out one image per comma-separated id, using drawables named emoji_set_ plus the id.
     */
    private void alignQuestion() {
        if (currentQuiz != null) {
            questionArea.removeAllViews();
            
            String[] imgIds = currentQuiz.getImgids().split(",");
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT
                    , LinearLayout.LayoutParams.WRAP_CONTENT
            );
            // The same layout params object is shared by every image of the row.
            lp.setMargins(10, 0, 10, 0);
            
            // Example: a 600-pixel area with 3 images gives 180, later capped at 100. Before
            // layout the width is 0, so 0 / 3 - 20 is negative and 100 is used.
            int itemWidth = (questionArea.getWidth() / imgIds.length) - 20;
            if(itemWidth < 0) {
                itemWidth = 100;
            }
            
            for(int i = 0; i < imgIds.length; ++i) {
                ImageView emojiHolder = new ImageView(this);
                emojiHolder.setMaxWidth(Math.min(100, itemWidth));
                emojiHolder.setMaxHeight(Math.min(100, itemWidth));
                emojiHolder.setAdjustViewBounds(true);
                
                emojiHolder.setLayoutParams(lp);
                
                // getIdentifier returns 0 when no drawable has that name.
                int drawableResourceId = this.getResources().getIdentifier(
                        "emoji_set_" + imgIds[i], "drawable", this.getPackageName());
                emojiHolder.setImageResource(drawableResourceId);
                questionArea.addView(emojiHolder);
            }
            
        }
    }
    
    /**
     * Example: the display "{3} of {4}" becomes "___ of ____".
     */
    private void prepareAnswerSpace() {
        Pattern p = Pattern.compile("\\{(\\d+)\\}");
        Matcher m = p.matcher(currentQuiz.getDisplay());
        
        String normalizedQuestion = currentQuiz.getDisplay();
        
        while(m.find()) {
            StringBuilder sb = new StringBuilder();
            for(int i = 0; i < Integer.parseInt(m.group(1)); ++i) {
                sb.append(underScore);
            }

            // replace changes every copy of the matched token, so with "{3} {3}" both are replaced
            // on the first match and the second match finds nothing left to change.
            normalizedQuestion = normalizedQuestion.replace(m.group(0), sb.toString());
        }
        
        this.normalizedQuestion = normalizedQuestion;
    }
    
    /**
     * Wraps the normalized question into lines no wider than the screen, then builds one box
     * button per underscore and a text view per word, adding a spacer after each.
     */
    private void alignAnswerSpace() {
        BitmapDrawable tmpDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.letterbox_bg);
        int kAnswerSpaceSize = tmpDrawable.getBitmap().getWidth();
        
        ArrayList<Integer> fragmentSize = new ArrayList<Integer>();
        
        String[] splits = normalizedQuestion.split(" ");
        for (String split : splits) {
            if(split.length() == 0) {
                continue;
            }
            
            if(split.charAt(0) == '_') { // questionSpace
                // A run of n boxes counts as n box widths plus n - 1 half-width gaps, e.g. 4 boxes
                // of 60 pixels give 240 + 90 = 330.
                int length = split.length() * kAnswerSpaceSize + (split.length() - 1) * kAnswerSpaceSize / 2;
                fragmentSize.add(length);
            } else { // questionText
                TextView tv = new TextView(this);
                tv.setText(split);
                // Words take their width from a newly created TextView holding them.
                fragmentSize.add(tv.getWidth());
            }
        }
        
        int kAnswerSpacePadding = kAnswerSpaceSize / 2;
        
        int noOfLine = 1;
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int refWidth = dm.widthPixels;
        
        int currentWidth = 0;
        int splitCount = 0;
        
        ArrayList<Integer> lineWidths = new ArrayList<Integer>();
        ArrayList<String> stringLines = new ArrayList<String>();
        
        for(String split: splits) {
            if(split.length() == 0) {
                continue;
            }
            
            int itemWidth = fragmentSize.get(splitCount);
            // A fragment that would pass the screen width starts a new line, and the width
            // restarts at that fragment.
            if(currentWidth + itemWidth + kAnswerSpacePadding > refWidth) { // new Line
                ++noOfLine;
                currentWidth = itemWidth;
                
                stringLines.add(split);
                lineWidths.add(currentWidth);
            } else if(stringLines.size() == noOfLine) { // current Line
                currentWidth += itemWidth + kAnswerSpacePadding;
                
                String updatedString = String.format("%s %s", stringLines.get(noOfLine-1), split);
                stringLines.set(noOfLine-1, updatedString);
                lineWidths.set(noOfLine-1, currentWidth);
            } else { // another empty Line
                currentWidth += itemWidth;
                
                stringLines.add(split);
                lineWidths.add(currentWidth);
            }
            
            ++splitCount;
        }
        
        answerSpaceLine1.removeAllViews();
        answerSpaceLine2.removeAllViews();
        answerSpaceLine3.removeAllViews();
        
        LinearLayout currentSpaceLine = answerSpaceLine1;
        int currentLine = 1;
        for (String line: stringLines) {
            String[] segs = line.split(" ");
            
            for (String seg: segs) {
                if(seg.length() == 0) {
                    continue;
                }
                
                if (seg.charAt(0) == '_') {
                    // setting up answer space in here
                    for (int i = 0; i < seg.length(); ++i) {
                        // Boxes are created in reading order and added to answerSpaceHolder in
                        // that order, so box i holds answer letter i.
                        Button spaceButton = new Button(this);
                        spaceButton.setTextAppearance(this, R.style.answer_space_text);
                        spaceButton.setBackgroundResource(R.drawable.letterbox_bg);
                        spaceButton.setIncludeFontPadding(false);
                        // Negative vertical padding pulls the letter tight inside the box
                        // background.
                        spaceButton.setPadding(0, -10, 0, -10);
                        spaceButton.setOnClickListener(answerSpaceAction);
                        
                        currentSpaceLine.addView(spaceButton);
                        
                        answerSpaceHolder.add(spaceButton);
                    }
                } else {
                    TextView tv = new TextView(this);
                    tv.setText(seg);
                    tv.setTextAppearance(this, R.style.answer_space_text);
                    tv.setPadding(5, 0, 5, 0);
                    
                    currentSpaceLine.addView(tv);
                }
                
                // A spacer follows every box run and every word.
                TextView tv = new TextView(this);
                tv.setText(" ");
                tv.setTextAppearance(this, R.style.answer_space_text);
                tv.setPadding(2, 0, 2, 0);
                currentSpaceLine.addView(tv);
            }
            
            if(currentLine == 1) { currentSpaceLine = answerSpaceLine2; }
            if(currentLine == 2) { currentSpaceLine = answerSpaceLine3; }
            
            currentLine += 1;
        }
    }
    
    private void prepareAnswer() {
        normalizedAnswer = quizQA.getNormalizedAnswer();
    }
    
    private void preparePossibleAnswer() {
        answerMappingList = quizQA.getAnswerList();
        rubbishAnswerList = quizQA.getRubbishList();
    }
    
    /**
     * Creates one button per pool letter, 7 per line, with 4-pixel side margins on xhdpi screens
     * and 2 on others. Every button starts as STATUS_NORMAL and is added to answerHolder in layout
     * order.
     */
    private void alignPossibleAnswer() {
        availableAnswerLine1.removeAllViews();
        availableAnswerLine2.removeAllViews();
        availableAnswerLine3.removeAllViews();
        
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int marginPadding = 4;
        if (metrics.densityDpi != DisplayMetrics.DENSITY_XHIGH) {
            marginPadding = 2;
        }
        
        LinearLayout currentLine = availableAnswerLine1;
        for (int i = 0; i < answerMappingList.size(); ++i) {
            if (i == kAnswersPerLine) {
                currentLine = availableAnswerLine2;
            }
            if (i == kAnswersPerLine * 2) {
                currentLine = availableAnswerLine3;
            }
            
            Button textButton = new Button(this);
            textButton.setText(answerMappingList.get(i));
            textButton.setBackgroundResource(R.drawable.letter_button);
            
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) textButton.getLayoutParams();
            // A new Button has no layout params until it is added to a parent, so new ones are
            // created here.
            if (layoutParams == null) {
                layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT
                        , LinearLayout.LayoutParams.WRAP_CONTENT
                );
            }
            layoutParams.leftMargin += marginPadding;
            layoutParams.rightMargin += marginPadding;
            textButton.setLayoutParams(layoutParams);
            
            textButton.setTextAppearance(this, R.style.answer_text);
            textButton.setTag(R.string.tag_status, STATUS_NORMAL);
            textButton.setOnClickListener(possibleAnswerAction);
            textButton.setIncludeFontPadding(false);
            textButton.setPadding(0, -10, 0, -10);
            
            currentLine.addView(textButton);
            answerHolder.add(textButton);
        }
        
        // keep the third line's height when it holds no letters
        if (currentLine != availableAnswerLine3) {
            BitmapDrawable tmpDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.letterbtn_bg);
            availableAnswerLine3.setMinimumHeight(tmpDrawable.getBitmap().getHeight());
        }
    }
    
    /**
     * Tapping a filled box sends its letter back to the pool, unless the box is empty or was
     * filled by a reveal.
     */
    private OnClickListener answerSpaceAction = new OnClickListener() {
        
        @Override
        public void onClick(View v) {
            Button spaceButton = (Button) v;
            // The pool button currently shown in this box, or null when the box is empty.
            Button spaceTextButton = (Button) spaceButton.getTag(R.string.tag_reference);
            
            // if it is confirmed
            if(spaceButton.getText() == null || spaceButton.getText() == "" || spaceTextButton == null
                    || spaceTextButton.getTag(R.string.tag_status).equals(STATUS_CONFIRMED)) {
                return;
            }
            
            // Cleared before the scan below, which frees the matching answer position.
            spaceButton.setText("");
            
            int i = 0;
            // The box's index in answerSpaceHolder is also its key in userAnswer.
            while(i < answerSpaceHolder.size()) {
                if(answerSpaceHolder.get(i) == spaceButton) {
                    Button textButton = (Button) answerSpaceHolder.get(i).getTag(R.string.tag_reference);
                    
                    // The letter button reappears in the pool as NORMAL and the box forgets it.
                    textButton.setVisibility(View.VISIBLE);
                    textButton.setTag(R.string.tag_status, STATUS_NORMAL);
                    answerSpaceHolder.get(i).setTag(R.string.tag_reference, null);
                    
                    userAnswer.remove(i);
                    playAudio("click_up");
                    break;
                }
                ++i;
            }
            
            // Resets the style of every box not locked by a reveal, removing the wrong-answer
            // style that lose() may have set.
            for (Button answerSpace: answerSpaceHolder) {
                Button answerSpaceTextButton = (Button) answerSpace.getTag(R.string.tag_reference);
                if(answerSpaceTextButton != null && answerSpaceTextButton.getTag(R.string.tag_status).equals(STATUS_CONFIRMED)) {
                    continue;
                } else {
                    answerSpace.setTextAppearance(v.getContext(), R.style.answer_space_text);
                }
            }
        }
    };
    
    /**
     * Tapping a pool letter fills the first empty box, e.g. with boxes 0 and 2 filled it goes to
     * box 1. When all boxes are filled, the letters are joined in answer order and compared with
     * the normalized answer.
     */
    private OnClickListener possibleAnswerAction = new OnClickListener() {
        
        @Override
        public void onClick(View v) {
            final Button textButton = (Button) v;
            
            int i = 0;
            while (i < normalizedAnswer.length()) {
                if (userAnswer.containsKey(i)) {
                    ++i;
                    continue;
                }
                
                // The map, the box text and the box's reference are all updated together, so the
                // box knows which button to return when tapped.
                userAnswer.put(i, textButton.getText().toString());
                answerSpaceHolder.get(i).setText(textButton.getText().toString());
                answerSpaceHolder.get(i).setTag(R.string.tag_reference, textButton);

                // INVISIBLE rather than GONE keeps the pool layout from shifting.
                textButton.setVisibility(View.INVISIBLE);
                textButton.setTag(R.string.tag_status, STATUS_USED);

                playAudio("click_down");
                break;
            }
            
            // Checked after every tap, so a full but wrong answer calls lose() again on later taps
            // until a box is cleared.
            if (userAnswer.size() == normalizedAnswer.length()) {
                StringBuilder sb = new StringBuilder();
                // Keys run from 0 to size - 1 because the map is full, so the letters join in box
                // order.
                for (int j = 0; j < userAnswer.size(); ++j) {
                    sb.append(userAnswer.get(j));
                }

                if (sb.toString().equals(normalizedAnswer)) {
                    win();
                } else {
                    lose();
                }
            }
        }
    };
    
    /**
     * With no skips left, opens the shop for skips; otherwise logs the use, counts the round as
     * won and then spends one skip.
     */
    private View.OnClickListener skipItemAction = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            if (UserState.sharedState().getUser().getSkipCount() <= 0) {
                
                // mLog
                RestAPIHelper.visitShop(getAndroidId(), fbid);

                Intent i = new Intent(v.getContext(), PurchaseActivity.class);
                i.putExtra("androidId", getAndroidId());
                if(fbid != null) {
                    i.putExtra("fbId", fbid);
                }
                
                Bundle b = new Bundle();
                b.putString("type", "skip");
                i.putExtras(b);
                
                // Request code 100 makes onActivityResult refresh the item counters on return.
                startActivityForResult(i, 100);
            } else {
                
                // mLog
                RestAPIHelper.consume(getAndroidId(), (int) UserState.sharedState().getUser().getSolved(), "skip", fbid);

                playAudio("reveal_letter");
                // win() runs before the counter changes; it already saves the new solved count.
                win();
                long newSkipCount = UserState.sharedState().getUser().getSkipCount() - 1;
                UserState.sharedState().getUser().setSkipCount(newSkipCount);
                UserState.sharedState().saveState();
                GameActivity.this.refreshItems();
            }
        }
    };
    
    /**
     * Reveal finds one box to fix: starting at a random position it looks round for an empty box,
     * and when every box is full it looks round for a box with the wrong letter. When every box is
     * already correct, it returns without spending a star.
     */
    private View.OnClickListener revealItemAction = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            
            if(UserState.sharedState().getUser().getStarCount() > 0) {
                Random random = new Random();
                // The start position is random over the answer positions, so repeated reveals do
                // not always fill from the left.
                int startPosition = random.nextInt(normalizedAnswer.length());
                
                Boolean nextRound = true;
                int i = 0;
                // Walks at most once round the answer from startPosition, wrapping with modulo,
                // and stops at the first empty box.
                while(i < normalizedAnswer.length()) {
                    if(!userAnswer.containsKey(startPosition)) {
                        nextRound = false;
                        break;
                    }
                    
                    startPosition = (startPosition + 1) % normalizedAnswer.length();
                    ++i;
                }
                
                // Example: answer CAT, boxes C, X, T and start 2: all are full, so the second scan
                // checks T at 2, C at 0, then stops at X in box 1.
                if(nextRound) {
                    i = 0;
                    while(i < normalizedAnswer.length()) {
                        if(!userAnswer.get(startPosition).equals(Character.toString(normalizedAnswer.charAt(startPosition)))) {
                            break;
                        }
                        
                        startPosition = (startPosition + 1) % normalizedAnswer.length();
                        ++i;
                    }
                }
                
                // Only reached when the second scan found every box correct.
                if(i == normalizedAnswer.length()) {
                    return;
                }
                
                // A wrong letter in the target box goes back to the pool as NORMAL before the
                // right one is placed.
                if(userAnswer.containsKey(startPosition)) { // reset button
                    Button spaceButton = answerSpaceHolder.get(startPosition);
                    userAnswer.remove(startPosition);
                    
                    spaceButton.setText("");
                    
                    Button textButton = (Button) spaceButton.getTag(R.string.tag_reference);
                    textButton.setVisibility(View.VISIBLE);
                    textButton.setTag(R.string.tag_status, STATUS_NORMAL);
                    spaceButton.setTag(R.string.tag_reference, null);
                }
                
                Button targetButton = null;
                String targetCharacter = Character.toString(normalizedAnswer.charAt(startPosition));
                
                // Looks for a pool button showing the needed letter that is neither locked by a
                // reveal nor removed; a USED button is taken from the box it sits in.
                for (Button textButton: answerHolder) {
                    if (!textButton.getText().equals(targetCharacter)) {
                        continue;
                    }
                    
                    if (textButton.getTag(R.string.tag_status).equals(STATUS_CONFIRMED) || textButton.getTag(R.string.tag_status).equals(STATUS_REMOVED)) {
                        continue;
                    }
                    
                    targetButton = textButton;
                    
                    // The labelled block lets the inner loop stop after freeing the first box that
                    // holds this button; count is that box's index and its userAnswer key.
                    freeSlot:
                    {
                        if (textButton.getTag(R.string.tag_status).equals(STATUS_USED)) {
                            int count = 0;
                            for (Button tmpButton: answerSpaceHolder) {
                                if (tmpButton.getTag(R.string.tag_reference) == textButton) {
                                    tmpButton.setText("");
                                    userAnswer.remove(count);
                                    
                                    break freeSlot;
                                }
                                ++count;
                            }
                        }
                    }
                    
                    break;
                }
                
                // Reset all
                for (Button answerSpace : answerSpaceHolder) {
                    Button textButton = (Button) answerSpace.getTag(R.string.tag_reference);

                    if (textButton != null && !textButton.getTag(R.string.tag_status).equals(STATUS_CONFIRMED)) {
                        answerSpace.setTextAppearance(v.getContext(), R.style.answer_space_text);
                    }
                }
                
                // Confirm the character
                RestAPIHelper.consume(getAndroidId(), (int) UserState.sharedState().getUser().getSolved(), "reveal", fbid);

                playAudio("reveal_letter");

                // The letter is placed, styled as confirmed, and its button is marked CONFIRMED,
                // so answerSpaceAction will no longer let the player remove it.
                userAnswer.put(startPosition, targetCharacter);
                
                answerSpaceHolder.get(startPosition).setText(targetCharacter);
                answerSpaceHolder.get(startPosition).setTag(R.string.tag_reference, targetButton);
                answerSpaceHolder.get(startPosition).setTextAppearance(v.getContext(), R.style.answer_confirmed_text);

                targetButton.setVisibility(View.INVISIBLE);
                targetButton.setTag(R.string.tag_status, STATUS_CONFIRMED);
                
                // Revealing the last empty box can complete the answer, so the same win or lose
                // check as a normal tap runs here.
                if (userAnswer.size() == normalizedAnswer.length()) {
                    StringBuilder sb = new StringBuilder();
                    for (int j = 0; j < userAnswer.size(); ++j) {
                        sb.append(userAnswer.get(j));
                    }

                    if (sb.toString().equals(normalizedAnswer)) {
                        win();
                    } else {
                        lose();
                    }
                }
                
                // The star is spent after the win or lose check, and the new count is saved at
                // once.
                long newStarCount = UserState.sharedState().getUser().getStarCount() - 1;
                UserState.sharedState().getUser().setStarCount(newStarCount);
                UserState.sharedState().saveState();
                GameActivity.this.refreshItems();
                
                // When exactly one star is left, the connect offer is shown; that screen returns
                // at once when the reward was already collected or a session is open.
                if(newStarCount == 1) { // show FB connect dialog
                    GameActivity.this.prepareAndShowOutOfStarScreen();
                }
            } else {
                // mLog
                RestAPIHelper.visitShop(getAndroidId(), fbid);

                Intent i = new Intent(v.getContext(), PurchaseActivity.class);
                i.putExtra("androidId", getAndroidId());
                if(fbid != null) {
                    i.putExtra("fbId", fbid);
                }
                
                Bundle b = new Bundle();
                b.putString("type", "reveal");
                i.putExtras(b);
                
                startActivityForResult(i, 100);
            }
        }
    };
    
    /**
     * With no remove items, opens the shop; with no removable letter left, shows a toast and
     * spends nothing. Otherwise it hides the first listed letter still visible in the pool. When
     * none is visible there, it takes one out of a box instead, then spends one item.
     */
    private OnClickListener deleteItemAction = new OnClickListener() {
        
        @Override
        public void onClick(View v) {
            if (UserState.sharedState().getUser().getDeleteCount() <= 0) {
                
                // mLog
                RestAPIHelper.visitShop(getAndroidId(), fbid);

                Intent i = new Intent(v.getContext(), PurchaseActivity.class);
                
                i.putExtra("androidId", getAndroidId());
                if(fbid != null) {
                    i.putExtra("fbId", fbid);
                }
                
                Bundle b = new Bundle();
                b.putString("type", "remove");
                i.putExtras(b);
                
                startActivityForResult(i, 100);
            } else {
                if(rubbishAnswerList.size() == 0) {
                    Toast.makeText(v.getContext(), getString(R.string.no_more_remove), Toast.LENGTH_LONG).show();
                    return;
                }
                
                // mLog
                RestAPIHelper.consume(getAndroidId(), (int) UserState.sharedState().getUser().getSolved(), "remove", fbid);

                playAudio("remove_letter");
                
                Boolean miss = true;
                
                // Letters are tried in list order; the loops stop at the first visible pool button
                // with a matching letter, which is marked REMOVED and dropped from the list.
                for (int i = 0; i < rubbishAnswerList.size(); ++i) {
                    String deleteTarget = rubbishAnswerList.get(i);
                    
                    int j = 0;
                    while (j < answerHolder.size()) {
                        Button tmpButton = answerHolder.get(j);
                        
                        if (tmpButton.getVisibility() != View.VISIBLE || !tmpButton.getText().equals(deleteTarget)) {
                            ++j;
                            continue;
                        }
                        
                        tmpButton.setVisibility(View.INVISIBLE);
                        tmpButton.setTag(R.string.tag_status, STATUS_REMOVED);
                        
                        rubbishAnswerList.remove(i);
                        
                        miss = false;
                        
                        break;
                    }
                    
                    if (!miss) {
                        break;
                    }
                }
                
                // No listed letter is visible in the pool, so each one must be sitting in a box;
                // the first listed letter is taken out of the first box that holds it.
                if (miss) {
                    String deleteTarget = rubbishAnswerList.get(0);
                    
                    int k = 0;
                    while (k < answerSpaceHolder.size()) {
                        Button tmpSpaceButton = answerSpaceHolder.get(k);
                        Button tmpTextButton = (Button) tmpSpaceButton.getTag(R.string.tag_reference);
                        
                        if (tmpTextButton == null || !tmpTextButton.getText().equals(deleteTarget)) {
                            ++k;
                            continue;
                        }
                        
                        tmpTextButton.setVisibility(View.INVISIBLE);
                        tmpSpaceButton.setText("");
                        tmpSpaceButton.setTag(R.string.tag_reference, null);
                        tmpSpaceButton.setTextAppearance(v.getContext(), R.style.answer_space_text);
                        
                        // k is the box index, which is also the userAnswer key.
                        userAnswer.remove(k);
                        
                        rubbishAnswerList.remove(0);
                        
                        break;
                    }
                    
                    // After a box changes, the style of every box not locked by a reveal is reset.
                    for (Button answerSpace : answerSpaceHolder) {
                        Button answerSpaceTextButton = (Button) answerSpace.getTag(R.string.tag_reference);
                        if(answerSpaceTextButton != null && answerSpaceTextButton.getTag(R.string.tag_status).equals(STATUS_CONFIRMED)) {
                            continue;
                        } else {
                            answerSpace.setTextAppearance(v.getContext(), R.style.answer_space_text);
                        }
                        
                    }
                }
                
                // The item is spent and saved after the letter is removed.
                long newDeleteCount = UserState.sharedState().getUser().getDeleteCount() - 1;
                UserState.sharedState().getUser().setDeleteCount(newDeleteCount);
                UserState.sharedState().saveState();
                
                refreshItems();
                // When exactly one item is left, the connect offer for remove items is shown, with
                // the same early return as the star offer.
                if(newDeleteCount == 1) {
                    prepareAndShowOutOfTrashScreen();
                }
            }
        }
    };
    
    private OnClickListener twitterItemAction = new OnClickListener() {
        
        @Override
        public void onClick(View v) {
            // Package name prefixes of tweeting apps, checked in this order; the first installed
            // one that handles plain-text sends is used.
            final String[] twitterApps = {
              "com.twitter.android",
              "com.twidroid",
              "com.handmark.tweetcaster",
              "com.thedeck.android"
            };
            
            final PackageManager packageManager = getPackageManager();
            
            // The work runs in doInBackground, including Tools.shortenURL, so the click returns at
            // once.
            AsyncTask<String, Void, String> asyncTask = new AsyncTask<String, Void, String>() {
                
                @Override
                protected String doInBackground(String... params) {
                    Intent tweetIntent = new Intent();
                    tweetIntent.setAction(Intent.ACTION_SEND);
                    tweetIntent.setType("text/plain");
                    // Lists every activity that can receive a plain-text send.
                    List<ResolveInfo> list = packageManager.queryIntentActivities(tweetIntent, PackageManager.MATCH_DEFAULT_ONLY);
                    
                    for(int i = 0; i < twitterApps.length; i++) {
                        for(ResolveInfo resolveInfo : list) {
                            String p = resolveInfo.activityInfo.packageName;
                            if(p != null && p.startsWith(twitterApps[i])) {
                                tweetIntent.setPackage(p);
                                
                                // [TWITTER APP INSTALLED] : open the app with custom values
                                String url = String.format("%s://%s/rd.php?qid=%s", Config.PROTOCOL, Config.ENDPOINT, currentQuiz.getQid());

                                tweetIntent.putExtra(Intent.EXTRA_TEXT, String.
                                        format("%s %s", getString(R.string.ask_help), Tools.shortenURL(url)));
                                startActivity(tweetIntent);
                                
                                return null;
                            }
                        }
                    }
                    
                    // [TWITTER APP NOT INSTALLED] : open the twitter.com with custom values
                    try {
                        String url = String.format("%s://%s/rd.php?qid=%s", Config.PROTOCOL, Config.ENDPOINT, currentQuiz.getQid());
                        String text = String.format("%s %s", getString(R.string.ask_help), Tools.shortenURL(url));
                        
                        // Without a matching app, the tweet page on twitter.com is opened with the
                        // URL-encoded text; any failure is ignored.
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(
                                String.format("https://twitter.com/intent/tweet?text=%s"
                                        , URLEncoder.encode(text, "UTF-8"))));
                        startActivity(i);
                    } catch(Exception e) {
                    }
                    
                    return null;
                }
            };
            
            asyncTask.execute("");
        }
    };
    
    private View.OnClickListener fbItemAction = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Posts an askfrd feed story, logging in first if needed, then records the button
            // click.
            askFBHelp();
            
            // mLog
            RestAPIHelper.fbButtonClick(getAndroidId(), "main_screen", fbid);
        }
    };

    /**
     * Counts a solved round. The solved count before the increment is kept to decide which ad, if
     * any, comes before the winning screen; the new count and the quiz's done flag are saved
     * first.
     */
    private void win() {
        long solved = UserState.sharedState().getUser().getSolved();
        hideFreeItemButton();
        // Banner and free-item offer are hidden, and the banner is disarmed until the next reset.
        hideFbBannerAd();
        enableFbBannerAd = false;

        long newSolvedQuestionCount = UserState.sharedState().getUser().getSolved() + 1;
        UserState.sharedState().getUser().setSolved(newSolvedQuestionCount);
        UserState.sharedState().saveState();

        // The done flag is saved through the quiz handler.
        currentQuiz.setDone(1);
        new QuizDataHandler(this).updateQuiz(currentQuiz);

        //mLog
        RestAPIHelper.completedQuestion(getAndroidId(), (int) newSolvedQuestionCount, fbid);
        // The 20th solved quiz also logs the tutorial as complete.
        if(UserState.sharedState().getUser().getSolved() == 20) {
            RestAPIHelper.tutorialComplete(getAndroidId(), fbid);
        }

        // With a known Facebook id, a win feed request is sent with the solve time; its response
        // is not handled.
        if (fbid != null) {
            // Example: 12400 ms elapsed gives 12.4 seconds, formatted as 12.40 in the URL.
            timePassed = (new Date().getTime() - startTime.getTime()) / 1000f;
            Session session = Session.getActiveSession();
            String accessToken = session.getAccessToken();
            String feedUrl = String.format("%s://%s/%s?uid=%s&qid=%s&token=%s&type=%s&client=%s&timeUsed=%.2f"
                    , Config.PROTOCOL, Config.ENDPOINT, Config.FB_FEED_EP
                    , fbid, currentQuiz.getQid()
                    , accessToken, "win", Config.CLIENT
                    , timePassed);

            AsyncHttpClient client = new AsyncHttpClient();
            client.get(feedUrl, null);
        }
        
        if (UserState.sharedState().getUser().getPaidUser() == 0) {
            // For non-paying users, a saved count ending in 1 or 7 and above 1 (7, 11, 17, 21 and
            // so on) hides the game layout and shows an ad; the winning screen then comes from the
            // ad listener or the 2500 ms fallback, and prepareWinningScreen shows the layout
            // again.
            if (((solved % 10) == 7 || (solved % 10) == 1) && solved > 1) {
                ViewGroup vg = (ViewGroup) findViewById(R.id.activity_layout);
                vg.setVisibility(View.GONE);
                
                startAdLoadFailedTimer();
                ads.show(adLoadListener);
                return;
            }
            // A count ending in 4 and above 10 (14, 24 and so on) starts a video ad and shows the
            // winning screen at once; it cannot overlap the 1 or 7 case.
            if ((solved % 10) == 4 && solved > 10) {
                ads.setListener(displayVideoListener);
                ads.showVideoAds(false);
            }
        }
        
        prepareWinningScreen();
    }
    
    /**
     * Null until the first ad between wins; the ad listener removes every pending callback from
     * it.
     */
    private Handler adLoadFailedTimerHandler = null;

    /**
     * If no ad callback cancels it within 2500 ms, the winning screen is shown anyway and the ad
     * listener is cleared, so a late ad callback does not show it again.
     */
    private void startAdLoadFailedTimer() {
        adLoadFailedTimerHandler = new Handler();
        adLoadFailedTimerHandler.postDelayed(new Runnable() {
               
               @Override
               public void run() {
                   Log.i("startAdLoadFailedTimer fired", "startAdLoadFailedTimer fired");
                   GameActivity.this.prepareWinningScreen();
                   GameActivity.this.ads.clearAdLoadListener();
               }
        }, 2500);
    }

    /**
     * Builds the winning dialog once. The five congratulation images get a top margin of 80 pixels
     * on xhdpi screens and 30 on others.
     */
    private void initWinningScreen() {
        if (winningScreen == null) {
            winningScreen = new Dialog(this, android.R.style.Theme );
            winningScreen.requestWindowFeature(Window.FEATURE_NO_TITLE);
            winningScreen.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                     WindowManager.LayoutParams.FLAG_FULLSCREEN);
            winningScreen.setContentView(R.layout.winning_screen);
            
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            int top = 30;
            if(metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH) {
                top = 80;
            }

            ImageView congratImage;

            congratImage = (ImageView) winningScreen.findViewById(R.id.congrat_epic_image);
            // The margins are set on the existing layout params, which take effect when the dialog
            // is first laid out.
            MarginLayoutParams layoutParams = (MarginLayoutParams) congratImage.getLayoutParams();
            congratImage.setBackgroundResource(R.drawable.epic);
            layoutParams.setMargins(0, top, 0, 0);

            congratImage = (ImageView) winningScreen.findViewById(R.id.congrat_incredible_image);
            layoutParams = (MarginLayoutParams) congratImage.getLayoutParams();
            congratImage.setBackgroundResource(R.drawable.incredible);
            layoutParams.setMargins(0, top, 0, 0);

            congratImage = (ImageView) winningScreen.findViewById(R.id.congrat_fantastic_image);
            layoutParams = (MarginLayoutParams) congratImage.getLayoutParams();
            congratImage.setBackgroundResource(R.drawable.fantastic);
            layoutParams.setMargins(0, top, 0, 0);

            congratImage = (ImageView) winningScreen.findViewById(R.id.congrat_sweet_image);
            layoutParams = (MarginLayoutParams) congratImage.getLayoutParams();
            congratImage.setBackgroundResource(R.drawable.sweet);
            layoutParams.setMargins(0, top, 0, 0);

            congratImage = (ImageView) winningScreen.findViewById(R.id.congrat_cool_image);
            layoutParams = (MarginLayoutParams) congratImage.getLayoutParams();
            congratImage.setBackgroundResource(R.drawable.cools);
            layoutParams.setMargins(0, top, 0, 0);
            
            // Cancelling the winning dialog, e.g. with back, closes the whole activity.
            winningScreen.setOnCancelListener(new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });

            Button challengeButton = (Button) winningScreen.findViewById(R.id.challenge_friend_button);
            challengeButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    challengeFdOnFB();
                }
            });
        }
    }

    /**
     * Fills and shows the winning dialog for the quiz just solved. It runs before reset, so
     * currentQuiz, normalizedQuestion and normalizedAnswer still hold the solved round. It also
     * shows the game layout again after win() hid it for an ad.
     */
    private void prepareWinningScreen() {
        ViewGroup vg = (ViewGroup) findViewById(R.id.activity_layout);
        vg.setVisibility(View.VISIBLE);
        
        initWinningScreen();

        LinearLayout questionArea = (LinearLayout) winningScreen.findViewById(R.id.question_area);
        LinearLayout answerSpaceLine1 = (LinearLayout) winningScreen.findViewById(R.id.answer_space_line1);
        LinearLayout answerSpaceLine2 = (LinearLayout) winningScreen.findViewById(R.id.answer_space_line2);
        LinearLayout answerSpaceLine3 = (LinearLayout) winningScreen.findViewById(R.id.answer_space_line3);
        TextView finishTimeText = (TextView) winningScreen.findViewById(R.id.finish_time_text);

        final Button nextButton = (Button) winningScreen.findViewById(R.id.next_button);
        // The next button stays hidden for 3000 ms, so the player cannot continue before then.
        nextButton.setVisibility(View.INVISIBLE);
        nextButton.postDelayed(new Runnable() {
            @Override
            public void run() {
                nextButton.setVisibility(View.VISIBLE);
            }
        }, 3000);
        nextButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // winContinue runs before dismiss, so the level-up dialog or the next round is set
                // up under the closing dialog.
                winContinue();
                winningScreen.dismiss();
            }
        });

        Date endTime = new Date();
        // Example: 12.4 seconds is over 10 and within 15, so the incredible image and pg_level7
        // are chosen; over 120 seconds gives the cool image.
        timePassed = (endTime.getTime() - startTime.getTime()) / 1000f;
        
        final Animation congratAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_congrat);
        final ImageView congratImage;
        if (timePassed <= 10f) {
            congratImage = (ImageView) winningScreen.findViewById(R.id.congrat_epic_image);
            playAudio("pg_level8");
        } else if (timePassed <= 15f) {
            congratImage = (ImageView) winningScreen.findViewById(R.id.congrat_incredible_image);
            playAudio("pg_level7");
        } else if (timePassed <= 30f) {
            congratImage = (ImageView) winningScreen.findViewById(R.id.congrat_fantastic_image);
            playAudio("pg_level6");
        } else if (timePassed <= 120f) {
            congratImage = (ImageView) winningScreen.findViewById(R.id.congrat_sweet_image);
            playAudio("pg_level5");
        } else {
            congratImage = (ImageView) winningScreen.findViewById(R.id.congrat_cool_image);
            playAudio("pg_level4");
        }

        // The dialog is reused, so every image is hidden before the chosen one is shown.
        winningScreen.findViewById(R.id.congrat_epic_image).setVisibility(View.GONE);
        winningScreen.findViewById(R.id.congrat_incredible_image).setVisibility(View.GONE);
        winningScreen.findViewById(R.id.congrat_fantastic_image).setVisibility(View.GONE);
        winningScreen.findViewById(R.id.congrat_sweet_image).setVisibility(View.GONE);
        winningScreen.findViewById(R.id.congrat_cool_image).setVisibility(View.GONE);
        congratImage.setVisibility(View.VISIBLE);
        // Posting waits until the view is attached before the animation starts.
        congratImage.post(new Runnable() {

            @Override
            public void run() {
                congratImage.startAnimation(congratAnimation);
            }
        });
        
        // Over 120 seconds a plain solved message replaces the timed one.
        if (timePassed > 120f) {
            finishTimeText.setText(getString(R.string.solved_puzzle));
        } else {
            finishTimeText.setText(String.format(getString(R.string.finished_in), timePassed));
        }

        String[] imgIds = currentQuiz.getImgids().split(",");
        questionArea.removeAllViews();
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT
                , LinearLayout.LayoutParams.WRAP_CONTENT
        );
        lp.setMargins(10, 0, 10, 0);
        
        int areaWidth;
        // The dialog's area may not be laid out yet, so the screen width is used while it reports
        // 0.
        if(questionArea.getWidth() > 0) {
            areaWidth = questionArea.getWidth();
        } else {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            areaWidth = dm.widthPixels;
        }
        
        areaWidth -= 50;
        // Example: a 720-pixel screen less 50 leaves 670; with 4 images, 670 / 4 - 20 = 147, then
        // capped at 100 per image.
        int qitemWidth = (areaWidth / imgIds.length) - 20;

        for(int i = 0; i < imgIds.length; ++i) {
            ImageView emojiHolder = new ImageView(this);
            emojiHolder.setMaxWidth(Math.min(100, qitemWidth));
            emojiHolder.setMaxHeight(Math.min(100, qitemWidth));
            emojiHolder.setAdjustViewBounds(true);
            emojiHolder.setLayoutParams(lp);
            int drawableResourceId = this.getResources().getIdentifier(
                    "emoji_set_" + imgIds[i], "drawable", this.getPackageName());
            emojiHolder.setImageResource(drawableResourceId);
            questionArea.addView(emojiHolder);
        }

        BitmapDrawable tmpDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.answerbox_bg);
        // Sized from the winning-screen box background instead of the in-game one.
        int kAnswerSpaceSize = tmpDrawable.getBitmap().getWidth();

        ArrayList<Integer> fragmentSize = new ArrayList<Integer>();

        String[] splits = normalizedQuestion.split(" ");
        for (String split : splits) {
            if(split.length() == 0) {
                continue;
            }
            
            if (split.charAt(0) == '_') { // questionSpace
                fragmentSize.add(split.length() * kAnswerSpaceSize + (split.length() - 1) * kAnswerSpaceSize / 2);
            } else { // questionText
                TextView tv = new TextView(this);
                tv.setText(split);
                fragmentSize.add(tv.getWidth());
            }
        }

        // The wrapping below follows the same three cases as alignAnswerSpace, using this box
        // width.
        int kAnswerSpacePadding = kAnswerSpaceSize / 2;

        int noOfLine = 1;

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int refWidth = dm.widthPixels;

        int currentWidth = 0;
        int splitCount = 0;

        ArrayList<Integer> lineWidths = new ArrayList<Integer>();
        ArrayList<String> stringLines = new ArrayList<String>();

        for (String split : splits) {
            if(split.length() == 0) {
                continue;
            }

            int itemWidth = fragmentSize.get(splitCount);
            if (currentWidth + itemWidth + kAnswerSpacePadding > refWidth) {
                // new Line
                ++noOfLine;
                currentWidth = itemWidth;
                stringLines.add(split);
                lineWidths.add(currentWidth);
            } else if (stringLines.size() == noOfLine) {
                // current Line
                currentWidth += itemWidth + kAnswerSpacePadding;

                String updatedString = String.format("%s %s", stringLines.get(noOfLine-1), split);
                stringLines.set(noOfLine-1, updatedString);
                lineWidths.set(noOfLine-1, currentWidth);
            } else {
                // another empty Line
                currentWidth += itemWidth;

                stringLines.add(split);
                lineWidths.add(currentWidth);
            }

            ++splitCount;
        }

        answerSpaceLine1.removeAllViews();
        answerSpaceLine2.removeAllViews();
        answerSpaceLine3.removeAllViews();

        LinearLayout currentSpaceLine = answerSpaceLine1;
        int currentLine = 1;
        // Walks the normalized answer in box order, so each box shows its solved letter.
        int answerPosition = 0;
        for (String line: stringLines) {
            String[] segs = line.split(" ");

            for (String seg: segs) {
                if(seg.length() == 0) {
                    continue;
                }
                
                if (seg.charAt(0) == '_') {
                    for (int i = 0; i < seg.length(); ++i) {
                        Button spaceButton = new Button(this);
                        spaceButton.setTextAppearance(this, R.style.answer_space_text);
                        spaceButton.setBackgroundResource(R.drawable.answerbox_bg);
                        spaceButton.setIncludeFontPadding(false);
                        spaceButton.setPadding(0, -10, 0, -10);
                        spaceButton.setOnClickListener(answerSpaceAction);
                        
                        spaceButton.setText(Character.toString(normalizedAnswer.charAt(answerPosition++)));
                        
                        currentSpaceLine.addView(spaceButton);
                    }
                } else {
                    TextView tv = new TextView(this);
                    tv.setText(seg);
                    tv.setTextAppearance(this, R.style.answer_space_text);
                    tv.setPadding(5, 0, 5, 0);

                    currentSpaceLine.addView(tv);
                }

                TextView tv = new TextView(this);
                tv.setText(" ");
                tv.setTextAppearance(this, R.style.answer_space_text);
                tv.setPadding(2, 0, 2, 0);
                currentSpaceLine.addView(tv);

            }

            if(currentLine == 1) {
                currentSpaceLine = answerSpaceLine2;
            }

            if(currentLine == 2) {
                currentSpaceLine = answerSpaceLine3;
            }

            currentLine += 1;
        }
        
        // Shown only after every view of the dialog has been rebuilt.
        winningScreen.show();
    }
    
    /**
     * Creates a new finished dialog and asks the server for a cross-promotion. Status 1 shows the
     * promotion layout; any other status or parse error falls through to the plain finished
     * layout. Nothing is shown until onSuccess runs.
     */
    private void prepareAndShowFinishedScreen() {
        finishedScreen = new Dialog(this, android.R.style.Theme );
        finishedScreen.requestWindowFeature(Window.FEATURE_NO_TITLE);
        finishedScreen.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                 WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        String url = String.format("%s://%s/%s?client=%s",
                Config.PROTOCOL, Config.ENDPOINT,
                Config.XSELL_FINISH_EP, Config.CLIENT);

        AsyncHttpClient client = new AsyncHttpClient();
        client.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jObj = new JSONObject(response);
                    int status = Integer.parseInt(jObj.getString("status"));
                    if (status == 1) {
                        // The layout must be set before the views below can be found.
                        GameActivity.this.finishedScreen.setContentView(R.layout.finished_xsell_screen);

                        String xUrl = "";
                        if (jObj.has("url")) {
                            xUrl = jObj.getString("url");
                        }
                        String deeplink = "";
                        if (jObj.has("deeplink")) {
                            deeplink = jObj.getString("deeplink");
                        }

                        ImageView img = (ImageView) finishedScreen.findViewById(R.id.xsell_icon);
                        AsyncTask<String, Void, Bitmap> task = new AsyncTask<String, Void, Bitmap>() {

                            @Override
                            protected Bitmap doInBackground(String... params) {
                                String url = params[0];
                                Bitmap bm = null;
                                try {
                                    URL aURL = new URL(url);
                                    URLConnection conn = aURL.openConnection();
                                    conn.connect();
                                    InputStream is = conn.getInputStream();
                                    BufferedInputStream bis = new BufferedInputStream(is);
                                    bm = BitmapFactory.decodeStream(bis);
                                    bis.close();
                                    is.close();
                                } catch (IOException e) {
                                    Log.e("Hub", "Error getting the image from server : " + e.getMessage().toString());
                                }
                                return bm;
                            }

                            // The icon is set once its download ends; a failed download leaves it
                            // empty.
                            @Override
                            protected void onPostExecute(Bitmap bm) {
                                // Runs on the main thread once the icon download ends; a failed
                                // download sets a null bitmap.
                                img.setImageBitmap(bm);
                            }
                        };
                        // A missing icon or name field throws here or below, the catch logs it,
                        // and the plain layout then replaces this one.
                        task.execute(jObj.getString("icon"));

                        TextView text = (TextView) finishedScreen.findViewById(R.id.xsell_name);
                        text.setText(jObj.getString("name"));

                        Button goButton = (Button) finishedScreen.findViewById(R.id.go_button);
                        
                        final String deeplink_final = deeplink;
                        final String xUrl_final = xUrl;
                        // The name, the icon and the go button share one listener with the usual
                        // order: installed package, deeplink as a URI, then the URL.
                        OnClickListener listener = new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (deeplink_final != null && deeplink_final.length() != 0) {
                                    PackageManager pm = GameActivity.this.getPackageManager();
                                    Intent appStartIntent = pm.getLaunchIntentForPackage(deeplink_final);
                                    if (appStartIntent != null) {
                                        GameActivity.this.startActivity(appStartIntent);
                                        return;
                                    } else {
                                        try {
                                            Intent url_intent = new Intent (Intent.ACTION_VIEW,
                                                Uri.parse(deeplink_final));
                                            if (url_intent != null) {
                                                GameActivity.this.startActivity(url_intent);
                                                return;
                                            }
                                        } catch (Exception e) { }
                                    }
                                }
                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(xUrl_final));
                                startActivity(i);
                            }
                        };
                        text.setOnClickListener(listener);
                        img.setOnClickListener(listener);
                        goButton.setOnClickListener(listener);

                        // Cancelling the finished dialog closes the activity.
                        finishedScreen.setOnCancelListener(new OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                finish();
                            }
                        });
                        
                        finishedScreen.show();

                        // Returning skips the plain layout below.
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                GameActivity.this.finishedScreen.setContentView(R.layout.finished_screen);

                Button goButton = (Button) finishedScreen.findViewById(R.id.go_button);
                goButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The plain layout's button opens Config.FINISHED_ENDPOINT.
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(Config.FINISHED_ENDPOINT));
                        startActivity(i);
                    }
                });

                finishedScreen.setOnCancelListener(new OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                });

                finishedScreen.show();

            }
        });
    }
    
    private boolean hasCollectConnectReward() {
        // The connect reward is granted once in total: any award value above 0 blocks all three
        // connect offers.
        return UserState.sharedState().getUser().getFbAward() > 0;
    }
    
    private void collectConnectReward() {
        // Set to 1 and saved before the items are added.
        UserState.sharedState().getUser().setFbAward(1);
        UserState.sharedState().saveState();
    }
    
    // shows a rewarded video ad
    public void showRewardedVideo() {
        hideFreeItemButton();
        if (freeItemScreen != null) {
            freeItemScreen.dismiss();
        }
        // The listener is set before the video starts so its reward callback adds the remove item.
        ads.setListener(incentiveVideoListener);
        ads.showVideoAds(true);
    }

    /**
     * Builds the free-item dialog once and reattaches both button listeners every time it is
     * shown.
     */
    public void prepareAndShowFreeItemScreen() {
        if (freeItemScreen == null) {
            freeItemScreen = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
            freeItemScreen.requestWindowFeature(Window.FEATURE_NO_TITLE);
            freeItemScreen.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                     WindowManager.LayoutParams.FLAG_FULLSCREEN);
            freeItemScreen.setContentView(R.layout.free_item_screen);
        }
        
        Button watchBtn = (Button) freeItemScreen.findViewById(R.id.watch_button);
        watchBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showRewardedVideo();
            }
        });
        
        Button closeBtn = (Button) freeItemScreen.findViewById(R.id.close_button);
        closeBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                freeItemScreen.dismiss();
            }
        });
        
        freeItemScreen.show();
    }
    
    /**
     * Offers three stars for connecting to Facebook; returns at once if the reward was collected
     * or a session is already open.
     */
    private void prepareAndShowOutOfStarScreen() {
        if(hasCollectConnectReward() || (Session.getActiveSession() != null && Session.getActiveSession().isOpened())) {
            return;
        }
        
        if (outOfStarScreen == null) {
            outOfStarScreen = new Dialog(this, android.R.style.Theme );
            outOfStarScreen.requestWindowFeature(Window.FEATURE_NO_TITLE);
            outOfStarScreen.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                     WindowManager.LayoutParams.FLAG_FULLSCREEN);
            outOfStarScreen.setContentView(R.layout.outofstar_screen);
        }
        
        Button connectBtn = (Button) outOfStarScreen.findViewById(R.id.connect_button);
        connectBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each connect attempt starts with an empty list of asked permissions.
                fbRequestedPermissions = new ArrayList<String>();
                Session.openActiveSession(GameActivity.this, true, new StatusCallback() {
                    @Override
                    public void call(Session session, SessionState state, Exception exception) {
                        // The callback runs once per state change. The first opened state asks for
                        // email; a later one asks for publish_actions; once both were granted or
                        // asked for, the reward is given. A declined permission is not asked again
                        // because it is already in fbRequestedPermissions.
                        if (state.equals(SessionState.OPENED) || state.equals(SessionState.OPENED_TOKEN_UPDATED)) {
                            Log.d("GameActivity", "OPENED");
                            if (!session.getPermissions().contains("email") 
                                    && !fbRequestedPermissions.contains("email")) {
                                fbRequestedPermissions.add("email");
                                List<String> permissions = Arrays.asList("email");
                                Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(GameActivity.this, permissions);
                                session.requestNewReadPermissions(newPermissionsRequest);
                            } else if (!session.getPermissions().contains("publish_actions") 
                                    && !fbRequestedPermissions.contains("publish_actions")) {
                                fbRequestedPermissions.add("publish_actions");
                                List<String> permissions = Arrays.asList("publish_actions");
                                Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(GameActivity.this, permissions);
                                session.requestNewPublishPermissions(newPermissionsRequest);
                            } else {
                                try {
                                    collectConnectReward();
                                    // The reward is three stars, saved at once.
                                    long newStarCount = UserState.sharedState().getUser().getStarCount() + 3;
                                    UserState.sharedState().getUser().setStarCount(newStarCount);
                                    UserState.sharedState().saveState();
                                    GameActivity.this.refreshItems();
                                } catch (Exception e) {
                                    Log.e("GameActivity", e.getMessage());
                                }
                                outOfStarScreen.dismiss();
                            }
                            // Runs on every opened callback, but only fetches the Facebook id
                            // while fbid is null.
                            swLogFbUser(session);
                        } else if (state.equals(SessionState.CLOSED_LOGIN_FAILED)) {
                            Log.d("GameActivity", "CLOSED LOGIN FAILED");
                            // A failed login clears the token and closes the session so the next
                            // attempt starts fresh.
                            session.closeAndClearTokenInformation();
                            session.close();
                            Toast.makeText(GameActivity.this, GameActivity.this.getString(R.string.fb_try_again), Toast.LENGTH_LONG).show();
                        }
                    }
                });
                
                // mLog
                RestAPIHelper.fbButtonClick(getAndroidId(), "outofreveal_screen", fbid);
            }
        });
        
        Button closeBtn = (Button) outOfStarScreen.findViewById(R.id.close_button);
        closeBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                outOfStarScreen.dismiss();
            }
        });
        
        outOfStarScreen.show();
    }
    
    /**
     * Same connect flow as the star offer, paying three remove items instead.
     */
    private void prepareAndShowOutOfTrashScreen() {
        if(hasCollectConnectReward() || (Session.getActiveSession() != null && Session.getActiveSession().isOpened())) {
            return;
        }
        
        if (outOfTrashScreen == null) {
            outOfTrashScreen = new Dialog(this, android.R.style.Theme );
            outOfTrashScreen.requestWindowFeature(Window.FEATURE_NO_TITLE);
            outOfTrashScreen.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                     WindowManager.LayoutParams.FLAG_FULLSCREEN);
            outOfTrashScreen.setContentView(R.layout.outoftrash_screen);
        }
        
        Button connectBtn = (Button) outOfTrashScreen.findViewById(R.id.connect_button);
        connectBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                fbRequestedPermissions = new ArrayList<String>();
                Session.openActiveSession(GameActivity.this, true, new StatusCallback() {
                    @Override
                    public void call(Session session, SessionState state, Exception exception) {
                        if (state.equals(SessionState.OPENED) || state.equals(SessionState.OPENED_TOKEN_UPDATED)) {
                            Log.d("GameActivity", "OPENED");
                            if (!session.getPermissions().contains("email") 
                                    && !fbRequestedPermissions.contains("email")) {
                                fbRequestedPermissions.add("email");
                                List<String> permissions = Arrays.asList("email");
                                Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(GameActivity.this, permissions);
                                session.requestNewReadPermissions(newPermissionsRequest);
                            } else if (!session.getPermissions().contains("publish_actions") 
                                    && !fbRequestedPermissions.contains("publish_actions")) {
                                fbRequestedPermissions.add("publish_actions");
                                List<String> permissions = Arrays.asList("publish_actions");
                                Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(GameActivity.this, permissions);
                                session.requestNewPublishPermissions(newPermissionsRequest);
                            } else {
                                collectConnectReward();
                                long newTrashCount = UserState.sharedState().getUser().getDeleteCount() + 3;
                                UserState.sharedState().getUser().setDeleteCount(newTrashCount);
                                UserState.sharedState().saveState();
                                GameActivity.this.refreshItems();
                                
                                outOfTrashScreen.dismiss();
                            }
                            swLogFbUser(session);
                        } else if (state.equals(SessionState.CLOSED_LOGIN_FAILED)) {
                            Log.d("GameActivity", "CLOSED LOGIN FAILED");
                            session.closeAndClearTokenInformation();
                            session.close();
                            Toast.makeText(GameActivity.this, GameActivity.this.getString(R.string.fb_try_again), Toast.LENGTH_LONG).show();
                        }
                    }
                });
                
                // mLog
                RestAPIHelper.fbButtonClick(getAndroidId(), "outofremove_screen", fbid);
            }
        });
        
        Button closeBtn = (Button) outOfTrashScreen.findViewById(R.id.close_button);
        closeBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                outOfTrashScreen.dismiss();
            }
        });
        
        outOfTrashScreen.show();
    }
    
    /**
     * Same connect flow, shown by winContinue on even levels, paying two remove items and two
     * stars.
     */
    private void prepareAndShowFBConnectScreen() {
        if(hasCollectConnectReward() || (Session.getActiveSession() != null && Session.getActiveSession().isOpened())) {
            return;
        }
        
        if (fbConnectScreen == null) {
            fbConnectScreen = new Dialog(this, android.R.style.Theme );
            fbConnectScreen.requestWindowFeature(Window.FEATURE_NO_TITLE);
            fbConnectScreen.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                     WindowManager.LayoutParams.FLAG_FULLSCREEN);
            fbConnectScreen.setContentView(R.layout.fbconnect_screen);
        }
        
        Button connectBtn = (Button) fbConnectScreen.findViewById(R.id.connect_button);
        connectBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                fbRequestedPermissions = new ArrayList<String>();
                Session.openActiveSession(GameActivity.this, true, new StatusCallback() {
                    @Override
                    public void call(Session session, SessionState state, Exception exception) {
                        if (state.equals(SessionState.OPENED) || state.equals(SessionState.OPENED_TOKEN_UPDATED)) {
                            Log.d("GameActivity", "OPENED");
                            if (!session.getPermissions().contains("email")
                                    && !fbRequestedPermissions.contains("email")) {
                                fbRequestedPermissions.add("email");
                                List<String> permissions = Arrays.asList("email");
                                Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(GameActivity.this, permissions);
                                session.requestNewReadPermissions(newPermissionsRequest);
                            } else if (!session.getPermissions().contains("publish_actions")
                                    && !fbRequestedPermissions.contains("publish_actions")) {
                                fbRequestedPermissions.add("publish_actions");
                                List<String> permissions = Arrays.asList("publish_actions");
                                Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(GameActivity.this, permissions);
                                session.requestNewPublishPermissions(newPermissionsRequest);
                            } else {
                                collectConnectReward();
                                long newTrashCount = UserState.sharedState().getUser().getDeleteCount() + 2;
                                long newStarCount = UserState.sharedState().getUser().getStarCount() + 2;
                                UserState.sharedState().getUser().setDeleteCount(newTrashCount);
                                UserState.sharedState().getUser().setStarCount(newStarCount);
                                UserState.sharedState().saveState();
                                GameActivity.this.refreshItems();
                            
                                fbConnectScreen.dismiss();
                            }
                            swLogFbUser(session);
                        } else if (state.equals(SessionState.CLOSED_LOGIN_FAILED)) {
                            Log.d("GameActivity", "CLOSED LOGIN FAILED");
                            session.closeAndClearTokenInformation();
                            session.close();
                            Toast.makeText(GameActivity.this, GameActivity.this.getString(R.string.fb_try_again), Toast.LENGTH_LONG).show();
                        }
                    }
                });
                
                // mLog
                RestAPIHelper.fbButtonClick(getAndroidId(), "connect_screen", fbid);
            }
        });
        
        Button closeBtn = (Button) fbConnectScreen.findViewById(R.id.close_button);
        closeBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                fbConnectScreen.dismiss();
            }
        });
        
        fbConnectScreen.show();
    }
    
    /**
     * After the winning dialog: if the new solved count starts a level, the level-up dialog is
     * shown and its dismissal triggers a rating prompt on odd levels or the connect offer on even
     * ones; otherwise the next round starts.
     */
    private void winContinue() {
        if(checkLevelup()) {
            
            OnDismissListener listener = new OnDismissListener() {
                
                @Override
                public void onDismiss(DialogInterface arg0) {
                    // odd levels ask for a rating, even levels offer the FB connect screen
                    if ((GameActivity.this.currentLevel() % 2) == 1) {
                        GameActivity.this.appirater.userDidSignificantEvent(true);
                    } else {
                        GameActivity.this.prepareAndShowFBConnectScreen();
                    }
                }
            };
            
            // levelup starts the next round itself after its dialog closes.
            levelup(listener);
        } else {
            reset();
        }
    }
    
    private void splash() {
        initSplashScreen();
        splashScreen.show();
    }
    
    /**
     * Built once; importData shows it and its handler dismisses it.
     */
    private void initSplashScreen() {
        if (splashScreen == null) {
            splashScreen = new Dialog(this, android.R.style.Theme);
            splashScreen.requestWindowFeature(Window.FEATURE_NO_TITLE);
            splashScreen.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                     WindowManager.LayoutParams.FLAG_FULLSCREEN);
            splashScreen.setContentView(R.layout.splash_screen);
        }
    }
    
    /**
     * The level comes from the already incremented solved count. Level 2 gives one remove item,
     * level 3 one star, and every other level one of each, all saved with the new level.
     */
    private void levelup(OnDismissListener listener) {
        long newLv = currentLevel();
        Boolean withRevealGift = false;
        Boolean withDeleteGift = false;
        
        // Example: 25 solved is level 3, so only one star is added.
        switch ((int) newLv) {
            case 2:
                long newDeleteCount = UserState.sharedState().getUser().getDeleteCount() + 1;
                UserState.sharedState().getUser().setDeleteCount(newDeleteCount);
                withDeleteGift = true;
                break;
            case 3:
                long newStarCount = UserState.sharedState().getUser().getStarCount() + 1;
                UserState.sharedState().getUser().setStarCount(newStarCount);
                withRevealGift = true;
                break;
            default:
                newDeleteCount = UserState.sharedState().getUser().getDeleteCount() + 1;
                UserState.sharedState().getUser().setDeleteCount(newDeleteCount);
                withDeleteGift = true;
                
                newStarCount = UserState.sharedState().getUser().getStarCount() + 1;
                UserState.sharedState().getUser().setStarCount(newStarCount);
                withRevealGift = true;
                break;
        }
        
        playAudio("level_up");
        
        UserState.sharedState().getUser().setLv(newLv);
        UserState.sharedState().saveState();
        
        // A new dialog is made for each level-up.
        final Dialog levelupScreen = new Dialog(this, android.R.style.Theme );
        levelupScreen.requestWindowFeature(Window.FEATURE_NO_TITLE);
        levelupScreen.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                 WindowManager.LayoutParams.FLAG_FULLSCREEN);
        levelupScreen.setContentView(R.layout.levelup_screen);
        
        if(listener != null) {
            levelupScreen.setOnDismissListener(listener);
        }
        
        TextView levelUpText = (TextView) levelupScreen.findViewById(R.id.levelup_text);
        ImageView revealGiftImage = (ImageView) levelupScreen.findViewById(R.id.stargift_image);
        TextView revealGiftText = (TextView) levelupScreen.findViewById(R.id.stargift_text);
        ImageView deleteGiftImage = (ImageView) levelupScreen.findViewById(R.id.deletegift_image);
        TextView deleteGiftText = (TextView) levelupScreen.findViewById(R.id.deletegift_text);
        
        levelUpText.setText(Long.toString(newLv));
        
        if(withRevealGift) {
            revealGiftImage.setVisibility(View.VISIBLE);
            revealGiftText.setVisibility(View.VISIBLE);
            
        }
        
        if(withDeleteGift) {
            deleteGiftImage.setVisibility(View.VISIBLE);
            deleteGiftText.setVisibility(View.VISIBLE);
        }
        
        // After 3000 ms the dialog closes, which runs the dismiss listener, and the next round
        // starts.
        revealGiftImage.postDelayed(new Runnable() {
            @Override
            public void run() {
                levelupScreen.dismiss();
                reset();
            }
        }, 3000);
        
        levelupScreen.show();
        
        // The level-up feed is posted while the dialog is showing, but only if a session is open.
        levelupFeed();
    }
    
    /**
     * Plays the wrong sound and styles every box holding a letter the player placed; boxes locked
     * by a reveal keep their style, and all letters stay so the player can tap boxes to remove
     * them.
     */
    private void lose() {
        playAudio("correct_short");
        
        for (Button answerSpace : answerSpaceHolder) {
            Button textButton = (Button) answerSpace.getTag(R.string.tag_reference);
            if(textButton == null || textButton.getTag(R.string.tag_status).equals(STATUS_CONFIRMED)) {
                continue;
            } else {
                answerSpace.setTextAppearance(this, R.style.answer_space_wrong_text);
            }
        }
    }
    
    /**
     * Wires the item and side buttons. With a network it asks the server for cross-promotions and
     * fills the side buttons from the first two entries with status 1. Without one it restores the
     * images and links cached by updateXSellButtonPostExecute; without either, the buttons keep
     * their tweet and Facebook actions.
     */
    private void setupSpecialItems() {
        skipQuestionButton.setOnClickListener(skipItemAction);
        revealCharacterButton.setOnClickListener(revealItemAction);
        removeCharacterButton.setOnClickListener(deleteItemAction);
        xButton1.setOnClickListener(twitterItemAction);
        xButton2.setOnClickListener(fbItemAction);
        
        if (isNetworkAvailable()) {
            String url = String.format("%s://%s/%s?client=%s&appid=%s"
                    , Config.PROTOCOL, Config.ENDPOINT
                    , Config.XSELL_BUTTON_EP, Config.CLIENT, Config.SWAVES_APPID);
            
            AsyncHttpClient client = new AsyncHttpClient();
            client.get(url, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(String response) {
                    try {
                        JSONArray jArray = new JSONArray(response);
                        int count = 0;

                        // Stops after two active entries; the count is used as the button index 1
                        // or 2.
                        for (int i = 0; i < jArray.length() && count < 2; ++i) {
                            JSONObject jObj = jArray.getJSONObject(i);
                            int status = jObj.getInt("status");
                            if (status == 1) {
                                ++count;
                                
                                String xImgUrl = "";
                                if (jObj.has("icon")) {
                                    xImgUrl = jObj.getString("icon");
                                }
                                String xClickUrl = "";
                                if (jObj.has("url")) {
                                    xClickUrl = jObj.getString("url");
                                }
                                String xDeeplink = "";
                                if (jObj.has("deeplink")) {
                                    xDeeplink = jObj.getString("deeplink");
                                }

                                updateXSellButton(count, xImgUrl, xClickUrl, xDeeplink);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            final GameActivity activity = this;
            // Posting defers the restore to the view's message queue, after the current setup has
            // finished.
            xButton1.post(new Runnable() {
                @Override
                public void run() {
                    Bitmap b1 = GameActivity.loadBitmap(activity, "xButtonImg1");
                    // Without a cached image the button keeps its default action.
                    if (b1 != null) {
                        SharedPreferences myPrefs = GameActivity.this.
                                getSharedPreferences(GameActivity.class.getSimpleName(), Context.MODE_PRIVATE);
                        String url = myPrefs.getString("xButtonUrl1", "");
                        String deeplink = myPrefs.getString("xButtonDeeplink1", "");
                        activity.setXSellButtonImagesAndLinks(xButton1, b1, url, deeplink);
                    }
                }
            });
            xButton2.post(new Runnable() {
                @Override
                public void run() {
                    Bitmap b2 = GameActivity.loadBitmap(activity, "xButtonImg2");
                    if (b2 != null) {
                        SharedPreferences myPrefs = GameActivity.this.
                                getSharedPreferences(GameActivity.class.getSimpleName(), Context.MODE_PRIVATE);
                        String url = myPrefs.getString("xButtonUrl2", "");
                        String deeplink = myPrefs.getString("xButtonDeeplink2", "");
                        activity.setXSellButtonImagesAndLinks(xButton2, b2, url, deeplink);
                    }
                }
            });
        }
    }
    
    /**
     * Posts a levelup story with no result listener, and only when a session is already open.
     */
    private void levelupFeed() {
        Bundle postParams = new Bundle();
        
        // only post when a Facebook session is open
        if (Session.getActiveSession() != null && Session.getActiveSession().isOpened()) {
            fbFeed("levelup", postParams, null);
        }
    }
    
    /**
     * Posts a winshare story; on success it shows a toast and continues exactly as the next button
     * would, and on failure it asks the player to log in.
     */
    private void challengeFdOnFB() {
        Bundle postParams = new Bundle();
        
        Pattern p = Pattern.compile("\\{(\\d+)\\}");
        Matcher m = p.matcher(currentQuiz.getDisplay());
        String entryCount = "";
        while (m.find()) {
            if (entryCount == "") {
                entryCount += m.group(1);
            } else {
                entryCount += ("+" + m.group(1));
            }
        }
        
        fbFeed("winshare", postParams, new FBFeedListener() {
            @Override
            public void successCallback() {
                Toast.makeText(GameActivity.this, getString(R.string.challenged_fd), Toast.LENGTH_LONG).show();
                winContinue();
                winningScreen.dismiss();
            }
            
            @Override
            public void failCallback() {
                Toast.makeText(GameActivity.this, getString(R.string.please_login), Toast.LENGTH_LONG).show();
            }
        });
    }
    
    /**
     * Posts an askfrd story and shows a toast for success or failure.
     */
    private void askFBHelp() {
        Bundle postParams = new Bundle();
        
        Pattern p = Pattern.compile("\\{(\\d+)\\}");
        Matcher m = p.matcher(currentQuiz.getDisplay());
        String entryCount = "";
        while (m.find()) {
            if (entryCount == "") {
                entryCount += m.group(1);
            } else {
                entryCount += ("+" + m.group(1));
            }
        }
        
        fbFeed("askfrd", postParams, new FBFeedListener() {
            @Override
            public void successCallback() {
                Toast.makeText(GameActivity.this, getString(R.string.asked_fd), Toast.LENGTH_LONG).show();
            }
            
            @Override
            public void failCallback() {
                Toast.makeText(GameActivity.this, getString(R.string.please_login), Toast.LENGTH_LONG).show();
            }
        });
    }
    
    /**
     * Fetches the Facebook id once per process while fbid is null and reports the connection to
     * the server.
     */
    private void swLogFbUser(final Session session) {
        if(this.fbid == null) {
            Request.newMeRequest(session, new Request.GraphUserCallback() {
                @Override 
                public void onCompleted(GraphUser user, Response response) {
                    if (response.getError() == null) {
                        GameActivity.this.fbid = user.getId();

                        RestAPIHelper.fbConnect(getAndroidId(), GameActivity.this.fbid);
                    }
                }
            }).executeAsync();
        }
    }
    
    /**
     * Posts a feed story through the server. If the Facebook id is unknown, it first fetches it
     * and then builds the URL. A winshare URL adds the solve time with two decimals, a levelup URL
     * the level, and other types only the base fields. A response status of 1 calls
     * successCallback, other statuses call failCallback.
     */
    private void _fbFeed(final Session session, final String type, final Bundle params, final FBFeedListener fbFeedListener) {
        if (this.fbid == null) {
            Request.newMeRequest(session, new Request.GraphUserCallback() {
                @Override
                public void onCompleted(GraphUser user, Response response) {
                    Log.i("_fbFeed", "onCompleted");
                    
                    if (response.getError() == null) {
                        GameActivity.this.fbid = user.getId();
                        
                        // The session's access token is passed to the server in the URL.
                        String accessToken = session.getAccessToken();
                        String feedUrl;
                        if(type.equals("winshare")) {
                            feedUrl = String.format("%s://%s/%s?uid=%s&qid=%s&token=%s&type=%s&client=%s&timeUsed=%.02f"
                                , Config.PROTOCOL, Config.ENDPOINT, Config.FB_FEED_EP, fbid
                                , currentQuiz.getQid(), accessToken, type, Config.CLIENT, timePassed);
                        } else if(type.equals("levelup")) {
                            feedUrl = String.format("%s://%s/%s?uid=%s&qid=%s&token=%s&type=%s&client=%s&level=%d"
                                    , Config.PROTOCOL, Config.ENDPOINT, Config.FB_FEED_EP
                                    , fbid, currentQuiz.getQid()
                                    , accessToken, type, Config.CLIENT, currentLevel());
                        } else {
                            feedUrl = String.format("%s://%s/%s?uid=%s&qid=%s&token=%s&type=%s&client=%s"
                                    , Config.PROTOCOL, Config.ENDPOINT, Config.FB_FEED_EP, fbid
                                    , currentQuiz.getQid(), accessToken, type, Config.CLIENT);
                        }
                        
                        AsyncHttpClient client = new AsyncHttpClient();
                        client.get(feedUrl, new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(String response) {
                                try {
                                    JSONObject jObj = new JSONObject(response);
                                    Log.i("response", "response : " + response);
                                    int status = Integer.parseInt(jObj.getString("status"));
                                    if(status == 1) {
                                        if(fbFeedListener != null) {
                                            fbFeedListener.successCallback();
                                        }
                                    } else if(fbFeedListener != null) {
                                        Log.i("failCallback", "failCallback 6");
                                        fbFeedListener.failCallback();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        
                        // Each post also reports the connection.
                        RestAPIHelper.fbConnect(getAndroidId(), GameActivity.this.fbid);
                    } else {
                        // A failed id request counts as a failed post.
                        if(fbFeedListener != null) {
                            Log.i("failCallback", "failCallback 1");
                            fbFeedListener.failCallback();
                        }
                    }
                }
            }).executeAsync();
        } else {
            String accessToken = session.getAccessToken();
            String feedUrl;
            if(type.equals("winshare")) {
                feedUrl = String.format("%s://%s/%s?uid=%s&qid=%s&token=%s&type=%s&client=%s&timeUsed=%.02f"
                    , Config.PROTOCOL, Config.ENDPOINT, Config.FB_FEED_EP, fbid
                    , currentQuiz.getQid(), accessToken, type, Config.CLIENT, timePassed);
            } else if(type.equals("levelup")) {
                feedUrl = String.format("%s://%s/%s?uid=%s&qid=%s&token=%s&type=%s&client=%s&level=%d"
                        , Config.PROTOCOL, Config.ENDPOINT, Config.FB_FEED_EP
                        , fbid, currentQuiz.getQid()
                        , accessToken, type, Config.CLIENT, currentLevel());
            } else {
                feedUrl = String.format("%s://%s/%s?uid=%s&qid=%s&token=%s&type=%s&client=%s"
                        , Config.PROTOCOL, Config.ENDPOINT, Config.FB_FEED_EP, fbid
                        , currentQuiz.getQid(), accessToken, type, Config.CLIENT);
            }
            
            AsyncHttpClient client = new AsyncHttpClient();
            client.get(feedUrl, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(String response) {
                    try {
                        JSONObject jObj = new JSONObject(response);
                        int status = Integer.parseInt(jObj.getString("status"));
                        if(status == 1) {
                            if(fbFeedListener != null) {
                                fbFeedListener.successCallback();
                            }
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Any status other than 1, or an unreadable response, counts as a failure.
                    if(fbFeedListener != null) {
                        Log.i("failCallback", "failCallback 2");
                        fbFeedListener.failCallback();
                    }
                }
            });
            
            RestAPIHelper.fbConnect(getAndroidId(), fbid);
        }
    }
    
    /**
     * Posts a story, making sure a session exists and publish_actions has been asked for. With an
     * open session that lacks it, this call only asks and posts nothing; a later call goes on to
     * _fbFeed because the permission is already listed as asked. With no open session it logs in
     * and calls itself again from the session callback.
     */
    private void fbFeed(final String type, final Bundle params, final FBFeedListener fbFeedListener) {
        if (Session.getActiveSession() != null && Session.getActiveSession().isOpened()) {
            Log.e("FB", "OPENED");
            
            List<String> permissions = Session.getActiveSession().getPermissions();
            for(String p:permissions) { Log.i("permissions : ", p); }
            
            if (!permissions.contains("publish_actions") && !fbRequestedPermissions.contains("publish_actions")) {
                fbRequestedPermissions.add("publish_actions");
                List<String> newPermissions = Arrays.asList("publish_actions");
                Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(this, newPermissions);
                Session.getActiveSession().requestNewPublishPermissions(newPermissionsRequest);
            } else {
                _fbFeed(Session.getActiveSession(), type, params, fbFeedListener);
            }

        } else {
            Log.e("FB", "OPEN");
            
            // A new login flow starts with an empty list of asked permissions.
            fbRequestedPermissions = new ArrayList<String>();
            Session.openActiveSession(this, true, new StatusCallback() {
                @Override
                public void call(Session session, SessionState state, Exception exception) {
                    Log.d("GameActivity", "CALLBACK");
                    if(state.equals(SessionState.CREATED)) {
                        Log.d("GameActivity", "CREATED");
                    } else if(state.equals(SessionState.CREATED_TOKEN_LOADED)) {
                        Log.d("GameActivity", "CREATED TOKEN LOADED");
                    } else if (state.equals(SessionState.OPENED)) {
                        Log.d("GameActivity", "OPENED");
                        if (!session.getPermissions().contains("email") 
                                && !fbRequestedPermissions.contains("email")) {
                            fbRequestedPermissions.add("email");
                            List<String> permissions = Arrays.asList("email");
                            Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(GameActivity.this, permissions);
                            session.requestNewReadPermissions(newPermissionsRequest);
                        } else {
                            fbFeed(type, params, fbFeedListener);
                        }
                    } else if (state.equals(SessionState.OPENED_TOKEN_UPDATED)) {
                        Log.d("GameActivity", "OPENED TOKEN UPDATED");
                        if (!session.getPermissions().contains("email") 
                                && !fbRequestedPermissions.contains("email")) {
                            fbRequestedPermissions.add("email");
                            List<String> permissions = Arrays.asList("email");
                            Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(GameActivity.this, permissions);
                            session.requestNewReadPermissions(newPermissionsRequest);
                        } else if (!session.getPermissions().contains("publish_actions") 
                                && fbRequestedPermissions.contains("publish_actions")) {
                            if(fbFeedListener != null) {
                                Log.i("failCallback", "OPENED_TOKEN_UPDATED failCallback publish_actions");
                                fbFeedListener.failCallback();
                            }
                        } else {
                            fbFeed(type, params, fbFeedListener);
                        }
                        
                    } else if (state.equals(SessionState.CLOSED)) {
                        Log.d("GameActivity", "CLOSED");
                        if(fbFeedListener != null) {
                            Log.i("failCallback", "failCallback 4");
                            fbFeedListener.failCallback();
                        }
                    } else if (state.equals(SessionState.CLOSED_LOGIN_FAILED)) {
                        Log.d("GameActivity", "CLOSED LOGIN FAILED");
                        session.closeAndClearTokenInformation();
                        if(fbFeedListener != null) {
                            Log.i("failCallback", "failCallback 5");
                            fbFeedListener.failCallback();
                        }
                    } else if (state.equals(SessionState.OPENING)) {
                        Log.d("GameActivity", "OPENING");
                    }
                }
            });
        }
    }

    /**
     * Names match raw resources of the same name, loaded into a new pool and looked up by name in
     * playAudio.
     */
    private void setupAudio() {
        String[] audioFiles = {
                "click_down", "click_up", "correct_short", "level_up", "pg_level4",
                "pg_level5", "pg_level6", "pg_level7", "pg_level8", "remove_letter",
                "reveal_letter", "shake_prompt", "win"
        };
        
        // At most 5 sounds play at once, on the music stream. A re-import replaces the pool.
        if (soundPool != null) {
            soundPool.release();
        }
        // At most five sounds play at once, on the music stream.
        soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        soundMap = new HashMap<String, Integer>();
        for(int i = 0; i < audioFiles.length; ++i) {
            soundMap.put(audioFiles[i], soundPool.load(this,
                    this.getResources().getIdentifier(audioFiles[i], "raw", this.getPackageName()), 1));
        }
    }
    
    /**
     * Plays only known names and only when sound is saved as exactly 1, at full volume, normal
     * rate and no loop.
     */
    private void playAudio(String file) {
        if(soundMap.containsKey(file) && UserState.sharedState().getUser().getSound() == 1) {
            soundPool.play(soundMap.get(file), 1, 1, 0, 0, 1);
        }
    }
    
    /**
     * Each shake prompt uses its own animation so each can carry its own listener.
     */
    Animation animSkipQuestionShake;
    Animation animRevealCharacterShake;
    Animation animRemoveCharacterShake;
    Animation animXbutton1Shake;
    Animation animXbutton2Shake;
    
    /**
     * The five listeners form a loop: skip, reveal, remove, tweet and Facebook buttons shake in
     * turn 500 ms apart, then the loop waits 10000 ms and starts again with the skip button; each
     * shake plays the prompt sound.
     */
    private AnimationListener skipQuestionShakeAnimationListener = new AnimationListener() {
        @Override
        public void onAnimationEnd(Animation animation) {
            Handler mHandler = new Handler();
            mHandler.postDelayed(new Runnable() {
               
               @Override
               public void run() {
                   revealCharacterButton.startAnimation(animRevealCharacterShake);
               }
           }, 500);
        }

        @Override
        public void onAnimationRepeat(Animation animation) { }

        @Override
        public void onAnimationStart(Animation animation) {
           playAudio("shake_prompt");
        }
    };
    
    private AnimationListener revealCharacterShakeAnimationListener = new AnimationListener() {
        @Override
        public void onAnimationEnd(Animation animation) {
            Handler mHandler = new Handler();
            mHandler.postDelayed(new Runnable() {
               
               @Override
               public void run() {
                   removeCharacterButton.startAnimation(animRemoveCharacterShake);
               }
           }, 500);
        }

        @Override
        public void onAnimationRepeat(Animation animation) { }

        @Override
        public void onAnimationStart(Animation animation) {
            playAudio("shake_prompt");
        }
    };
    
    private AnimationListener removeCharacterShakeAnimationListener = new AnimationListener() {
        @Override
        public void onAnimationEnd(Animation animation) {
            Handler mHandler = new Handler();
            mHandler.postDelayed(new Runnable() {
               
               @Override
               public void run() {
                   xButton1.startAnimation(animXbutton1Shake);
               }
           }, 500);
        }

        @Override
        public void onAnimationRepeat(Animation animation) { }

        @Override
        public void onAnimationStart(Animation animation) {
            playAudio("shake_prompt");
        }
    };
    
    private AnimationListener twitterAskShakeAnimationListener = new AnimationListener() {
        @Override
        public void onAnimationEnd(Animation animation) {
            Handler mHandler = new Handler();
            mHandler.postDelayed(new Runnable() {
               
               @Override
               public void run() {
                   xButton2.startAnimation(animXbutton2Shake);
               }
           }, 500);
        }

        @Override
        public void onAnimationRepeat(Animation animation) { }

        @Override
        public void onAnimationStart(Animation animation) {
            playAudio("shake_prompt");
        }
    };
    
    private AnimationListener fbAskShakeAnimationListener = new AnimationListener() {
        @Override
        public void onAnimationEnd(Animation animation) {
            Handler mHandler = new Handler();
            // 10000 ms after the last button's shake, the loop returns to the skip button.
            mHandler.postDelayed(new Runnable() {
               
               @Override
               public void run() {
                   skipQuestionButton.startAnimation(animSkipQuestionShake);
               }
           }, 10000);
        }

        @Override
        public void onAnimationRepeat(Animation animation) { }

        @Override
        public void onAnimationStart(Animation animation) {
           playAudio("shake_prompt");
        }
    };
    
    /**
     * Loads the five shake animations, links them through their listeners and starts the first
     * shake 10000 ms later.
     */
    private void setupAnimation() {
        animSkipQuestionShake = AnimationUtils.loadAnimation(this, R.anim.anim_shake);
        animSkipQuestionShake.setAnimationListener(skipQuestionShakeAnimationListener);
        
        animRevealCharacterShake = AnimationUtils.loadAnimation(this, R.anim.anim_shake);
        animRevealCharacterShake.setAnimationListener(revealCharacterShakeAnimationListener);
        
        animRemoveCharacterShake = AnimationUtils.loadAnimation(this, R.anim.anim_shake);
        animRemoveCharacterShake.setAnimationListener(removeCharacterShakeAnimationListener);
        
        animXbutton1Shake = AnimationUtils.loadAnimation(this, R.anim.anim_shake);
        animXbutton1Shake.setAnimationListener(twitterAskShakeAnimationListener);
        
        animXbutton2Shake = AnimationUtils.loadAnimation(this, R.anim.anim_shake);
        animXbutton2Shake.setAnimationListener(fbAskShakeAnimationListener);
        
        skipQuestionButton.postDelayed(new Runnable() {
           @Override
           public void run() {
               skipQuestionButton.startAnimation(animSkipQuestionShake);
           }
        }, 10000);
    }
    
    /**
     * True exactly at the counts that start a level: 10, 25, 45, 75, 110, 150, then every 40 (190,
     * 230 and so on). winContinue calls it after win() has saved the new count, and it matches the
     * boundaries in currentLevel.
     */
    private boolean checkLevelup() {
        long solved = UserState.sharedState().getUser().getSolved();
        
        return (solved == 10 || solved == 25 || solved == 45
                || solved == 75 || solved == 110 || solved == 150 
                || (solved > 150 && (solved - 150) % 40 == 0));
    }
    
    /**
     * Levels: 1 below 10, 2 up to 24, 3 up to 44, 4 up to 74, 5 up to 109, 6 up to 149, then 7
     * plus one per 40 more. Example: 237 solved gives (237 - 150) / 40 = 2 in long division, so
     * level 9.
     */
    private int currentLevel() {
        long solved = UserState.sharedState().getUser().getSolved();
        
        int lv = 1;
        if (solved >= 10) {
            if (solved >= 10 && solved < 25) {
                lv = 2;
            } else if (solved >= 25 && solved < 45) {
                lv = 3;
            } else if (solved >= 45 && solved < 75) {
                lv = 4;
            } else if (solved >= 75 && solved < 110) {
                lv = 5;
            } else if (solved >= 110 && solved < 150) {
                lv = 6;
            } else if (solved >= 150) {
                lv = 7 + (int) Math.floor((solved - 150) / 40);
            }
        }
        
        return lv;
    }

}
