/*
 * Lets the signed-in user complete their profile: it shows avatar, cover, name, gender, birthday
 * and city from the shared logged-in user held by NearbyFirebase, with a tap-to-set prompt for
 * each unset field. Every edit follows the same path: write the value into that in-memory user,
 * redraw its row through the matching show method, then send just the changed fields with
 * updateInfoByField. Location comes from a single fix that is reverse-geocoded into city and
 * country, after the permission and the device location setting are checked. The done menu item
 * moves on to the nearby list only once birthday and gender are both set.
 */
package com.app.nearby;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.app.nearby.listener.OnUpdateInfoListener;
import com.app.nearby.util.DateTimeUtil;
import com.app.nearby.util.LocationUtil;
import com.app.nearby.util.PermissionUtils;
import com.bumptech.glide.Glide;
import com.firebase.geofire.GeoLocation;

import io.nlopez.smartlocation.OnLocationUpdatedListener;
import io.nlopez.smartlocation.OnReverseGeocodingListener;
import io.nlopez.smartlocation.SmartLocation;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class ActivityUpdateProfile extends AppCompatActivity {

    ImageView ivAvatar;
    ImageView ivCover;

    TextView tvName;
    TextView tvGender;
    TextView tvDOB;
    TextView tvLocation;

    TextView tvChangeGender;
    TextView tvChangeDOB;
    TextView tvChangeLocation;

    Button btnGetInfoFromFacebook;

    /**
     * Holds the fix from the latest getLocation attempt and is reset to null at each attempt. The
     * fix callback and the five-second timeout both read it, so the timeout can tell whether a fix
     * arrived.
     */
    Location location;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_profile);

        ivAvatar = findViewById(R.id.ivAvatar);
        ivCover = findViewById(R.id.ivCover);

        tvName = findViewById(R.id.tvName);
        tvGender = findViewById(R.id.tvGender);
        tvDOB = findViewById(R.id.tvDob);
        tvLocation = findViewById(R.id.tvLocation);

        tvChangeGender = findViewById(R.id.tvClickToChangeGender);
        tvChangeDOB = findViewById(R.id.tvClickToChangeDOB);
        tvChangeLocation = findViewById(R.id.tvClickToGetLocation);
        btnGetInfoFromFacebook = findViewById(R.id.btnUpdateFromFacebook);
        btnGetInfoFromFacebook.setVisibility(View.GONE);

        // Tapping the avatar or the cover opens ActivityViewImage with the stored URL under the
        // "url" extra. With no logged-in user or an empty URL, the tap does nothing.
        ivAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NearbyFirebase.getInstance().getLoggedUser() != null && !StringUtil.isNullOrEmpty(NearbyFirebase.getInstance().getLoggedUser().getAvatarUrl())) {
                    Intent intent = new Intent(ActivityUpdateProfile.this, ActivityViewImage.class);
                    intent.putExtra("url", NearbyFirebase.getInstance().getLoggedUser().getAvatarUrl());
                    startActivity(intent);
                }
            }
        });
        ivCover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NearbyFirebase.getInstance().getLoggedUser() != null && !StringUtil.isNullOrEmpty(NearbyFirebase.getInstance().getLoggedUser().getCoverUrl())) {
                    Intent intent = new Intent(ActivityUpdateProfile.this, ActivityViewImage.class);
                    intent.putExtra("url", NearbyFirebase.getInstance().getLoggedUser().getCoverUrl());
                    startActivity(intent);
                }
            }
        });

        bindData();

        // getLocation runs on every creation, so opening the screen may at once raise the
        // permission request or the location-settings dialog.
        getLocation();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_activity_update_profile, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The done item only validates here. The call still falls through to the superclass, whose
        // result is returned.
        if (id == R.id.menu_done) {
            checkValidData();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * A birthday of 0 and a gender below 1 both mean unset, matching showDOB and showGender.
     * Birthday is checked first, so with both missing only the birthday toast appears. On success
     * the list screen opens and this one finishes, so Back does not return here.
     */
    private void checkValidData() {
        User user = NearbyFirebase.getInstance().getLoggedUser();
        if (user.getBirthday() == 0) {
            Toast.makeText(this, "Please update Date of Birth", Toast.LENGTH_SHORT).show();
        }
        else if (user.getGender() < 1) {
            Toast.makeText(this, "Please update Gender", Toast.LENGTH_SHORT).show();
        }
        else {
            startActivity(new Intent(this, ActivityListNearby.class));
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // The location request code is matched here. Both location permissions must be granted,
            // in a result of exactly two entries, before a location is fetched; anything else shows
            // the explanation dialog.
            case PermissionUtils.REQUEST_PERMISSION_LOCATION:
                if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    getLocation();
                }
                else {
                    PermissionUtils.showDialogExplainPermission(this, PermissionUtils.REQUEST_PERMISSION_LOCATION);
                }
                break;
        }
    }

    /**
     * Does nothing when no user is logged in. Glide loads asynchronously: the avatar shows a
     * placeholder while loading, and the cover view is left unchanged when its URL is empty.
     */
    private void bindData() {
        User user = NearbyFirebase.getInstance().getLoggedUser();
        if (user != null) {
            if (!StringUtil.isNullOrEmpty(user.getAvatarUrl())) {
                Glide.with(this).load(user.getAvatarUrl())
                        .placeholder(R.drawable.default_avatar_square)
                        .centerCrop()
                        .into(ivAvatar);
            }
            if (!StringUtil.isNullOrEmpty(user.getCoverUrl())) {
                Glide.with(this).load(user.getCoverUrl()).centerCrop().into(ivCover);
            }
            tvName.setText(user.getName());
            showGender(user.getGender());
            showDOB(user.getBirthday());
            showLocation(user.getLastLocation());
        }
    }

    /**
     * Gender 1 shows Male and any larger value shows Female. Below 1, the label is hidden and the
     * tap-to-change prompt appears instead; the prompt gets its click listener only in that
     * branch.
     */
    private void showGender(int gender) {
        if (gender < 1) {
            tvGender.setVisibility(View.GONE);
            tvChangeGender.setVisibility(View.VISIBLE);
            tvChangeGender.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeGender();
                }
            });
        }
        else {
            tvGender.setText(gender == 1 ? "Male" : "Female");
            tvGender.setVisibility(View.VISIBLE);
            tvChangeGender.setVisibility(View.GONE);
        }
    }

    /**
     * Any positive millisecond value counts as set. The text is formatted from the logged-in
     * user's stored birthday, not from dob; every caller passes that same stored value, so the two
     * agree.
     */
    private void showDOB(long dob) {
        if (dob > 0) {
            tvDOB.setText(DateTimeUtil.getBirthdayInString(NearbyFirebase.getInstance().getLoggedUser().getBirthday()));
            tvDOB.setVisibility(View.VISIBLE);
            tvChangeDOB.setVisibility(View.GONE);
        }
        else {
            tvDOB.setVisibility(View.GONE);
            tvChangeDOB.setVisibility(View.VISIBLE);
            tvChangeDOB.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeDOB();
                }
            });
        }
    }

    /**
     * lastLocation acts only as a set/unset flag, and the text is built from the user's city and
     * country. For example, city Lyon with country France gives "Lyon,\nFrance", country alone
     * gives "France", and city alone gives "Lyon".
     */
    private void showLocation(String lastLocation) {
        if (!StringUtil.isNullOrEmpty(lastLocation)) {
            User user = NearbyFirebase.getInstance().getLoggedUser();
            String address = "";
            if (!StringUtil.isNullOrEmpty(user.getCountry())) {
                address = user.getCountry();
            }
            if (!StringUtil.isNullOrEmpty(user.getCity())) {
                address = user.getCity() + (StringUtil.isNullOrEmpty(address) ? "" : ",\n" + user.getCountry());
            }
            tvChangeLocation.setVisibility(View.GONE);
            tvLocation.setVisibility(View.VISIBLE);
            // With a stored location but neither city nor country, the method calls itself with
            // null. That falls to the else branch and swaps back to the prompt, undoing the
            // visibility set just above.
            if (StringUtil.isNullOrEmpty(address)) {
                showLocation(null);
            }
            else {
                tvLocation.setText(address);
            }
        }
        else {
            tvChangeLocation.setVisibility(View.VISIBLE);
            tvLocation.setVisibility(View.GONE);
            tvChangeLocation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getLocation();
                }
            });
        }
    }

    /**
     * The checked item is gender minus 1: 1 checks Male, 2 checks Female, and an unset 0 passes
     * -1, which leaves nothing checked.
     */
    private void changeGender() {
        final CharSequence[] items = {"Male", "Female"};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Gender");
        builder.setSingleChoiceItems(items, NearbyFirebase.getInstance().getLoggedUser().getGender() - 1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // Index 0 stores 1 (Male) and index 1 stores 2 (Female). The local user and the
                // view change before the server call, and its listener does nothing on either
                // outcome.
                NearbyFirebase.getInstance().getLoggedUser().setGender(item + 1);
                HashMap<String, Object> info = new HashMap<String, Object>();
                info.put("gender", NearbyFirebase.getInstance().getLoggedUser().getGender());
                showGender(NearbyFirebase.getInstance().getLoggedUser().getGender());
                NearbyFirebase.getInstance().updateInfoByField(info, new OnUpdateInfoListener() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onFailed() {

                    }
                });
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();

        // From here on, tapping the shown gender label reopens this dialog as well.
        tvGender.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeGender();
            }
        });
    }

    /**
     * These are only defaults; changeDOB overwrites all three from the stored birthday before any
     * picker opens.
     */
    private int mYear = 1991;
    private int mMonth = 0;
    private int mDay = 1;
    private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            mYear = year;
            mMonth = monthOfYear;
            mDay = dayOfMonth;
            final Calendar calendar = Calendar.getInstance();
            // Month is zero-based, so picking 15 March 1991 gives set(1991, 2, 15, 1, 1, 0), which
            // is 01:01:00 local time that day. The same millisecond value goes to the user, the
            // view and the "birthday" field.
            calendar.set(year, monthOfYear, mDay, 1, 1, 0);
            NearbyFirebase.getInstance().getLoggedUser().setBirthday(calendar.getTimeInMillis());
            showDOB(calendar.getTimeInMillis());

            HashMap<String, Object> info = new HashMap<String, Object>();
            info.put("birthday", calendar.getTimeInMillis());
            NearbyFirebase.getInstance().updateInfoByField(info, new OnUpdateInfoListener() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onFailed() {

                }
            });
        }
    };

    private void changeDOB() {
        final Calendar c = Calendar.getInstance();
        // With an unset birthday of 0, the picker opens on the date of epoch millisecond 0 in the
        // device time zone.
        c.setTimeInMillis(NearbyFirebase.getInstance().getLoggedUser().getBirthday());
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);

        new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay).show();

        // Once a date is shown, tapping it reopens the picker.
        tvDOB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeDOB();
            }
        });
    }

    /**
     * There are three outcomes. Without permission it only requests it, and
     * onRequestPermissionsResult calls back here once both permissions are granted. With location
     * services off it offers the system location settings and stops. Otherwise it asks for one
     * fix.
     */
    private void getLocation() {
        if (!PermissionUtils.isLocationPermissionGranted(this)) {
            PermissionUtils.requestLocationPermission(this);
        }
        else if (!LocationUtil.isLocationTurnedOn(this)) {
            final AlertDialog dialog = new AlertDialog.Builder(this)
                    .setMessage("You are currently turned off location settings. Please turn it on to allow Nearby to get your location")
                    .setPositiveButton("Turn On", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent myIntent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS );
                            startActivity(myIntent);
                        }
                    })
                    .setNegativeButton(getString(android.R.string.no), null)
                    .create();
            // Buttons exist only once the dialog is shown, so the negative button is recolored in
            // the show listener.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                            .setTextColor(getResources().getColor(R.color.text_color_gray));
                }
            });
            dialog.show();
        }
        else {
            //find current location
            tvChangeLocation.setText("getting location...");
            // Cleared so that the timeout below sees null unless this attempt delivers a fix.
            location = null;
            SmartLocation.with(this).location()
                    .oneFix()
                    .start(new OnLocationUpdatedListener() {
                        @Override
                        public void onLocationUpdated(Location newLocation) {
                            location = newLocation;

                            if (location != null) {
                                // Reverse geocoding runs in the background and reports through
                                // showAddress, passing the first match or null when none is found.
                                SmartLocation.with(ActivityUpdateProfile.this)
                                        .geocoding()
                                        .reverse(location, new OnReverseGeocodingListener() {
                                            @Override
                                            public void onAddressResolved(Location location, List<Address> list) {
                                                if (list != null && list.size() > 0) {
                                                    showAddress(list.get(0));
                                                }
                                                else {
                                                    showAddress(null);
                                                }
                                            }
                                        });

                                User user = NearbyFirebase.getInstance().getLoggedUser();
                                if (user != null) {
                                    // The key joins the id, the gender code and the birth year
                                    // with hyphens; for example, id abc, gender 2 and a 1991
                                    // birthday give "abc-2-1991". Key and coordinates are stored
                                    // before updateCurrentLocation is called, without waiting for
                                    // the geocoding above.
                                    String key = user.getUniqueId() + "-" + user.getGender() + "-" + DateTimeUtil.getYearOfBirth(user.getBirthday());
                                    LocationUtil.setLocationKey(key);
                                    LocationUtil.setCurrentLocation(new GeoLocation(location.getLatitude(), location.getLongitude()));
                                    NearbyFirebase.getInstance().updateCurrentLocation();
                                }
                            }
                        }
                    });

            // Give up waiting for a fix after 5 seconds
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // This only reports failure; a fix that arrives after the timeout is still
                    // handled by the callback above.
                    if (location == null) {
                        showAddress(null);
                    }
                }
            }, 5000);
        }
    }

    /**
     * Copies locality, country name, country code and "lat,lng" from the address onto the
     * logged-in user, redraws the location row, then sends the same four fields. The coordinates
     * come from the geocoded address, not the raw fix. A null address only changes the prompt text
     * and leaves the user's fields untouched.
     */
    private void showAddress(Address address) {
        if (address != null) {
            NearbyFirebase.getInstance().getLoggedUser().setCity(address.getLocality());
            NearbyFirebase.getInstance().getLoggedUser().setCountry(address.getCountryName());
            NearbyFirebase.getInstance().getLoggedUser().setCountryCode(address.getCountryCode());
            NearbyFirebase.getInstance().getLoggedUser().setLastLocation(address.getLatitude() + "," + address.getLongitude());

            // Any non-empty string marks the location as set here; the row text itself is built
            // from the city and country just stored.
            showLocation(address.getLatitude() + "," + address.getLongitude());

            HashMap<String, Object> info = new HashMap<String, Object>();
            info.put("city", address.getLocality());
            info.put("country", address.getCountryName());
            info.put("countryCode", address.getCountryCode());
            info.put("lastLocation", address.getLatitude() + "," + address.getLongitude());
            NearbyFirebase.getInstance().updateInfoByField(info, new OnUpdateInfoListener() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onFailed() {

                }
            });
        }
        else {
            tvChangeLocation.setText("Can not get location");
        }
    }

    /**
     * When the Facebook app is installed, it builds a deep link: the facewebmodal form wrapping
     * the web profile URL at or above that version code, or the page form below it. getPackageInfo
     * throws when the package is absent, and the catch then falls back to the plain web profile
     * URL.
     */
    public void openFacebookProfile(String id) {
        Intent intent;

        try {
            String url;
            if (this.getPackageManager().getPackageInfo("com.facebook.katana", 0).versionCode >= 3002850) {
                //newer versions of fb app
                url = "fb://facewebmodal/f?href=https://www.facebook.com/" + id;
            }
            else {
                //older versions of fb app
                url = "fb://page/" + id;
            }
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        }
        catch (Exception e) {
            //normal web url
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/" + id));
        }

        startActivity(intent);
    }
}
