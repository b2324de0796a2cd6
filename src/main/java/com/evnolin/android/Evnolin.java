/*
 * Serves as the app's landing screen, with a six-entry grid, a post button, a local-scene button
 * and an options menu that each open another screen or action. When this activity is the root of
 * its task, a login attempt is queued to run once the data logger connects. attemptLogin shows a
 * loading dialog and runs Login. If the login fails, it opens LoginActivity. If it succeeds, it
 * relaunches this activity with CLEAR_TOP and the LOGIN_ATTEMPTED extra, which makes attemptLogin
 * skip the next time. onCreate also installs a process-wide crash handler that posts a report in
 * the background and then hands off to the handler that was in place before.
 */
package com.evnolin.android;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;

import com.evnolin.android.localscene.LocalScene;
import com.evnolin.android.logger.DataLoggerClient;
import com.evnolin.android.logger.service.ServerApi;
import com.evnolin.android.login.Login;
import com.evnolin.android.login.LoginActivity;
import com.evnolin.android.sessions.SessionsActivity;
import com.evnolin.android.spots.Spots;
import com.evnolin.android.ui.tabactivities.Brands;
import com.evnolin.android.ui.tabactivities.Hookups;
import com.evnolin.android.ui.tabactivities.Members;
import com.evnolin.android.ui.tabactivities.Profile;
import com.evnolin.android.ui.tabmanagement.EvnolinActivity;
import com.evnolin.android.utils.FacebookConnect;
import com.evnolin.android.utils.PhotoUploader;
import com.evnolin.android.utils.ShareItem;
import com.evnolin.android.utils.UiUtility;
import com.evnolin.android.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class Evnolin extends EvnolinActivity {

  private static final String TAG = Evnolin.class.getSimpleName();

  /**
   * Read in onCreate and shared by the credential check, the crash report and the menu actions.
   */
  private SharedPreferences prefs;

  // Dialog Ids
  private static final int DIALOG_POST_SOMETHING = 0;

  private DataLoggerClient dataLogger;
  private PhotoUploader mPhotoUploader;
  private ImageButton buttonPostSomething;
  private ImageButton buttonLocalScene;
  private Login loginTask;

  private Dialog loadingDialog;

  // grid view item constant ids for onItemClick()
  private static final int SPOTS = 0;
  /**
   * Grid positions as delivered to onItemClick, running from SPOTS at 0 to BRANDS at 5.
   */
  private static final int SESSIONS = 1;
  private static final int HOOKUPS = 2;
  private static final int PROFILE = 3;
  private static final int MEMBERS = 4;
  private static final int BRANDS = 5;

  /**
   * Icons in the same order as the position constants, so index 4, the friends icon, belongs to
   * MEMBERS.
   */
  static final int[] GRID_ICONS = { 
  R.drawable.icon_spots,
  R.drawable.icon_sessions,
  R.drawable.icon_hookups, R.drawable.icon_profile,
  R.drawable.icon_friends,
  R.drawable.icon_brands
  };
  @Override
  public void onCreate(Bundle icicle) {
    super.onCreate(icicle);

    // setup the default prefs from the xml
    PreferenceManager.setDefaultValues(getApplicationContext(), R.xml.prefs,
        false);
    // With readAgain false, setDefaultValues applies the XML defaults only once, so the reads
    // below fall back to those defaults until the user changes them.
    prefs = PreferenceManager.getDefaultSharedPreferences(this);
    // This is null when the launching intent has no extras, and attemptLogin treats null as "login
    // not attempted yet".
    final Bundle bundle = getIntent().getExtras();
    
    // Only the task-root instance schedules a login, and it waits until the data logger reports a
    // connection before running it.
    if(isTaskRoot()){
      mDataLogger.setOnConnectedAction(new Runnable(){
        @Override
        public void run() {
          attemptLogin(bundle);
        }});
    }

    IntentFilter filter = new IntentFilter();
    filter.addAction(Intent.ACTION_HEADSET_PLUG);

    // // View Set Up //
    setTitle(R.string.app_name);

    // // Set up the error handling //
    Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
    // exceptionHandler is an instance field initialised before this body runs, so it is non-null
    // here, and every thread without its own handler now reports through it.
    Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);

    // Set up the grid view and adapter
    LandingGridAdapter gridAdapter = new LandingGridAdapter(getLayoutInflater());

    buttonPostSomething = (ImageButton) findViewById(R.id.buttonPostSomething);
    buttonLocalScene = (ImageButton) findViewById(R.id.buttonLocalScene);

    ((GridView) findViewById(R.id.landing_gridview)).setAdapter(gridAdapter);
    ((GridView) findViewById(R.id.landing_gridview))
        .setOnItemClickListener(new AdapterView.OnItemClickListener() {

          // The position maps straight onto the constants above, and any position outside 0 to 5
          // starts nothing.
          public void onItemClick(AdapterView<?> parent, View v, int position,
              long id) {
            Intent intent;

            // Start of Switch for grid view clicks.
            switch (position) {

              case SPOTS: {
                intent = new Intent(Evnolin.this, Spots.class);
                // NO_HISTORY keeps Spots out of the back stack once the user leaves it.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(intent);
              }
                break;

              case SESSIONS: {
                intent = new Intent(Evnolin.this, SessionsActivity.class);
                startActivity(intent);
              }
                break;

              case HOOKUPS:
                intent = new Intent(Evnolin.this, Hookups.class);
                startActivity(intent);

                break;

              case PROFILE:
                intent = new Intent(Evnolin.this, Profile.class);
                startActivity(intent);
                break;

              case MEMBERS:
                intent = new Intent(Evnolin.this, Members.class);
                startActivity(intent);

                break;

              case BRANDS:
                intent = new Intent(Evnolin.this, Brands.class);
                startActivity(intent);

                break;
            }
            // End of Switch for grid view clicks.
          }
        });
    
    EvnolinApplication app = (EvnolinApplication) getApplication();
    // Kept so the logout menu item can reach the data logger service.
    dataLogger = app.getDataLogger();

    buttonPostSomething.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // showDialog builds the dialog through onCreateDialog on first use and reuses it
        // afterwards, so one PhotoUploader serves every later showing.
        showDialog(DIALOG_POST_SOMETHING);
      }
    });
    buttonLocalScene.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        Intent intent = new Intent(Evnolin.this, LocalScene.class);
        startActivity(intent);
      }
    });

  }

  public void onDetachedFromWindow() {
    super.onDetachedFromWindow();
  }

  private void showLoginScreen() {
    Intent intent = new Intent(this, LoginActivity.class);
    startActivity(intent);
  }

  /**
   * Runs only when the extras lack LOGIN_ATTEMPTED. The loading dialog stays up until the Login
   * callback fires or the credential check fails.
   */
  private void attemptLogin(Bundle bundle){
    if(bundle == null || !bundle.containsKey(Login.LOGIN_ATTEMPTED)){
      // A full-screen, no-title dialog acts as a loading page, and backing out of it opens the
      // login screen.
      loadingDialog = new Dialog(this, android.R.style.Theme_NoTitleBar);
      loadingDialog.setContentView(R.layout.page_loading_dialog);
      loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
        @Override
        public void onCancel(DialogInterface dialog) {
          startActivity(new Intent(Evnolin.this, LoginActivity.class));
        }});
      loadingDialog.show();
             
      loginTask = new Login(this, new Runnable(){
        public void run() {
          // We only need to show the login dialog 
          // if the login was unsuccessful.
          boolean loggedIn = loginTask.getStatus() == 0;
          // A status of 0 counts as logged in, and any other value sends the user to
          // LoginActivity.
          if(!loggedIn) {
            showLoginScreen();
          }
          // Do stuff that happens at the end of this task
          Log.i(TAG, "Login attempted, status: "+loginTask.getStatus());
          // The status is read above before the task reference is cleared, because this runnable
          // reaches the task only through the field.
          loginTask = null;
          loadingDialog.dismiss();
          loadingDialog = null;
          // The login screen stays on top until the user logs in.
          if(!loggedIn) {
            return;
          }
          // CLEAR_TOP restarts this activity with fresh extras, so the new instance sees
          // LOGIN_ATTEMPTED and does not log in again.
          Intent intent = new Intent(Evnolin.this, Evnolin.class);
          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

          // Marking the intent as having attempted to Login
          intent.putExtra(Login.LOGIN_ATTEMPTED, true);

          startActivity(intent);
        }
      });
      // If the user has not put in their username or password,
      // send the user to the login screen.
      if (!isUserNameOrPasswordEmpty()) {
        // Stored credentials exist, so the loading dialog stays up until Login runs the callback
        // above.
        loginTask.login(false);
      } else {
        // With a blank username or password, Login is never run and the user goes straight to
        // LoginActivity.
        loadingDialog.dismiss();
        loadingDialog = null;
        startActivity(new Intent(this, LoginActivity.class));
      }
    }
  }
    
    

  /**
   * Returns true when either stored value is empty, for example username "x" with no password
   * gives true. Missing keys count as empty because the default is "".
   */
  private boolean isUserNameOrPasswordEmpty() {

    String username = prefs.getString(
        getString(R.string.key_username_user_preferences), "");
    // // check if these are empty
    if (username == null || username.length() == 0) {
      return true;
    }

    String password = prefs.getString(
        getString(R.string.key_password_user_preferences), "");
    if (password == null || password.length() == 0) {
      return true;
    }

    return false;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  /**
   * Static, so it is captured at class initialisation, which happens before any onCreate replaces
   * the default. It therefore holds the handler that existed before this activity's handler.
   */
  private static final Thread.UncaughtExceptionHandler oldhandler = Thread
      .getDefaultUncaughtExceptionHandler();

  /**
   * Handler for uncaught exceptions: posts a crash report to the server in the
   * background, then hands the exception to the previous default handler.
   */
  private final Thread.UncaughtExceptionHandler exceptionHandler = new Thread.UncaughtExceptionHandler() {

    public void uncaughtException(Thread t, final Throwable ex) {
      System.out
          .println("LOOK: I Died!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

      new Thread(new Runnable() {
        public void run() {
          // The report lists the OS release, product, stored username (default "username"), a
          // fixed build tag, device id and the exception's cause, which concatenates as "null"
          // when there is none.
          String data = "os version = " + Build.VERSION.RELEASE
              + "\nphone model = " + Build.PRODUCT + "\nusername = "
              + prefs.getString("username", "username")
              + "\nevnolin: EVNOLIN_2, 3/3/11, 9:54AM\nid = "
              + ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE))
              .getDeviceId() + "\n\n" + "exception: " + ex.getCause() + "\n";
          StackTraceElement[] stackTrace = ex.getStackTrace();
          // Each stack frame of the thrown exception is appended on its own line.
          for (int i = 0; i < stackTrace.length; i++) {
            data += stackTrace[i].toString() + '\n';
          }
          Uri.Builder uri = new Uri.Builder();
          // The endpoint is the "server" preference, falling back to a built-in base, with the
          // "error_post" segment appended.
          uri.encodedPath(prefs.getString("server",
              "http://www.server.example/API/"));
          uri.appendEncodedPath("error_post");
          InputStream response;
          try {
            System.out.println("LOOK: data=" + Uri.encode(data));
            // The report is sent as a single URI-encoded form field named data. The response is
            // closed unread.
            response = ClientHttpRequest.post(new URL(uri.build().toString()),
                "data=" + Uri.encode(data));
            response.toString();
            response.close();
          } catch (MalformedURLException e) {
            e.printStackTrace();
          } catch (IOException e) {
            e.printStackTrace();
          }

        }
      }).start();

      // This runs without waiting for the report thread, so the previous handler receives the
      // crash immediately.
      oldhandler.uncaughtException(t, ex);
    }
  };

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case DIALOG_POST_SOMETHING:
        // Kept in a field so onActivityResult can pass photo-picker results back to it.
        mPhotoUploader = new PhotoUploader(this);
        dialog = UiUtility.getPostSomethingDialog(this, mPhotoUploader);
        break;
      default:
        dialog = null;
    }
    return dialog;
  }

  /* Creates the menu items */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.main_menu, menu);
    return true;
  }

  /* Handles item selections */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.menu_facebook_connect:
        FacebookConnect.connect(this);
        return true;
      case R.id.menu_tell_a_friend:
        ShareItem.shareItem(this, 
            getString(R.string.tell_a_friend_title), 
            getString(R.string.tell_a_friend_body));
        return true;
      case R.id.menu_feedback:
        ShareItem.emailFeedback(this);
        return true;
      case R.id.menu_edit_sports:
        // Passes the stored API token, or "" when none is saved.
        Utils.loadEditSportsPage(this, prefs.getString(getString(R.string.key_api_token), ""));
        return true;
      case R.id.menu_logout:
        try {
          // A RemoteException from the logger service is only printed, so the server logout and
          // the login screen still follow.
          dataLogger.logout();
        } catch (RemoteException e) {
          e.printStackTrace();
        }
        ServerApi.logout(getResources(), prefs);
        startActivity(new Intent(this, LoginActivity.class));
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode,
      Intent intent) {
    // Results are forwarded only once the post dialog has created an uploader, and super is not
    // called.
    if (mPhotoUploader != null) {
      mPhotoUploader.onActivityResult(requestCode, resultCode, intent);
    }
  }

  @Override
  public String getTitleText() {
    return "";
  }

  @Override
  public int getLayoutId() {
    // These overrides are EvnolinActivity hooks: an empty title and the landing layout.
    return R.layout.page_landing;
  }

}
