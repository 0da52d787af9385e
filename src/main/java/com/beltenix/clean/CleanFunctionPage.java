/*
 * Builds the main page's seven function entries, pairs each with a holder over views already
 * inflated in the activity, and opens the matching function when an entry is tapped. bindActivity
 * must run first: it stores the activity, fills two parallel lists in step, and attaches one
 * shared click listener to every holder's root view. onResume recomputes each entry's selected
 * flag from stored completion times or notification-listener access, then rebinds every holder so
 * the views show the new flags. isBoostSelected reports the flag of the boost entry (type 2) to
 * callers.
 */
package com.beltenix.clean;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.NotificationManagerCompat;

import com.sdk.comm.util.PreferenceStore;
import com.beltenix.clean.FunctionPage2.FunctionItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import kotlin.jvm.internal.Intrinsics;

public final class CleanFunctionPage implements FunctionPage {
    /**
     * Parallel to functionItems: index i in both lists names the same entry, because
     * initFunctionItems appends to each in the same order, and the click listener relies on this
     * to turn a holder index into an item.
     */
    private final ArrayList<FunctionViewHolder> viewHolders = new ArrayList<>();
    private final ArrayList<FunctionPage2.FunctionItem> functionItems = new ArrayList<>();
    public MainActivity activity;

    /**
     * Every method here that reads strings or views goes through this getter, so calling onResume
     * or isBoostSelected-dependent flows before bindActivity fails here rather than with a bare
     * null dereference.
     */
    public final MainActivity getActivity() {
        MainActivity activity = this.activity;
        if (activity != null) {
            return activity;
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("mActivity");
            // The call above always throws; this statement only ends the branch so Java accepts
            // the method's return path.
            throw null;
        }
    }

