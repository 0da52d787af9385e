/*
 * Builds a three-column grid of feature tiles and keeps each tile's highlight in step with whether
 * its task was done today. bindActivity must run first: it stores the activity, fills functionList
 * through initFunctions and attaches a FunctionAdapter. The adapter and its view holders read that
 * same shared list by position. onResume recomputes each item's selected flag and refreshes the
 * adapter: most types use a stored completion time, and type 8 uses notification-listener access.
 * A tap on any tile passes that tile's type to MainActivity.openFunction.
 */
package com.beltenix.clean;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sdk.comm.util.PreferenceStore;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;

import kotlin.jvm.internal.Intrinsics;

public final class FunctionPage2 implements FunctionPage {
    /**
     * An inner, non-static class, so its click handler can reach the enclosing page's functionList
     * and activity. It holds the three views that onBindViewHolder fills.
     */
    public final class FunctionViewHolder extends RecyclerView.ViewHolder {
        private final ImageView iconView;
        private final TextView contentView;
        private final TextView descView;

        public FunctionViewHolder(View itemView) {
            super(itemView);
            Intrinsics.checkParameterIsNotNull(itemView, "itemView");
            this.iconView = itemView.findViewById(R.id.iv_icon);
            this.contentView = itemView.findViewById(R.id.tv_content);
            this.descView = itemView.findViewById(R.id.tv_desc);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    // The position is read when the click happens, not when the holder is built,
                    // because RecyclerView reuses one holder for different positions.
                    // getAdapterPosition returns -1 while the holder has no position, and
                    // ArrayList.get then throws.
                    FunctionItem functionItem = functionList.get(getAdapterPosition());
                    // Only the item's type code chooses the feature to open; its title and icon
                    // play no part.
                    getActivity().openFunction(functionItem.getType(), null);
                }
            });
        }

        public final ImageView getIconView() {
            return this.iconView;
        }

        public final TextView getContentView() {
            return this.contentView;
        }

        public final TextView getDescView() {
            return this.descView;
        }
    }

    /**
     * Plain data for one tile: a fixed type code, an icon resource and three strings. It also has
     * one mutable flag, which onResume rewrites and onBindViewHolder reads to choose between
     * selectedDesc and desc.
     */
    public static final class FunctionItem {
        private final int type;
        private final int iconRes;
        private final String title;
        private final String selectedDesc;
        private final String desc;
        private boolean selected;

        /**
         * content becomes title, selectedDes becomes selectedDesc and des becomes desc. A null for
         * any of the three strings fails here, before any field is set.
         */
        public FunctionItem(int type, int iconRes, String content, String selectedDes, String des, boolean selected) {
            Intrinsics.checkParameterIsNotNull(content, "content");
            Intrinsics.checkParameterIsNotNull(selectedDes, "selectedDes");
            Intrinsics.checkParameterIsNotNull(des, "des");
            this.type = type;
            this.iconRes = iconRes;
            this.title = content;
            this.selectedDesc = selectedDes;
            this.desc = des;
            this.selected = selected;
        }

        public final String getTitle() {
            return this.title;
        }

        public final String getDesc() {
            return this.desc;
        }

        public final int getType() {
            return this.type;
        }

        public final int getIconRes() {
            return this.iconRes;
        }

        public final String getSelectedDesc() {
            return this.selectedDesc;
        }

        public final boolean isSelected() {
            return this.selected;
        }

        public final void setSelected(boolean selected) {
            this.selected = selected;
        }
    }

    /**
     * Reads functionList directly, so the item count and content always follow that list. Changes
     * to the list appear on screen only after a notify call, such as the one in onResume.
     */
    public final class FunctionAdapter extends RecyclerView.Adapter<FunctionViewHolder> {
        public FunctionAdapter() {
        }

        @Override
        public FunctionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Intrinsics.checkParameterIsNotNull(parent, "parent");
            MainActivity activity = getActivity();
            // Inflating against parent with attachToRoot false gives the item layout params from
            // the grid but leaves adding the view to RecyclerView.
            View itemView = activity.getLayoutInflater().inflate(R.layout.item_function, parent, false);
            Intrinsics.checkExpressionValueIsNotNull(itemView, "mActivity.layoutInflater…_function, parent, false)");
            return new FunctionViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(FunctionViewHolder holder, int position) {
            Intrinsics.checkParameterIsNotNull(holder, "holder");
            FunctionItem functionItem = functionList.get(position);
            holder.getIconView().setImageResource(functionItem.getIconRes());
            holder.getContentView().setText(functionItem.getTitle());
            // One flag drives three things: the selected state of the description text, the
            // selected state of the icon, and which description string is shown. For example, a
            // selected boost tile shows main_fun_boost_des_selected, and an unselected one shows
            // main_fun_boost_des.
            holder.getDescView().setSelected(functionItem.isSelected());
            holder.getIconView().setSelected(functionItem.isSelected());
            holder.getDescView().setText(functionItem.isSelected() ? functionItem.getSelectedDesc() : functionItem.getDesc());
        }

        @Override
        public int getItemCount() {
            // Zero before bindActivity and 7 after one initFunctions call.
            return functionList.size();
        }
    }

    /**
     * Shared by the adapter, the holders' click handler, isBoostSelected and onResume, and an
     * index in it is the adapter position. Only initFunctions fills it, and it appends without
     * clearing, so a second bindActivity call would add the seven entries again.
     */
    private final ArrayList<FunctionItem> functionList = new ArrayList<>();
    /**
     * Set only in bindActivity. Every read checks it and throws an
     * UninitializedPropertyAccessException naming mActivity when it is null, so any use before
     * bindActivity fails that way.
     */
    public MainActivity activity;
    /**
     * Stays null when the activity has no R.id.recycler_view; bindActivity then skips the grid
     * setup, and onResume skips the refresh.
     */
    private RecyclerView recyclerView;

    /**
     * Appends seven items in a fixed display order of types 2, 3, 6, 7, 8, 5, 4. Each item reads a
     * title, a selected description and a normal description from string resources. The first five
     * items start selected and the last two start unselected. onResume never touches types 5 and
     * 4, so those two keep their normal description.
     */
    private final void initFunctions() {
        MainActivity boostContentHost = this.activity;
        // Each of the repeated checks in this method throws if bindActivity has not stored the
        // activity yet.
        if (boostContentHost == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mActivity");
            throw null;
        }
        String boostContent = boostContentHost.getString(R.string.phone_acceleration);
        Intrinsics.checkExpressionValueIsNotNull(boostContent, "mActivity.getString(R.string.phone_acceleration)");
        MainActivity boostSelectedHost = this.activity;
        if (boostSelectedHost == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mActivity");
            throw null;
        }
        String boostSelectedDes = boostSelectedHost.getString(R.string.main_fun_boost_des_selected);
        Intrinsics.checkExpressionValueIsNotNull(boostSelectedDes, "mActivity.getString(R.st…n_fun_boost_des_selected)");
        MainActivity boostDesHost = this.activity;
        if (boostDesHost == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mActivity");
            throw null;
        }
        String boostDes = boostDesHost.getString(R.string.main_fun_boost_des);
        Intrinsics.checkExpressionValueIsNotNull(boostDes, "mActivity.getString(R.string.main_fun_boost_des)");
        // Type 2 is the entry that isBoostSelected looks for, and it sits at index 0.
        FunctionItem boostItem = new FunctionItem(2, (int) R.mipmap.main_fun_boost, boostContent, boostSelectedDes, boostDes, true);
        this.functionList.add(boostItem);
        MainActivity coolDownContentHost = this.activity;
        if (coolDownContentHost == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mActivity");
            throw null;
        }
        String coolDownContent = coolDownContentHost.getString(R.string.phone_cool_down);
        Intrinsics.checkExpressionValueIsNotNull(coolDownContent, "mActivity.getString(R.string.phone_cool_down)");
        MainActivity coolDownSelectedHost = this.activity;
        if (coolDownSelectedHost == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mActivity");
            throw null;
        }
        String coolDownSelectedDes = coolDownSelectedHost.getString(R.string.main_fun_cool_down_des_selected);
        Intrinsics.checkExpressionValueIsNotNull(coolDownSelectedDes, "mActivity.getString(R.st…n_cool_down_des_selected)");
        MainActivity coolDownDesHost = this.activity;
        if (coolDownDesHost == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mActivity");
            throw null;
        }
        String coolDownDes = coolDownDesHost.getString(R.string.main_fun_cool_down_des);
        Intrinsics.checkExpressionValueIsNotNull(coolDownDes, "mActivity.getString(R.st…g.main_fun_cool_down_des)");
        FunctionItem coolDownItem = new FunctionItem(3, (int) R.mipmap.main_fun_cool_down, coolDownContent, coolDownSelectedDes, coolDownDes, true);
        this.functionList.add(coolDownItem);
        MainActivity imgCleanContentHost = this.activity;
        if (imgCleanContentHost == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mActivity");
            throw null;
        }
        String imgCleanContent = imgCleanContentHost.getString(R.string.image_cleanup);
        Intrinsics.checkExpressionValueIsNotNull(imgCleanContent, "mActivity.getString(R.string.image_cleanup)");
        MainActivity imgCleanSelectedHost = this.activity;
        if (imgCleanSelectedHost == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mActivity");
            throw null;
        }
        String imgCleanSelectedDes = imgCleanSelectedHost.getString(R.string.main_fun_img_clean_des_selected);
        Intrinsics.checkExpressionValueIsNotNull(imgCleanSelectedDes, "mActivity.getString(R.st…n_img_clean_des_selected)");
        MainActivity imgCleanDesHost = this.activity;
        if (imgCleanDesHost == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mActivity");
            throw null;
        }
        String imgCleanDes = imgCleanDesHost.getString(R.string.main_fun_img_clean_des);
        Intrinsics.checkExpressionValueIsNotNull(imgCleanDes, "mActivity.getString(R.st…g.main_fun_img_clean_des)");
        FunctionItem imgCleanItem = new FunctionItem(6, (int) R.mipmap.main_fun_img_clean, imgCleanContent, imgCleanSelectedDes, imgCleanDes, true);
        this.functionList.add(imgCleanItem);
        MainActivity weChatContentHost = this.activity;
        if (weChatContentHost == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mActivity");
            throw null;
        }
        String weChatContent = weChatContentHost.getString(R.string.we_chat_clean);
        Intrinsics.checkExpressionValueIsNotNull(weChatContent, "mActivity.getString(R.string.we_chat_clean)");
        MainActivity weChatSelectedHost = this.activity;
        if (weChatSelectedHost == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mActivity");
            throw null;
        }
        String weChatSelectedDes = weChatSelectedHost.getString(R.string.main_fun_we_chat_clean_des_selected);
        Intrinsics.checkExpressionValueIsNotNull(weChatSelectedDes, "mActivity.getString(R.st…_chat_clean_des_selected)");
        MainActivity weChatDesHost = this.activity;
        if (weChatDesHost == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mActivity");
            throw null;
        }
        String weChatDes = weChatDesHost.getString(R.string.main_fun_we_chat_clean_des);
        Intrinsics.checkExpressionValueIsNotNull(weChatDes, "mActivity.getString(R.st…in_fun_we_chat_clean_des)");
        FunctionItem weChatItem = new FunctionItem(7, (int) R.mipmap.main_fun_we_chat_clean, weChatContent, weChatSelectedDes, weChatDes, true);
        this.functionList.add(weChatItem);
        MainActivity notifyContentHost = this.activity;
        if (notifyContentHost == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mActivity");
            throw null;
        }
        String notifyContent = notifyContentHost.getString(R.string.notify_clean);
        Intrinsics.checkExpressionValueIsNotNull(notifyContent, "mActivity.getString(R.string.notify_clean)");
        MainActivity notifySelectedHost = this.activity;
        if (notifySelectedHost == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mActivity");
            throw null;
        }
        String notifySelectedDes = notifySelectedHost.getString(R.string.main_fun_notify_clean_des_selected);
        Intrinsics.checkExpressionValueIsNotNull(notifySelectedDes, "mActivity.getString(R.st…otify_clean_des_selected)");
        MainActivity notifyDesHost = this.activity;
        if (notifyDesHost == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mActivity");
            throw null;
        }
        String notifyDes = notifyDesHost.getString(R.string.main_fun_notify_clean_des);
        Intrinsics.checkExpressionValueIsNotNull(notifyDes, "mActivity.getString(R.st…ain_fun_notify_clean_des)");
        // Type 8's flag is later derived from notification-listener access, not from a stored
        // time.
        FunctionItem notifyItem = new FunctionItem(8, (int) R.mipmap.main_fun_notify_clean, notifyContent, notifySelectedDes, notifyDes, true);
        this.functionList.add(notifyItem);
        MainActivity garbageContentHost = this.activity;
        if (garbageContentHost == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mActivity");
            throw null;
        }
        String garbageContent = garbageContentHost.getString(R.string.garbage_cleanup);
        Intrinsics.checkExpressionValueIsNotNull(garbageContent, "mActivity.getString(R.string.garbage_cleanup)");
        MainActivity garbageSelectedHost = this.activity;
        if (garbageSelectedHost == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mActivity");
            throw null;
        }
        String garbageSelectedDes = garbageSelectedHost.getString(R.string.main_fun_garbage_clean_des_selected);
        Intrinsics.checkExpressionValueIsNotNull(garbageSelectedDes, "mActivity.getString(R.st…rbage_clean_des_selected)");
        MainActivity garbageDesHost = this.activity;
        if (garbageDesHost == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mActivity");
            throw null;
        }
        String garbageDes = garbageDesHost.getString(R.string.main_fun_garbage_clean_des);
        Intrinsics.checkExpressionValueIsNotNull(garbageDes, "mActivity.getString(R.st…in_fun_garbage_clean_des)");
        // onResume skips type 5, so this item keeps its initial false.
        FunctionItem garbageItem = new FunctionItem(5, (int) R.mipmap.main_fun_garbage_clean, garbageContent, garbageSelectedDes, garbageDes, false);
        this.functionList.add(garbageItem);
        MainActivity fileContentHost = this.activity;
        if (fileContentHost == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mActivity");
            throw null;
        }
        String fileContent = fileContentHost.getString(R.string.file_clean);
        Intrinsics.checkExpressionValueIsNotNull(fileContent, "mActivity.getString(R.string.file_clean)");
        MainActivity fileSelectedHost = this.activity;
        if (fileSelectedHost == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mActivity");
            throw null;
        }
        String fileSelectedDes = fileSelectedHost.getString(R.string.main_fun_file_clean_des_selected);
        Intrinsics.checkExpressionValueIsNotNull(fileSelectedDes, "mActivity.getString(R.st…_file_clean_des_selected)");
        MainActivity fileDesHost = this.activity;
        if (fileDesHost == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mActivity");
            throw null;
        }
        String fileDes = fileDesHost.getString(R.string.main_fun_file_clean_des);
        Intrinsics.checkExpressionValueIsNotNull(fileDes, "mActivity.getString(R.st….main_fun_file_clean_des)");
        // Type 4 is skipped by onResume as well, so it also stays unselected.
        FunctionItem fileItem = new FunctionItem(4, (int) R.mipmap.main_fun_file_clean, fileContent, fileSelectedDes, fileDes, false);
        this.functionList.add(fileItem);
    }

    @Override
    public int getLayoutId() {
        // Only returns the layout resource; nothing in this class inflates it.
        return R.layout.fragment_function;
    }

    /**
     * Returns false when the list is empty, which is the case before bindActivity runs.
     */
    @Override
    public boolean isBoostSelected() {
        // only the first boost entry is looked at
        for (FunctionItem functionItem : this.functionList) {
            if (functionItem.getType() != 2) {
                continue;
            }
            // With the list from initFunctions, the boost item is at index 0, so the result is
            // that item's flag. It is true at start and false once onResume finds a boost
            // completion stored for today.
            if (functionItem.isSelected()) {
                return true;
            }
            break;
        }
        return false;
    }

    @Override
    public void bindActivity(MainActivity mainActivity) {
        // A null argument fails here, before anything is stored.
        Intrinsics.checkParameterIsNotNull(mainActivity, "activity");
        this.activity = mainActivity;
        // Looked up in the activity's own view tree, so the activity's content view must already
        // hold R.id.recycler_view when this runs.
        this.recyclerView = (RecyclerView) mainActivity.findViewById(R.id.recycler_view);
        // Items are created before the adapter is attached, so the adapter's first count is
        // already 7.
        initFunctions();
        RecyclerView recycler = this.recyclerView;
        if (recycler != null) {
            MainActivity layoutHost = this.activity;
            if (layoutHost != null) {
                // Three columns: seven items fill rows of 3, 3 and 1.
                recycler.setLayoutManager(new GridLayoutManager(layoutHost, 3));
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("mActivity");
                throw null;
            }
        }
        if (recycler != null) {
            recycler.setAdapter(new FunctionAdapter());
        }
    }

    /**
     * Used by the holders and the adapter. It throws rather than returning null when called before
     * bindActivity.
     */
    public final MainActivity getActivity() {
        MainActivity mainActivity = this.activity;
        if (mainActivity != null) {
            return mainActivity;
        }
        Intrinsics.throwUninitializedPropertyAccessException("mActivity");
        throw null;
    }

    @Override
    public void onResume() {
        // Dates are compared as yyyy-MM-dd strings in the device's default time zone, so only a
        // completion on the same calendar day counts. For example, a time stored at 23:50
        // yesterday formats to yesterday's date, and the tile is highlighted again.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        String today = simpleDateFormat.format(Long.valueOf(System.currentTimeMillis()));
        for (FunctionItem functionItem : this.functionList) {
            int type = functionItem.getType();
            // Types 5 and 4 are left out, so they keep whatever flag they already have.
            if (type != 5 && type != 4) {
                boolean done = false;
                if (type == 8) {
                    MainActivity listenerHost = this.activity;
                    if (listenerHost != null) {
                        // done is true when this app's package is among the packages granted
                        // notification-listener access. No time stamp is read for type 8.
                        Set<String> enabledListenerPackages = NotificationManagerCompat.getEnabledListenerPackages(listenerHost);
                        MainActivity packageHost = this.activity;
                        if (packageHost == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("mActivity");
                            throw null;
                        }
                        done = enabledListenerPackages.contains(packageHost.getPackageName());
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("mActivity");
                        throw null;
                    }
                } else {
                    MainActivity prefsHost = this.activity;
                    if (prefsHost != null) {
                        // The key is built from the type, for example key_fun_completed_time_2 for
                        // boost. A missing entry defaults to 0, which formats to a 1969 or 1970
                        // date and cannot equal today, so that item stays selected.
                        String completedDay = simpleDateFormat.format(Long.valueOf(PreferenceStore.getInstance(prefsHost).get("key_fun_completed_time_" + type, Long.valueOf(0L))));
                        if (Intrinsics.areEqual(completedDay, today)) {
                            done = true;
                        }
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("mActivity");
                        throw null;
                    }
                }
                // entries already handled today are no longer highlighted
                functionItem.setSelected(!done);
            }
        }
        RecyclerView recycler = this.recyclerView;
        if (recycler != null) {
            // The adapter is null before bindActivity or when there is no recycler view. In that
            // case only the items are updated.
            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
