/*
 * Binds a list of Title records to RecyclerView rows. For each row it shows one of four things: a
 * price button, a sub-tree arrow, download progress, or a play, pause or download button. Each
 * row's state is worked out at bind time from three sources: the Title fields, the "purchases"
 * preferences (prices and purchase flags) and the "download_preferences" store (download state,
 * progress and size). Most row actions go to a single OnItemClickListener. Long-press deletion of
 * a downloaded file is the exception: the adapter handles it itself and then writes the result
 * back to the database and preferences. setTitleList also rebuilds the id-to-position index that
 * updateItem uses to refresh one row.
 */
package com.galrolia.library.audio.model.adapter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.LongSparseArray;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galrolia.library.audio.R;
import com.galrolia.library.audio.model.database.DatabaseHelper;
import com.galrolia.library.audio.model.database.Title;
import com.galrolia.library.audio.model.file.FileManager;
import com.galrolia.library.audio.service.DownloadService;
import com.galrolia.library.audio.service.PlaybackService;
import com.j256.ormlite.dao.Dao;

import java.io.File;
import java.sql.SQLException;
import java.util.List;

public class TitleListAdapter extends RecyclerView.Adapter<TitleListAdapter.ViewHolder>
    implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = "TitleListAdapter";

    /**
     * Null until setTitleList is given a list; meanwhile getItemCount reports 0 and
     * onBindViewHolder returns at once.
     */
    private List<Title> titleList = null;
    private OnItemClickListener listener = null;
    /**
     * Maps Title.id to adapter position, for example ids [7, 3] give 7→0 and 3→1. If two titles
     * share an id, the later position replaces the earlier one.
     */
    LongSparseArray<Integer> titleIdPosition = new LongSparseArray<>();

    private final Context context;
    private SharedPreferences billingPreferences;

    public TitleListAdapter(Context context) {
        this.context = context;

        billingPreferences = context.getSharedPreferences("purchases", Context.MODE_PRIVATE);
        // Registering here lets later writes to the purchases file reach
        // onSharedPreferenceChanged.
        billingPreferences.registerOnSharedPreferenceChangeListener(this);

        titleList = null;
    }

    public void updateItem(long titleId) {
        // Ids not in the current list get the default -1 and are ignored, so a stale id is
        // harmless.
        int pos = titleIdPosition.get(titleId, -1);
        if(pos >= 0)
            notifyItemChanged(pos);
    }

    public void setTitleList(@Nullable List<Title> titleList) {
        // Keeps the caller's list object itself, so later edits to it need another setTitleList or
        // notify call to appear.
        this.titleList = titleList;
        notifyDataSetChanged();

        // Cleared even for a null list, so updateItem does nothing until a new list is set.
        titleIdPosition.clear();
        if(titleList != null) {
            for (int i = 0; i < titleList.size(); i++) {
                titleIdPosition.append(
                        titleList.get(i).id, i);
            }
        }
    }

    @Nullable
    public List<Title> getTitleList() {
        return titleList;
    }

    /**
     * Provide a reference to the views for each title item.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * Assigned on every bind; while it is null, row taps are not forwarded.
         */
        public Title title;
        public TextView nameLabel;
        public TextView infoLabel;
        public TextView percentLabel;
        public ImageButton btnSpecial;
        public Button btnPrice;
        public ProgressBar progressBar;
        public ProgressBar secondaryProgress;
        public ImageView subTreeArrow;

        public ViewHolder(View v) {
            super(v);
            // The whole row forwards taps to onClick, which passes the bound Title to the
            // listener.
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if(listener != null && this.title != null) {
                listener.onItemClick(this.title);
            }
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_title, parent, false);

        ViewHolder vh = new ViewHolder(v);
        // Views are found once per holder, so binding does not search the layout again.
        vh.nameLabel = (TextView) v.findViewById(android.R.id.text1);
        vh.infoLabel = (TextView) v.findViewById(android.R.id.text2);
        vh.percentLabel = (TextView) v.findViewById(R.id.textViewPercent);
        vh.btnSpecial = (ImageButton) v.findViewById(R.id.btnSpecial);
        vh.btnPrice = (Button) v.findViewById(R.id.btnPrice);
        vh.progressBar = (ProgressBar) v.findViewById(android.R.id.progress);
        vh.secondaryProgress = (ProgressBar) v.findViewById(android.R.id.secondaryProgress);
        vh.subTreeArrow = (ImageView) v.findViewById(R.id.subTreeArrow);
        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        if(titleList == null)
            return;

        final Title title = titleList.get(position);
        // Set before the null check, so a recycled holder bound to a null entry drops its old
        // Title and stops forwarding taps.
        holder.title = title;

        if(title == null)
            return;

        holder.nameLabel.setText(title.name);

        if (TextUtils.isEmpty(title.info)) {
            holder.infoLabel.setText("");
        } else {
            holder.infoLabel.setText(title.info);
        }

        // Every optional view and listener is reset first because holders are recycled. Each
        // branch below turns on only what its state needs.
        holder.subTreeArrow.setVisibility(View.GONE);
        holder.btnPrice.setVisibility(View.GONE);
        holder.btnPrice.setClickable(false);
        holder.btnSpecial.setVisibility(View.GONE);
        holder.btnSpecial.setClickable(false);
        holder.secondaryProgress.setVisibility(View.GONE);
        holder.progressBar.setVisibility(View.GONE);
        holder.percentLabel.setVisibility(View.GONE);

        holder.btnPrice.setOnClickListener(null);
        holder.btnSpecial.setOnClickListener(null);
        holder.itemView.setOnLongClickListener(null);

        // Purchased titles show either the sub-tree arrow or download and playback controls.
        // Unpurchased titles show only a price button, and only when they are in-app purchases.
        if (isPurchased(title)) {
            if(title.hasChildren) {
                holder.subTreeArrow.setVisibility(View.VISIBLE);
            } else {
                // Read on each bind, so a row shows new progress only when it is rebound, for
                // example through updateItem.
                final SharedPreferences preferences = context
                        .getSharedPreferences("download_preferences", Context.MODE_PRIVATE);
                // -1 means the title has no downloading entry. DOWNLOAD_RUNNING means it is
                // downloading. Any other non-negative state shows the secondary progress bar only.
                int downloadingState = preferences.getInt("downloading:" + title.id, -1);
                if (downloadingState >= 0) {
                    if(downloadingState != DownloadService.DOWNLOAD_RUNNING) {
                        holder.secondaryProgress.setVisibility(View.VISIBLE);

                    } else {
                        // Title is currently downloading
                        long downloaded = preferences.getLong("progress:" + title.id, 0);
                        // A missing or zero size becomes 1 so the division below cannot divide by
                        // zero.
                        long total = preferences.getLong("size:" + title.id, 1);
                        if (total == 0)
                            total = 1;

                        // Worked in float, for example 2,500,000 of 10,000,000 bytes gives 0.25 ×
                        // 100 = 25, shown as "25 %".
                        int percent = (int) ((float) downloaded / total * 100);

                        holder.progressBar.setVisibility(View.VISIBLE);
                        // The bar uses the raw byte counts as max and progress rather than the
                        // percentage.
                        holder.progressBar.setMax((int) total);
                        holder.progressBar.setProgress((int) downloaded);
                        holder.percentLabel.setVisibility(View.VISIBLE);
                        holder.percentLabel.setText(Integer.toString(percent) + " %");
                    }
                } else if(title.downloadable) {
                    holder.btnSpecial.setClickable(true);
                    holder.btnSpecial.setVisibility(View.VISIBLE);
                    // A title counts as downloaded when its own flag is set or the listener
                    // reports it; with no listener, only the flag decides.
                    if(title.downloaded || (listener != null && listener.isTitleDownloaded(title))) {
                        // Pause is offered only for the title the playback service is playing now.
                        // Any other downloaded title gets a play button that takes the same
                        // onItemClick path as a row tap.
                        if (PlaybackService.isPlaying() &&
                                PlaybackService.playingTitleId == title.id) {
                            holder.btnSpecial.setImageDrawable(
                                    context.getResources().getDrawable(R.drawable.ic_action_pause));
                            holder.btnSpecial.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (listener != null) {
                                        listener.onItemPause();
                                    }
                                }
                            });
                        } else {
                            holder.btnSpecial.setImageDrawable(
                                    context.getResources().getDrawable(R.drawable.ic_action_play));
                            holder.btnSpecial.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (listener != null) {
                                        listener.onItemClick(title);
                                    }
                                }
                            });
                        }

                        // Deletion is offered only for titles not stored in assets. A null
                        // storageType also qualifies, since equals is called on the constant.
                        if(!FileManager.StorageType.ASSETS.equals(title.storageType)) {
                            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View v) {
                                    deleteFile(title);
                                    return true;
                                }
                            });
                        }

                    } else {
                        holder.btnSpecial.setImageDrawable(context.getResources()
                                .getDrawable(R.drawable.ic_action_download));
                        holder.btnSpecial.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (listener != null) {
                                    listener.onItemDownloadStart(title);
                                    // Rebinds this row straight away so it reflects whatever
                                    // download state the listener has just recorded.
                                    notifyItemChanged(position);
                                }
                            }
                        });
                    }
                }
            }

        } else {
            if (title.iap) {
                // A stored "price:" entry for the sku takes precedence. Otherwise the title's
                // price is formatted to two decimals in the default locale with a euro sign, so
                // 2.5 becomes "2.50 €", or "2,50 €" where the decimal mark is a comma.
                String price = billingPreferences
                        .getString("price:" + title.sku, "");
                if (TextUtils.isEmpty(price))
                    price = String.format("%.2f", title.price) + " €";

                holder.btnPrice.setText(price);
                holder.btnPrice.setVisibility(View.VISIBLE);
                holder.btnPrice.setClickable(true);
                holder.btnPrice.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(listener != null) {
                            listener.onItemPurchase(title.sku);
                        }
                    }
                });
            }
        }
    }

    @Override
    public int getItemCount() {
        return titleList == null ? 0 : titleList.size();
    }

    private boolean isPurchased(Title title) {
        // Free titles always count as purchased. A paid title counts only when the all-audio-books
        // sku or its requiresPurchaseOf sku is flagged true in the purchases preferences.
        if(!title.free) {
            String allAudioBooks = context.getString(R.string.all_audio_books_sku);
            return (
                    (billingPreferences.getBoolean("purchased:" + allAudioBooks, false)) ||
                    (billingPreferences.getBoolean("purchased:" + title.requiresPurchaseOf, false))
            );
        }

        return true;
    }

    /**
     * Every call site checks for a null listener, so actions are dropped while none is set.
     */
    public interface OnItemClickListener {
        void onItemDownloadStart(@NonNull Title title);
        void onItemPause();
        void onItemClick(@NonNull Title title);
        void onItemPurchase(@NonNull String sku);
        boolean isTitleDownloaded(@NonNull Title title);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only swaps in the preferences object; no rows are rebound here, so new prices or
        // purchases appear on the next bind.
        billingPreferences = sharedPreferences;
    }

    private void deleteFile(final Title title) {
        FileManager fileManager = FileManager.with(context);
        // The file is located from the title's sku through FileManager. If it is missing, no
        // dialog is shown.
        final File file = fileManager.getFile(fileManager.skuToPath(title.sku));
        if(file == null || !file.exists())
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(context.getString(R.string.delete_file_text));
        builder.setCancelable(true);
        builder.setTitle(context.getString(R.string.delete_file_header));
        builder.setInverseBackgroundForced(true);
        builder.setPositiveButton(context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                final ProgressDialog pd = ProgressDialog.show(context,
                                                        context.getString(R.string.deleting_file),
                                                        context.getString(R.string.please_wait),
                                                        true, false);

                // The delete runs synchronously inside the click handler, between showing and
                // dismissing the progress dialog.
                boolean deleteSucceeded = file.delete();

                if(!deleteSucceeded) {
                    Toast.makeText(context, R.string.delete_not_succeeded_toast, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, R.string.delete_succeeded_toast, Toast.LENGTH_LONG).show();
                }

                pd.dismiss();

                // The title is marked not downloaded and its storage type cleared even when the
                // delete failed, then saved. An SQL error is only logged, and the in-memory Title
                // stays changed.
                title.downloaded = false;
                title.storageType = null;
                try {
                    Dao<Title, Long> titleDao = DatabaseHelper.with(context).getTitleDao();
                    titleDao.update(title);
                } catch (SQLException e) {
                    Log.e(TAG, "SQL Problem", e);
                }

                // Clears this id's "downloaded:" flag so readers of download_preferences agree,
                // then rebinds the row through the id index.
                context
                    .getSharedPreferences("download_preferences", Context.MODE_PRIVATE)
                    .edit().remove("downloaded:" + title.id).apply();

                updateItem(title.id);
            }
        });

        builder.setNegativeButton(context.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

}
