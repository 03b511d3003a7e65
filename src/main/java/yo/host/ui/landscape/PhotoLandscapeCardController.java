/*
 * Builds the horizontal strip of photo landscape thumbnails for one location and handles
 * selecting, locking and video unlocking of them. init turns the location's server landscape list
 * into items and prepends the selected and favorite landscapes when they are file or server
 * landscapes. It then hands that same list to the adapter, so items and itemsById must stay in
 * step. Binding a row may start background loads of a thumbnail, landscape info or manifest, and
 * the thumbnail and info loads end by refreshing the adapter. init reads location and selectedId,
 * so setLocation and setSelectedId come first; onDestroy schedules a static timer that clears
 * Picasso's thumbnail cache unless a later init cancels it.
 */
package yo.host.ui.landscape;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rs.lib.BuildInfo;
import rs.lib.Debug;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.geom.Size;
import rs.lib.task.ResultTask;
import rs.lib.task.TaskEvent;
import rs.lib.util.Timer;

import yo.app.R;
import yo.app.VideoAd;
import yo.app.VideoUnlocker;
import yo.host.Host;
import yo.host.model.AppOptions;
import yo.host.model.HostModel;
import yo.host.model.options.LicenseOptions;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.ServerLocationInfo;
import yo.lib.radar.utils.LayoutUtils;
import yo.lib.skyeraser.core.SkyEraserFileCache;
import yo.lib.skyeraser.ui.view.ProgressView;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;
import yo.lib.stage.landscape.LandscapeManager;
import yo.lib.stage.landscape.LandscapeManifestLoadTask;
import yo.lib.stage.landscape.LocalLandscapeInfo;
import yo.lib.stage.landscape.photo.PhotoLandscape;
import yo.lib.system.gallery.LandscapeInfoHelper;
import yo.lib.system.gallery.LandscapeThumbnailHelper;
import yo.lib.ui.RoundedTransformation;

public class PhotoLandscapeCardController {
    private PhotoLandscapeAdapter adapter;
    private String locationId;
    private String selectedId;
    private SelectListener selectListener;
    private int selectedPosition;
    private Picasso picasso;
    /**
     * When false, bind skips loading pictures; reloadItems turns it on and rebinds every row.
     */
    public boolean picturesEnabled;

    /**
     * This is the same list instance the adapter holds, so inserts and replacements made here show
     * once notifyDataSetChanged runs.
     */
    private List<PhotoLandscapeItem> items;
    /**
     * Index by landscape id, used to skip duplicates when prepending and updated when an item is
     * replaced after an info load.
     */
    private HashMap<String, PhotoLandscapeItem> itemsById;
    private RecyclerView recyclerView;
    /**
     * Photo item thumbnails
     */
    private Size thumbSize = new Size(1, 1);
    private AlertDialog dialog;
    private LandscapeOrganizerActivity activity;
    private LayoutInflater inflater;
    private int cornerRadius;
    private RoundedTransformation roundTransform;
    private LinearLayoutManager layoutManager;
    private VideoUnlocker videoUnlocker;
    /**
     * True from video start until the video finishes or back is pressed; tickCountdown stops
     * rescheduling once it is false.
     */
    private boolean countingDown = false;
    private ProgressView countdownView;
    private Handler handler = new Handler();
    private int countdown;
    private LocationInfo location;
    /**
     * Non-null while an info load runs, which limits info loads to one at a time.
     */
    private ResultTask<LandscapeInfo> infoTask;
    /**
     * Static so it outlives the controller: onDestroy starts it, and the next init stops it, so a
     * screen reopened within ten minutes keeps its cached thumbnails.
     */
    private static Timer disposeTimer;
    private boolean manifestLoadEnabled = true;
    /**
     * Non-null while a thumbnail is being generated; bind starts no second generation until it
     * clears.
     */
    private ResultTask<File> thumbnailTask;
    private boolean selectionMode;

    @Nullable
    private FullVersionListener fullVersionListener;

