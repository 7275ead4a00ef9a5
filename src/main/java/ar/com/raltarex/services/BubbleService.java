/*
 * Runs a foreground service that floats a circular contact logo over other apps and shows a popup
 * with the contact's reference number and notes when the bubble is tapped. onCreate creates the
 * Rebound spring, measures the screen, adds the bubble window at the left edge and installs the
 * touch handler. onStartCommand loads the contact whose id arrives in the intent, fills the bubble
 * image and posts the ongoing notification. onDestroy cancels the notification and removes the
 * window. Touch events drive moveBubble, snapToEdge, showPopup and the spring, which share
 * layoutParams, screenSize and popupVisible; the spring only scales the bubble on press and
 * release.
 */
package ar.com.raltarex.services;

import android.animation.ValueAnimator;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import android.support.v7.recyclerview.DexApplication;
import android.support.v7.recyclerview.R;
import ar.com.raltarex.db.Contact;

import com.facebook.rebound.BaseSpringSystem;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringListener;
import com.facebook.rebound.SpringSystem;
import com.facebook.rebound.SpringUtil;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

public class BubbleService extends Service implements SpringListener {

    /**
     * Set in onCreate to 20dp in pixels; the bubble may rest this far past the left or right
     * screen edge. It is static, so it holds 0 until onCreate has run.
     */
    public static int edgeInset;
    private final BaseSpringSystem springSystem = SpringSystem.create();
    /**
     * One params object used for the whole life of the bubble window. TYPE_PHONE makes it an
     * overlay above other apps, FLAG_NOT_FOCUSABLE leaves key input to the app underneath, and
     * FLAG_LAYOUT_NO_LIMITS lets x go negative so the bubble can hang off the edge. The touch
     * handler, moveBubble and snapToEdge all mutate this same instance before calling
     * updateViewLayout.
     */
    private final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, PixelFormat.TRANSLUCENT);
    private WindowManager windowManager;
    private Spring spring;
    private Contact contact;
    private PopupWindow popupWindow;
    private CircleImageView bubbleView;
    private static final String TAG = BubbleService.class.getSimpleName();
    /**
     * True while a popup is showing. A tap toggles it, and any drag clears it.
     */
    private Boolean popupVisible = false;
    /**
     * Measured once in onCreate; every clamp in moveBubble and every snap decision uses it as the
     * screen bounds.
     */
    private Point screenSize;

    public BubbleService() {
    }

    /**
     * Returns null, so the service can only be started, never bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * Reads the contact id from the "contactId" extra (0 if missing) and loads it through the DAO.
     * This relies on onCreate having already created bubbleView. With START_STICKY the system may
     * restart the service with a null intent; then no contact is loaded, but the notification is
     * still posted.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            Log.e(TAG, "onStartCommand, intent null");
        } else {
            Log.e(TAG, "onStartCommand, intent with extras");

            long contactId = intent.getLongExtra("contactId", 0);
            contact = ((DexApplication) getApplication()).getDatabase().getContactDao().load(contactId);

            // Contacts with a user company get the user-logo placeholder and all others get the
            // generic one; the same drawable serves as the loading placeholder and as the image
            // when there is no logo URL.
            int placeholder = contact.hasUserCompany() ? R.drawable.placeholder_user_logo : R.drawable.placeholder_logo;

            if (contact.getResolvedLogoUrl() != null) {
                Picasso.with(BubbleService.this).load(contact.getResolvedLogoUrl()).noFade()
                        .placeholder(placeholder)
                        .fit()
                        .centerCrop()
                        .into(bubbleView);
            } else {
                bubbleView.setImageResource(placeholder);
            }
        }

        // Called on every start, so the service returns to the foreground each time it is started.
        toggleNotification(true);

        return START_STICKY;
    }

    /**
     * The spring is created before the touch listener that drives it, and bubbleView exists before
     * onStartCommand loads an image into it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.e(TAG, "onCreate");


        // Add a spring to the system.
        spring = springSystem.createSpring();

        // Spring tension 150 and friction 12 shape the press and release scaling in onSpringUpdate.
        spring.setSpringConfig(new SpringConfig(150f, 12f));
        // Set a listener which will notify this service of any spring updates.
        spring.addListener(this);

        windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);

        // Converts dp to pixels with the display density. At density 2.0 the bubble is 140px and
        // edgeInset is 40px.
        int bubbleSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70, getResources().getDisplayMetrics());
        edgeInset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());

        Display display = windowManager.getDefaultDisplay();
        screenSize = new Point();
        display.getSize(screenSize);


        bubbleView = new CircleImageView(this);

        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        // Starts docked at the left edge, hanging edgeInset pixels off screen, three bubble
        // heights from the top (420px at density 2.0).
        layoutParams.x = 0 - edgeInset;
        layoutParams.y = bubbleSize * 3;
        layoutParams.height = bubbleSize;
        layoutParams.width = bubbleSize;

        // The view must be attached here before any updateViewLayout call made by touch handling
        // or snapping.
        windowManager.addView(bubbleView, layoutParams);

        try {
            //for moving the picture on touch and slide
            bubbleView.setOnTouchListener(new View.OnTouchListener() {
                // Alias of the service's layoutParams, so changes made here are the same ones
                // snapToEdge reads and animates.
                private WindowManager.LayoutParams params = layoutParams;
                // Window position and raw finger position captured at ACTION_DOWN. Every later
                // move is computed as the start position plus the finger's offset from these
                // values.
                private int startX;
                private int startY;
                private float downRawX;
                private float downRawY;
                private boolean isTap = false;

                public boolean onTouch(View v, MotionEvent event) {

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:

                            startX = params.x;
                            startY = params.y;
                            downRawX = event.getRawX();
                            downRawY = event.getRawY();
                            // `isTap` stays true until the finger
                            // travels more than 15px, and then drag handling takes over.
                            isTap = true;

                            // Pushing the spring toward 1 shrinks the bubble through
                            // onSpringUpdate, giving the pressed look.
                            spring.setEndValue(1.0);
                            break;

                        // Only a tap changes popup state. With the popup hidden it is shown; with
                        // it showing, the bubble is re-clamped with the tiny tap offset and the
                        // popup is dismissed. A drag leaves popupVisible as the move branch set
                        // it.
                        case MotionEvent.ACTION_UP:

                            if (isTap) {
                                if (!popupVisible) {
                                    showPopup();
                                    popupVisible = true;
                                } else {
                                    moveBubble(
                                            params,
                                            startX,
                                            downRawX,
                                            event.getRawX(),
                                            startY,
                                            downRawY,
                                            event.getRawY()
                                    );


                                    windowManager.updateViewLayout(bubbleView, params);

                                    if (popupWindow != null) {
                                        popupWindow.dismiss();
                                    }

                                    popupVisible = false;

                                }
                            }

                            // Runs after every lift, tap or drag, so the bubble always ends docked
                            // at an edge and unpressed.
                            snapToEdge(true);
                            spring.setEndValue(0.0);

                            break;

                        case MotionEvent.ACTION_MOVE:
                            // The gesture becomes a drag once the finger has moved more than 15px
                            // on either axis; for example, 10px right and 16px down qualifies.
                            // After that it stays a drag until the next ACTION_DOWN.
                            if (isTap && (Math.abs(event.getRawX() - downRawX) > 15 || Math.abs(event.getRawY() - downRawY) > 15)) {
                                isTap = false;
                            }
                            if (!isTap) {
                                moveBubble(
                                        params,
                                        startX,
                                        downRawX,
                                        event.getRawX(),
                                        startY,
                                        downRawY,
                                        event.getRawY()
                                );

                                windowManager.updateViewLayout(bubbleView, params);

                                // Hide the popup
                                if (popupVisible) {
                                    if (popupWindow != null) {
                                        popupWindow.dismiss();
                                    }

                                    popupVisible = false;
                                }
                            }

                            break;

                    }

                    // Consumes every event so no other click handling runs on the bubble.
                    return true;
                }
            });

        } catch (Exception e) {

        }

    }

    /**
     * Writes the start position plus the finger offset into params, clamped, and leaves
     * updateViewLayout to the caller. x stays between -edgeInset and screen width minus bubble
     * width plus edgeInset; on a 1080px screen with a 140px bubble and a 40px inset, that is -40
     * to 980. y stays between half a bubble height from the top and one and a half bubble heights
     * above the bottom.
     */
    private void moveBubble(WindowManager.LayoutParams params, int startX, float downRawX, float rawX, int startY, float downRawY, float rawY) {
        int newXPosition = (int) (rawX - downRawX);
        params.x = startX + newXPosition;

        if (params.x > screenSize.x - bubbleView.getWidth() + edgeInset)
            params.x = screenSize.x - bubbleView.getWidth() + edgeInset;
        else if (params.x < (0 - edgeInset))
            params.x = 0 - edgeInset;

        params.y = (int) (rawY - downRawY) + startY;
        if (params.y > screenSize.y - bubbleView.getHeight() * 1.5)
            params.y = (int) (screenSize.y - bubbleView.getHeight() * 1.5);
        else if (params.y < (0.0 + bubbleView.getHeight() * 0.5))
            params.y = (int) (0.0 + bubbleView.getHeight() * 0.5);
    }

    /**
     * Compares the bubble's horizontal centre with the screen midpoint. With width 1080 and bubble
     * 140, x=400 gives a centre of 470, which is at most 540, so it docks at -40; x=500 gives 570
     * and docks at 980. layoutParams.x is set to the target first, then the animator rewrites it
     * each frame from startX.
     */
    private void snapToEdge(boolean animated) {
        final int startX = layoutParams.x;
        int newX;

        if (layoutParams.x + (bubbleView.getWidth() / 2) <= screenSize.x / 2) {
            newX = 0 - edgeInset;
        } else {
            newX = screenSize.x - bubbleView.getWidth() + edgeInset;
        }

        layoutParams.x = newX;

        if (animated) {
            // Create an ValueAnimator to animate the snap
            ValueAnimator valueAnimator = ValueAnimator.ofInt(startX, newX);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    layoutParams.x = (Integer) animation.getAnimatedValue();
                    // An exception during a frame update is swallowed, so the animator keeps
                    // running even if the view is no longer attached to the window.
                    try {
                        windowManager.updateViewLayout(bubbleView, layoutParams);
                    } catch (Exception e) {

                    }
                }
            });
            // The 1.3 overshoot carries the bubble slightly past its edge before it settles, over
            // 400ms.
            valueAnimator.setInterpolator(new OvershootInterpolator(1.3f));
            valueAnimator.setDuration(400);
            valueAnimator.start();
        } else {
            windowManager.updateViewLayout(bubbleView, layoutParams);
        }
    }

    /**
     * Inflates a new popup on each call. The text is the trimmed reference number, then a line
     * separator, then the trimmed notes; if only one is present, it appears alone. The background
     * colour is parsed from the user company's colour if there is one, else the company's, and the
     * text colour is its contrast. Any exception is swallowed, and no popup appears.
     */
    private void showPopup() {
        try {
            WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();

            LayoutInflater inflater = LayoutInflater.from(getApplication());
            View popup = inflater.inflate(R.layout.floating_popup, null, false);

            popupWindow = new PopupWindow(popup, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                // On API 22 and later, this stops the popup from being attached to the anchor
                // window's decor frame.
                popupWindow.setAttachedInDecor(false);
            }

            TextView description = (TextView) popup.findViewById(R.id.description);

            StringBuilder formatted = new StringBuilder();

            if (contact != null && contact.getExtra() != null) {
                if (contact.getExtra().getRefNumber() != null) {
                    formatted.append(contact.getExtra().getRefNumber().trim());
                }
                if (contact.getExtra().getNotes() != null) {
                    if (formatted.length() > 0) {
                        formatted.append(System.getProperty("line.separator"));
                    }

                    formatted.append(contact.getExtra().getNotes().trim());
                }
            }

            description.setText(formatted.toString());
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
            popupWindow.setOutsideTouchable(false);

            int locationOnScreen[] = new int[2];
            bubbleView.getLocationOnScreen(locationOnScreen);

            locationOnScreen[0] = locationOnScreen[0] + (bubbleView.getWidth() / 2); // Horizontal center of the bubble
            // Offset from the screen's vertical center to the bubble's, so the popup sits beside it.
            int offsetY = locationOnScreen[1] + (bubbleView.getHeight() / 2) - (display.getHeight() / 2);

            float screenWidth = display.getWidth();

            LinearLayout decoration = (LinearLayout) description.getParent();

            int colorValue;

            if (contact.hasUserCompany()) {
                colorValue = Color.parseColor(contact.getUserCompany().getColor());
            } else {
                colorValue = Color.parseColor(contact.getCompany().getColor());
            }

            description.setTextColor(AppUtils.contrastingColor(colorValue));

            // The tail side follows which half of the screen the bubble centre is on, and the
            // drawable is tinted with the company colour by MULTIPLY.
            if (locationOnScreen[0] < screenWidth / 2.0f) {
                Drawable backgroundDrawable = getResources().getDrawable(R.drawable.bubble_left);
                backgroundDrawable.setColorFilter(new PorterDuffColorFilter(colorValue, PorterDuff.Mode.MULTIPLY));
                description.setBackgroundDrawable(backgroundDrawable);

                decoration.setGravity(Gravity.LEFT);

                // With LEFT gravity, the x offset of one bubble width places the popup just right
                // of a left-docked bubble. offsetY moves it from the vertical centre: a bubble top
                // at 400 with height 140 on a 1920px display gives 400+70-960 = -490.
                popupWindow.showAtLocation(bubbleView, Gravity.LEFT | Gravity.CENTER_VERTICAL, bubbleView.getWidth(), offsetY);
            } else {
                Drawable backgroundDrawable = getResources().getDrawable(R.drawable.bubble_right);
                backgroundDrawable.setColorFilter(new PorterDuffColorFilter(colorValue, PorterDuff.Mode.MULTIPLY));
                description.setBackgroundDrawable(backgroundDrawable);

                decoration.setGravity(Gravity.RIGHT);

                // With RIGHT gravity, the x offset is measured in from the right edge, so the
                // popup sits just left of a right-docked bubble.
                popupWindow.showAtLocation(bubbleView, Gravity.RIGHT | Gravity.CENTER_VERTICAL, bubbleView.getWidth(), offsetY);
            }
        } catch (Exception e) {

        }

    }

    /**
     * true builds an ongoing notification and calls startForeground with id 2018. false cancels
     * the notification with the same id through NotificationManager, so both branches act on one
     * notification.
     */
    public void toggleNotification(boolean state) {
        NotificationManager mNM = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        Log.e(TAG, "toggleNotification: " + state);

        if (state) {
            android.app.Notification notification = new android.app.Notification.Builder(this)
                    .setOngoing(true)
                    .setContentTitle(getString(R.string.call_bubble_notification_title))
                    .setContentText(getString(R.string.call_bubble_notification_text))
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                    .getNotification();

            startForeground(2018, notification);
        } else {
            mNM.cancel(2018);
        }
    }

    /**
     * Cancels the notification and detaches the bubble window that onCreate added.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "onDestroy");

        toggleNotification(false);

        if (bubbleView != null) windowManager.removeView(bubbleView);
    }

    /**
     * Ignores any spring other than this service's own. The value is mapped linearly from the
     * range 0 to 1.2 onto scale 1.0 to 0.9, so the pressed end value 1.0 gives about 0.917, and
     * overshoot past 1 shrinks the bubble further.
     */
    @Override
    public void onSpringUpdate(Spring spring) {
        if (spring.getId().equals(this.spring.getId())) {
            double value = spring.getCurrentValue();

            float scale = (float) SpringUtil.mapValueFromRangeToRange(value, 0, 1.2, 1.0, 0.9);

            bubbleView.setScaleX(scale);
            bubbleView.setScaleY(scale);
        }
    }

    /**
     * Rebound requires these SpringListener callbacks; the service needs only onSpringUpdate.
     */
    @Override
    public void onSpringAtRest(Spring spring) {

    }

    @Override
    public void onSpringActivate(Spring spring) {

    }

    @Override
    public void onSpringEndStateChange(Spring spring) {

    }

}
