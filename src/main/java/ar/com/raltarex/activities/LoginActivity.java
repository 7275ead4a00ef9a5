/*
 * Runs the sign-in screen. A user who is already signed in goes straight to the main screen.
 * Otherwise the screen offers Google, Facebook and skip buttons, and a first launch signs in
 * anonymously at once. Successful sign-ins, whether from the overridden base-class callbacks or
 * the anonymous path, call registerUser, which sends the email, the user id and a SHA-256 digest
 * of them to the API. On success the token goes to preferences, saveBackup copies the returned
 * companies, contacts and their children into the local database in one transaction, and
 * startMainActivity replaces this screen; on failure a toast is shown and the buttons come back.
 */
package ar.com.raltarex.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import android.support.v7.recyclerview.R;
import ar.com.raltarex.db.Area;
import ar.com.raltarex.db.AppQueries;
import ar.com.raltarex.db.Company;
import ar.com.raltarex.db.Contact;
import ar.com.raltarex.db.DescriptionItem;
import ar.com.raltarex.db.Extra;
import ar.com.raltarex.db.Intern;
import ar.com.raltarex.db.Message;
import ar.com.raltarex.db.Phone;
import ar.com.raltarex.db.Service;
import ar.com.raltarex.db.UserCompany;
import ar.com.raltarex.errors.DexIoException;
import ar.com.raltarex.net.pojo.AreaPojo;
import ar.com.raltarex.net.pojo.CompanyPojo;
import ar.com.raltarex.net.pojo.ContactPojo;
import ar.com.raltarex.net.pojo.DescriptionItemPojo;
import ar.com.raltarex.net.pojo.InternPojo;
import ar.com.raltarex.net.pojo.MessagePojo;
import ar.com.raltarex.net.pojo.PhonePojo;
import ar.com.raltarex.net.pojo.ServicePojo;
import ar.com.raltarex.net.pojo.UserCompanyPojo;
import ar.com.raltarex.net.pojo.UserPojo;
import ar.com.raltarex.services.ApiService;
import ar.com.raltarex.services.AppUtils;

import com.afollestad.materialdialogs.MaterialDialog;
import com.crashlytics.android.Crashlytics;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.Scope;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * app, isSignedIn, saveSignedInUser, getAccountInfo and clearSignInState are used here but not
 * declared in this class, so they are inherited; the sign-in callbacks below override hooks of
 * BaseSignInActivity.
 */
public class LoginActivity extends BaseSignInActivity {

    /**
     * Tag for the Crashlytics log entry written when saving the backup throws.
     */
    private static final String TAG = LoginActivity.class.getSimpleName();

    /**
     * The three sign-in controls are faded together by showProgress and hidden together by
     * hideSignInButtons, with the progress bar taking their place.
     */
    private SignInButton plusSignInButton;
    private LoginButton facebookLoginButton;
    private TextView skipLoginButton;
    private ProgressBar progressBar;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A session that is already signed in skips the layout entirely, and returning before
        // setContentView means none of the view fields below are assigned on this path.
        if (isSignedIn()) {
            startMainActivity();
            return;
        }

        setContentView(R.layout.activity_login);

        // Facebook sign in button
        facebookLoginButton = (LoginButton) findViewById(R.id.facebook_sign_in_button);
        configureLoginButton(facebookLoginButton);

        facebookLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The Facebook button's listener only switches to the progress view; it starts no
                // sign-in call of its own here.
                showProgress(true);
            }
        });

        // Google sign in button
        plusSignInButton = (SignInButton) findViewById(R.id.plus_sign_in_button);
        // Requests the Google+ login scope plus email, and the button is given the same scope
        // array so it matches what the sign-in will ask for.
        GoogleSignInOptions gso = new
                GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(new Scope("https://www.googleapis.com/auth/plus.login"))
                .requestEmail()
                .build();
        plusSignInButton.setScopes(gso.getScopeArray());
        plusSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showProgress(true);
                clearAccount("");
                startGoogleSignIn();
            }
        });

        // Skip Login button
        skipLoginButton = (TextView) findViewById(R.id.skip_login_button);
        skipLoginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Skipping calls the anonymous path directly without showProgress, unlike the
                // first-launch path below; onAnonymousSignIn hides the buttons itself.
                onAnonymousSignIn();
            }
        });

        // Without Play Services only the Google and Facebook buttons are hidden, so the skip
        // button and anonymous sign-in remain available. The first-login check further down runs
        // only when Play Services are present.
        if (!isPlayServicesAvailable()) {

            // show the dialog and hide the sign in buttons
            new MaterialDialog.Builder(this)
                    .title(R.string.dialog_login_error_title)
                    .content(R.string.dialog_login_error_description)
                    .show();

            plusSignInButton.setVisibility(View.GONE);
            facebookLoginButton.setVisibility(View.GONE);

        } else {

            progressBar = (ProgressBar) findViewById(R.id.progress);
            // Tints the spinner; SRC_ATOP keeps the drawable's shape and replaces its colour.
            progressBar.getIndeterminateDrawable().setColorFilter(getResources()
                            .getColor(R.color.cornflower_blue),
                    PorterDuff.Mode.SRC_ATOP);

            // Check if this is the first login
            SharedPreferences settings = this.getSharedPreferences("ar.com.raltarex", Context.MODE_PRIVATE);
            // The flag is read from a private, named preferences file, separate from the default
            // preferences that saveUserPreferences writes. A missing flag reads as true, so a
            // fresh install counts as a first login.
            boolean isFirstLogin = settings.getBoolean("firstLogin", true);

            // If it is, sign in anonymously
            if (isFirstLogin) {
                showProgress(true);
                onAnonymousSignIn();
            }
        }
    }

    private void clearAccount(final String poiSecret) {
    }

    /**
     * Joins the email, a slash, the user id and a slash-prefixed fixed suffix, then hashes the
     * UTF-8 bytes with SHA-256: 32 bytes, so 64 lowercase hex characters. If either checked
     * exception is thrown, the byte array stays empty and the method returns an empty string.
     */
    private String computeSecret(String email, String userId) {
        // Compute superSecret
        String superSecret = email + "/" + userId + "/SECRET_SALT";

        byte[] bytes = new byte[0];
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(superSecret.getBytes("UTF-8"));

            bytes = md.digest();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xff gives a value from 0 to 255 and %02x pads it to two digits, so
            // byte -1 becomes "ff" and byte 10 becomes "0a". Every byte yields exactly two
            // characters.
            sb.append(String.format("%02x", b & 0xff));
        }

        return sb.toString();
    }


    /**
     * Registers the user on the remote server and saves the returned data locally.
     */
    private void registerUser(final String email, String userId) {

        UserPojo sentUser = new UserPojo();

        // An empty email or user id ends the method with no request, so neither the success nor
        // the failure path below runs and the progress view is left as it was.
        if (email.isEmpty() || userId.isEmpty()) {
            return;
        }

        sentUser.setEmail(email);
        sentUser.setUserId(userId);

        String superSecret = computeSecret(email, userId);
        sentUser.setSecret(superSecret);

        // Retrofit 1 delivers this callback on the main thread on Android, which is why the toasts
        // and startActivity can be called directly inside it.
        app.getApi().createUser(sentUser, new Callback<UserPojo>() {

            @Override
            public void success(UserPojo user, Response response) {
                // Stores the id and token first, then writes the returned data to the database,
                // and only after both calls leaves for the main screen.
                saveUserPreferences(user);
                saveBackup(user);
                startMainActivity();
            }

            @Override
            public void failure(RetrofitError error) {
                // A DexIoException as the cause is reported as a network problem with a short
                // toast; any other failure gets the longer registration-failed toast. Both cases
                // then go through handleRegistrationError.
                if (error.getCause() instanceof DexIoException) {
                    Toast.makeText(LoginActivity.this, getString(R.string.toast_error_internet_network), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(LoginActivity.this, getString(R.string.toast_error_registration_failed), Toast.LENGTH_LONG).show();
                }

                handleRegistrationError();
            }
        });
    }

    /**
     * Undoes the sign-in saved before the failed registration and brings the sign-in buttons back.
     */
    private void handleRegistrationError() {
        // The stored sign-in is cleared before showProgress(false) fades the buttons back in.
        clearSignInState();
        showProgress(false);
    }

    /**
     * Writes the server-assigned id and auth token to the app's default preferences, under keys
     * taken from string resources. apply() writes to disk in the background but updates the
     * in-memory values at once.
     */
    private void saveUserPreferences(UserPojo user) {
        // Save user data to the shared preferences
        SharedPreferences.Editor sharedPrefEditor = PreferenceManager
                .getDefaultSharedPreferences(app).edit();
        sharedPrefEditor.putString(getString(R.string.pref_user_id), user.getId());
        sharedPrefEditor.putString(getString(R.string.pref_user_token), user.getAuthToken());
        sharedPrefEditor.apply();
    }

    /**
     * Mirrors the nested user response into local tables inside one database transaction.
     * Companies come first, with their contacts and every contact's children; then user companies
     * with their contact and its extra; then the subscribed-service flags. Each parent is inserted
     * before its children so its id can be copied into them, and the Picasso fetch calls only warm
     * the image cache.
     */
    private void saveBackup(final UserPojo user) {

        app.getDatabase().runInTx(new Runnable() {

            @Override
            public void run() {
                try {
                    // Iterate over each company
                    for (CompanyPojo companyPojo : user.getCompanies()) {
                        Company company = Company.fromPojo(companyPojo);
                        app.getDatabase().getCompanyDao().insert(company);
                        // fetch() downloads into Picasso's cache without a target view; the
                        // company subtitle is loaded as an image URL here.
                        Picasso.with(app).load(company.getSubtitle()).fetch();
                        Picasso.with(app).load(company.getCoverFullUrl()).fetch();

                        // Iterate over contacts of the company
                        for (ContactPojo contactPojo : companyPojo.getContacts()) {
                            Contact contact = Contact.fromPojo(contactPojo);
                            // The company was inserted just above, so the contact links to a
                            // stored row.
                            contact.setCompany(company);
                            app.getDatabase().getContactDao().insert(contact);
                            Picasso.with(app).load(contact.getResolvedLogoUrl()).fetch();
                            Picasso.with(app).load(contact.getResolvedCoverUrl()).fetch();

                            // Save contact's description items
                            for (DescriptionItemPojo descriptionPojo : contactPojo.getDescriptions()) {
                                DescriptionItem descriptionItem = DescriptionItem.fromPojo(descriptionPojo);
                                // Each description item's position is set to the owning contact's
                                // local id, and that is the only link written to it here.
                                descriptionItem.setPosition(contact.getLocalId());
                                app.getDatabase().getDescriptionItemDao().insert(descriptionItem);

                            }

                            contact.resetDescriptionItems(); // Refresh descriptionItems

                            // process extra data
                            if (contactPojo.getExtra() != null) {
                                // The extra is inserted before setExtra and update, so the contact
                                // row refers to a saved extra. extra.getId() is read for its
                                // phones and areas only after that insert.
                                Extra extra = Extra.fromPojo(contactPojo.getExtra());
                                app.getDatabase().getExtraDao().insert(extra);

                                // Link the extra to the contact
                                contact.setExtra(extra);
                                contact.update();

                                // Iterate over extra phones
                                for (PhonePojo phonePojo : contactPojo.getExtra().getPhones()) {
                                    Phone extraPhone = Phone.fromPojo(phonePojo);
                                    extraPhone.setExtraId(extra.getId());
                                    app.getDatabase().getPhoneDao().insert(extraPhone);
                                }

                                extra.resetPhones();

                                // Iterate over extra areas
                                for (AreaPojo areaPojo : contactPojo.getExtra().getAreas()) {
                                    Area extraArea = Area.fromPojo(areaPojo);
                                    extraArea.setExtraId(extra.getId());
                                    // Areas under a company contact's extra are flagged as user
                                    // areas, while their phones are not flagged as user phones;
                                    // the user-company branch below flags both.
                                    extraArea.setIsUserArea(true);
                                    app.getDatabase().getAreaDao().insert(extraArea);

                                    // Iterate over extra area phones
                                    for (PhonePojo areaPhonePojo : areaPojo.getPhones()) {
                                        Phone extraAreaPhone = Phone.fromPojo(areaPhonePojo);
                                        // Extra-area phones and interns link through setArea with
                                        // the area object, whereas contact-area children further
                                        // down use setAreaId with contactArea.getId().
                                        extraAreaPhone.setArea(extraArea);
                                        extraAreaPhone.setIsUserPhone(true);
                                        app.getDatabase().getPhoneDao().insert(extraAreaPhone);
                                    }

                                    extraArea.resetPhones();

                                    // Iterate over extra area interns
                                    for (InternPojo internPojo : areaPojo.getInterns()) {
                                        Intern extraAreaIntern = Intern.fromPojo(internPojo);
                                        extraAreaIntern.setArea(extraArea);
                                        app.getDatabase().getInternDao().insert(extraAreaIntern);
                                    }

                                    extraArea.resetInterns();
                                }

                                extra.resetAreas();
                            }

                            // Iterate over contact phones
                            for (PhonePojo phonePojo : contactPojo.getPhones()) {
                                Phone contactPhone = Phone.fromPojo(phonePojo);
                                contactPhone.setContactId(contact.getLocalId());
                                app.getDatabase().getPhoneDao().insert(contactPhone);
                            }

                            // Refresh phones
                            contact.resetPhones();

                            // Iterate over contact messages
                            for (MessagePojo messagePojo : contactPojo.getMessages()) {
                                Message contactMessage = Message.fromPojo(messagePojo);
                                contactMessage.setContactId(contact.getLocalId());
                                app.getDatabase().getMessageDao().insert(contactMessage);
                            }

                            // Refresh messages
                            contact.resetMessages();


                            // Iterate over contact's areas
                            for (AreaPojo areaPojo : contactPojo.getAreas()) {
                                // The contact area is inserted before its messages, phones and
                                // interns, which read contactArea.getId() after that insert.
                                Area contactArea = Area.fromPojo(areaPojo);
                                contactArea.setContactId(contact.getLocalId());
                                app.getDatabase().getAreaDao().insert(contactArea);

                                // Iterate over area's messages
                                for (MessagePojo messagePojo : areaPojo.getMessages()) {
                                    Message contactAreaMessage = Message.fromPojo(messagePojo);
                                    contactAreaMessage.setAreaId(contactArea.getId());
                                    app.getDatabase().getMessageDao().insert(contactAreaMessage);
                                }

                                // Iterate over area's phones
                                for (PhonePojo areaPhonePojo : areaPojo.getPhones()) {
                                    Phone areaPhone = Phone.fromPojo(areaPhonePojo);
                                    areaPhone.setAreaId(contactArea.getId());
                                    app.getDatabase().getPhoneDao().insert(areaPhone);
                                }

                                // Iterate over area's interns
                                for (InternPojo internPojo : areaPojo.getInterns()) {
                                    Intern contactAreaIntern = Intern.fromPojo(internPojo);
                                    contactAreaIntern.setAreaId(contactArea.getId());
                                    app.getDatabase().getInternDao().insert(contactAreaIntern);
                                }
                            }

                            // Save contact's services
                            for (ServicePojo servicePojo : contactPojo.getServices()) {
                                Service contactService = Service.fromPojo(servicePojo);
                                contactService.setContactId(contact.getLocalId());
                                // insertOrReplace, unlike the plain inserts elsewhere, overwrites
                                // an existing row with the same key. A service listed again, here
                                // or under the company, therefore replaces the earlier row instead
                                // of failing the transaction.
                                app.getDatabase().getServiceDao().insertOrReplace(contactService);
                            }

                            contact.resetServices(); // Refresh services
                        }

                        // Save company's services
                        for (ServicePojo servicePojo : companyPojo.getServices()) {
                            Service service = Service.fromPojo(servicePojo);
                            // Company services link by company.getDbId(), while contacts were
                            // linked through the company object.
                            service.setCompanyId(company.getDbId());
                            app.getDatabase().getServiceDao().insertOrReplace(service);
                        }

                        company.resetServices(); // Refresh its services
                        // Both company lists are reset only after all of its contacts and services
                        // have been inserted.
                        company.resetContacts();
                    }

                    // Iterate over user companies
                    for (UserCompanyPojo userCompanyPojo : user.getUserCompanies()) {
                        UserCompany userCompany = UserCompany.fromPojo(userCompanyPojo);

                        app.getDatabase().getUserCompanyDao().insert(userCompany);
                        Picasso.with(app).load(userCompany.getSubtitle()).fetch();
                        Picasso.with(app).load(userCompany.getBackupUrl()).fetch();

                        // Save the user company's contact
                        ContactPojo contactPojo = userCompanyPojo.getContact();
                        Contact contact = Contact.fromPojo(contactPojo);
                        // The contact is tied to the user company by its row id, and the user
                        // company is then updated to point back at the contact, so both sides of
                        // the link are stored.
                        contact.setUserCompanyId(userCompany.getRowId());
                        app.getDatabase().getContactDao().insert(contact);

                        userCompany.setContact(contact);
                        userCompany.update();

                        Picasso.with(app).load(contact.getResolvedLogoUrl()).fetch();
                        Picasso.with(app).load(contact.getResolvedCoverUrl()).fetch();

                        // process extra data
                        if (contactPojo.getExtra() != null) {
                            Extra extra = Extra.fromPojo(contactPojo.getExtra());
                            app.getDatabase().getExtraDao().insert(extra);

                            // Link the extra to the contact
                            contact.setExtra(extra);
                            contact.update();

                            // Iterate over extra phones
                            for (PhonePojo phonePojo : contactPojo.getExtra().getPhones()) {
                                Phone extraPhone = Phone.fromPojo(phonePojo);
                                // Here both extra phones and extra-area phones are flagged as user
                                // phones, unlike the same structures under companies above.
                                extraPhone.setIsUserPhone(true);
                                extraPhone.setExtraId(extra.getId());
                                app.getDatabase().getPhoneDao().insert(extraPhone);
                            }

                            extra.resetPhones();

                            // Iterate over extra areas
                            for (AreaPojo areaPojo : contactPojo.getExtra().getAreas()) {
                                Area extraArea = Area.fromPojo(areaPojo);
                                extraArea.setIsUserArea(true);
                                extraArea.setExtraId(extra.getId());
                                app.getDatabase().getAreaDao().insert(extraArea);

                                // Iterate over extra area phones
                                for (PhonePojo areaPhonePojo : areaPojo.getPhones()) {
                                    Phone extraAreaPhone = Phone.fromPojo(areaPhonePojo);
                                    extraAreaPhone.setIsUserPhone(true);
                                    extraAreaPhone.setArea(extraArea);
                                    app.getDatabase().getPhoneDao().insert(extraAreaPhone);
                                }

                                extraArea.resetPhones();

                                // Iterate over extra area interns
                                for (InternPojo internPojo : areaPojo.getInterns()) {
                                    Intern extraAreaIntern = Intern.fromPojo(internPojo);
                                    extraAreaIntern.setArea(extraArea);
                                    app.getDatabase().getInternDao().insert(extraAreaIntern);
                                }

                                extraArea.resetInterns();
                            }

                            extra.resetAreas();
                        }
                    }

                    // Process subscribed services
                    for (ServicePojo service : user.getSubscribedServices()) {
                        // Runs after every service above is stored, because each subscribed
                        // service is looked up locally by object id. One with no local match is
                        // skipped, and each match is flagged as subscribed and updated.
                        Service sub = AppQueries.findServiceByObjectId(app.getDatabase(), service.getObjectId());

                        if (sub != null) {
                            sub.setIsSubscribed(true);
                            sub.update();
                        }
                    }

                } catch (Exception e) {
                    // Any exception ends the rest of the backup and is caught here, so it never
                    // reaches runInTx or the registration callback, and startMainActivity still
                    // runs. The log records a message and then the whole user, serialised with the
                    // app's Gson.
                    Crashlytics.log(1, TAG, "Error on Login when saving the backup. JSON is attached below.");
                    Crashlytics.log(AppUtils.createGson().toJson(user));

                }
            }
        });
    }

    private void startMainActivity() {
        // Schedules the retry, backup-refresh and daily-analytics work every time the main screen
        // is entered, including the already-signed-in path from onCreate.
        ApiService.scheduleRetryAll(app);
        ApiService.scheduleBackupRefresh(app);
        ApiService.scheduleDailyAnalytics(app);

        Intent mainIntent = new Intent(this, MainActivity.class);
        // NEW_TASK with CLEAR_TASK empties the task before the main activity starts, so going back
        // from it does not return here; finish() also ends this instance.
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(mainIntent);
        finish();
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(UserPojo user) {
        // Removes the sticky UserPojo once it is delivered on the main thread, so EventBus does
        // not hand the same user to later sticky subscribers.
        EventBus.getDefault().removeStickyEvent(user);
    }

    @Override
    protected void onSignedIn() {
        // Marks the session as non-anonymous before registering, with the email and user id read
        // through getAccountInfo.
        app.setAnonymous(false);
        registerUser(getAccountInfo(UserInfoField.Email), getAccountInfo(UserInfoField.UserId));
    }

    @Override
    protected void onSignInFailed() {
        // A failed sign-in only brings the buttons back; no stored state is cleared here.
        showProgress(false);
    }

    @Override
    protected void onAccountReady(String email, String userId) {
        // Same as onSignedIn, except that the email and user id arrive as arguments instead of
        // being read with getAccountInfo.
        app.setAnonymous(false);
        registerUser(email, userId);
    }

    @Override
    protected void onSignedOut() {
        showProgress(false);
    }

    @Override
    protected void onAnonymousSignIn() {
        // Generates an anonymous email and user id and stores them as the signed-in user, with the
        // localized anonymous name and a null fourth argument. It then registers them like a real
        // account and hides the buttons at once, without the fade that showProgress uses.
        app.setAnonymous(true);

        String email = createAnonymousValue(UserInfoField.Email);
        String userId = createAnonymousValue(UserInfoField.UserId);

        saveSignedInUser(email, userId, getResources().getString(R.string.username_anonymous), null);
        registerUser(email, userId);
        hideSignInButtons();
    }

    private void hideSignInButtons() {
        // Sets the three buttons to GONE immediately; after a failed registration,
        // showProgress(false) fades them back in.
        skipLoginButton.setVisibility(View.GONE);
        plusSignInButton.setVisibility(View.GONE);
        facebookLoginButton.setVisibility(View.GONE);
    }

    /**
     * Shows the progress UI and hides the login form.
     */
    public void showProgress(final boolean show) {

        // The platform's short animation duration is used for each of the three fades below.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // The progress bar changes at once, with no animation.
        progressBar.setAlpha(show ? 1 : 0);
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        // Each button's alpha animates to 0 or 1, and its visibility switches only in
        // onAnimationEnd, so a button stays in the layout while it fades. Each listener captures
        // the show flag of the call that set it.
        plusSignInButton.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                plusSignInButton.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        facebookLoginButton.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                facebookLoginButton.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        skipLoginButton.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                skipLoginButton.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });
    }

    /**
     * Checks whether the device has Google Play Services available.
     */
    private boolean isPlayServicesAvailable() {
        // Any result other than SUCCESS, including ones the user could resolve by updating Play
        // Services, counts as unavailable.
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(this)
                == ConnectionResult.SUCCESS;
    }
}
