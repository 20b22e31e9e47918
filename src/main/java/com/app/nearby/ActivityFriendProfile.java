/*
 * Shows a read-only profile of another user, looked up by the "uniqueId" intent extra, reusing the
 * own-profile layout with its edit controls hidden. onCreate finds the views, checks the id and
 * the user lookup, and closes the screen with a toast when either fails. Otherwise it attaches
 * click handlers and calls bindData, which fills the images and name and then hands the remaining
 * fields to showGender, showDOB and showLocation. Tapping the avatar or cover opens the image
 * viewer with that URL, and the button opens the user's Facebook page through openFacebookProfile.
 */
package com.app.nearby;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.app.nearby.util.DateTimeUtil;
import com.app.nearby.util.LocationUtil;
import com.app.nearby.util.UserInfoUtil;
import com.bumptech.glide.Glide;
import com.firebase.geofire.GeoLocation;

public class ActivityFriendProfile extends AppCompatActivity {
    ImageView ivAvatar, ivCover;
    TextView tvName, tvGender, tvDOB, tvLocation;
    TextView tvChangeGender, tvChangeDOB, tvChangeLocation;
    Button btnGetInfoFromFacebook;

    /**
     * Set once in onCreate; bindData and every click handler read from it, so it must be assigned
     * before bindData runs.
     */
    User currentUser;
    GeoLocation location;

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

        // The location refresh control belongs to the own-profile layout and is not used when
        // viewing someone else; showLocation hides it again.
        tvChangeLocation.setVisibility(View.GONE);

        Bundle extras = getIntent().getExtras();
        String uniqueId = extras.getString("uniqueId");
        String loc = extras.getString("location");
        // The "location" extra is a "lat,lng" string built by the list screen; it is omitted for
        // random users, so loc can be null and is passed on as is.
        location = LocationUtil.getCurrentLocationFromLastLocation(loc);

        // Placeholder text that showLocation replaces once bindData runs.
        tvLocation.setText("loading...");

        // finish() does not return from onCreate, so the else branch is what keeps the rest of
        // setup from running on a missing id.
        if (StringUtil.isNullOrEmpty(uniqueId)) {
            Toast.makeText(this, "Can not view profile. Please try again", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            // The lookup returns synchronously; a null result gets the same toast and finish as a
            // missing id.
            currentUser = UserInfoUtil.getUserInfo(uniqueId);

            if (currentUser == null) {
                Toast.makeText(this, "Can not view profile. Please try again", Toast.LENGTH_SHORT).show();
                finish();
            } else {
                ivAvatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (currentUser != null && !StringUtil.isNullOrEmpty(currentUser.getAvatarUrl())) {
                            Intent intent = new Intent(ActivityFriendProfile.this, ActivityViewImage.class);
                            intent.putExtra("url", currentUser.getAvatarUrl());
                            startActivity(intent);
                        }
                    }
                });

                ivCover.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (currentUser != null && !StringUtil.isNullOrEmpty(currentUser.getCoverUrl())) {
                            Intent intent = new Intent(ActivityFriendProfile.this, ActivityViewImage.class);
                            intent.putExtra("url", currentUser.getCoverUrl());
                            startActivity(intent);
                        }
                    }
                });

                // The layout's update button is relabelled and repurposed to open this user's
                // Facebook page.
                btnGetInfoFromFacebook.setText("VIEW FACEBOOK PROFILE");
                btnGetInfoFromFacebook.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Without a social id no profile URL can be built, so a toast is shown
                        // instead of calling openFacebookProfile.
                        if (StringUtil.isNullOrEmpty(currentUser.getSocialId())) {
                            Toast.makeText(ActivityFriendProfile.this, "Can not open Facebook profile", Toast.LENGTH_SHORT).show();
                        } else {
                            openFacebookProfile(currentUser.getSocialId());
                        }
                    }
                });

                if (currentUser == null) {
                    finish();
                } else {
                    bindData();
                }
            }


        }
    }

    private void bindData() {
        if (!StringUtil.isNullOrEmpty(currentUser.getAvatarUrl())) {
            Glide.with(this).load(currentUser.getAvatarUrl()).centerCrop().into(ivAvatar);
        }

        if (!StringUtil.isNullOrEmpty(currentUser.getCoverUrl())) {
            Glide.with(this).load(currentUser.getCoverUrl()).centerCrop().into(ivCover);
        }

        tvName.setText(currentUser.getName());


        showGender(currentUser.getGender());
        showDOB(currentUser.getBirthday());
        showLocation();
    }

    /**
     * Gender codes below 1 show "unknown", 1 shows "Male", and any other value, such as 2, shows
     * "Female"; the change control is hidden in every case.
     */
    private void showGender(int gender) {
        if (gender < 1) {
            tvGender.setText("unknown");
            tvGender.setVisibility(View.VISIBLE);
            tvChangeGender.setVisibility(View.GONE);
        } else {
            tvGender.setText(gender == 1 ? "Male" : "Female");
            tvGender.setVisibility(View.VISIBLE);
            tvChangeGender.setVisibility(View.GONE);
        }
    }

    /**
     * A birthday of 0 means none is stored and shows "unknown"; any other value is formatted by
     * DateTimeUtil from the user's birthday, which is the same value bindData passes in.
     */
    private void showDOB(long dob) {
        if (dob != 0) {
            tvDOB.setText(DateTimeUtil.getBirthdayInString(currentUser.getBirthday()));
            tvDOB.setVisibility(View.VISIBLE);
            tvChangeDOB.setVisibility(View.GONE);
        } else {
            tvDOB.setText("unknown");
            tvDOB.setVisibility(View.VISIBLE);
            tvChangeDOB.setVisibility(View.GONE);
        }
    }

    /**
     * Builds "City,\nCountry" when both are set, the city alone or the country alone when only one
     * is, and "unknown" when neither is; for example city "Lyon" and country "France" give
     * "Lyon,\nFrance".
     */
    private void showLocation() {
        String address = "";
        if (!StringUtil.isNullOrEmpty(currentUser.getCountry())) {
            address = currentUser.getCountry();
        }

        if (!StringUtil.isNullOrEmpty(currentUser.getCity())) {
            address = currentUser.getCity() + (StringUtil.isNullOrEmpty(address) ? "" : ",\n" + currentUser.getCountry());
        }

        tvChangeLocation.setVisibility(View.GONE);
        tvLocation.setVisibility(View.VISIBLE);

        if (StringUtil.isNullOrEmpty(address)) {
            tvLocation.setText("unknown");
        } else {
            tvLocation.setText(address);
        }
    }

    public void openFacebookProfile(String id) {
        Intent intent;
        try {
            String uri = null;
            int versionCode = getPackageManager().getPackageInfo("com.facebook.katana", 0).versionCode;
            if (versionCode >= 3002850) {
                uri = "fb://facewebmodal/f?href=https://www.facebook.com/" + id;
            } else {
                uri = "fb://page/" + id;
            }
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        } catch (Exception e) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/" + id));
        }
        startActivity(intent);
    }

}
