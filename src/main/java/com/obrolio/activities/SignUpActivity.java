/*
 * Runs a sign-up flow of up to three screens: a first screen offering Google or email
 * registration, an email form, and a success screen that shows the resulting credentials. Each
 * screen is built at runtime by parsing a layout XML string with LayoutParser. Its widgets are
 * then found through their "android:id" tag and wired to handlers in this class. Screens are
 * swapped with setContentView, and the screen being replaced is pushed onto screenHistory so Back
 * can restore it. Both registration paths POST a JSON SignUpUser with OkHttp and read a
 * LoginStatusWrapper from the reply. On success they start server table generation on a new thread
 * and post the success screen to the main looper, where Continue stores the credentials in
 * Preferences and relaunches the launcher.
 */
package com.obrolio.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.actions.ActionCallback;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.entities.GnDrawable;
import com.obrolio.entities.GnStyle;
import com.obrolio.entities.LoginStatus;
import com.obrolio.entities.LoginStatusWrapper;
import com.obrolio.entities.SignUpUser;
import com.obrolio.io.AppDirectory;
import com.obrolio.io.AppFileManager;
import com.obrolio.io.AppFolders;
import com.obrolio.layout.LayoutParser;
import com.obrolio.logging.Logger;
import com.obrolio.web.ApiRequest;
import com.obrolio.localization.Localizer;
import com.obrolio.resources.StartupTasks;
import com.obrolio.storage.StorageManager;
import com.obrolio.utils.AppUtils;
import com.obrolio.utils.ArrayUtils;
import com.obrolio.utils.ConnectionUtils;
import com.obrolio.utils.DateUtils;
import com.obrolio.utils.DeviceInfo;
import com.obrolio.utils.DialogUtils;
import com.obrolio.utils.Preferences;
import com.obrolio.utils.ViewUtils;
import com.obrolio.widgets.GnButton;
import com.obrolio.widgets.GnCheckBox;
import com.obrolio.widgets.GnEditText;
import com.obrolio.widgets.GnImageView;
import com.obrolio.widgets.GnLogin;
import com.obrolio.widgets.GnTextView;
import com.obrolio.widgets.internal.GnAppManagerAdapter;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Stack;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Activity that owns the whole sign-up flow; screen state lives in currentView and screenHistory,
 * and input is blocked through buttonsLocked and loginInProgress.
 */
public class SignUpActivity extends Activity {

	private static final String TAG = SignUpActivity.class.getCanonicalName();
	/**
	 * Content type for both POST bodies (Google auth and email registration); the same value is
	 * also sent as an explicit Content-Type header.
	 */
	public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
	/**
	 * The view most recently passed to setContentView; it is pushed onto screenHistory just before
	 * another screen replaces it, and it is replaced by the popped view on Back.
	 */
	private View currentView = null;
    /**
     * Screens that can be returned to with Back; empty means the first screen is showing, so Back
     * leaves the activity. It is created in onCreate before any screen is pushed.
     */
    private Stack<View> screenHistory;
    /**
     * Read from the launching intent's "appId" extra and null when that extra is absent; it is
     * used for shortcut pinning and put into the relaunch intent after sign-up.
     */
    private String appId = null;
    
    /**
     * Built only when the Google button is clicked; the auth callback uses it again to sign out
     * when the server answers with code "9" on the "gauth" path.
     */
    GoogleSignInClient googleSignInClient = null;
    /**
     * Request code that onActivityResult matches to route the result to the Google sign-in
     * handling.
     */
    private final int GOOGLE_SIGN_IN_REQUEST_CODE = 7872;
    /**
     * Set to true at the start of buildSuccessScreen and cleared only in continueAfterSignUp;
     * while true, onBackPressed does nothing.
     */
    boolean loginInProgress = false;
    /**
     * True from lockButtons until unlockButtons, which covers the Google account picker and the
     * server call that follows; while true, Back is ignored.
     */
    boolean buttonsLocked = false;
    
    /**
     * These four views are filled from the first-screen layout and stay null when the layout has
     * no matching id; disableButtons and enableButtons touch all four.
     */
    GnButton googleButton = null;
    GnButton emailButton = null;
    GnButton cancelButton = null;
    GnImageView appIconView = null;
    
    /**
     * Set when an email submission passes validation; the email success screen logs the
     * whole-process time measured from it.
     */
    long signUpStartTime;
    /**
     * Set at the start of onActivityResult so the Google post-processing time can be logged before
     * the server call.
     */
    long lastResultTime;

    
    /**
     * Order matters: the background is applied first, the history stack exists before any screen
     * is pushed, and appId is read before initAppData uses it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Locks the activity to portrait, so every parsed screen is laid out only in that
        // orientation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        applyBackgroundStyle();
        
        screenHistory = new Stack<>();
    	
    	// May be null; continueAfterSignUp later calls replace on it when the activity was not
    	// opened from the login screen.
    	appId = getIntent().getStringExtra("appId");

    	initAppData();

    	// Written after initAppData so that the prefix check there still finds no key on the very
    	// first run; from then on the shortcut is not pinned again.
    	Preferences.putString("PREF_KEY_VIRGIN_LAUNCHER", "virginSuccess");
    	showFirstScreen();
    }
    
    /**
     * Pins a shortcut for appId only when apps are not always enabled and no preference key
     * starting with "PREF_KEY_VIRGIN_LAUNCHER" exists yet, which in practice means first launch.
     */
    private void initAppData() {
    	if (!AppUtils.isAlwaysEnabled() && !Preferences.hasKeyWithPrefix("PREF_KEY_VIRGIN_LAUNCHER")) {
    		AppUtils.pinShortcut(appId);
    	}
    }
    
    /**
     * If there is a background color in the appBackground style then use that. 
     * Otherwise use the background drawable
     */
    @SuppressLint("ResourceType")
	private void applyBackgroundStyle() {
        // Looks for a per-app "appBackground" style first, and the Localizer's general style
        // second.
        GnStyle style = StartupTasks.getInstance().getAppStyle(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId(), "appBackground");
        
        if (style == null) {
        	style = Localizer.getInstance().getStyle("appBackground");
        }
        
        if (style != null) {
        	String backgroundColor = style.getAttributeValues().get("android:background");
        	
        	// Only literal colors are parsed: "#FF0000" paints the decor view red and returns,
        	// while a value such as "@drawable/x" or a missing attribute falls through to the
        	// drawable below.
        	if (backgroundColor != null && backgroundColor.startsWith("#")) {
        		getWindow().getDecorView().setBackgroundColor(Color.parseColor(backgroundColor));
        		return;
        	}
        }
        
        // Fallback when no usable color exists; if this drawable is also missing, the window keeps
        // its theme background.
        GnDrawable backgroundDesign = Localizer.getInstance().getDrawable(ObrolioLauncherApplication.getInstance().getCurrentApp(), "@drawable/background");
        if (backgroundDesign != null) {
            getWindow().setBackgroundDrawable(backgroundDesign.getDrawable());
        }
    }
    