    static {
		// Lets AppCompat inflate vector drawables from resources; runs once when the class loads.
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
	}


	public void init(LandscapeOrganizerActivity activity) {
        this.activity = activity;
        picasso = Picasso.with(activity);

        selectionMode = activity.getIntent().getBooleanExtra("extra_landscape_selection_mode", false);

        countdownView = (ProgressView) activity.findViewById(R.id.progress_view);

        // location is read here without a check, so setLocation has to be called first.
        ServerLocationInfo serverInfo = location.getServerInfo();

        // A cache clear still pending from an earlier onDestroy is cancelled, since this screen
        // will show the same thumbnails again.
        if (disposeTimer != null) {
            Debug.log("PhotoLandscapeCardController", "init: removing dispose timer");
            disposeTimer.stop();
            disposeTimer.onTick.removeAll();
            disposeTimer = null;
        }

        ServerLocationInfo.LandscapeItem[] landscapeItems = serverInfo.getLandscapeItems();

        items = createItems(landscapeItems);

        itemsById = new HashMap<>();
        for (PhotoLandscapeItem item : items) itemsById.put(item.landscapeId, item);

        // The selected landscape is added only when the server list lacks it and it is a file or
        // server landscape.
        addLandscape(selectedId);


        // The favorite default is prepended after the selected one, so when both are added the
        // favorite ends at position 0 and the selected one at 1. Builtin favorites are never
        // added.
        String resolvedId = location.getLandscapeId();
        String favoriteId = LandscapeManager.geti().getFavoriteLandscapes().getDefaultId();
        if (resolvedId != null && favoriteId != null && !yo.lib.landscapes.BuiltinLandscapes.isBuiltin(favoriteId)) {
            addLandscape(favoriteId);
        }

        // An empty strip stays laid out but invisible, so the card keeps its space.
        boolean hasLandscapes = !items.isEmpty();
        View landscapeCard = activity.findViewById(R.id.photo_landscapes_card);
        landscapeCard.setVisibility(hasLandscapes ? View.VISIBLE : View.INVISIBLE);

        recyclerView = (RecyclerView) activity.findViewById(R.id.photo_landscapes);
        layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setNestedScrollingEnabled(true);

        adapter = new PhotoLandscapeAdapter(items);

        // Both positions are computed after all prepends, so they index into the final list;
        // findNewItemIndex reads adapter.items, which is why the adapter is built before this
        // line.
        selectedPosition = indexOfSelected(items);
        newPosition = findNewItemIndex(landscapeItems);
        adapter.setSelectedPosition(selectedPosition);

        recyclerView.setAdapter(adapter);

        this.inflater = LayoutInflater.from(activity);

        cornerRadius = LayoutUtils.convertDipToPixels(activity, 5);
        roundTransform = new RoundedTransformation(cornerRadius, 0);

        AppOptions options = Host.geti().getModel().getOptions();
        // When none of these four conditions holds, locked items can be unlocked by video, and the
        // unlocker is prepared now.
        boolean fullLocked = HostModel.unlimited || (Debug.enabled && LicenseOptions.isFullVersion()) || options.isUnlocked() || BuildInfo.unlockAll;

        if (!fullLocked) {
            startVideoUnlock();
        }
    }

    /**
     * Ids already present are ignored, as are ids that are neither file urls nor server
     * landscapes. Accepted items go in at index 0 and are indexed by id.
     */
    private void addLandscape(String landscapeId) {
        if (itemsById.containsKey(landscapeId)) return;

        PhotoLandscapeItem item;

        if (landscapeId.startsWith("file://")) {
            item = createFileItem(landscapeId);
        } else if (LandscapeInfo.isServerLandscape(landscapeId)) {
            item = createServerItem(landscapeId);
        } else {
            return;
        }

        // Placing items at the 0 position
        items.add(0, item);
        itemsById.put(landscapeId, item);
    }

