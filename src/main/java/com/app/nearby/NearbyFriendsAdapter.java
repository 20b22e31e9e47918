/*
 * Backs a list of nearby users that is re-sorted by distance from the current location on every
 * notifyDataSetChanged, including each addData. Each row shows the profile cached in UserInfoUtil;
 * on a cache miss it calls NearbyFirebase.fetchUserInfo, which fills that cache, and binds the
 * result only if the row still shows the same user. Binding fills the name, age with gender
 * styling, distance text and avatar.
 */
package com.app.nearby;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.app.nearby.listener.OnFetchUserInfoListener;
import com.app.nearby.util.LocationUtil;
import com.app.nearby.util.UserInfoUtil;
import com.bumptech.glide.Glide;
import com.firebase.geofire.GeoLocation;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class NearbyFriendsAdapter extends BaseAdapter {
    /**
     * Needed as an Activity for the inflater, the color resources and Glide.
     */
    Activity context;

    private LayoutInflater inflater;
    List<NearByUser> users;
    GeoLocation currentLocation;

    public NearbyFriendsAdapter(Activity context) {
        this.context = context;
        inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The location is captured once it is known (here, or at the first sort after a fix), so
        // sorting does not follow later moves, although the distance text in showData uses the
        // live location.
        currentLocation = LocationUtil.getCurrentLocation();
        users = new ArrayList<>();

    }

    /**
     * Copies the list but neither sorts nor notifies; a later notifyDataSetChanged call does both.
     */
    public void setData(List<NearByUser> _users) {
        users = new ArrayList<>(_users);
    }

    public void addData(NearByUser _users) {
        // Each add re-sorts the whole list, so n additions cost n sorts.
        users.add(_users);
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {

        // Sorting before super makes the redraw read getItem positions in their new order.
        sortByDistance();

        super.notifyDataSetChanged();
    }

    private void sortByDistance(){
        if (currentLocation == null) {
            currentLocation = LocationUtil.getCurrentLocation();
        }

        if (currentLocation!=null){

            Collections.sort(users, new Comparator<NearByUser>() {
                @Override
                public int compare(NearByUser user1, NearByUser user2) {
                    if (user1.getLocation()!=null&&user2.getLocation()!=null){
                        // Difference of the two distances in metres, truncated to int. For
                        // example, 1200.7 and 800.2 give 400, so user1 comes after user2;
                        // distances less than one metre apart compare as equal.
                        return (int) (LocationUtil.getDistanceInMeters(user1.getLocation(),currentLocation)-LocationUtil.getDistanceInMeters(user2.getLocation(),currentLocation));
                    }
                    // Users without a location come after those with one.
                    return (user1.getLocation() == null ? 1 : 0) - (user2.getLocation() == null ? 1 : 0);
                }
            });
        }

    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public NearByUser getItem(int i) {
        return users.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Ids are positions, so they change whenever a sort reorders the list.
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        HomeListMessageViewHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.item_nearby, null);

            holder = new HomeListMessageViewHolder();
            holder.tvName = view.findViewById(R.id.tvName);
            holder.tvAge = view.findViewById(R.id.tvAge);
            holder.tvDistance = view.findViewById(R.id.tvDistance);
            holder.ivAvatar = view.findViewById(R.id.ivAvatar);

            view.setTag(holder);
        } else {
            holder = (HomeListMessageViewHolder) view.getTag();
        }

        final NearByUser user = getItem(position);
        // Records which user this possibly recycled holder now shows; the asynchronous callback
        // compares against it.
        holder.uniqueId = user.getUniqueId();

        // Cache miss: fetch asynchronously and bind when the result arrives, unless the holder has
        // been recycled for another user by then.
        if (UserInfoUtil.getUserInfo(user.getUniqueId())==null){
            final HomeListMessageViewHolder holder2 = holder;

            NearbyFirebase.getInstance().fetchUserInfo(user.getUniqueId(), new OnFetchUserInfoListener() {
                @Override
                public void onCompleted(User _user) {
                    if (_user!=null&&user.getUniqueId().equals(holder2.uniqueId)){
                        showData(holder2,_user,user.getLocation());
                    }
                }
            });
        }else {
            User _user = UserInfoUtil.getUserInfo(user.getUniqueId());
            // A cached profile with no name is not bound, so the row keeps what the reused view
            // showed before.
            if (!StringUtil.isNullOrEmpty(_user.getName())) {
                showData(holder,_user,user.getLocation());
            }
        }

        return view;
    }

    private void showData(HomeListMessageViewHolder holder,User user,GeoLocation location){

        if (!StringUtil.isNullOrEmpty(user.getName())) {
            holder.tvName.setText(user.getName());
        } else {
            holder.tvName.setText("");
        }

        // Age is only the difference of calendar years. A birth year two years before the current
        // one shows 2, even if the birthday has not come yet.
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(user.getBirthday());
        int yob = calendar.get(Calendar.YEAR);
        String age = (currentYear-yob)+"";
        int gender = user.getGender();
        // Only 1 gets male styling; 2 and any other value, including an unset gender, get female
        // styling.
        if (gender==1){
            holder.tvAge.setText(age);
            holder.tvAge.setTextColor(context.getResources().getColor(R.color.text_color_male));
            holder.tvAge.setCompoundDrawablePadding(16);
            holder.tvAge.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_male, 0, 0, 0);

        }else {
            holder.tvAge.setText(age);
            holder.tvAge.setTextColor(context.getResources().getColor(R.color.text_color_female));
            holder.tvAge.setCompoundDrawablePadding(16);
            holder.tvAge.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_female, 0, 0, 0);
        }

        // Left empty when either position is missing.
        if (LocationUtil.getCurrentLocation()!=null&&location!=null) {
            holder.tvDistance.setText(LocationUtil.getDistanceInString(location, LocationUtil.getCurrentLocation()));
        }else {
            holder.tvDistance.setText("");
        }

        if (!StringUtil.isNullOrEmpty(user.getAvatarUrl())) {
            // skipMemoryCache makes each bind load from Glide's disk cache or the network instead
            // of memory.
            Glide.with(context).load(user.getAvatarUrl()).
                    centerCrop().
                    skipMemoryCache(true).
                    placeholder(R.drawable.default_avatar_square).
                    into(holder.ivAvatar);
        } else {
            // Puts the placeholder back in place of the avatar of the row's earlier user.
            Glide.clear(holder.ivAvatar);
        }
    }
}