    /**
     * Shows the root screen; it is not pushed onto screenHistory, because an empty stack is what
     * tells onBackPressed to leave the activity.
     */
    private void showFirstScreen() {
    	
    	long signupLoadFirstScreen = System.currentTimeMillis();
    	
        View view = inflateSignUpScreen();
        setContentView(view);
        
        // Elapsed milliseconds divided by 1000 as a double, so 250 ms is logged as 0.25 seconds;
        // the other SPEED logs use the same conversion.
        Logger.log(Logger.LogLevel.SPEED, TAG, "signup_LoadFirstScreen END: " + (double)(System.currentTimeMillis() - signupLoadFirstScreen)/1000);
        
        currentView = view;
    }
    
    /**
     * Returns null unless the control folder exists, the layout exists in the current app's or the
     * "$defaultApp" control folder, the Localizer returns its XML, and parsing yields a view. Each
     * parsed view whose tag carries "android:id" has "@+id/" stripped, so "@+id/btnSignUpEmail"
     * becomes "btnSignUpEmail". That key is looked up in the parser's id table to get the runtime
     * int id for findViewById.
     */
    private View inflateSignUpScreen() {
		
		AppDirectory pathInfo = AppFolders.instance.getControlFolder();
		
		if (pathInfo.exists() && (pathInfo.child("widget_en_signup.xml").exists() || AppFolders.instance.getControlFolder(new ObrolioApp("$defaultApp")).child("widget_en_signup.xml").exists())) {
			
			String layoutXMLContent = Localizer.getInstance().getLayoutXml("widget_en_signup.xml");
			
			if (layoutXMLContent != null) {
				ViewUtils.preprocessXml(layoutXMLContent);

                LayoutParser<SignUpActivity> parser = new LayoutParser<SignUpActivity>(this);
				View parsedXML = parser.parse("widget_en_signup.xml", layoutXMLContent);
				
				if (parsedXML != null) {
					Hashtable<String, Integer> idList = parser.getParseIds();
                    String key;
                    ArrayList<View> viewList = new ArrayList<>();
                    // The cast requires the parsed root to be a ViewGroup; collectViews flattens
                    // the tree into viewList so that every descendant can be matched by its tag.
                    ArrayList<View> xmlViews = ViewUtils.collectViews((ViewGroup)parsedXML, viewList);
                    for (View currView : xmlViews) {
                        if (currView.getTag() != null && ArrayUtils.hasKey("android:id", currView.getTag())) {
                            key = ArrayUtils.getValue("android:id", currView.getTag()).replace("@+id/", "");
                            // Tags whose id the parser did not register are skipped, as are ids
                            // whose view cannot be found under the root.
                            if (idList.containsKey(key)) {
                                View view = parsedXML.findViewById(idList.get(key));

                                if (view != null) {
                                    switch (key) {
                                        case "btnSignUpCancel":
                                            cancelButton = (GnButton) view;

                                            // Padding values are raw pixels, 80 left and right and
                                            // 20 top and bottom, so they are not scaled by screen
                                            // density.
                                            cancelButton.setPadding(80, 20, 80, 20);
                                            break;
                                        case "btnSignUpEmail":
                                            emailButton = (GnButton) view;
                                            break;
                                        case "btnSignUpGoogle":
                                            googleButton = (GnButton) view;
                                            break;
                                        case "imgSignUpAppIcon":
                                            appIconView = (GnImageView)view;
                                            break;
                                        // The site image is drawn anchored to its end edge and
                                        // opens the localized site URL when tapped.
                                        case "imgSignUpObrolioSite":
                                            ((GnImageView) view).setScaleType(ImageView.ScaleType.FIT_END);
                                            ((GnImageView) view).setOnClickListener((v -> {
                                                openSignUpSite(v);
                                            }));
                                            break;
                                    }
                                }
                            }
                        }
                    }
					
					// Listeners are attached after the loop, once every button field has had a
					// chance to be filled; a button missing from the layout simply gets no
					// listener.
					if (googleButton != null) {
		        		googleButton.setOnClickListener(new View.OnClickListener()
		        		{
		        			@Override
		        			public void onClick(View v)
		        			{
		        				// Checked before anything is locked, so a failed check leaves
		        				// every button usable and only shows the message.
		        				if (!canConnectToNetwork()) {
									DialogUtils.showMessage(SignUpActivity.this, Localizer.getInstance().getString("@string/$msgBoxAnActiveInternetConnectionRequired"), false);
									return;
                                }

		        				GoogleSignIn.getLastSignedInAccount(SignUpActivity.this);

		        				// Asks Google for a server auth code and the email; the code
		        				// returned later is sent to the server as the "authCode" query
		        				// parameter.
		        				GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
		        						.requestServerAuthCode("YOUR_GOOGLE_OAUTH_CLIENT_ID.apps.googleusercontent.com")
		        						.requestEmail().build();

		        				googleSignInClient = GoogleSignIn.getClient(SignUpActivity.this, gso);

		        				Intent signInIntent = googleSignInClient.getSignInIntent();
		        				// The buttons are locked before the picker opens and stay locked
		        				// until the result handler or the server callback calls
		        				// unlockButtons.
		        				lockButtons();
		        				startActivityForResult(signInIntent, GOOGLE_SIGN_IN_REQUEST_CODE);
							}
		        		});
		        	}

		        	if (emailButton != null) {
		        		emailButton.setOnClickListener((v -> {
		        			showEmailScreen(v);
		        		}));
		        	}
		        	
		        	if (cancelButton != null) {
		        		cancelButton.setOnClickListener((v -> {
		        			cancelSignUp(v);
		        		}));
		        	}
					
					return parsedXML;
				}
			}
		}
		
		return null;
	}
    
    /**
     * The URL comes from a localized string; when no app can handle the view intent, the exception
     * is caught and only printed.
     */
    private void openSignUpSite(View v) {
		try {
			Uri uri = Uri.parse(Localizer.getInstance().getString("@string/$imgSignUpObrolioSite"));
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		} 
		catch (ActivityNotFoundException ex) {
			ex.printStackTrace();
		}
	}
    
    /**
     * The new screen is set before the old one is pushed, so a later Back pops the first screen
     * back into place.
     */
    private void showEmailScreen(View v) {
    	
    	long timeEmailScreenStart = System.currentTimeMillis();
    	
    	View view = inflateEmailScreen();
		setContentView(view);
		
		Logger.log(Logger.LogLevel.SPEED, TAG, "signup_SignupEmailScreen END: " + (double)(System.currentTimeMillis() - timeEmailScreenStart)/1000);
		
		screenHistory.push(currentView);
		currentView = view;

    }
    
    
    /**
     * Finishes this activity. Unless it was opened from the login screen, it also restarts the
     * app's launch activity as a fresh task, passing the current app id in EXTRA_TEXT.
     */
    private void cancelSignUp(View v) {

        finish();
        if (!getIntent().getBooleanExtra("comingFromLoginScreen", false)) {
            Intent intent = Intent.makeRestartActivityTask(getPackageManager().getLaunchIntentForPackage(getPackageName()).getComponent());
            intent.putExtra(Intent.EXTRA_TEXT, ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId());
            startActivity(intent);
        }

    }
    