    /**
     * Title and manifest flag come from the cached landscape info. With no info the title is
     * "Unknown" and thumbnailUrl is empty, which makes bind skip the picture and start an info
     * load instead.
     */
    private PhotoLandscapeItem createFileItem(String landscapeId) {
        PhotoLandscapeItem item = new PhotoLandscapeItem();
        item.landscapeId = landscapeId;

        LandscapeInfo landscapeInfo = LandscapeInfoCollection.geti().get(item.landscapeId);

        item.title = landscapeInfo == null || !landscapeInfo.hasManifest() ? "Unknown" : landscapeInfo.getManifest().getName();
        item.hasManifest = landscapeInfo != null && landscapeInfo.hasManifest();
        item.hasInfo = landscapeInfo != null;
        item.url = landscapeId;
        item.unlocked = true;
        item.isNew = false;

        SkyEraserFileCache cache = new SkyEraserFileCache(activity);

        // Points at the SkyEraserFileCache thumbnail as a file url, so Picasso can load it and
        // bind can strip the prefix to test whether the file exists.
        item.thumbnailUrl = landscapeInfo == null ? "" : "file://" + cache.getThumbnailFile(landscapeInfo).getAbsolutePath();
        item.isLocal = true;

        return item;
    }

    /**
     * Server items prepended here are always unlocked and never new, unlike the ones built by
     * createItems. The thumbnail url is built from the short id parsed out of the landscape id.
     */
    private PhotoLandscapeItem createServerItem(String landscapeId) {
        PhotoLandscapeItem item = new PhotoLandscapeItem();
        item.landscapeId = landscapeId;

        LandscapeInfo landscapeInfo = LandscapeInfoCollection.geti().get(item.landscapeId);
        item.title = landscapeInfo == null || landscapeInfo.getManifest() == null ? "Unknown" : landscapeInfo.getManifest().getName();
        item.hasManifest = landscapeInfo != null && landscapeInfo.getManifest() != null;
        item.hasInfo = landscapeInfo != null;

        item.url = landscapeId;
        item.unlocked = true;
        item.isNew = false;

        item.thumbnailUrl = PhotoLandscape.composeThumbnailUrl(PhotoLandscape.parseShortId(landscapeId));

        return item;
    }

    /**
     * Returns an empty list for a null array. Each item's url and landscapeId are built the same
     * way from the short id, so they are equal, and hasInfo is always set.
     */
    private List<PhotoLandscapeItem> createItems(ServerLocationInfo.LandscapeItem[] landscapeItems) {
        ArrayList<PhotoLandscapeItem> items = new ArrayList<>();

        if (landscapeItems == null) return items;

        Debug.log("PhotoLandscapeCardController", "init adapter: landscape %d", landscapeItems.length);

        LandscapeInfoCollection landscapeCollection = LandscapeInfoCollection.geti();

        AppOptions options = Host.geti().getModel().getOptions();
        boolean fullVersion = LicenseOptions.isFullVersion();

        for (int i = 0; i < landscapeItems.length; i++) {
            ServerLocationInfo.LandscapeItem landscapeItem = landscapeItems[i];
            PhotoLandscapeItem item = new PhotoLandscapeItem();
            item.title = landscapeItem.name;
            item.url = "http://landscape.example" + String.format("/l/%s", landscapeItem.shortId);
            item.thumbnailUrl = PhotoLandscape.composeThumbnailUrl(landscapeItem.shortId);
            item.landscapeId = "http://landscape.example" + String.format("/l/%s", landscapeItem.shortId);
            LandscapeInfo landscapeInfo = landscapeCollection.get(item.landscapeId);
            item.hasInfo = true;

            // The first item is always free, and so is every item in the unlimited, full-version
            // or unlock-all cases.
            if (i == 0 || HostModel.unlimited || fullVersion || BuildInfo.unlockAll) {
                item.unlocked = true;

            } else {
                // Other items unlock only through a recorded unlock that has not timed out;
                // without local info they keep the defaults, locked and not new.
                if (landscapeInfo != null && landscapeInfo.getLocalInfo() != null) {
                    LocalLandscapeInfo localInfo = landscapeInfo.getLocalInfo();

                    long unlockTimeoutDays = Host.geti().getRemoteConfig().getLong("landscape_unlock_timeout_days");

                    Date now = new Date();
                    Date unlockTimestamp = localInfo.getUnlockTimestamp();

                    // unlocked only while the unlock has not expired
                    item.unlocked = !(unlockTimestamp == null || unlockTimestamp.getTime() + unlockTimeoutDays * 86400000L < now.getTime());
                    item.isNew = localInfo.isNew();
                }
            }

            // The unlocked option overrides the timestamp check for every item.
            if (options.isUnlocked()) {
                item.unlocked = true;
            }

            if (landscapeInfo != null && landscapeInfo.hasManifest()) {
                item.hasManifest = true;
            }

            items.add(item);
        }

        return items;
    }

