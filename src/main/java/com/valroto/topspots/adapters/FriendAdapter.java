/*
 * Shows a row of friends' circular profile pictures from a list of users. Each bind fades the
 * picture in after a delay that grows with position, downloads the picture bytes from Firebase
 * Storage and, on API 26 and up, sets the username as the tooltip. Tapping a picture adds a
 * UserFragment for that friend under the tag "user" and sets MainActivity.previousFragment to
 * "account". It then hides every other fragment the activity held at the tap, unless it is a
 * UserFragment. The context is cast both to AppCompatActivity and to FragmentActivity, so it must
 * be an AppCompatActivity.
 */
package com.valroto.topspots.adapters;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.valroto.topspots.R;
import com.valroto.topspots.models.User;
import com.valroto.topspots.ui.MainActivity;
import com.valroto.topspots.ui.UserFragment;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class FriendAdapter extends RecyclerView.Adapter<FriendAdapter.ViewHolder> {

    final Context context;
    final ArrayList<User> friendsList;
    final LayoutInflater layoutInflater;
    /**
     * Base time in milliseconds for the stagger delay in setAnimation; the delay is capped at
     * twice this value.
     */
    final long DURATION = 250;
    final boolean on_attach = true;

    FirebaseStorage storage;
    StorageReference storageReference;
    private List<Fragment> fragments;

    private String previousFragment;

    /**
     * Keeps a reference to the caller's list, which every bind and click reads by position.
     */
    public FriendAdapter(Context context, ArrayList<User> friendsList, String fragmentTag) {
        this.context = context;
        this.friendsList = friendsList;
        this.layoutInflater = LayoutInflater.from(context);
        this.previousFragment = fragmentTag;
    }

    @Override
    public FriendAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = layoutInflater.inflate(R.layout.friend_layout, parent, false);
        return new FriendAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Storage handles are fetched again on each bind; the download below builds its path from
        // the bucket root.
        storage = FirebaseStorage.getInstance();
        storageReference = storage.getReference("Profile Pictures");

        // Runs the staggered fade-in each time a row is bound, so a picture fades in again when
        // its row is bound again.
        setAnimation(holder.friendPic, position);

        // The picture is read from "Profile Pictures/<username>" and capped at 1024*1024 =
        // 1,048,576 bytes. A larger or missing object fails, and the grey box is shown instead.
        // The row is tagged with the friend it shows, so an answer that arrives after the row was
        // rebound to another friend is dropped.
        final String username = friendsList.get(position).getUsername();
        holder.friendPic.setTag(username);
        storage.getReference().child("Profile Pictures/" + username)
                .getBytes(1024*1024).addOnSuccessListener(bytes -> {
            if (!username.equals(holder.friendPic.getTag())) return;
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            holder.friendPic.setImageBitmap(bitmap);
        }).addOnFailureListener(e -> {
            if (!username.equals(holder.friendPic.getTag())) return;
            holder.friendPic.setImageResource(R.drawable.ic_greybox);
        });

        // The click reads friendsList at the captured position when it fires, so it opens whoever
        // is at that index then.
        holder.friendPic.setOnClickListener(view -> {
            // The fragment list is read at the click, so fragments added since binding are hidden
            // too.
            fragments =
                    ((AppCompatActivity) context).getSupportFragmentManager().getFragments();
            UserFragment toFriend = new UserFragment();
            Bundle bundle = new Bundle();
            bundle.putString("username", friendsList.get(position).getUsername());
            // The new fragment is always told it came from "account", whatever tag the constructor
            // received.
            bundle.putString("previousFragment", "account");
            toFriend.setArguments(bundle);
            MainActivity.previousFragment = "account";
            // If a fragment tagged "user" is already attached, it is removed before toFriend is
            // added, so only one fragment carries the tag.
            if (((FragmentActivity) context).getSupportFragmentManager()
                    .findFragmentByTag("user") != null) {
                ((FragmentActivity) context).getSupportFragmentManager()
                        .beginTransaction()
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                        .remove(((FragmentActivity) context).getSupportFragmentManager()
                                .findFragmentByTag("user"))
                        .commit();
                ((FragmentActivity) context).getSupportFragmentManager()
                        .beginTransaction()
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                        .add(R.id.fragment_container, toFriend, "user")
                        .commit();
            } else {
                ((FragmentActivity) context).getSupportFragmentManager()
                        .beginTransaction()
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                        .add(R.id.fragment_container, toFriend, "user")
                        .commit();
            }

            // Each fragment that is not a UserFragment is hidden in its own transaction. The newly
            // added friend fragment is a UserFragment, so it stays visible if it is in the list.
            for (Fragment fragment: fragments) {
                if (!(fragment instanceof UserFragment)) {
                    ((AppCompatActivity) context).getSupportFragmentManager()
                            .beginTransaction()
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                            .hide(fragment)
                            .commit();
                }
            }
        });


        // Tooltips need API 26 (O), so the call is kept in a RequiresApi helper behind this check.
        if (Build.VERSION.SDK_INT >= 26) {
            setFriendTooltip(holder, position);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void setFriendTooltip(ViewHolder holder, int position) {
        holder.friendPic.setTooltipText(friendsList.get(position).getUsername());
    }

    /**
     * Fades the view from 0 to 0.5 to 1 over 500 ms. The start delay is staggered by position with
     * integer math: (position + 1) * 250 / 3, at most 500 ms. Position 0 waits 83 ms and position 2
     * waits 250 ms; -1 waits 125 ms.
     */
    private void setAnimation(View viewToAnimate, int position) {
        int staggerFactor;
        boolean noPosition = position == RecyclerView.NO_POSITION;

        viewToAnimate.setAlpha(0);
        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator shiftAnim = ObjectAnimator.ofFloat(viewToAnimate, "alpha", 0f, 0.5f, 1);
        ObjectAnimator.ofFloat(viewToAnimate, "alpha", 0f).start();
        staggerFactor = 3;
        if (noPosition)
            shiftAnim.setStartDelay(125);
        else
            shiftAnim.setStartDelay(Math.min(((position + 1) * (DURATION)) / staggerFactor, DURATION * 2));
        shiftAnim.setDuration(500);
        animatorSet.play(shiftAnim);
        shiftAnim.start();
    }

    @Override
    public int getItemCount() {
        // One row per user in the list.
        return friendsList.size();
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    /**
     * Holds the single circular image view of friend_layout.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        final CircleImageView friendPic;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            friendPic = itemView.findViewById(R.id.circleImageView);
        }
    }
}