    @Override
    public void bindActivity(MainActivity activity) {
        this.activity = activity;
        // Must follow the assignment above, since initFunctionItems reaches the activity through
        // getActivity; each call appends seven more entries to both lists.
        this.initFunctionItems();
        // A single listener serves all holders and finds its source by comparing the clicked view
        // with each holder's root view.
        View.OnClickListener l = new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                Iterator iterator = viewHolders.iterator();

                // The last holder whose item view was clicked decides the function
                int clickedIndex = -1;
                for (int index = 0; iterator.hasNext(); ++index) {
                    FunctionViewHolder holder = (FunctionViewHolder) iterator.next();
                    if (Intrinsics.areEqual(v, holder.getItemView())) {
                        clickedIndex = index;
                    }
                }

                // clickedIndex stays -1 when the view matches no holder, so nothing opens; for
                // example a tap on cl_img matches index 2, which maps to the type 6 item and calls
                // openFunction(6, null).
                if (clickedIndex >= 0 && clickedIndex < functionItems.size()) {
                    FunctionItem item = functionItems.get(clickedIndex);
                    CleanFunctionPage.this.getActivity().openFunction(item.getType(), null);
                }
            }
        };
        // Wires the shared listener onto every holder's root view so taps anywhere on an entry
        // reach it.
        Iterator iterator = this.viewHolders.iterator();

        while (iterator.hasNext()) {
            FunctionViewHolder holder = (FunctionViewHolder) iterator.next();
            holder.getItemView().setOnClickListener(l);
        }

    }

    /**
     * Entries are added in the order boost (2), cool down (3), image (6), WeChat (7), notify (8),
     * garbage (5), file (4); the last constructor argument is true for the first five and false
     * for garbage and file, the two types onResume never changes.
     */
    private final void initFunctionItems() {
        String title = getActivity().getString(R.string.phone_acceleration);
        String selectedDesc = getActivity().getString(R.string.main_fun_boost_des_selected);
        String desc = getActivity().getString(R.string.main_fun_boost_des);
        FunctionItem boostItem = new FunctionItem(2, R.mipmap.ic_function_boost, title, selectedDesc, desc, true);
        this.functionItems.add(boostItem);
        // Each holder receives the same FunctionItem object that was just added to functionItems,
        // so flag changes made through that list later show in this holder's views.
        this.viewHolders.add(new FunctionViewHolder(
                (ConstraintLayout) getActivity()._$_findCachedViewById(R.id.cl_fun_boost),
                (ImageView) getActivity()._$_findCachedViewById(R.id.iv_boost),
                (TextView) getActivity()._$_findCachedViewById(R.id.tv_boost_title),
                (AppCompatTextView) getActivity()._$_findCachedViewById(R.id.tv_boost_des),
                boostItem));

        title = getActivity().getString(R.string.phone_cool_down);
        selectedDesc = getActivity().getString(R.string.main_fun_cool_down_des_selected);
        desc = getActivity().getString(R.string.main_fun_cool_down_des);
        FunctionItem coolDownItem = new FunctionItem(3, R.mipmap.ic_function_cool_down, title, selectedDesc, desc, true);
        this.functionItems.add(coolDownItem);
        this.viewHolders.add(new FunctionViewHolder(
                (ConstraintLayout) getActivity()._$_findCachedViewById(R.id.cl_fun_cool_down),
                (ImageView) getActivity()._$_findCachedViewById(R.id.iv_cool_down),
                (TextView) getActivity()._$_findCachedViewById(R.id.tv_cool_down_title),
                (AppCompatTextView) getActivity()._$_findCachedViewById(R.id.tv_cool_down_des),
                coolDownItem));

        title = getActivity().getString(R.string.image_cleanup);
        selectedDesc = getActivity().getString(R.string.main_fun_img_clean_des_selected);
        desc = getActivity().getString(R.string.main_fun_img_clean_des);
        FunctionItem imageItem = new FunctionItem(6, R.drawable.ic_function_image, title, selectedDesc, desc, true);
        this.functionItems.add(imageItem);
        this.viewHolders.add(new FunctionViewHolder(
                (ConstraintLayout) getActivity()._$_findCachedViewById(R.id.cl_img),
                (ImageView) getActivity()._$_findCachedViewById(R.id.iv_img),
                (TextView) getActivity()._$_findCachedViewById(R.id.tv_img_title),
                (AppCompatTextView) getActivity()._$_findCachedViewById(R.id.tv_img_des),
                imageItem));

        title = getActivity().getString(R.string.we_chat_clean);
        selectedDesc = getActivity().getString(R.string.main_fun_we_chat_clean_des_selected);
        desc = getActivity().getString(R.string.main_fun_we_chat_clean_des);
        FunctionItem weChatItem = new FunctionItem(7, R.mipmap.ic_function_wechat, title, selectedDesc, desc, true);
        this.functionItems.add(weChatItem);
        this.viewHolders.add(new FunctionViewHolder(
                (ConstraintLayout) getActivity()._$_findCachedViewById(R.id.cl_fun_wechat),
                (ImageView) getActivity()._$_findCachedViewById(R.id.iv_wechat),
                (TextView) getActivity()._$_findCachedViewById(R.id.tv_wechat_title),
                (AppCompatTextView) getActivity()._$_findCachedViewById(R.id.tv_wechat_des),
                weChatItem));

        title = getActivity().getString(R.string.notify_clean);
        selectedDesc = getActivity().getString(R.string.main_fun_notify_clean_des_selected);
        desc = getActivity().getString(R.string.main_fun_notify_clean_des);
        FunctionItem notifyItem = new FunctionItem(8, R.drawable.ic_function_notify, title, selectedDesc, desc, true);
        this.functionItems.add(notifyItem);
        this.viewHolders.add(new FunctionViewHolder(
                (ConstraintLayout) getActivity()._$_findCachedViewById(R.id.cl_notify),
                (ImageView) getActivity()._$_findCachedViewById(R.id.iv_notify),
                (TextView) getActivity()._$_findCachedViewById(R.id.tv_notify_title),
                (AppCompatTextView) getActivity()._$_findCachedViewById(R.id.tv_notify_desc),
                notifyItem));

        title = getActivity().getString(R.string.garbage_cleanup);
        selectedDesc = getActivity().getString(R.string.main_fun_garbage_clean_des_selected);
        desc = getActivity().getString(R.string.main_fun_garbage_clean_des);
        FunctionItem garbageItem = new FunctionItem(5, R.mipmap.ic_function_clean, title, selectedDesc, desc, false);
        this.functionItems.add(garbageItem);
        this.viewHolders.add(new FunctionViewHolder(
                (ConstraintLayout) getActivity()._$_findCachedViewById(R.id.cl_fun_clean),
                (ImageView) getActivity()._$_findCachedViewById(R.id.iv_clean),
                (TextView) getActivity()._$_findCachedViewById(R.id.tv_clean_title),
                (AppCompatTextView) getActivity()._$_findCachedViewById(R.id.tv_clean_des),
                garbageItem));

        title = getActivity().getString(R.string.file_clean);
        selectedDesc = getActivity().getString(R.string.main_fun_file_clean_des_selected);
        desc = getActivity().getString(R.string.main_fun_file_clean_des);
        FunctionItem fileItem = new FunctionItem(4, R.drawable.ic_function_file, title, selectedDesc, desc, false);
        this.functionItems.add(fileItem);
        this.viewHolders.add(new FunctionViewHolder(
                (ConstraintLayout) getActivity()._$_findCachedViewById(R.id.cl_file_clean),
                (ImageView) getActivity()._$_findCachedViewById(R.id.iv_file_clean),
                (TextView) getActivity()._$_findCachedViewById(R.id.tv_file_clean_title),
                (AppCompatTextView) getActivity()._$_findCachedViewById(R.id.tv_file_clean_desc),
                fileItem));
    }

    @Override
    public void onResume() {
        // Completion is judged by calendar day: both times are formatted to the same yyyy-MM-dd
        // pattern and compared as strings, so a task done late yesterday formats to a different
        // string than today and counts as not completed.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        String today = dateFormat.format(System.currentTimeMillis());

        // Garbage (5) and file (4) cleaning keep their fixed state; notify cleaning stays
        // selected until the listener is enabled, the others until completed today.
        for (FunctionItem item : this.functionItems) {
            int type = item.getType();
            if (type != 5 && type != 4) {
                boolean completed;
                if (type == 8) {
                    // The notify entry counts as completed while this app's package appears among
                    // the packages granted notification-listener access, independent of the date.
                    Set<String> enabledPackages = NotificationManagerCompat.getEnabledListenerPackages(getActivity());
                    completed = enabledPackages.contains(getActivity().getPackageName());
                } else {
                    // With no stored time the default 0 formats to the epoch's day, which never
                    // equals today, so an entry that was never completed stays selected.
                    long completedTime = ((Number) PreferenceStore.getInstance(getActivity())
                            .get("key_fun_completed_time_" + type, 0L)).longValue();
                    completed = Intrinsics.areEqual(dateFormat.format(completedTime), today);
                }

                // Selected means the task still needs doing: a completed entry is cleared, an
                // incomplete one is set.
                item.setSelected(!completed);
            }
        }

        // Rebinding runs only after every flag is set, so each holder shows the fresh state in one
        // pass.
        for (FunctionViewHolder holder : this.viewHolders) {
            holder.bindItem();
        }
    }

    @Override
    public boolean isBoostSelected() {
        // Scans for the first item of type 2 and returns its flag; with an empty list (before
        // bindActivity) or no such item it returns false.
        Iterator iterator = this.functionItems.iterator();

        FunctionItem item;
        do {
            if (!iterator.hasNext()) {
                return false;
            }

            item = (FunctionItem) iterator.next();
        } while (item.getType() != 2);

        return item.isSelected();
    }

    @Override
    public int getLayoutId() {
        // The page's views are looked up by id on the activity, so this layout must contain every
        // id used in initFunctionItems.
        return R.layout.layout_function_page;
    }

    /**
     * The holder reads its item each time bindItem runs, so changes made with setSelected appear
     * only after the next bindItem.
     */
    public static final class FunctionViewHolder {
        private final View itemView;
        private final ImageView ivIcon;
        private final TextView tvContent;
        private final TextView tvDesc;
        private final FunctionItem functionData;

        public final View getItemView() {
            return this.itemView;
        }

        /**
         * Applies the item's selected flag to both the icon and the description views and picks
         * the selected or normal description text to match, so their look and wording stay in
         * step.
         */
        public final void bindItem() {
            this.ivIcon.setImageResource(this.functionData.getIconRes());
            this.tvContent.setText(this.functionData.getTitle());
            this.tvDesc.setSelected(this.functionData.isSelected());
            this.ivIcon.setSelected(this.functionData.isSelected());
            this.tvDesc.setText(this.functionData.isSelected() ? this.functionData.getSelectedDesc() : this.functionData.getDesc());
        }

        /**
         * Keeps references only; the item is shared with the page's functionItems list rather than
         * copied, which is what lets onResume's setSelected calls reach this holder.
         */
        public FunctionViewHolder(View item, ImageView ivIcon, TextView tvContent, TextView tvDesc, FunctionItem functionData) {
            this.itemView = item;
            this.ivIcon = ivIcon;
            this.tvContent = tvContent;
            this.tvDesc = tvDesc;
            this.functionData = functionData;
        }
    }
}
