/*
 * Shows one place passed in the intent: cover photo, name, types, rating, review count, and phone,
 * hours, address and website rows that are hidden when empty. Tapping the address or website row
 * opens a link, and the add button imports the place as a contact. Tapping the phone row asks for
 * the call permission through PermissionActivity, and dialing happens only in onPermissionResult
 * once it is granted. The hours toggle animates the remaining weekday lines in and out. The view
 * fields are assigned in onCreate before the click listeners that use them are installed.
 */
package ar.com.raltarex.activities.map;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import android.support.v7.recyclerview.R;
import ar.com.raltarex.activities.permission.DexPermission;
import ar.com.raltarex.activities.permission.PermissionActivity;
import ar.com.raltarex.net.pojo.PlacePhotoPojo;
import ar.com.raltarex.net.pojo.PlacePojo;

import com.squareup.picasso.Picasso;

import java.util.List;

public class MapDetailActivity extends PermissionActivity {

  /**
   * The extra key must match the one read in onCreate, and the place travels as a Parcelable.
   */
  public static Intent createIntent(Context context, PlacePojo place) {
    Intent intent = new Intent(context, MapDetailActivity.class);
    intent.putExtra("PLACE_ITEM", place);
    return intent;
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_map_detail);
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    final PlacePojo place = getIntent().getParcelableExtra("PLACE_ITEM");
    final CollapsingToolbarLayout toolbarLayout =
        (CollapsingToolbarLayout) findViewById(R.id.toolbar_layout);
    AppBarLayout appBar = (AppBarLayout) findViewById(R.id.app_bar);
    appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
      // Listener state: scrollRange is -1 until the first callback caches the total range, and
      // titleShown keeps the blank title from being set again on every offset.
      boolean titleShown = true;
      int scrollRange = -1;