    /**
     * Returns the index of the first item flagged new, or -1. It scans the adapter's list, which
     * includes prepended items, but those are never flagged new.
     */
    private int findNewItemIndex(ServerLocationInfo.LandscapeItem[] landscapeItems) {
        if (landscapeItems == null) return -1;

        List<PhotoLandscapeItem> items = adapter.items;
        int length = items.size();
        for (int i = 0; i < length; i++) {
            if (items.get(i).isNew) return i;
        }

        return -1;
    }

    private int newPosition;

    /**
     * Positions 0 and 1 count as already visible. The last item is simply scrolled into view; any
     * other item is placed half a thumbnail width from the strip's start, so the item before it
     * stays partly in view.
     */
    public void scrollToSelected() {

        if (selectedPosition < 2) return; // no need to scroll

        if (selectedPosition == adapter.getItemCount() - 1) {
            recyclerView.scrollToPosition(selectedPosition);
            return;
        }

        layoutManager.scrollToPositionWithOffset(selectedPosition, Math.round(thumbSize.width / 2f));
    }

    /**
     * Follows the same rules as scrollToSelected, applied to the first new item; -1 also ends at
     * the early return.
     */
    public void scrollToNew() {

        if (newPosition < 2) return; // no need to scroll

        if (newPosition == adapter.getItemCount() - 1) {
            recyclerView.scrollToPosition(newPosition);
            return;
        }

        layoutManager.scrollToPositionWithOffset(newPosition, Math.round(thumbSize.width / 2f));
    }

    /**
     * A video ad the host preloaded is reused and then cleared from the host, so it is not handed
     * out twice; otherwise the unlocker loads its own.
     */
    private void startVideoUnlock() {
        VideoAd ad = Host.geti().getPendingVideoAd();
        if (ad == null) {
            videoUnlocker = new VideoUnlocker(activity);
        } else {
            videoUnlocker = new VideoUnlocker(activity, ad);
            Host.geti().setPendingVideoAd(null);
        }

        videoUnlocker.setUnlockListener(new VideoUnlocker.UnlockListener() {
            @Override
            public void onUnlocked(String landscapeId) {
                // The title is looked up in the adapter's list, and the listener is told the
                // landscape is now unlocked.
                PhotoLandscapeItem item = findItem(landscapeId);
                if (selectListener != null) {
                    selectListener.onLandscapeSelected(landscapeId, item.title, true);
                }
            }
        });

        videoUnlocker.setVideoListener(new VideoUnlocker.VideoListener() {
            @Override
            public void onVideoStart() {
                // The unlock dialog closes as playback starts, and its dismiss listener clears the
                // dialog field.
                dialog.dismiss();
                startCountdown();
            }

            @Override
            public void onVideoFinish() {
                hideCountdown();
            }
        });

        videoUnlocker.prepare(true);
    }

    /**
     * Compares ids without regard to case and returns null when no item matches.
     */
    @Nullable
    private PhotoLandscapeItem findItem(String landscapeId) {
        List<PhotoLandscapeItem> items = adapter.getItems();
        for (int i = 0; i < items.size(); i++) {
            PhotoLandscapeItem item = items.get(i);
            if (landscapeId.equalsIgnoreCase(item.landscapeId)) return item;
        }

        return null;
    }

