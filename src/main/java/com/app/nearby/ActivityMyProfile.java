/*
 * Shows the logged-in user's profile (avatar, cover, name, gender, birthday and location) from the
 * user object held by NearbyFirebase, and lets the user fill in gender, birthday and location when
 * they are unset. Each show method switches between a value label and a "click to change" label.
 * Each edit flow (changeGender, the date-set listener, showAddress) first updates the in-memory
 * user, then redraws through the matching show method, then sends only the changed fields to
 * updateInfoByField. Location needs the permission, then location settings turned on, then one
 * SmartLocation fix that is reverse-geocoded, with a five-second timeout that shows a failure
 * message.
 */
package com.app.nearby;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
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
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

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

public class ActivityMyProfile extends AppCompatActivity {
    ImageView ivAvatar, ivCover;
    TextView tvName, tvGender, tvDOB, tvLocation;
    TextView tvChangeGender, tvChangeDOB, tvChangeLocation;
    Button btnGetInfoFromFacebook;
    ProgressDialog dialog;
    /**
     * Written by the one-shot fix callback and read by the timeout runnable in getLocation; null
     * means no fix has arrived for the current attempt.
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
        dialog = new ProgressDialog(this);
        dialog.setMessage("Loading info from Facebook...");
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        ivAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The user and URL are re-read on each tap, so an image set after the screen
                // opened is still viewable; with no URL the tap does nothing.
                if (NearbyFirebase.getInstance().getLoggedUser() != null &&
                        !StringUtil.isNullOrEmpty(NearbyFirebase.getInstance().getLoggedUser().getAvatarUrl())) {
                    Intent intent = new Intent(ActivityMyProfile.this, ActivityViewImage.class);
                    intent.putExtra("url", NearbyFirebase.getInstance().getLoggedUser().getAvatarUrl());
                    startActivity(intent);
                }
            }
        });

        ivCover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (NearbyFirebase.getInstance().getLoggedUser() != null &&
                        !StringUtil.isNullOrEmpty(NearbyFirebase.getInstance().getLoggedUser().getCoverUrl())) {
                    Intent intent = new Intent(ActivityMyProfile.this, ActivityViewImage.class);
                    intent.putExtra("url", NearbyFirebase.getInstance().getLoggedUser().getCoverUrl());
                    startActivity(intent);
                }
            }
        });

        btnGetInfoFromFacebook.setVisibility(View.GONE);

        bindData();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The location request code is the one passed to showDialogExplainPermission below. Only
        // results for that code are handled.
        if (requestCode == PermissionUtils.REQUEST_PERMISSION_LOCATION) {
            // Both location permissions must be granted in the order requested; any denial, or an
            // empty result array from an interrupted request, shows the explanation dialog
            // instead.
            if (grantResults.length == 2
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                    grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                getLocation();
            } else {
                PermissionUtils.showDialogExplainPermission(this, PermissionUtils.REQUEST_PERMISSION_LOCATION);
            }
        }
    }

    /**
     * With no logged user nothing is bound and the layout keeps its defaults; the avatar shows a
     * placeholder while loading, the cover has none.
     */
    private void bindData() {
        User user = NearbyFirebase.getInstance().getLoggedUser();
        if (user != null) {
            if (!StringUtil.isNullOrEmpty(user.getAvatarUrl())) {
                Glide.with(this)
                        .load(user.getAvatarUrl())
                        .centerCrop()
                        .placeholder(R.drawable.default_avatar_square)
                        .into(ivAvatar);
            }

            if (!StringUtil.isNullOrEmpty(user.getCoverUrl())) {
                Glide.with(this)
                        .load(user.getCoverUrl())
                        .centerCrop()
                        .into(ivCover);
            }

            tvName.setText(user.getName());
            showGender(user.getGender());
            showDOB(user.getBirthday());
            showLocation(user.getLastLocation());
        }
    }