      @Override public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        if (scrollRange == -1) {
          scrollRange = appBarLayout.getTotalScrollRange();
        }
        // The bar is fully collapsed when the offset equals minus the range; for a range of 300,
        // an offset of -300 sums to 0 and shows the name.
        if (scrollRange + verticalOffset == 0) {
          toolbarLayout.setTitle(place.getName());
          titleShown = true;
        } else if (titleShown) {
          toolbarLayout.setTitle(" ");
          titleShown = false;
        }
      }
    });

    ImageView coverImage = (ImageView) findViewById(R.id.map_detail_cover);
    // Only the first photo is used, and with no photos the cover keeps whatever the layout shows.
    List<PlacePhotoPojo> photos = place.getPhotos();
    if (photos != null && !photos.isEmpty()) {
      String coverPhotoUrl = PlacePhotoUrls.getPhotoUrl(
          this,
          photos.get(0).getPhotoReference()
      );
      Picasso.with(this)
          .load(coverPhotoUrl)
          .noFade()
          .fit()
          .centerCrop()
          .into(coverImage);
    }
    TextView placeName = (TextView) findViewById(R.id.map_place_name);
    TextView placeType = (TextView) findViewById(R.id.map_place_type);
    TextView placeReviews = (TextView) findViewById(R.id.map_place_reviews);
    View placeViewAdd = findViewById(R.id.map_place_view_add);
    TextView placeRating = (TextView) findViewById(R.id.map_place_rating);
    hoursToggle = findViewById(R.id.map_detail_hours_text_expand);

    placeViewAdd.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        PlaceContactImporter.addPlaceAsContact(
            MapDetailActivity.this,
            app.getDatabase(),
            place
        );
        Toast.makeText(MapDetailActivity.this, getString(R.string.contact_added), Toast.LENGTH_SHORT).show();
      }
    });
    if (place.getReviews() != null) {
      // The count is both the plural selector and the format argument, so 3 reviews picks the
      // plural form and prints 3.
      placeReviews.setText(getResources().getQuantityString(
          R.plurals.map_detail_reviews,
          place.getReviews().size(),
          place.getReviews().size()
      ));
    }
    placeName.setText(place.getName());
    placeType.setText(TextUtils.join(", ", place.getFormattedTypes(this)));
    placeRating.setText(String.valueOf(place.getRating()));

    phoneText = (TextView) findViewById(R.id.map_detail_phone_text);
    hoursText = (TextView) findViewById(R.id.map_detail_hours_text);
    hoursExtendedText = (TextView) findViewById(R.id.map_detail_hours_text_extended);
    locationText = (TextView) findViewById(R.id.map_detail_location_text);
    websiteText = (TextView) findViewById(R.id.map_detail_web_text);
    phoneContainer = findViewById(R.id.map_detail_phone_container);
    View hoursContainer = findViewById(R.id.map_detail_hours_container);
    View locationContainer = findViewById(R.id.map_detail_location_container);
    View webContainer = findViewById(R.id.map_detail_web_container);

    View phoneSeparator = findViewById(R.id.map_detail_phone_separator);
    View hoursSeparator = findViewById(R.id.map_detail_hours_separator);
    View locationSeparator = findViewById(R.id.map_detail_location_separator);
    View webSeparator = findViewById(R.id.map_detail_web_separator);

    String hours = null, extraHours = null;
    if (place.getOpeningHours() != null
        && place.getOpeningHours().getWeekdayText() != null
        && !place.getOpeningHours().getWeekdayText().isEmpty()) {
      List<String> weekDayText = place.getOpeningHours().getWeekdayText();
      // The first two weekday lines are always visible and the rest go to the expandable text; a
      // list with only one entry shows that line alone.
      hours = TextUtils.join("\n\n\n", weekDayText.subList(0, Math.min(2, weekDayText.size())));
      extraHours = TextUtils.join("\n\n\n", weekDayText.subList(Math.min(2, weekDayText.size()), weekDayText.size()));
    }
    bindOptionalField(hours, hoursText, hoursContainer, hoursSeparator);
    bindOptionalField(
        place.getFormattedPhoneNumber(), phoneText, phoneContainer, phoneSeparator);
    bindOptionalField(
        place.getFormattedAddress(),
        locationText,
        locationContainer,
        locationSeparator
    );
    bindOptionalField(
        place.getWebsite(),
        websiteText,
        webContainer,
        webSeparator
    );

    // Must run after phoneContainer and hoursToggle are assigned above.
    callPhoneOnClick();
    openLinkOnClick(webContainer, place.getWebsite());
    // The location row opens the place URL, not the address text.
    openLinkOnClick(locationContainer, place.getUrl());
    setupOpeningHours(extraHours);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    if (id == android.R.id.home) {
      onBackPressed();
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  private void callPhoneOnClick() {
    phoneContainer.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        // Each tap builds a new mandatory request; the call itself is placed in
        // onPermissionResult.
        DexPermission phonePermission = new DexPermission.Builder(Manifest.permission.CALL_PHONE)
            .setMandatory(true)
            .setMessageRes(R.string.permission_call_rationale)
            .build();
        ensurePermission(phonePermission);
      }
    });
  }

  @Override
  @SuppressLint("MissingPermission")
  protected void onPermissionResult(String permission, boolean granted) {
    super.onPermissionResult(permission,granted);

    if (Manifest.permission.CALL_PHONE.equals(permission) && granted) {
      //User now has permission, go ahead and access this permission-protected method
      startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneText.getText())));
    }
  }

  /**
   * The link is captured when the listener is installed, and the listener is set even on a row
   * hidden by bindOptionalField.
   */
  private void openLinkOnClick(View view, final String link) {
    view.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        Intent urlIntent = new Intent(Intent.ACTION_VIEW);
        urlIntent.setData(Uri.parse(link));
        startActivity(urlIntent);
      }
    });
  }

  private void bindOptionalField(
      String field, TextView textView, View container, View separator) {
    // A null or empty value hides the text, container and separator together, so no stray
    // separator is left.
    if (TextUtils.isEmpty(field)) {
      textView.setVisibility(View.GONE);
      container.setVisibility(View.GONE);
      separator.setVisibility(View.GONE);
    } else {
      textView.setText(field);
      textView.setVisibility(View.VISIBLE);
      container.setVisibility(View.VISIBLE);
      separator.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Collapsing rotates the toggle back and fades the text out, setting it to GONE when the
   * animation ends. Expanding makes it visible at alpha 0 and fades it in, and clears the listener
   * so the earlier collapse listener does not hide it at the end of the fade-in.
   */
  private void setupOpeningHours(String extraHoursText) {
    if (TextUtils.isEmpty(extraHoursText)) {
      hoursToggle.setVisibility(View.GONE);
    } else {
      hoursToggle.setVisibility(View.VISIBLE);
      hoursExtendedText.setText(extraHoursText);
      hoursToggle.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          if (hoursExpanded) {
            hoursToggle.animate().rotation(0);
            hoursExtendedText.animate()
                .translationY(0)
                .alpha(0)
                .setListener(new AnimatorListenerAdapter() {
                  @Override public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    hoursExtendedText.setVisibility(View.GONE);
                  }
                });
          } else {
            hoursToggle.animate().rotation(180);
            hoursExtendedText.setVisibility(View.VISIBLE);
            hoursExtendedText.setAlpha(0);
            hoursExtendedText.animate()
                .alpha(1)
                .setListener(null);
          }
          // Flipped after the animation starts; since the field starts false, the first tap
          // expands.
          hoursExpanded = !hoursExpanded;
        }
      });
    }
  }

  TextView phoneText;
  TextView hoursText;
  TextView locationText;
  TextView websiteText;
  TextView hoursExtendedText;

  View hoursToggle;
  private View phoneContainer;
  /**
   * Starts false, matching the extended hours being collapsed at first.
   */
  boolean hoursExpanded;
}