    private void hideCountdown() {
        countingDown = false;
        countdownView.setVisibility(View.GONE);
    }

    /**
     * Example: with a countdown of 3000 ms the view shows "3 ...", then 2, 1 and 0 one second
     * apart; the tick that would reach -1 stops without redrawing.
     */
    private void startCountdown() {
        countingDown = true;

        countdown = (int) TimeUnit.MILLISECONDS.toSeconds(VideoUnlocker.countdownMillis);
        countdownView.setText(countdown + " ...");
        countdownView.setVisibility(View.VISIBLE);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                tickCountdown();
            }
        }, 1000);
    }

    private void tickCountdown() {
        // A tick queued before hideCountdown sees the cleared flag and ends the chain.
        if (!countingDown) return;

        countdown--;
        if (countdown < 0) return;

        countdownView.setText(countdown + " ...");

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                tickCountdown();
            }
        }, 1000);
    }

    /**
     * Returns true when the back press was used to abandon a running video countdown, which also
     * cancels the unlock; otherwise the caller handles back itself.
     */
    public boolean onBackPressed() {
        if (countingDown) {
            hideCountdown();
            videoUnlocker.cancel();
            return true;
        }

        return false;
    }

    /**
     * Returns -1 for a null list or no match; the comparison is case-sensitive, unlike findItem.
     */
    private int indexOfSelected(List<PhotoLandscapeItem> items) {
        if (items == null) return -1;

        for (int i = 0; i < items.size(); i++) {
            PhotoLandscapeItem item = items.get(i);
            if (item.landscapeId.equals(selectedId)) return i;
        }

        return -1;
    }

    public void setThumbSize(int width, int height) {
        thumbSize = new Size(width, height);
    }

    /**
     * Called when activity destroy
     */
    public void onDestroy() {
        Debug.log("PhotoLandscapeCardController", "onDestroy: setting up dispose timer");

        // A null adapter means init never got as far as building it, so there is nothing to clear.
        if (adapter == null) return;

        // The thumbnail urls of these captured items are the ones invalidated in Picasso after ten
        // minutes, unless init runs again first. The listeners and the unlocker are then dropped
        // so that no callback reaches the destroyed activity.
        List<PhotoLandscapeItem> items = adapter.getItems();
        // clear Picasso cache in 10 min
        disposeTimer = new Timer(TimeUnit.MINUTES.toMillis(10), 1);
        ClearCacheListener listener = new ClearCacheListener(this.picasso, items);
        disposeTimer.onTick.add(listener);
        disposeTimer.start();

        selectListener = null;
        fullVersionListener = null;

        if (videoUnlocker != null) {
            videoUnlocker.dispose();
            videoUnlocker = null;
        }

        if (dialog != null) dialog.dismiss();

        if (thumbnailTask != null) {
            // TODO: dispose task maybe
            thumbnailTask = null;
        }
    }

    /**
     * A null timer means init already cancelled this clear, so a stale listener does nothing.
     * Otherwise the timer is torn down before each item's thumbnail url is invalidated.
     */
    private static void clearCache(Picasso picasso, List<PhotoLandscapeItem> items) {
        Debug.log("PhotoLandscapeCardController", "clearCache: items %d", items.size());

        if (disposeTimer == null) return;
        disposeTimer.stop();
        disposeTimer.onTick.removeAll();
        disposeTimer = null;

        for (int i = 0; i < items.size(); i++) {
            PhotoLandscapeItem item = items.get(i);
            picasso.invalidate(item.thumbnailUrl);
        }

        Debug.log("PhotoLandscapeCardController", "clearCache: finished");
    }

    /**
     * Holds the Picasso instance and item list so the static timer can clear the cache without
     * keeping the controller.
     */
    public static class ClearCacheListener implements EventListener {
        private final Picasso picasso;
        private final List<PhotoLandscapeItem> items;

        public ClearCacheListener(Picasso picasso, List<PhotoLandscapeItem> items) {
            this.picasso = picasso;
            this.items = items;
        }

        @Override
        public void onEvent(Event event) {
            clearCache(picasso, items);
        }
    }

    /**
     * Caches its child views and its own key icon; mutate keeps the tint from reaching other users
     * of the same drawable.
     */
    private class PhotoLandscapeViewHolder extends RecyclerView.ViewHolder {
        private final ImageView picture;
        private final ImageView lockIcon;
        private final View newBadge;
        private final View selector;
        private boolean selected;
        private final Drawable keyIcon;

        public PhotoLandscapeViewHolder(View itemView) {
            super(itemView);
            this.picture = (ImageView) itemView.findViewById(R.id.picture);
            this.selector = itemView.findViewById(R.id.selector);
            this.lockIcon = (ImageView) itemView.findViewById(R.id.iv_locked);
            this.newBadge = itemView.findViewById(R.id.iv_new);
            this.keyIcon = DrawableCompat.wrap(ContextCompat.getDrawable(itemView.getContext(), R.drawable.ic_key_24dp)).mutate();
            // white key
            DrawableCompat.setTint(keyIcon, 0xc1ffffff);
        }

        public void bind(final PhotoLandscapeItem item) {
            itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    Debug.log("PhotoLandscapeCardController", "onFocusChange: hasFocus=%b, %s", hasFocus, item.landscapeId);
                    view.setSelected(hasFocus);
                }
            });

            boolean hasThumb = !TextUtils.isEmpty(item.thumbnailUrl);

            // Local items with a manifest count as having a thumbnail only when the file exists. A
            // missing file is generated when no generation is running, and the finishing task
            // rebinds the rows.
            if (item.isLocal && item.hasManifest) {
                // local folder thumb
                String path = item.thumbnailUrl.replace("file://", "");
                File thumbFile = new File(path);
                hasThumb = thumbFile.exists();

                if (!thumbFile.exists() && thumbnailTask == null) {
                    // generate thumb
                    Debug.log("PhotoLandscapeCardController", "lazyImageLoad: generating thumb: %s", item.landscapeId);
                    createThumbnail(item, Math.round(thumbSize.width), Math.round(thumbSize.height));
                }
            }

            // Pictures load only after reloadItems has enabled them.
            if (picturesEnabled && hasThumb) {
                Picasso.with(itemView.getContext())
                        .load(item.thumbnailUrl)
                        .placeholder(R.drawable.landscape_thumb_placeholder)
                        .centerCrop()
                        .transform(roundTransform)
                        .resize(Math.round(thumbSize.width), Math.round(thumbSize.height))
                        .into(picture);
            }

            // An item known by info but lacking a manifest asks for a manifest load on every bind;
            // loadManifest skips ids already being loaded.
            if (!item.hasManifest && item.hasInfo && manifestLoadEnabled) loadManifest(item.landscapeId);

            if (!item.hasInfo && item.landscapeId.startsWith("file://")) {
                loadLandscapeInfo(item);
            }

            // Rows without info are not clickable, and clicks are ignored while the unlock dialog
            // is open. Unlocked items report their url as a normal selection, and locked ones open
            // the unlock dialog.
            if (item.hasInfo) {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (dialog != null) return;

                        if (item.unlocked) {
                            if (selectListener != null) {
                                selectListener.onLandscapeSelected(item.url, item.title, false);
                            }
                        } else {
                            showUnlockDialog(item);
                        }
                    }
                });
            } else {
                itemView.setOnClickListener(null);
            }


            // updating lock icons

            boolean isNew = item.isNew;
            boolean unlocked = item.unlocked;

            // A locked item shows the key when it is not new and the new badge when it is, never
            // both; unlocked items show neither.
            lockIcon.setVisibility(!unlocked && !isNew ? View.VISIBLE : View.GONE);
            if (!unlocked) {
                lockIcon.setImageDrawable(keyIcon);
            }

            newBadge.setVisibility(isNew && !unlocked ? View.VISIBLE : View.GONE);
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
            selector.setActivated(this.selected);
        }
    }

    /**
     * Only one info load runs at a time, and a row bound meanwhile retries on its next bind. On
     * success the info is cached, and the item is rebuilt with createFileItem and swapped into
     * both items and itemsById.
     */
    private void loadLandscapeInfo(final PhotoLandscapeItem item) {
        if (infoTask != null) return;
        infoTask = new ResultTask<LandscapeInfo>() {
            @Override
            protected void doRun() {
                Debug.log("PhotoLandscapeCardController", "loadLandscapeInfo: loading %s", item.landscapeId);
                LandscapeInfoHelper helper = new LandscapeInfoHelper();
                setResult(helper.loadInfo(item.landscapeId));
            }

            @Override
            protected void doFinish(TaskEvent task) {
                infoTask = null;

                LandscapeInfo info = getResult();
                if (info == null) return;

                // TODO: we can disable selection only for current item
                // but comparing old and new item we can do nothing

                LandscapeInfoCollection.geti().put(info);

                // updating item
                int position = items.indexOf(item);
                PhotoLandscapeItem newItem = createFileItem(info.getId());
                items.set(position, newItem);
                itemsById.put(newItem.landscapeId, newItem);

                Debug.log("PhotoLandscapeCardController", "loadLandscapeInfo: loaded %s", info);
                adapter.notifyDataSetChanged();
            }
        };
        infoTask.start();
    }

    /**
     * Generates the file in a task. A null result leaves the rows as they are; otherwise the
     * adapter rebinds and bind finds the new file.
     */
    private void createThumbnail(final PhotoLandscapeItem item, final int width, final int height) {
        thumbnailTask = new ResultTask<File>() {
            private File thumbnail;

            @Override
            protected void doRun() {
                SkyEraserFileCache cache = new SkyEraserFileCache(activity);
                LandscapeThumbnailHelper helper = new LandscapeThumbnailHelper(cache.getThumbnailDir());
                LandscapeInfo landscapeInfo = LandscapeInfoCollection.geti().get(item.landscapeId);
                Debug.log("Task", "createThumbnail: loading %s", landscapeInfo);
                thumbnail = helper.createThumbnail(landscapeInfo.getLocalPath(), landscapeInfo, width, height);
            }

            @Override
            protected void doFinish(TaskEvent task) {
                thumbnailTask = null;
                if (thumbnail != null) adapter.notifyDataSetChanged();
            }
        };
        thumbnailTask.start();
    }

    /**
     * The result is not read here; a task is started only when the landscape manager has none
     * pending for this id.
     */
    private void loadManifest(String landscapeId) {
        Debug.log("PhotoLandscapeCardController", "loadManifest: %s", landscapeId);

        LandscapeManager man = LandscapeManager.geti();
        LandscapeManifestLoadTask pending = man.findPendingManifestLoadTask(landscapeId);
        if (pending != null) return;

        LandscapeManifestLoadTask task = new LandscapeManifestLoadTask(landscapeId);
        task.start();
    }

    /**
     * The watch button starts the video unlock, whose start dismisses the dialog. The full version
     * button dismisses it and tells fullVersionListener. The number of days shown comes from the
     * same remote config key that expires unlocks.
     */
    private void showUnlockDialog(final PhotoLandscapeItem item) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle(rs.lib.locale.Translator.get("Unlock landscape"));

        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.unlock_landscape_dialog, null);

        Button btn = (Button) view.findViewById(R.id.watch_interstitial);
        btn.setText(rs.lib.locale.Translator.get("Watch now"));
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                videoUnlocker.unlock(item.landscapeId);
            }
        });

        long unlockDays = Host.geti().getRemoteConfig().getLong("landscape_unlock_timeout_days");
        String text = rs.lib.locale.Translator.get("Watch a short video to unlock the landscape for {0} days", new String[]{"" + unlockDays});
        ((TextView) view.findViewById(R.id.watch_interstitial_text)).setText(text);

        btn = (Button) view.findViewById(R.id.install_full_version);
        btn.setText(rs.lib.locale.Translator.get("Get Full Version"));
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if (fullVersionListener != null) fullVersionListener.onGetFullVersion();
            }
        });
        text = rs.lib.locale.Translator.get("All the landscapes available in Full Version of YoWindow");
        ((TextView) view.findViewById(R.id.install_full_version_text)).setText(text);

        builder.setView(view);
        AlertDialog alertDialog = builder.create();
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                dialog = null;
            }
        });

        // The field is set only after show and cleared on dismiss, and the row click handler uses
        // it as the guard against opening a second dialog.
        alertDialog.show();

        this.dialog = alertDialog;
    }

    public interface FullVersionListener {
        void onGetFullVersion();
    }

    public void setFullVersionListener(@Nullable FullVersionListener listener) {
        this.fullVersionListener = listener;
    }

    /**
     * Works on the controller's items list directly and renders through the holder's bind, so item
     * changes appear only after notifyDataSetChanged.
     */
    private class PhotoLandscapeAdapter extends RecyclerView.Adapter {

        public final List<PhotoLandscapeItem> items;

        private int selectedPosition = -1;

        public PhotoLandscapeAdapter(List<PhotoLandscapeItem> items) {
            this.items = items;
        }

        public void setSelectedPosition(int selectedPosition) {
            this.selectedPosition = selectedPosition;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.landscape_organizer_photo_landscape_item, parent, false);
            ViewGroup.LayoutParams params = view.getLayoutParams();
            // TODO: with gridLayoutManager we need do not use custom size
            params.width = Math.round(thumbSize.width);
            params.height = Math.round(thumbSize.height);
            view.setLayoutParams(params);
            return new PhotoLandscapeViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            PhotoLandscapeViewHolder photoHolder = (PhotoLandscapeViewHolder) holder;

            final PhotoLandscapeItem item = items.get(position);

            photoHolder.bind(item);
            // Only the row at the adapter's selected position is marked; -1 marks none.
            photoHolder.setSelected(position == selectedPosition);
        }

        public List<PhotoLandscapeItem> getItems() {
            return items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    public interface SelectListener {

        /**
         * On any selection
         */
        void onLandscapeSelected(String url, String name, boolean unlocked);

    }

    /**
     * Plain holder filled by the create methods. hasInfo controls whether a row is clickable and
     * whether info loads; isLocal and hasManifest control the thumbnail file check.
     */
    private static class PhotoLandscapeItem {
        public String landscapeId;
        public String title;
        public String thumbnailUrl;
        public String url;
        public boolean unlocked;
        public boolean hasManifest;
        public boolean hasInfo;
        public boolean isNew;
        public boolean isLocal;
    }

    /**
     * May run before init: items is then null, the position becomes -1 and no adapter is
     * refreshed. After init the new selection is redrawn at once.
     */
    public void setSelectedId(String selectedId) {
        this.selectedId = selectedId;
        this.selectedPosition = indexOfSelected(items);

        if (adapter != null) {
            adapter.setSelectedPosition(this.selectedPosition);
            adapter.notifyDataSetChanged();
        }
    }

    public void setSelectListener(SelectListener selectListener) {
        this.selectListener = selectListener;
    }

    public void onPause() {
        if (videoUnlocker != null) videoUnlocker.onPause();
    }

    public void onResume() {
        if (videoUnlocker != null) videoUnlocker.onResume();
    }

    /**
     * Uses the adapter without a check, so it must follow init.
     */
    public void reloadItems() {
        Debug.log("PhotoLandscapeCardController", "reloadItems");
        this.picturesEnabled = true;
        adapter.notifyDataSetChanged();
    }

    public void setLocationId(@NonNull String locationId) {
        // Rejects null with a RuntimeException even though the parameter is annotated non-null.
        if (locationId == null) throw new RuntimeException("locationId null");

        this.locationId = locationId;
    }

    /**
     * Must be set before init, which reads the location's server info.
     */
    public void setLocation(LocationInfo location) {
        this.location = location;
    }
}