    /**
     * Gender codes: below 1 means unset and shows the prompt, 1 is "Male", and any other value is
     * "Female", so 2 gives "Female".
     */
    private void showGender(int gender) {
        if (gender < 1) {
            tvGender.setVisibility(View.GONE);
            tvChangeGender.setVisibility(View.VISIBLE);
            tvChangeGender.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    changeGender();
                }
            });
        } else {
            tvGender.setText(gender == 1 ? "Male" : "Female");
            tvGender.setVisibility(View.VISIBLE);
            tvChangeGender.setVisibility(View.GONE);
        }
    }

    /**
     * The birthday is epoch milliseconds; zero or negative counts as unset. The text is formatted
     * from the stored birthday of the logged user.
     */
    private void showDOB(long dob) {
        if (dob > 0) {
            tvDOB.setText(DateTimeUtil.getBirthdayInString(NearbyFirebase.getInstance().getLoggedUser().getBirthday()));
            tvDOB.setVisibility(View.VISIBLE);
            tvChangeDOB.setVisibility(View.GONE);
        } else {
            tvDOB.setVisibility(View.GONE);
            tvChangeDOB.setVisibility(View.VISIBLE);
            tvChangeDOB.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    changeDOB();
                }
            });
        }
    }

    /**
     * The lastLocation string only decides whether a location is known; the text is built from
     * city and country. City C and country K give "C,\nK", only K gives "K", only C gives "C".
     */
    private void showLocation(String lastLocation) {
        if (!StringUtil.isNullOrEmpty(lastLocation)) {
            User user = NearbyFirebase.getInstance().getLoggedUser();
            String address = "";
            if (!StringUtil.isNullOrEmpty(user.getCountry())) {
                address = user.getCountry();
            }
            if (!StringUtil.isNullOrEmpty(user.getCity()))
                address = user.getCity() + (StringUtil.isNullOrEmpty(address) ? "" : ",\n" + user.getCountry());

            tvChangeLocation.setVisibility(View.GONE);
            tvLocation.setVisibility(View.VISIBLE);
            // When both city and country are empty, the call recurses with null, which takes the
            // prompt branch, so it goes one level deep only.
            if (StringUtil.isNullOrEmpty(address)) {
                showLocation(null);
            } else {
                tvLocation.setText(address);
            }
        } else {
            tvChangeLocation.setVisibility(View.VISIBLE);
            tvLocation.setVisibility(View.GONE);
            tvChangeLocation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getLocation();
                }
            });
        }
    }

    /**
     * The preselected index is gender minus 1: gender 1 checks "Male", 2 checks "Female", and an
     * unset 0 gives -1, which leaves no item checked.
     */
    private void changeGender() {
        final CharSequence[] items = {"Male", "Female"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Gender");
        builder.setSingleChoiceItems(items,
                NearbyFirebase.getInstance().getLoggedUser().getGender() - 1,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        // Stores item plus 1 so index 0 maps back to code 1 and index 1 to code 2,
                        // matching showGender.
                        NearbyFirebase.getInstance().getLoggedUser().setGender(item + 1);
                        HashMap<String, Object> info = new HashMap<>();
                        info.put("gender", NearbyFirebase.getInstance().getLoggedUser().getGender());
                        showGender(NearbyFirebase.getInstance().getLoggedUser().getGender());
                        // The outcome of the remote write is ignored; the local user and the label
                        // have already changed either way.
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
        Dialog dialog = builder.create();
        dialog.show();

        // Once a gender is set, showGender hides the prompt label, so the value label itself
        // becomes the way to reopen this dialog.
        tvGender.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeGender();
            }
        });
    }

    /**
     * Seeds the picker from the stored birthday; an unset birthday of 0 opens at the epoch date in
     * the device time zone. The result arrives in mDateSetListener.
     */
    private void changeDOB() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(NearbyFirebase.getInstance().getLoggedUser().getBirthday());

        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);
        new DatePickerDialog(ActivityMyProfile.this, mDateSetListener, mYear, mMonth, mDay).show();
        // After a birthday is set, showDOB hides the prompt label, so the value label takes over
        // reopening the picker.
        tvDOB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeDOB();
            }
        });
    }

    /**
     * Runs in three stages: request permission, with the result coming back through
     * onRequestPermissionsResult; check location settings and offer to open them; then take one
     * fix.
     */
    private void getLocation() {
        if (!PermissionUtils.isLocationPermissionGranted(this)) {
            PermissionUtils.requestLocationPermission(this);
        } else {
            if (!LocationUtil.isLocationTurnedOn(this)) {
                final AlertDialog dialog = new AlertDialog.Builder(this)
                        .setMessage("You are currently turned off location settings. Please turn it on to allow Nearby to get your location")
                        .setPositiveButton("Turn On", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(myIntent);
                            }
                        })
                        .setNegativeButton(getString(android.R.string.no), null)
                        .create();
                // The button colour is set in the show listener because the dialog's buttons exist
                // only once it is shown.
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.text_color_gray));
                    }
                });
                dialog.show();
            } else {
                tvChangeLocation.setText("getting location...");
                // Reset so the timeout runnable can tell whether this attempt produced a fix.
                location = null;
                SmartLocation.with(this).location().oneFix().start(new OnLocationUpdatedListener() {
                    @Override
                    public void onLocationUpdated(Location newLocation) {
                        location = newLocation;

                        if (location != null) {
                            SmartLocation.with(ActivityMyProfile.this).geocoding()
                                    .reverse(location, new OnReverseGeocodingListener() {
                                        @Override
                                        public void onAddressResolved(Location location, List<Address> list) {
                                            // Only the first geocoder result is used; a null or
                                            // empty list reports failure through
                                            // showAddress(null).
                                            if (list != null && list.size() > 0) {
                                                showAddress(list.get(0));
                                            } else {
                                                showAddress(null);
                                            }
                                        }
                                    });

                            //update current location
                            User user = NearbyFirebase.getInstance().getLoggedUser();
                            if (user != null) {
                                // Joins unique id, gender and the year from
                                // DateTimeUtil.getYearOfBirth with dashes; id "u1", gender 2 and
                                // year 1991 give "u1-2-1991".
                                String key = user.getUniqueId() + "-" + user.getGender() + "-" +
                                        DateTimeUtil.getYearOfBirth(user.getBirthday());
                                LocationUtil.setLocationKey(key);
                                // The key and coordinates are handed to LocationUtil before
                                // updateCurrentLocation is invoked.
                                LocationUtil.setCurrentLocation(new GeoLocation(location.getLatitude(), location.getLongitude()));
                                NearbyFirebase.getInstance().updateCurrentLocation();
                            }
                        }
                    }
                });

                Handler handler = new Handler();
                // After 5000 ms with no fix the failure text is shown. The fix request is not
                // cancelled, so a late fix still updates the profile.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (location == null) {
                            showAddress(null);
                        }
                    }
                }, 5000);
            }
        }
    }

    /**
     * A null address means failure and only changes the prompt text. Otherwise locality, country
     * name, country code and "lat,lng" are copied to the user, redrawn, and those four fields are
     * persisted.
     */
    private void showAddress(Address address) {
        if (address != null) {
            NearbyFirebase.getInstance().getLoggedUser().setCity(address.getLocality());
            NearbyFirebase.getInstance().getLoggedUser().setCountry(address.getCountryName());
            NearbyFirebase.getInstance().getLoggedUser().setCountryCode(address.getCountryCode());
            // Coordinates come from the geocoded Address, not the raw fix; latitude 21.0 and
            // longitude 105.8 give "21.0,105.8".
            NearbyFirebase.getInstance().getLoggedUser().setLastLocation(address.getLatitude() + "," + address.getLongitude());

            showLocation(address.getLatitude() + "," + address.getLongitude());

            HashMap<String, Object> info = new HashMap<>();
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
        } else {
            tvChangeLocation.setText("Can not get location");
        }
    }

    /**
     * Picker defaults; changeDOB overwrites all three from the stored birthday before each picker
     * opens.
     */
    private int mYear = 1991;
    private int mMonth = 0;
    private int mDay = 1;
    //Gọi khi user set ngày tháng năm sinh
    private DatePickerDialog.OnDateSetListener mDateSetListener =
            new DatePickerDialog.OnDateSetListener() {

                public void onDateSet(DatePicker view, int year,
                                      int monthOfYear, int dayOfMonth) {
                    mYear = year;
                    mMonth = monthOfYear;
                    mDay = dayOfMonth;
                    Calendar calendar = Calendar.getInstance();
                    // The month is zero-based as the picker gives it, and the time is fixed at
                    // 01:01:00 local. Calendar.set leaves the millisecond field at its current
                    // value.
                    calendar.set(year, monthOfYear, dayOfMonth, 1, 1, 0);
                    NearbyFirebase.getInstance().getLoggedUser().setBirthday(calendar.getTimeInMillis());
                    showDOB(calendar.getTimeInMillis());
                    HashMap<String, Object> info = new HashMap<>();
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

    public void openFacebookProfile(String id) {
        Intent intent;
        try {
            getPackageManager()
                    .getPackageInfo("com.facebook.katana", 0); //Checks if FB is even installed.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + id)); //Trys to make intent with FB's URI
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } catch (Exception e) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/" + id)); //catches and opens a url to the desired page
        }
        startActivity(intent);
    }
}
