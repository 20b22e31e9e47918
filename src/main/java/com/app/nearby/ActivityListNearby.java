/*
 * Lists users near the signed-in user, pulls further pages as the list is scrolled to its end, and
 * offers random users instead when no location or no nearby user is found. fetchListNearby drives
 * each search: getCurrentLocation checks permission and location settings, waits up to five
 * seconds for a single fix and reports through OnGetLocationListener. A fresh fix or a stored last
 * location leads to findNearByFriends; with neither it goes to findRandomFriends. A fresh fix is
 * also reverse-geocoded to update the user's city and country in Firebase, and stored with a
 * location key. Found users accumulate in lstUsers with keys preventing repeats, and tapping a row
 * opens ActivityFriendProfile and may show an interstitial ad.
 */
package com.app.nearby;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.app.nearby.listener.OnFindingNearByFriendListener;
import com.app.nearby.listener.OnFindingRandomFriendListener;
import com.app.nearby.listener.OnGetLocationListener;
import com.app.nearby.listener.OnUpdateInfoListener;
import com.app.nearby.util.AdsUtil;
import com.app.nearby.util.DateTimeUtil;
import com.app.nearby.util.LocationUtil;
import com.app.nearby.util.PermissionUtils;
import com.facebook.login.LoginManager;
import com.firebase.geofire.GeoLocation;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.auth.FirebaseAuth;