    /**
     * May be called off the main thread; the flag changes at once on the caller's thread, while
     * the views are disabled later on the main looper.
     */
    private void lockButtons() {
    	new Handler(getMainLooper()).post(() -> {

                disableButtons();

        });

    	buttonsLocked = true;
    }
    
    private void disableButtons() {
        googleButton.setEnabled(false);
        emailButton.setEnabled(false);
        cancelButton.setEnabled(false);
        appIconView.setEnabled(false);
    }
    
    /**
     * Called from OkHttp callback threads, so the view changes are posted to the main looper,
     * while the flag is cleared immediately.
     */
    private void unlockButtons() {
    	new Handler(getMainLooper()).post(() -> {

            enableButtons();

    	});

    	buttonsLocked = false;
    }
    
    private void enableButtons() {
        googleButton.setEnabled(true);
        emailButton.setEnabled(true);
        cancelButton.setEnabled(true);
        appIconView.setEnabled(true);

    }

    /**
     * Keeps the application's resumed and paused tracking in step with this activity's lifecycle.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ObrolioLauncherApplication.onLauncherResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ObrolioLauncherApplication.onLauncherPaused();
    }
    
    /**
     * Same lookup rules as the first screen, with one extra fallback: when the Localizer returns
     * no XML, the file is read directly from the "$defaultApp" control folder. The show and hide
     * labels are read up front because the toggle listeners capture them.
     */
    private View inflateEmailScreen() {

		AppDirectory pathInfo;
		
		String showLabel = Localizer.getInstance().getString("@string/$signUpEmailShowHidePasswordInitialShow");
		String hideLabel = Localizer.getInstance().getString("@string/$signUpEmailShowHidePasswordHide");
		
		pathInfo = AppFolders.instance.getControlFolder();
		
		if (pathInfo.exists() && (pathInfo.child("widget_en_signup_email.xml").exists() || AppFolders.instance.getControlFolder(new ObrolioApp("$defaultApp")).child("widget_en_signup_email.xml").exists())) {
			
			String layoutXMLContent = Localizer.getInstance().getLayoutXml("widget_en_signup_email.xml");
			
			if (layoutXMLContent == null) {
				pathInfo = AppFolders.instance.getControlFolder(new ObrolioApp("$defaultApp")).child("widget_en_signup_email.xml");
				
				if (pathInfo.exists()) {
					layoutXMLContent = AppFileManager.INSTANCE.readText(pathInfo);
				}
			}

			if (layoutXMLContent != null) {
				ViewUtils.preprocessXml(layoutXMLContent);
				
				LayoutParser<SignUpActivity> parser = new LayoutParser<SignUpActivity>(this);
				View parsedXML = parser.parse("widget_en_signup_email.xml", layoutXMLContent);
				
				if (parsedXML != null) {
					Hashtable<String, Integer> idList = parser.getParseIds();
					String key;
					GnEditText etSignUpPassword = null;
					GnEditText etSignUpPasswordRepeat = null;
					GnTextView tvSignUpEmailShowHidePassword = null;
					GnTextView tvSignUpEmailShowHidePasswordRepeat = null;
					GnEditText etSignUpEmailUserName = null;
					GnCheckBox cbSignUpEmailEula = null;
					GnButton btnSignUpEmailNext = null;
					
					ArrayList<View> viewList = new ArrayList<View>();
        			ArrayList<View> xmlViews = ViewUtils.collectViews((ViewGroup)parsedXML, viewList);
        			
        			for (View currView : xmlViews) {
        	            if (currView.getTag() != null && ArrayUtils.hasKey("android:id", currView.getTag())) {
        	            	key = ArrayUtils.getValue("android:id", currView.getTag()).replace("@+id/", "");
        	            	if (idList.containsKey(key)) {
        	            		View view2 = parsedXML.findViewById(idList.get(key));
        	            		if (view2 != null) {
        	            			switch (key) {
        	            				case "imgSignUpEmailObrolioSite":
        	            					((GnImageView) view2).setScaleType(ImageView.ScaleType.FIT_END);
        	            			    	((GnImageView)view2).setOnClickListener((v -> {
        	            			    		openEmailSignUpSite(v);
        	                        		}));
        	            			    	break;
        	                            case "tvSignUpEmailShowHidePassword":
                                        	tvSignUpEmailShowHidePassword = (GnTextView)view2; 
                                        	break;
                                        case "tvSignUpEmailShowHidePasswordRepeat":
                                        	tvSignUpEmailShowHidePasswordRepeat = (GnTextView)view2; 
                                        	break;
                                        case "etSignUpEmailPassword":
                                        	etSignUpPassword = (GnEditText)view2;
                                        	// Both password fields start masked, so the first tap
                                        	// on a toggle unmasks its field and switches the label
                                        	// to the hide text.
                                        	etSignUpPassword.getEditText().setTransformationMethod(new PasswordTransformationMethod()); 
                                        	break;
                                        case "etSignUpEmailPasswordRepeat":
                                        	etSignUpPasswordRepeat = (GnEditText)view2; 
                                        	etSignUpPasswordRepeat.getEditText().setTransformationMethod(new PasswordTransformationMethod());
                                        	break;
                                        case "etSignUpEmailUserName":
                                        	etSignUpEmailUserName = (GnEditText)view2; 
                                        	break;
                                        case "cbSignUpEmailEula":
                                        	cbSignUpEmailEula = (GnCheckBox)view2; 
                                        	break;
                                        case "btnSignUpEmailConfirm":
                                        	btnSignUpEmailNext = (GnButton)view2;
                                        	break;
                                        // The whole label becomes one clickable span covering
                                        // index 0 up to its length, which opens the localized
                                        // privacy policy URL.
                                        case "tvSignUpEmailPrivacyPolicyLink":
                                        	GnTextView tv = (GnTextView)view2;
                                        	// The link color is set to the current text color, so
                                        	// the span looks like the rest of the label.
                                        	tv.setLinkTextColor(tv.getCurrentTextColor());
                                        	
                                        	@SuppressLint("ParserError") SpannableString ss = new SpannableString(tv.getText());
                                        	ClickableSpan clickableSpan = new ClickableSpan() {
                                        	    @Override
                                        	    public void onClick(View textView) {
                                        	    	try {
                                        	    		Intent browserIntent;
                                        	    		browserIntent = new Intent(Intent.ACTION_VIEW);
                                        	    		
                                        	    		browserIntent.setData(Uri.parse(Localizer.getInstance().getString("@string/$signUpEmailPrivacyPolicyLink")));
                                        	    		startActivity(browserIntent);
                                        	    	} catch(Exception ex) {
                                        	    		ex.printStackTrace();
                                        	    	}
                                        	    }
                                        	};
                                        	
                                        	try {
                                        		ss.setSpan(clickableSpan, 0, tv.getText().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        	} catch (IndexOutOfBoundsException ex) {
                                        		ex.printStackTrace();
                                        	}
                                        	
                                        	tv.setText(ss);
                                        	// ClickableSpan only receives taps when the TextView
                                        	// uses LinkMovementMethod.
                                        	tv.setMovementMethod(LinkMovementMethod.getInstance());
                                        	break;
        	            			}
        	            		}
        	            	}
        	            }
        			}
					
        			if (etSignUpPassword != null) {
        				// The loop assigns these locals, so they are not effectively final;
        				// copying them into new locals lets the lambda capture them.
        				GnTextView tvShowHidePassword = tvSignUpEmailShowHidePassword;
        				GnEditText etPassword = etSignUpPassword;
        				// The toggle view is read from the same layout, and the listener is
        				// attached only when the password field itself was found.
        				tvSignUpEmailShowHidePassword.setOnClickListener((v -> {
        					togglePasswordClick(tvShowHidePassword, etPassword, showLabel, hideLabel, v);
                		}));
        			}
        			
        			if (etSignUpPasswordRepeat != null) {
        				GnTextView tvShowHidePasswordRepeat = tvSignUpEmailShowHidePasswordRepeat;
        				GnEditText etPasswordRepeat = etSignUpPasswordRepeat;
        				tvSignUpEmailShowHidePasswordRepeat.setOnClickListener((v -> {
        					toggleRepeatPasswordClick(tvShowHidePasswordRepeat, etPasswordRepeat, showLabel, hideLabel, v);
                		}));
        			}
        			
        			// The field references are captured now, while the values are read only when
        			// Next is tapped.
        			if (btnSignUpEmailNext != null) {
        				GnEditText etUserName = etSignUpEmailUserName;
        				GnEditText etPassword = etSignUpPassword;
        				GnEditText etPasswordRepeat = etSignUpPasswordRepeat;
        				GnCheckBox cbEula = cbSignUpEmailEula;
        				GnButton btnNext = btnSignUpEmailNext;
        				btnSignUpEmailNext.setOnClickListener((v -> {
        					submitEmailSignUp(etUserName, etPassword, etPasswordRepeat, cbEula, btnNext, v);
                 		}));
        			}
					
					return parsedXML;
				}
			}
		}
		
		return null;
	}
    
    /**
     * Opens the same localized site URL as the first screen.
     */
    private void openEmailSignUpSite(View v) {
    	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Localizer.getInstance().getString("@string/$imgSignUpObrolioSite")));
		startActivity(intent);
    }
    
    /**
     * The tapped view v is ignored; this simply forwards to togglePasswordVisibility for the
     * repeat field.
     */
    private void toggleRepeatPasswordClick(GnTextView tvSignUpEmailShowHidePasswordRepeat, GnEditText etSignUpPasswordRepeat, String showLabel, String hideLabel, View v) {
    	togglePasswordVisibility(tvSignUpEmailShowHidePasswordRepeat, etSignUpPasswordRepeat, showLabel, hideLabel);
    }
    
    private void togglePasswordClick(GnTextView tvSignUpEmailShowHidePassword, GnEditText etSignUpPassword, String showLabel, String hideLabel, View v) {
    	togglePasswordVisibility(tvSignUpEmailShowHidePassword, etSignUpPassword, showLabel, hideLabel);
    }
    
    /**
     * Checks run in order (network, username, password, repeat match, EULA) and the first failure
     * stops the submission. Without a network, the message is shown and nothing else happens. Next
     * stays disabled from submission until a network callback re-enables it, which blocks double
     * submits.
     */
    private void submitEmailSignUp(GnEditText etSignUpEmailUserName, GnEditText etSignUpPassword, GnEditText etSignUpPasswordRepeat, GnCheckBox cbSignUpEmailEula, GnButton btnSignUpEmailNext, View v) {

    	if (!canConnectToNetwork()) {
			DialogUtils.showMessage(this, Localizer.getInstance().getString("@string/$msgBoxAnActiveInternetConnectionRequired"), false);
        }
		else {

	    	if(!GnLogin.checkUsernameValidation(etSignUpEmailUserName.getEditText(), ActionCallback.getInstance())) {return;}
			if(!GnLogin.checkPasswordValidation(etSignUpPassword.getEditText(), ActionCallback.getInstance())) {return;}
			if (!checkPasswordsMatch(etSignUpPasswordRepeat, etSignUpPassword)) {return;}
			if (!cbSignUpEmailEula.isChecked()) {
				DialogUtils.showMessage(this, Localizer.getInstance().getString("@string/$msgBoxSignUpEmailAcceptEulaValidation"), false);
				return;
			}
					
			// The keyboard is hidden before the request is sent, so the success screen is not
			// covered by it.
			hideKeyboard(etSignUpPassword.getEditText());
					
			btnSignUpEmailNext.setEnabled(false);
					
			signUpStartTime = System.currentTimeMillis();
			registerWithEmail("signup.json", etSignUpEmailUserName.getEditText().getText().toString(), etSignUpPassword.getEditText().getText().toString(), btnSignUpEmailNext);
		}  
    }
    
    /**
     * The input service is taken from StorageManager's context and hide is requested twice, first
     * with flags 0 and then with HIDE_IMPLICIT_ONLY.
     */
    private void hideKeyboard(View view) {
    	InputMethodManager inputMethodManager =  (InputMethodManager) StorageManager.getInstance().getContext().getSystemService(INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
		inputMethodManager.hideSoftInputFromWindow(view.getApplicationWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

	/**
	 * A null transformation means the text is currently plain. In that case it masks the field and
	 * shows the show label; otherwise it unmasks the field and shows the hide label. The cursor is
	 * then put at the end, for example at position 8 for an 8-character password.
	 */
	private void togglePasswordVisibility(GnTextView tv, GnEditText et, String showLabel, String hideLabel) {
		if (et.getEditText().getTransformationMethod() == null) {
			tv.setText(showLabel);
			et.getEditText().setTransformationMethod(new PasswordTransformationMethod());
		}
		else {
			tv.setText(hideLabel);
			et.getEditText().setTransformationMethod(null);
		}
		
		et.getEditText().setSelection(et.getEditText().getText().length());
	}

    
	/**
	 * The time is stamped before anything else so the Google post-processing log covers the whole
	 * handling; request codes other than the Google one only reach super.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		lastResultTime = System.currentTimeMillis();
		
        super.onActivityResult(requestCode, resultCode, data);
        
        if (requestCode == GOOGLE_SIGN_IN_REQUEST_CODE) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleGoogleSignInResult(task);
        }
    }
    
    /**
     * getResult throws ApiException when sign-in failed or was cancelled; that path unlocks the
     * buttons and logs the status code. A null server auth code also unlocks and stops, and
     * otherwise the code goes to the "gauth" controller.
     */
    private void handleGoogleSignInResult(Task<GoogleSignInAccount> completedTask) {
    	
        try {
            @SuppressLint("RestrictedApi") GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            Logger.log(Logger.LogLevel.CONNECTION, TAG, "signInGoogle success");
            
            String ssoToken = account.getServerAuthCode();
            if (ssoToken == null) {
            	unlockButtons();
            	Logger.log(Logger.LogLevel.EXCEPTION, TAG, "signInGoogle failed, token null");
            	return;
            }
            
            Logger.log(Logger.LogLevel.SPEED, TAG, "signup_GooglePostProcessing END: " + (double)(System.currentTimeMillis() - lastResultTime)/1000);
            
            authWithGoogleToken("gauth", ssoToken);
        } catch (ApiException e) {
            unlockButtons();
            e.printStackTrace();
            Logger.log(Logger.LogLevel.EXCEPTION, TAG, "signInGoogle failed, code= " + e.getStatusCode());
        }
    }
    
    /**
     * loginInProgress is set at the very start, so Back stays blocked from here on even if this
     * returns null. The file lookup and fallback are the same as for the email screen. The
     * username and password are written into text views that continueAfterSignUp reads back later.
     */
    private View buildSuccessScreen(String username, String password) {
    	
    	long beforeParseSuccess = System.currentTimeMillis();
    	
    	loginInProgress = true;
		
		AppDirectory pathInfo;
		
		pathInfo = AppFolders.instance.getControlFolder();
		
		Logger.log(Logger.LogLevel.SPEED, TAG, "signup_parseSuccessBeforeIf END: " + (double)(System.currentTimeMillis() - beforeParseSuccess)/1000);
		
		if (pathInfo.exists() && (pathInfo.child("widget_en_signup_success.xml").exists() || AppFolders.instance.getControlFolder(new ObrolioApp("$defaultApp")).child("widget_en_signup_success.xml").exists())) {
			
			String layoutXMLContent = Localizer.getInstance().getLayoutXml("widget_en_signup_success.xml");
			
			if (layoutXMLContent == null) {
				pathInfo = AppFolders.instance.getControlFolder(new ObrolioApp("$defaultApp")).child("widget_en_signup_success.xml");
				
				if (pathInfo.exists()) {
					layoutXMLContent = AppFileManager.INSTANCE.readText(pathInfo);
				}
			}
			
			if (layoutXMLContent != null) {
				
				long loadXmlLayoutResourceData = System.currentTimeMillis();
				
				ViewUtils.preprocessXml(layoutXMLContent);
				
				Logger.log(Logger.LogLevel.SPEED, TAG, "signup_parseSuccessLoadXmlLayoutResourceData END: " + (double)(System.currentTimeMillis() - loadXmlLayoutResourceData)/1000);
				
				long initializeParseSuccess = System.currentTimeMillis();
				
				LayoutParser<SignUpActivity> parser = new LayoutParser<SignUpActivity>(this);
				
				Logger.log(Logger.LogLevel.SPEED, TAG, "signup_parseSuccessInitializeParser END: " + (double)(System.currentTimeMillis() - initializeParseSuccess)/1000);
				
				long ParseSuccessParseLayout = System.currentTimeMillis();
				
				View parsedXML = parser.parse("widget_en_signup_success.xml", layoutXMLContent);
				
				Logger.log(Logger.LogLevel.SPEED, TAG, "signup_parseSuccessParseLayout END: " + (double)(System.currentTimeMillis() - ParseSuccessParseLayout)/1000);
				
				if (parsedXML != null) {
					
					long parseSuccess = System.currentTimeMillis();
					Hashtable<String, Integer> idList = parser.getParseIds();
					Logger.log(Logger.LogLevel.SPEED, TAG, "signup_parseGetAllParseIDs END: " + (double)(System.currentTimeMillis() - parseSuccess)/1000);
					String key;
					GnButton btnSignUpSuccessContinue = null;
					GnTextView tvSignUpSuccessUsername = null;
					GnTextView tvSignUpSuccessPassword = null;
					
					ArrayList<View> viewList = new ArrayList<View>();
					
					long parseGetAllViews = System.currentTimeMillis();
        			ArrayList<View> xmlViews = ViewUtils.collectViews((ViewGroup)parsedXML, viewList);
        			Logger.log(Logger.LogLevel.SPEED, TAG, "signup_parseGetAllViews END: " + (double)(System.currentTimeMillis() - parseGetAllViews)/1000);		
        			
        			long ParseSuccessAfterFor = System.currentTimeMillis();
        			
        			for (View currView : xmlViews) {
        	            if (currView.getTag() != null && ArrayUtils.hasKey("android:id", currView.getTag())) {
        	            	key = ArrayUtils.getValue("android:id", currView.getTag()).replace("@+id/", "");
        	            	if (idList.containsKey(key)) {
        	            		View view2 = parsedXML.findViewById(idList.get(key));
        	            		if (view2 != null) {
        	            			switch (key) {
        	            				case "imgSignUpSuccessObrolioSite":
        	            					((GnImageView) view2).setScaleType(ImageView.ScaleType.FIT_END);
        	            			    	((GnImageView)view2).setOnClickListener((v -> {
        	            			    		openSuccessSite(v);
        	            			    	}));
        	            			    	break;
                                        case "tvSignUpSuccessObrolioAppWiki":

                                        	GnTextView tvWiki = (GnTextView)view2;
                                        	// The label's text key comes from its tag's
                                        	// "android:text" entry and is resolved through the
                                        	// Localizer, replacing whatever the parser set.
                                        	String textContent = ArrayUtils.getValue("android:text", tvWiki.getTag());

                                        	if(textContent != null)
                                        	{
                                        		tvWiki.setText(Localizer.getInstance().getString(textContent));
                                        	}

                                        	// For the "$defaultApp" app, the wiki link and its
                                        	// title are hidden; the break skips the link setup for
                                        	// the hidden view.
                                        	if(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId().equals("$defaultApp")) {
                                        		tvWiki.setVisibility(View.GONE);
                                        		break;
                                        	}
                                        	
                                        	tvWiki.setLinkTextColor(tvWiki.getCurrentTextColor());
                                        	// setupWidget runs after the link color is set, in the
                                        	// same order as for the footer below.
                                        	tvWiki.setupWidget();
                                        	break;
                                        	
                                        case "tvSignUpSuccessObrolioAppWikiTitle":
                                        	if(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId().equals("$defaultApp")) {
                                        		((GnTextView) view2).setVisibility(View.GONE);
                                        	}
                                        	break;
                                        	
                                        case "tvSignUpSuccessFooter":
                                        	GnTextView textView = (GnTextView)view2;
                                        	textView.setLinkTextColor(textView.getCurrentTextColor());
                                        	textView.setupWidget();
                                        	break;
        	            				case "btnSignUpSuccessContinue":
        	            			    	btnSignUpSuccessContinue = (GnButton)view2; 
        	            			    	break;
        	            				case "tvSignUpSuccessUsername":
        	            					tvSignUpSuccessUsername = (GnTextView)view2;
        	            					tvSignUpSuccessUsername.setText(username);
        	            					break;
        	            				case "tvSignUpSuccessPassword":
        	            					tvSignUpSuccessPassword = (GnTextView)view2;
        	            					tvSignUpSuccessPassword.setText(password);
        	            					break;
        	            			}
        	            		}
        	            	}
        	            }
        			}
        			
        			Logger.log(Logger.LogLevel.SPEED, TAG, "signup_parseSuccessAfterFor END: " + (double)(System.currentTimeMillis() - ParseSuccessAfterFor)/1000);

        			long ParseSuccessAfterSetOnClick = System.currentTimeMillis();
        			
        			// The text views are captured rather than the strings, so Continue reads
        			// whatever they show when it is tapped.
        			if (btnSignUpSuccessContinue != null) {
        				GnTextView tvUsername = tvSignUpSuccessUsername;
        				GnTextView tvPassword = tvSignUpSuccessPassword;
        				btnSignUpSuccessContinue.setOnClickListener((v -> {
        					continueAfterSignUp(tvUsername,  tvPassword, v);
        				}));
        			}
        			
        			Logger.log(Logger.LogLevel.SPEED, TAG, "signup_parseSuccessAfterSetOnClick END: " + (double)(System.currentTimeMillis() - ParseSuccessAfterSetOnClick)/1000);
        			
        			return parsedXML;
				}
			}
		}
		
		return null;
    }
    
    /**
     * Opens the same localized site URL used by the other screens.
     */
    private void openSuccessSite(View v) {
    	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Localizer.getInstance().getString("@string/$imgSignUpObrolioSite")));
		startActivity(intent);
    }
    
    /**
     * Does nothing if either shown value is empty, which leaves loginInProgress true and Back
     * blocked. Otherwise it stores the credentials, clears the NFC login value and turns on
     * auto-login before leaving.
     */
    private void continueAfterSignUp(GnTextView tvSignUpSuccessUsername , GnTextView tvSignUpSuccessPassword, View v) {
		String username = tvSignUpSuccessUsername.getText().toString();
		String password = tvSignUpSuccessPassword.getText().toString();
		if (username.length() == 0 || password.length() == 0) {
			return;
		}
		loginInProgress = false;
		Intent intent;
		Preferences.putString("PREF_KEY_LOGIN_CREDENTIALS_USERNAME", username);
		Preferences.putString("PREF_KEY_LOGIN_CREDENTIALS_PASSWORD", password);
		Preferences.putString("PREF_KEY_LOGIN_NFC", "");

		Preferences.putBoolean("PREF_KEY_AUTO_LOGIN", true);
		
		// finish is called before the next activity starts, so this activity is removed from the
		// task before the relaunch.
		finish();
		
		if (!getIntent().getBooleanExtra("comingFromLoginScreen", false)) {
			// Stand-alone path: the "com.obrolio" launch intent receives appId plus an "appName"
			// made by stripping two fixed substrings, so "$module:notes" becomes "notes".
			intent = getPackageManager().getLaunchIntentForPackage("com.obrolio");
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.putExtra(Intent.EXTRA_TEXT, appId);
			
			String appName = appId;
			
			String filterString = "$module:";
			
			appName = appName.replace(filterString, "");
			
			filterString = "configurationSetReplicationFilter/configurationSet";
			
			appName = appName.replace(filterString, "");
			
			intent.putExtra("appName", appName);
		}
		else {
			// Coming from the login screen, the app's own launch activity is restarted as a new
			// task, with appId in EXTRA_TEXT.
			intent = Intent.makeRestartActivityTask(getPackageManager().getLaunchIntentForPackage(getPackageName()).getComponent());
			
			Logger.log(Logger.LogLevel.EXCEPTION, TAG, "signup appid: " + appId);
			
			Logger.log(Logger.LogLevel.EXCEPTION, TAG, "signup fileutils appid: " + ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId());
			
			intent.putExtra(Intent.EXTRA_TEXT, appId);
		}
			
		startActivity(intent);
    }
    
    /**
     * Ignored while the success screen is in progress or the buttons are locked. With an empty
     * history it performs the default Back and, unless opened from the login screen, restarts the
     * launcher. Otherwise it restores the previous screen without pushing the one being left.
     */
    @Override
    public void onBackPressed() {
    	if (loginInProgress || buttonsLocked) {
    		return;
    	}
    
    	if (screenHistory.empty()) {
    		super.onBackPressed();
    		if (!getIntent().getBooleanExtra("comingFromLoginScreen", false)) {
	    		Intent intent = Intent.makeRestartActivityTask(getPackageManager().getLaunchIntentForPackage(getPackageName()).getComponent());
	    	    intent.putExtra(Intent.EXTRA_TEXT, ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId());
	    	    startActivity(intent);
    		}
    	}
    	else {
    		View view = screenHistory.pop();
    		setContentView(view);
    		currentView = view;
    	}
    }
	
	/**
	 * Focuses the repeat field, then compares its text with the sample field. On a mismatch it
	 * sets the localized error and returns false; on a match it clears the error. In both cases
	 * the cursor is moved to the end.
	 */
	public boolean checkPasswordsMatch(GnEditText currentET, GnEditText sampleET) {
		if(!currentET.hasFocus()) {
			currentET.requestFocus();
		}
		
		if(!currentET.getText().equals(sampleET.getText())) {
			currentET.getEditText().setError(Localizer.getInstance().getString("@string/$msgBoxSignUpEmailRepeatValidation"));
			currentET.getEditText().setSelection(currentET.getEditText().getText().length());
			return false;
		}
		else { 
			currentET.getEditText().setError(null);
			currentET.getEditText().setSelection(currentET.getEditText().getText().length());
			return true; 
		}
	}
	
	/**
	 * Sends the Google token to the given controller: "gauth" names the query parameter
	 * "authCode", any other controller names it "accessToken". The body is a SignUpUser with null
	 * username and password, the app language and the token. The language query parameter comes
	 * from DateUtils.LOCALES keyed by the stored "PREF_KEY_LOCALE".
	 */
	private void authWithGoogleToken(final String controller, String accessToken) {
		long preSignUpOject = System.currentTimeMillis();
		
        SignUpUser signUpUser = new SignUpUser(null, null, true, ObrolioLauncherApplication.getLanguage(), accessToken);
        
        String json = null;
        
        try {
        	json = ObrolioLauncherApplication.objectMapper.writeValueAsString(signUpUser);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        Logger.log(Logger.LogLevel.SPEED, TAG, "signup_GoogleAuthJsonConversion END: " + (double)(System.currentTimeMillis() - preSignUpOject)/1000);
        
        String tokenParamName = controller.equals("gauth") ? "authCode" : "accessToken";
        
        String url = ApiRequest.create(controller).getUrl();
        HttpUrl httpUrl = HttpUrl.parse(url).newBuilder()
        		.addQueryParameter(tokenParamName, accessToken)
        		.addQueryParameter("mobile", "true")
        		.addQueryParameter("signUp", "true")
        		.addQueryParameter("language", DateUtils.LOCALES.get(Preferences.getString("PREF_KEY_LOCALE", null)).getLanguage())
        		.addQueryParameter("appId", "com.obrolio")
        		.build();
        
        Request request = new Request.Builder()
        		.addHeader("Accept", "application/json")
                .addHeader("Content-Type", "application/json")
                .addHeader("User-Domain", "obrolio")
                .url(httpUrl)
                .post(RequestBody.create(JSON_MEDIA_TYPE, json))
                .build();
        
        long timeConfirmUserBegin = System.currentTimeMillis();
        
        Logger.log(Logger.LogLevel.CONNECTION, TAG, "auth confirming user with sso");
        // OkHttp calls these methods on its own threads, so screen changes are posted to the main
        // looper, and unlockButtons posts its own work.
        ObrolioLauncherApplication.getHttpClient().newCall(request).enqueue(new okhttp3.Callback() {	
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.log(Logger.LogLevel.EXCEPTION, TAG, "auth user confirmation fail: " + e.getMessage());
                unlockButtons();
            }

            @Override
            public void onResponse(Call call, Response response) {

            	// Only HTTP 200 is parsed; any other status closes the response, unlocks the
            	// buttons and logs the code.
            	if (response.code() == 200) { 
            		Logger.log(Logger.LogLevel.SPEED, TAG, "signup_GoogleAuthApiCall:" + controller + " END: " + (double)(System.currentTimeMillis() - timeConfirmUserBegin)/1000);
            		
                	Logger.log(Logger.LogLevel.CONNECTION, TAG, "auth user confirmation success");
					LoginStatusWrapper loginStatusWrapper = null;
					long timeGoogleAuthJsonConversion = System.currentTimeMillis();
					try {
						loginStatusWrapper = ObrolioLauncherApplication.objectMapper.readValue(response.body().string(), LoginStatusWrapper.class);
					} catch (IOException e) {
						e.printStackTrace();
						unlockButtons();
						return;
					}
					Logger.log(Logger.LogLevel.SPEED, TAG, "signup_GoogleAuthJsonConversionSSOLoginStatus END: " + (double)(System.currentTimeMillis() - timeGoogleAuthJsonConversion)/1000);
					
					// Code "9" shows the user-already-exists dialog. On the "gauth" path the
					// Google client is signed out first, and the buttons are unlocked.
					if (loginStatusWrapper.loginStatus.getCode().equals("9")) {
						if (controller.equals("gauth")) {
							googleSignInClient.signOut();
						}
						runUserExistsCheck();
						unlockButtons();
		        		return;
		        	}
					// Failure only when an error is present and the code is not "0"; an error with
					// code "0", or any code with no error, continues to the success path.
					if (loginStatusWrapper.loginStatus.getError() != null && !loginStatusWrapper.loginStatus.getCode().equals("0")) {
						Logger.log(Logger.LogLevel.EXCEPTION, TAG, "Exception on gfauthSso, code: " + loginStatusWrapper.loginStatus.getCode());
						unlockButtons();
						return;
					}
            		
					LoginStatus loginStatus = loginStatusWrapper.loginStatus;
					
					long timeGoogleAuthGeneratingTables = System.currentTimeMillis();
					
					// Table generation runs on its own thread, in parallel with building the
					// success screen, and nothing waits for it.
					new Thread(() -> generateTables(loginStatus, timeGoogleAuthGeneratingTables)).start();

					
					// loginStatusWrapper is reassigned above, so a final copy is needed for the
					// lambda to capture it.
					LoginStatusWrapper finalLoginStatusWrapper = loginStatusWrapper;
					new Handler(Looper.getMainLooper()).post(() -> showSuccessScreen(finalLoginStatusWrapper));	
            	}
            	else {
            		response.close();
            		unlockButtons();
            		Logger.log(Logger.LogLevel.EXCEPTION, TAG, "auth user confirmation fail: " + response.code());
            	}
            }

        	private void generateTables(LoginStatus loginStatus, long timeGoogleAuthGeneratingTables) {
				GnAppManagerAdapter.generateServerTables(SignUpActivity.this, loginStatus.getTicket(), ObrolioLauncherApplication.getInstance().getCurrentApp());
				Logger.log(Logger.LogLevel.SPEED, TAG, "signup_GoogleAuthGeneratingTables END: " + (double)(System.currentTimeMillis() - timeGoogleAuthGeneratingTables)/1000);
			}
			// Runs on the main looper; for Google sign-up, both the username and the password
			// shown come from the server's login status.
			private void showSuccessScreen(LoginStatusWrapper loginStatusWrapper) {
				
				long timeGoogleAuthLoadSuccessScreenParse = System.currentTimeMillis();
				
				View view = buildSuccessScreen(loginStatusWrapper.loginStatus.getUsername(), loginStatusWrapper.loginStatus.getPassword());
				setContentView(view);

				Logger.log(Logger.LogLevel.SPEED, TAG, "signup_GoogleAuthLoadSuccessScreen END: " + (double)(System.currentTimeMillis() - timeGoogleAuthLoadSuccessScreenParse)/1000);

				// The pushed view is the first screen, but Back is already blocked by
				// loginInProgress, which buildSuccessScreen set.
				screenHistory.push(currentView);
				currentView = view;

				unlockButtons();
			}
        });
    }
	
	/**
	 * Posts the username, password and stored-locale language as a SignUpUser; every way out of
	 * the callback other than success re-enables Next on the main looper.
	 */
	private void registerWithEmail(final String controller, String userName, String password, GnButton btnSignUpEmailNext) {
		
		long timeSignupUserBegin = System.currentTimeMillis();
		
		SignUpUser signUpUser = new SignUpUser(userName, password, true, DateUtils.LOCALES.get(Preferences.getString("PREF_KEY_LOCALE", null)).getLanguage(), null);
        String json = null;
        try {
        	json = ObrolioLauncherApplication.objectMapper.writeValueAsString(signUpUser);
        } catch (Exception e) {
            e.printStackTrace();
        }
		
        Logger.log(Logger.LogLevel.SPEED, TAG, "signup_RegularAuthJsonConversionSignupUser END: " + (double)(System.currentTimeMillis() - timeSignupUserBegin)/1000);
        
		String url = ApiRequest.create(controller).getUrl();
        HttpUrl httpUrl = HttpUrl.parse(url)
        		.newBuilder()
        		.addQueryParameter("mobile", "true")
        		.addQueryParameter("language", DateUtils.LOCALES.get(Preferences.getString("PREF_KEY_LOCALE", null)).getLanguage())
        		.build();
        
        Request request = new Request.Builder()
                .addHeader("Accept", "application/json")
                .addHeader("Content-Type", "application/json")
                .addHeader("User-Domain", "obrolio")
                .url(httpUrl)
                .post(RequestBody.create(JSON_MEDIA_TYPE, json))
                .build();
        
        Logger.log(Logger.LogLevel.CONNECTION, TAG, "regAuth confirming user with sso");
        
        long timeSignupUserConfirmUserBegin = System.currentTimeMillis();
        
        ObrolioLauncherApplication.getHttpClient().newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        btnSignUpEmailNext.setEnabled(true);
                        Logger.log(Logger.LogLevel.EXCEPTION, TAG, "regAuth user confirmation fail: " + e.getMessage());
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) {
            	// Only HTTP 200 is parsed; any other status closes the response and re-enables
            	// Next.
            	if (response.code() == 200) {
            		Logger.log(Logger.LogLevel.SPEED, TAG, "signup_RegularAuthApiCall:" + httpUrl + "END: " + (double)(System.currentTimeMillis() - timeSignupUserConfirmUserBegin)/1000);
            		Logger.log(Logger.LogLevel.CONNECTION, TAG, "regAuth user confirmation success");
            		LoginStatusWrapper loginStatusWrapper = null;
            		long timeSignupUserJsonConversion = System.currentTimeMillis();
					try {
						String responseString = response.body().string();
						loginStatusWrapper = ObrolioLauncherApplication.objectMapper.readValue(responseString, LoginStatusWrapper.class);
					} catch (IOException e) {
						e.printStackTrace();
						new Handler(Looper.getMainLooper()).post(() -> reEnableButton(btnSignUpEmailNext));
						return;
					} 
					Logger.log(Logger.LogLevel.SPEED, TAG, "signup_JsonConversionLogginStatusWrapper END: " + (double)(System.currentTimeMillis() - timeSignupUserJsonConversion)/1000);
					LoginStatus loginStatus = loginStatusWrapper.loginStatus;
					// Code "9" shows the already-exists dialog and re-enables Next, so the user
					// can change the username and submit again.
					if (loginStatus.getCode().equals("9")) {
						runUserExistsCheck();
						new Handler(Looper.getMainLooper()).post(() -> enableButton(btnSignUpEmailNext));
		        		return;
		        	}
					// Same failure rule as the Google path: an error is present and the code is
					// not "0".
					if (loginStatus.getError() != null && !loginStatus.getCode().equals("0")) {
						Logger.log(Logger.LogLevel.EXCEPTION, TAG, "Exception on signup, code: " + loginStatus.getCode());
						new Handler(Looper.getMainLooper()).post(() -> reEnableButton(btnSignUpEmailNext));
						return;
					}
					
					long timeSignupUserGeneratingTables = System.currentTimeMillis();
					
					new Thread(() -> generateTables(loginStatus, timeSignupUserGeneratingTables)).start();
					// Unlike the Google path, the password shown comes from the form input, not
					// the server reply; only the username is taken from loginStatus.
					new Handler(Looper.getMainLooper()).post(() -> showSuccessScreen(loginStatus, password, btnSignUpEmailNext));		
            	}
            	else {
            		response.close();
            		new Handler(Looper.getMainLooper()).post(() -> reEnableButton(btnSignUpEmailNext));
            		Logger.log(Logger.LogLevel.EXCEPTION, TAG, "regAuth user confirmation fail: " + response.code());
            	}
            }
        	// Runs on the main looper through the post above; re-enables Next after the
        	// already-exists reply.
        	private void enableButton(GnButton btnSignUpEmailNext) {
				btnSignUpEmailNext.setEnabled(true);
			}

        	private void generateTables(LoginStatus loginStatus, long timeSignupUserGeneratingTables) {
				GnAppManagerAdapter.generateServerTables(SignUpActivity.this, loginStatus.getTicket(), ObrolioLauncherApplication.getInstance().getCurrentApp());
				Logger.log(Logger.LogLevel.SPEED, TAG, "signup_RegularAuthGeneratingTables END: " + (double)(System.currentTimeMillis() - timeSignupUserGeneratingTables)/1000);
			}

			private void showSuccessScreen(LoginStatus loginStatus, String password, GnButton btnSignUpEmailNext) {
				
				long timeSignupUserLoadSuccessScreenParse = System.currentTimeMillis();
				
				View view = buildSuccessScreen(loginStatus.getUsername(), password);
				
				Logger.log(Logger.LogLevel.SPEED, TAG, "signup_RegularAuthLoadSuccessScreenParse END: " + (double)(System.currentTimeMillis() - timeSignupUserLoadSuccessScreenParse)/1000);
				
				setContentView(view);
				
				Logger.log(Logger.LogLevel.SPEED, TAG, "signup_RegularAuthLoadSuccessScreen END: " + (double)(System.currentTimeMillis() - timeSignupUserLoadSuccessScreenParse)/1000);
				
				Logger.log(Logger.LogLevel.SPEED, TAG, "signup_RegularAuthWholeProcess END: " + (double)(System.currentTimeMillis() - signUpStartTime)/1000);
				
				// This pushes the email screen, though Back stays blocked while loginInProgress is
				// true.
				screenHistory.push(currentView);
				currentView = view;
				
				btnSignUpEmailNext.setEnabled(true);
			}
			
			private void reEnableButton(GnButton btnSignUpEmailNext) {
				btnSignUpEmailNext.setEnabled(true);
			}
        });
    }
	
	/**
	 * Needs a network, and when the wifi-only preference is on, also a Wi-Fi link; with wifi-only
	 * on and only mobile data available, it returns false.
	 */
	private boolean canConnectToNetwork() {
    	return ConnectionUtils.isNetworkAvailable() && (!Preferences.getBoolean("PREF_KEY_WIFI_ONLY", false) || DeviceInfo.isWifiConnected());
    }
	
	/**
	 * Posted to the main looper because the network callbacks call this from OkHttp threads.
	 */
	private void runUserExistsCheck() {
		new Handler(getMainLooper()).post(() -> showUserExistsMessage());
	}
	
	private void showUserExistsMessage() {
		DialogUtils.showMessage(this, Localizer.getInstance().getString("@string/$msgBoxUserAlreadyExists"), false);
	}
}
