/*
 * Full-screen download manager page: a title bar with back and edit buttons above an expandable
 * list of downloading and history entries from DownloadManager2. The list is filled by loadData,
 * at once when the manager has already loaded, or otherwise through the static refresh after
 * InitTask has been submitted. While the page is shown, a ManagerListener observer is registered
 * with the download manager, and it is removed when the page is hidden. Static accessors expose
 * the private views, adapter and handler.
 */
package com.baidu.appx.manager;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.appx.download.CloseClickListener;
import com.baidu.appx.download.DensityUtil;
import com.baidu.appx.download.DownloadHandler;
import com.baidu.appx.download.DownloadListAdapter;
import com.baidu.appx.download.DownloadManager2;
import com.baidu.appx.download.DrawableLoader;
import com.baidu.appx.download.DrawableUtils;
import com.baidu.appx.download.InitTask;
import com.baidu.appx.download.ManagerListener;
import com.baidu.appx.download.ServiceManager;
import com.baidu.appx.download.Theme;
import com.baidu.appx.download.ToggleEditClickListener;
import com.baidu.appx.view.StatusFrameLayout;

public final class DownloadManagerView extends StatusFrameLayout {

    private Handler handler;
    /**
     * 下载列表界面
     */
    private LinearLayout root;
    /**
     * 下载列表
     */
    private ExpandableListView listView;
    /**
     * 适配器
     */
    private DownloadListAdapter adapter;
    /**
     * 编辑按钮
     */
    private TextView editButton;
    private Callback callback;
    private DownloadManager2.DownloadObserver downloadListener;

    public DownloadManagerView(Context context) {
        super(context);
        // Created once so the same observer instance is added in onShown and removed in onHidden.
        this.downloadListener = new ManagerListener(this);
        // 主界面根布局
        root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setLayoutParams(matchParentParams());
        root.setBackgroundColor(Color.WHITE);

        // title
        addContent(root);
        RelativeLayout titleLayout = new RelativeLayout(getContext());
        root.addView(titleLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                DensityUtil.dipToPx(getContext(), 48)));
        ImageView back = new ImageView(getContext());
        back.setScaleType(ImageView.ScaleType.FIT_XY);
        back.setImageDrawable(DrawableLoader.loadDrawable(getContext(), ServiceManager.getSdkConfig().getTheme(),
                "title_back.png"));
        int pd = DensityUtil.dipToPx(getContext(), 6);
        back.setPadding(pd, pd, pd, pd);
        DrawableUtils.setColorBackground(back, Theme.Colors.defaultPrimary);
        // CloseClickListener receives this view to close it from the back button.
        back.setOnClickListener(new CloseClickListener(this));
        RelativeLayout.LayoutParams backlp = new RelativeLayout.LayoutParams(DensityUtil.dipToPx(getContext(), 32),
                DensityUtil.dipToPx(getContext(), 32));
        backlp.leftMargin = DensityUtil.dipToPx(getContext(), 8);
        backlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        backlp.addRule(RelativeLayout.CENTER_VERTICAL);
        titleLayout.addView(back, backlp);
        // The edit button gets its click listener only in loadData, so it does nothing until the
        // list data has loaded.
        editButton = new TextView(getContext());
        editButton.setTextColor(Color.WHITE);
        editButton.setTextSize(16);
        DrawableUtils.setStateBackground(
                editButton,
                DrawableLoader.loadDrawable(getContext(), ServiceManager.getSdkConfig().getTheme(),
                        "btn_edit.png"), DrawableLoader.loadDrawable(getContext(), ServiceManager
                        .getSdkConfig().getTheme(), "btn_edit_p.png"), null);
        editButton.setGravity(Gravity.CENTER);
        editButton.setText("\u7f16\u8f91");
        RelativeLayout.LayoutParams editlp = new RelativeLayout.LayoutParams(DensityUtil.dipToPx(getContext(), 54),
                DensityUtil.dipToPx(getContext(), 32));
        editlp.rightMargin = DensityUtil.dipToPx(getContext(), 8);
        editlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        editlp.addRule(RelativeLayout.CENTER_VERTICAL);
        titleLayout.addView(editButton, editlp);
        TextView titleText = new TextView(getContext());
        titleText.setText("\u4e0b\u8f7d\u7ba1\u7406");
        titleText.setTextSize(20);
        titleText.setTextColor(Color.WHITE);
        RelativeLayout.LayoutParams titlelp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        titlelp.addRule(RelativeLayout.CENTER_IN_PARENT);
        titleLayout.addView(titleText, titlelp);
        titleLayout.setBackgroundColor(Theme.Colors.defaultAccent);

        // 线
        View line = new View(getContext());
        line.setBackgroundColor(Theme.Colors.colorTeal);
        // This addView overload takes the height in raw pixels, so the divider line is exactly one
        // pixel tall at every density.
        root.addView(line, ViewGroup.LayoutParams.MATCH_PARENT, 1);

        // list
        listView = new ExpandableListView(getContext());
        // A null indicator and divider remove the default group arrow and row separators.
        listView.setGroupIndicator(null);
        listView.setDivider(null);
        listView.setBackgroundColor(Color.WHITE);
        listView.setVerticalScrollBarEnabled(false);
        root.addView(listView, matchParentParams());

        // When the manager has not loaded yet, InitTask runs and adapter stays null until refresh
        // calls loadData.
        if (!DownloadManager2.getInstance().isLoaded()) {
            new InitTask(this, getContext()).submitEmpty();
        } else {
            loadData();
        }
        this.handler = new DownloadHandler(this);
    }

    /**
     * 线程执行完成后刷新界面
     * 
     * @param manager 下载管理器界面
     */
    public static void refresh(DownloadManagerView manager) {
        manager.loadData();
    }

    /**
     * 加载数据
     */
    private void loadData() {
        // Each call builds a new adapter from the current downloading and history lists and
        // replaces the old one.
        DownloadManager2 dm = DownloadManager2.getInstance();
        adapter = new DownloadListAdapter(getContext(), dm.getDownloadingList(), dm.getHistoryList());
        listView.setAdapter(adapter);
        // ExpandableListView starts with every group collapsed, so each group is expanded after
        // every reload.
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            listView.expandGroup(i);
        }
        editButton.setOnClickListener(new ToggleEditClickListener(this));
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public final void onShown() {
        super.onShown();
        // Registered only while the page is visible, so list updates reach it only then.
        DownloadManager2.getInstance().addObserver(downloadListener);
        // InitTask may not have created the adapter yet
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    @Override
    public final void onHidden() {
        // Removed before the superclass hides the page, mirroring the order used in onShown.
        DownloadManager2.getInstance().removeObserver(downloadListener);
        super.onHidden();
    }

    /**
     * @return 填满父布局的布局参数
     */
    private static LinearLayout.LayoutParams matchParentParams() {
        // Returns a new instance on each call, so no two views share one layout params object.
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * 界面回调
     */
    public static interface Callback {

    }

    public static Handler getHandler(DownloadManagerView view) {
        return view.handler;
    }

    public static ExpandableListView getListView(DownloadManagerView view) {
        return view.listView;
    }

    public static DownloadListAdapter getAdapter(DownloadManagerView view) {
        return view.adapter;
    }

    public static TextView getEditButton(DownloadManagerView view) {
        return view.editButton;
    }

    public static Callback getCallback(DownloadManagerView view) {
        return view.callback;
    }

}