import io.nlopez.smartlocation.OnLocationUpdatedListener;
import io.nlopez.smartlocation.OnReverseGeocodingListener;
import io.nlopez.smartlocation.SmartLocation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ActivityListNearby extends AppCompatActivity {
    View layoutFinding;
    NearbyFriendsAdapter mAdapter;
    ListView lvNearbyFriends;
    ProgressDialog progressDialog;
    GeoLocation location = null;
    InterstitialAd mInterstitialAd;

    /**
     * These three hold the latest values from onScroll so that onScrollStateChanged can tell
     * whether the last row is on screen.
     */
    private int visibleItemCount;
    private int totalItemCount;
    private int firstVisibleItem;

    /**
     * Keys of users already added across all pages; findNearByFriends skips any key found here, so
     * a later page cannot repeat a row.
     */
    List<String> keys;
    /**
     * Page number passed to findNearByFriends; starts at 1 and is incremented each time the list
     * is scrolled to its end.
     */
    int times = 1;
    /**
     * True while nearby results are shown; set false once the user accepts random users, which
     * stops scroll-driven paging.
     */
    boolean isFindNearby = true;

    /**
     * Every nearby user shown so far; each page is appended and the whole list is handed to the
     * adapter.
     */
    List<NearByUser> lstUsers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_nearby);

        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = AdsUtil.getInteAdRequest();
        mAdView.loadAd(adRequest);

        layoutFinding = findViewById(R.id.layoutFinding);
        lvNearbyFriends = findViewById(R.id.lvNearbyFriends);
        mAdapter = new NearbyFriendsAdapter(this);
        lvNearbyFriends.setAdapter(mAdapter);

        // The list stays hidden behind the finding layout until findNearByFriends or
        // findRandomFriends has something to show.
        lvNearbyFriends.setVisibility(View.GONE);
        layoutFinding.setVisibility(View.VISIBLE);
        isFindNearby = true;

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        mInterstitialAd.loadAd(AdsUtil.getInteAdRequest());
        // A closed interstitial cannot be shown again, so the next one is requested straight away
        // to be ready for a later tap.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                mInterstitialAd.loadAd(AdsUtil.getInteAdRequest());
            }
        });

        lvNearbyFriends.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                if (isFindNearby) {
                    // For example 10 rows above the screen plus 5 visible gives 15, which equals a
                    // total of 15 rows, so the last row is visible; waiting for SCROLL_STATE_IDLE
                    // means one fling triggers only one fetch.
                    final int lastItem = firstVisibleItem + visibleItemCount;
                    if (lastItem == totalItemCount) {
                        if (scrollState == SCROLL_STATE_IDLE) {
                            // times is incremented first so the request asks for the next page;
                            // each page fetch also reruns the whole location step.
                            times++;
                            fetchListNearby();
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                ActivityListNearby.this.firstVisibleItem = firstVisibleItem;
                ActivityListNearby.this.visibleItemCount = visibleItemCount;
                ActivityListNearby.this.totalItemCount = totalItemCount;
            }
        });
        lvNearbyFriends.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                NearByUser user = mAdapter.getItem(position);

                Intent intent = new Intent(ActivityListNearby.this, ActivityFriendProfile.class);
                intent.putExtra("uniqueId", user.getUniqueId());
                // Random users carry a null location, so their profile intent has no "location"
                // extra.
                if (user.getLocation() != null) {
                    intent.putExtra("location", user.getLocation().latitude + "," + user.getLocation().longitude);
                }
                startActivity(intent);
                AdsUtil.discardFriends();
                // The interstitial appears only when AdsUtil's condition holds and an ad has
                // finished loading; otherwise the profile opens on its own.
                if (AdsUtil.enoughConditionToShowAd() && mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                }
            }
        });



        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Getting nearby friends...");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);

        lstUsers = new ArrayList<>();
        keys = new ArrayList<>();

        // Starts the first search and, separately, a profile refresh from Facebook.
        fetchListNearby();
        fetchAndUpdateInfo();
    }

    @Override
    protected void onDestroy() {
        // Ends any location request still waiting so its callback does not run against this
        // finished activity.
        SmartLocation.with(this).location().stop();
        super.onDestroy();
    }

    private void fetchAndUpdateInfo() {
        // Both callbacks are empty, so the refresh's outcome never affects this screen.
        NearbyFirebase.getInstance().updateInfoByFacebookInfo(new OnUpdateInfoListener() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onFailed() {

            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_activity_find_near_by, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_my_profile) {
            startActivity(new Intent(ActivityListNearby.this, ActivityMyProfile.class));
        } else if (item.getItemId() == R.id.menu_about) {
            showAboutDialog();
        } else if (item.getItemId() == R.id.menu_logout) {
            // Signs out of both Facebook and Firebase before returning to the splash screen;
            // finish() keeps the back button from returning here, and any exception leaves the
            // user on this screen with a toast.
            try {
                LoginManager.getInstance().logOut();
                FirebaseAuth.getInstance().signOut();
                startActivity(new Intent(this, ActivitySplash.class));
                finish();
            } catch (Exception e) {
                Toast.makeText(this, "Something went wrong. Please try again.", Toast.LENGTH_SHORT).show();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    private void showAboutDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(ActivityListNearby.this)
                .setTitle("Nearby")
                .setMessage("Nearby is an simple application help you find Facebook friends nearby you. " +
                        "All information here based on your Facebook profile information. " +
                        "\n\nPlease send us your feedback to help Nearby more helpful. Thank you!")
                .setPositiveButton("Send Feedback", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
                        // The market URI needs a store app; when none handles it,
                        // ActivityNotFoundException leads to the web store URL for the same
                        // package.
                        Uri uri = Uri.parse("market://details?id=" + appPackageName);
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                        // To count with Play market backstack, After pressing back button,
                        // to taken back to our application, we need to add following flags to intent.
                        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                        try {
                            startActivity(goToMarket);
                        } catch (ActivityNotFoundException e) {
                            startActivity(new Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                        }
                    }
                })
                .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                })
                .create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface arg0) {
                // getButton only returns a button once the dialog is shown, which is why the gray
                // text colour is applied in onShow.
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.text_color_gray));
            }
        });
        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The location request is the only one handled here. Both entries must be granted to retry
        // the search; otherwise an explanation dialog is shown.
        if (requestCode == PermissionUtils.REQUEST_PERMISSION_LOCATION) {
            // Granting both reruns fetchListNearby, which checks permission again before locating.
            if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                    grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                // permission was granted.
                fetchListNearby();
            } else {
                // Permission Denied
                PermissionUtils.showDialogExplainPermission(this, PermissionUtils.REQUEST_PERMISSION_LOCATION);
            }
        }
    }

    private void fetchListNearby() {
        getCurrentLocation(new OnGetLocationListener() {
            @Override
            public void onCompleted(boolean success) {
                QLog.printLogD("getCurrentLocation, success = " + success);
                if (success) {
                    // Stored so findRandomFriends can read it through
                    // LocationUtil.getCurrentLocation when choosing its message.
                    LocationUtil.setCurrentLocation(location);
                    findNearByFriends();
                } else {
                    // Falls back to the location saved earlier on the device; only when that is
                    // also null are random users offered.
                    location = LocationUtil.getCurrentLocationFromLastLocation();
                    if (location != null) {
                        QLog.printLogD("getCurrentLocationFromLastLocation, OK");
                        LocationUtil.setCurrentLocation(location);
                        findNearByFriends();
                    } else {
                        findRandomFriends();
                    }
                }
            }
        });
    }

    private void getCurrentLocation(final OnGetLocationListener listener) {
        // Without permission the request is made and nothing else happens;
        // onRequestPermissionsResult restarts the search when it is granted.
        if (!PermissionUtils.isLocationPermissionGranted(this)) {
            PermissionUtils.requestLocationPermission(this);
        } else if (!LocationUtil.isLocationTurnedOn(this)) {

            // With location turned off only this dialog is shown; the search is not resumed after
            // returning from Settings.
            final AlertDialog dialog = new AlertDialog.Builder(this).setMessage("You are currently turned off location settings. " +
                    "Please turn it on to allow Nearby to get your location")
                    .setPositiveButton("Turn On", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Intent myIntent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS );
                            startActivity(myIntent);
                        }
                    })
                    .setNegativeButton(getString(android.R.string.no), null)
                    .create();
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface arg0) {
                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.text_color_gray));
                }
            });
            dialog.show();
        } else {
            // oneFix asks for a single update, so this listener runs at most once per request.
            SmartLocation.with(this).location()
                    .oneFix()
                    .start(new OnLocationUpdatedListener() {
                        @Override
                        public void onLocationUpdated(Location _location) {
                            if (_location != null) {
                                // Assigning location before onCompleted makes the timeout below
                                // see a non-null value and skip its failure report.
                                location = new GeoLocation(_location.getLatitude(), _location.getLongitude());
                                listener.onCompleted(true);
                                // Reverse geocoding runs after the listener has already reported
                                // success, so the search does not wait on the address lookup.
                                SmartLocation.with(ActivityListNearby.this).geocoding().reverse(_location, new OnReverseGeocodingListener() {
                                    @Override
                                    public void onAddressResolved(Location location, List<Address> list) {
                                        // Only the first address is used; a null or empty list
                                        // leaves the profile unchanged.
                                        if (list != null && list.size() > 0) {
                                            Address address = list.get(0);
                                            if (address != null) {
                                                // The in-memory logged user and the stored record
                                                // get the same four fields; lastLocation is the
                                                // address's "lat,lng", for example "48.85,2.35".
                                                NearbyFirebase.getInstance().getLoggedUser().setCity(address.getLocality());
                                                NearbyFirebase.getInstance().getLoggedUser().setCountry(address.getCountryName());
                                                NearbyFirebase.getInstance().getLoggedUser().setCountryCode(address.getCountryCode());
                                                NearbyFirebase.getInstance().getLoggedUser().setLastLocation(address.getLatitude() + "," + address.getLongitude());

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
                                            }
                                        }
                                    }
                                });
                                // save location to device
                                User user = NearbyFirebase.getInstance().getLoggedUser();
                                if (user != null) {
                                    // Key is uniqueId-gender-yearOfBirth, for example "abc-1-1990"
                                    // for id "abc", gender 1 and a 1990 birthday.
                                    String key = user.getUniqueId() + "-" + user.getGender() + "-" + DateTimeUtil.getYearOfBirth(user.getBirthday());
                                    LocationUtil.setLocationKey(key);
                                    // Uses the location field set above from this fix, not the
                                    // geocoding callback's parameter.
                                    LocationUtil.setCurrentLocation(new GeoLocation(location.latitude, location.longitude));
                                    NearbyFirebase.getInstance().updateCurrentLocation();
                                }
                            }
                        }
                    });

            // fall back if no location fix arrives within 5 seconds
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Only reports failure if no fix has arrived within 5000 ms, and ends the
                    // request so that a late fix does not report again.
                    if (location == null) {
                        SmartLocation.with(ActivityListNearby.this).location().stop();
                        listener.onCompleted(false);
                    }
                }
            }, 5000);
        }
    }

    private void findNearByFriends() {
        QLog.printLogD("findNearByFriends");

        // Per-page buffer; it is merged into lstUsers only in onFinished so a page arrives in one
        // adapter update.
        final List<NearByUser> _users = new ArrayList<>();

        NearbyFirebase.getInstance().findNearByFriends(times, new OnFindingNearByFriendListener() {
            @Override
            public void onFoundNewFriend(String key, NearByUser user) {
                // Skips null users, keys already seen and the signed-in user's own entry; this
                // needs getLoggedUser to be non-null while results arrive.
                if (keys.contains(key) == false) {
                    if (user != null) {
                        if (!user.getUniqueId().equals(NearbyFirebase.getInstance().getLoggedUser().getUniqueId())) {
                            keys.add(key);
                            _users.add(user);
                        }
                    }
                }
            }

            @Override
            public void onFinished() {
                QLog.printLogD("findNearByFriends - FINISHED, founded = " + _users.size());

                // An empty first page with nothing shown yet leads to the random offer; an empty
                // later page leaves the list as it is, and reaching the end again asks for the
                // next page.
                if (lstUsers.size() == 0 && _users.size() == 0) {
                    findRandomFriends();
                } else {
                    if (_users.size() > 0) {
                        lstUsers.addAll(_users);
                        mAdapter.setData(lstUsers);
                        mAdapter.notifyDataSetChanged();
                    }

                    // Views switch only when there is at least one user to show.
                    if (lstUsers.size() > 0) {
                        lvNearbyFriends.setVisibility(View.VISIBLE);
                        layoutFinding.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onError() {
                // An error ends the search with what was found, as onFinished does.
                onFinished();
            }
        });
    }

    private void showDialogCanNotFindNearby() {
    }

    /**
     * The message depends on whether LocationUtil holds a current location: null means the
     * location step failed, otherwise nobody was found nearby. VIEW switches to random users and
     * No closes the screen.
     */
    private void findRandomFriends() {
        String message;

        if (LocationUtil.getCurrentLocation() == null) {
            message = "We can not get your current location. Please check again. " +
                    "\n\nWe are going to show you random users around the world. Do you want to view?";
        } else {
            message = "No friend nearby. Please try later. " +
                    "\n\nWe are going to show you random users around the world. Do you want to view?";
        }

        final AlertDialog dialog = new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton("VIEW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        QLog.printLogD("findRandomFriends");
                        // Cleared before the request so scrolling no longer fetches nearby pages
                        // into the random list.
                        isFindNearby = false;
                        NearbyFirebase.getInstance().findRandomFriend(new OnFindingRandomFriendListener() {
                            @Override
                            public void onFoundNewFriend(String key, User user) {
                                // Random users are wrapped as NearByUser with fixed gender 1, year
                                // of birth 1970 and no location, so the row click sends only the
                                // unique id.
                                NearByUser _user = new NearByUser();
                                _user.setUniqueId(user.getUniqueId());
                                _user.setGender(1);
                                _user.setYob(1970);
                                _user.setLocation(null);
                                // Added to the adapter one by one as they arrive, bypassing
                                // lstUsers and keys.
                                mAdapter.addData(_user);

                                lvNearbyFriends.setVisibility(View.VISIBLE);
                                layoutFinding.setVisibility(View.GONE);
                            }

                            @Override
                            public void onNoFriends() {

                            }

                            @Override
                            public void onError() {

                            }
                        });

                    }
                })
                .setNegativeButton(this.getString(android.R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining random users closes the whole screen.
                        finish();
                    }
                })
                .create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface arg0) {
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.text_color_gray));
            }
        });
        dialog.show();

    }


}
