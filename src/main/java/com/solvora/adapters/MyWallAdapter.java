package com.solvora.adapters;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.appodeal.ads.NativeAd;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.solvora.R;
import com.solvora.fragments.MyWallFragment;
import com.solvora.gcm.GcmMessageListenerService;
import com.solvora.listners.IContextMenuResultListener;
import com.solvora.model.WallItem;
import com.solvora.network.Utils;
import com.solvora.util.ImageUtils;
import com.solvora.util.TimeFormatUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of tb_mywall. What the columns hold depends on the type, as their writers store them:
 * admin messages (1015, 1016, 2017, 2018) keep the admin's picture in photo_url and the message
 * picture in status, both under the admin folder; photo rows (1009, 1012, 2015) keep the photo in
 * photo_url; all other types keep a text (a status, a wish or a prompt) in status.
 * A tap on the picture shows it in expandedImage, a tap there hides it again. A long press offers
 * the delete item, which goes to the context menu listener while getPosition() is that row.
 */
public class MyWallAdapter extends RecyclerView.Adapter<MyWallAdapter.WallHolder> {

    private final FragmentActivity activity;
    private final ImageView expandedImage;
    private List<WallItem> wallItems = new ArrayList<>();
    private NativeAd nativeAd;
    private IContextMenuResultListener contextMenuResultListener;
    private int position = -1;

    public MyWallAdapter(FragmentActivity activity, ImageView expandedImage, View parentView) {
        this.activity = activity;
        this.expandedImage = expandedImage;
        expandedImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setVisibility(View.GONE);
            }
        });
    }

    public void setContextMenuResultListener(IContextMenuResultListener listener) {
        contextMenuResultListener = listener;
    }

    /**
     * The position of the row whose context menu was opened last, -1 before any.
     */
    public int getPosition() {
        return position;
    }

    public WallItem getItemAtPosition(int position) {
        return position >= 0 && position < wallItems.size() ? wallItems.get(position) : null;
    }

    public void updateWallData(List<WallItem> items) {
        wallItems = items;
        notifyDataSetChanged();
    }

    /**
     * Keeps the ad that was loaded for the wall.
     */
    public void updateAdsData(NativeAd ad) {
        nativeAd = ad;
    }

    @Override
    public int getItemCount() {
        return wallItems.size();
    }

    @Override
    public WallHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new WallHolder(LayoutInflater.from(activity).inflate(R.layout.row_my_wall, parent, false));
    }

    @Override
    public void onBindViewHolder(WallHolder holder, int position) {
        WallItem item = wallItems.get(position);
        boolean isAdmin = false, isPhoto = false;
        switch (item.notificationType) {
            case GcmMessageListenerService.PUSH_ADMIN_BIRTHDAY_WISH: case GcmMessageListenerService.PUSH_ADMIN_MESSAGE:
            case GcmMessageListenerService.PUSH_NEW_USER_MSG: case GcmMessageListenerService.PUSH_RETURN_USER_MSG:
                isAdmin = true;
                break;
            case GcmMessageListenerService.PUSH_PHOTO_UPDATE: case GcmMessageListenerService.PUSH_LIKE_PHOTO:
            case GcmMessageListenerService.PUSH_OWN_PHOTO:
                isPhoto = true;
                break;
        }
        String avatar = isAdmin ? imageUrl(Utils.IMAGE_ADMIN_BASE_URL, item.photoUrl)
                : imageUrl(Utils.SERVER_URL + "/media/", item.userDPUrl);
        String picture = isAdmin ? imageUrl(Utils.IMAGE_ADMIN_BASE_URL, item.userStatus)
                : isPhoto ? imageUrl(Utils.IMAGE_BASE_URL, item.photoUrl) : null;
        String status = isAdmin || isPhoto ? null : item.userStatus;

        holder.name.setText(isEmpty(item.userName) ? item.e164FormatedNumber : item.userName);
        holder.text.setText(item.itemDescription == null ? "" : item.itemDescription.trim());
        holder.status.setText(status);
        holder.status.setVisibility(isEmpty(status) ? View.GONE : View.VISIBLE);
        String timeAgo = TimeFormatUtils.getTimeAgo(item.timeStamp);
        holder.time.setText(timeAgo == null ? "" : timeAgo);
        ImageLoader.getInstance().displayImage(avatar, holder.avatar, ImageUtils.getDefaultDisplayOptions());

        final String pictureUrl = picture;
        if (pictureUrl == null) {
            holder.picture.setVisibility(View.GONE);
            holder.picture.setOnClickListener(null);
        } else {
            holder.picture.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().displayImage(pictureUrl, holder.picture);
            holder.picture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImageLoader.getInstance().displayImage(pictureUrl, expandedImage);
                    expandedImage.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0 || s.equalsIgnoreCase("null");
    }

    /**
     * Stored names are relative to base; full URLs are kept. Null when there is no picture.
     */
    private static String imageUrl(String base, String name) {
        if (isEmpty(name))
            return null;
        return name.startsWith("http") ? name : base + name;
    }

    class WallHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener,
            MenuItem.OnMenuItemClickListener {
        final ImageView avatar, picture;
        final TextView name, text, status, time;

        WallHolder(View view) {
            super(view);
            avatar = (ImageView) view.findViewById(R.id.wall_row_avatar);
            picture = (ImageView) view.findViewById(R.id.wall_row_picture);
            name = (TextView) view.findViewById(R.id.wall_row_name);
            text = (TextView) view.findViewById(R.id.wall_row_text);
            status = (TextView) view.findViewById(R.id.wall_row_status);
            time = (TextView) view.findViewById(R.id.wall_row_time);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            position = getAdapterPosition();
            menu.add(MyWallFragment.UNIQUE_FRAGMENT_GROUP_ID, MyWallFragment.UNIQUE_MENU_DELETE, 0,
                    R.string.home_wall_delete).setOnMenuItemClickListener(this);
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            if (contextMenuResultListener != null)
                contextMenuResultListener.onContextMenu(item);
            return true;
        }
    }
}
