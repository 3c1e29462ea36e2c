/*
 * Shows the merged video files kept in a per-doctor folder on external storage as a list, with
 * play and delete actions on each row. onCreate builds the folder path from the DoctorData passed
 * in the intent. onResume calls loadVideos every time the screen returns; loadVideos rescans the
 * folder, rebuilds videoList with a fresh adapter, or shows the empty-state text instead. The
 * adapter calls onBindItem for each row to set its label, thumbnail and click handlers. Deleting
 * goes through a confirmation dialog held in the dialog field, and a confirmed delete rescans
 * through loadVideos.
 */
package com.zenrario.videojoiner.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.zenrario.digisyn.R;
import com.zenrario.videojoiner.adapter.SimpleListAdapter;
import com.zenrario.videojoiner.base.BaseActivity;
import com.zenrario.videojoiner.model.DoctorData;
import com.zenrario.videojoiner.model.VideoListData;
import com.zenrario.videojoiner.utils.AppUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Lists the merged videos stored in the doctor's DigiSYN folder and lets them be played or deleted.
 */
public class MergedVideoListActivity extends BaseActivity  implements SimpleListAdapter.OnItemBindListener {

    /**
     * The view fields are assigned directly by the generated binding class during
     * ButterKnife.bind, so they must stay non-private.
     */
    @BindView(R.id.iv_back)
    ImageView ivBack;
    @BindView(R.id.tv_title)
    TextView tvTitle;
    @BindView(R.id.rv_merged_video)
    RecyclerView rvMergedVideo;
    @BindView(R.id.tv_no_videos)
    TextView tvNoVideos;

    /**
     * Built once in onCreate and scanned by every loadVideos call.
     */
    private File videoDirectory;
    private SimpleListAdapter adapter;
    private DoctorData doctorData;
    /**
     * Replaced on each scan; the adapter and onBindItem index into it by row position.
     */
    private ArrayList<VideoListData> videoList;
    /**
     * The delete confirmation currently on screen, if any, so dismissDialog can close it before a
     * new one opens.
     */
    private AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initActivity();
        setContentView(R.layout.activity_merged_video_list);
        // Binding must follow setContentView, because the views are looked up in the inflated
        // layout.
        ButterKnife.bind(this);

        ivBack.setVisibility(View.VISIBLE);
        tvTitle.setText(getString(R.string.view_share_patient_movie));

        if (getIntent() != null && getIntent().hasExtra("doctorData")){
            doctorData = (DoctorData) getIntent().getSerializableExtra("doctorData");
        }

        // Name and id are joined with no separator, so name "X" with id "7" gives the folder "X7"
        // under the app folder on external storage.
        String strDir = Environment.getExternalStorageDirectory()+"/DigiSYN"+ File.separator+doctorData.name+doctorData.doctor_id;

        // Only the File object is created here; the directory itself is created in loadVideos if
        // it is missing.
        videoDirectory = new File(strDir);

    }


    /**
     * Dismisses the dialog if it is showing, cancels it and drops the reference; any exception is
     * printed and swallowed.
     */
    private void dismissDialog(){
        try {
            if (dialog != null) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                dialog.cancel();
                dialog = null;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Detaches the old adapter and attaches a new one over the current videoList; this runs after
     * each non-empty scan.
     */
    private void setupRecyclerView(){
        rvMergedVideo.setAdapter(null);
        rvMergedVideo.setLayoutManager(new LinearLayoutManager(this));
        rvMergedVideo.setHasFixedSize(true);

        adapter = new SimpleListAdapter(videoList,R.layout.list_item_merged_video,this);
        rvMergedVideo.setAdapter(adapter);
    }


    /**
     * The label is the doctor's name plus the 1-based row number; the str_dr prefix is added only
     * when the name does not already start with "dr." in any letter case. For example, name "Lee"
     * at position 0 gives the str_dr text, then "Lee 1".
     */
    @Override
    public void onBindItem(View view, int position) {
        ImageView imgVdo = view.findViewById(R.id.image);
        ((TextView)view.findViewById(R.id.tv_video_name)).setText((doctorData.name.toLowerCase().startsWith("dr.")?doctorData.name:getString(R.string.str_dr)+" "+doctorData.name) +" "+(position+1));
        String strFile = videoList.get(position).videoFile.getAbsolutePath();
        // Glide loads the video file as a bitmap for the thumbnail and shows the placeholder while
        // it loads.
        RequestBuilder<Bitmap> requestBuilder = Glide.with(this).asBitmap();
        requestBuilder.load(Uri.fromFile(new File(strFile)));
        requestBuilder.placeholder(R.drawable.icn_create_now_placeholder).into(imgVdo);
        ImageView icDelete = view.findViewById(R.id.ic_delete);
        icDelete.setOnClickListener(v -> confirmDelete(videoList.get(position).videoFile.getAbsolutePath()));
        // Tapping the row opens VideoViewActivity with the file's absolute path and isome set to
        // false.
        view.setOnClickListener(v -> {
            prepareForNavigation();
            Intent intent = new Intent(MergedVideoListActivity.this, VideoViewActivity.class);
            intent.putExtra("videoPath",videoList.get(position).videoFile.getAbsolutePath());
            intent.putExtra("isome",false);
            startActivity(intent);
        });
    }

    /**
     * The positive button deletes the file through AppUtils and rescans the folder; the negative
     * button only dismisses the dialog.
     */
    public void confirmDelete(String strVideoPath){
        try {
            dismissDialog();
            AlertDialog.Builder builder = new AlertDialog.Builder(MergedVideoListActivity.this);
            builder.setTitle(R.string.title_video_delete);
            builder.setMessage(R.string.msg_video_delete);
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.btn_del, (dialog, id) -> {
                try {
                    // Here dialog is the lambda's DialogInterface parameter, not the activity
                    // field.
                    if (dialog != null) {
                        dialog.dismiss();
                    }

                    AppUtils.deleteDownloadedFile(MergedVideoListActivity.this,new File(strVideoPath));
                    // Rescanning refreshes the list, or swaps in the empty-state text if the last
                    // video was deleted.
                    loadVideos();

                }catch (Exception e){
                    e.printStackTrace();
                }
            });
            builder.setNegativeButton(R.string.btn_cancel, (dialog, id) -> {
                if (dialog != null){
                    try {
                        dialog.dismiss();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });

            dialog = builder.create();
            dialog.show();
            // AlertDialog creates its buttons only when it is shown, so the colours are set after
            // show().
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(MergedVideoListActivity.this, R.color.dark_gray));
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(MergedVideoListActivity.this, R.color.gray));
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * The base folder is created with mkdirs so the later mkdir of the doctor folder has a parent.
     * Only non-empty regular files whose names start with "Merge_" are listed, in the order
     * File.list returns them.
     */
    public void loadVideos(){
        try {
            File folder = new File(Environment.getExternalStorageDirectory()+"/DigiSYN");
            if (!folder.exists())
            {
                folder.mkdirs();
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        videoList = new ArrayList<>();

        if (videoDirectory.exists() && videoDirectory.isDirectory()) {
            if (videoDirectory != null && videoDirectory.list() != null && videoDirectory.list().length>0) {
                String[] arrFiles = videoDirectory.list();
                if (arrFiles.length > 0) {
                    for (String strFile : arrFiles) {
                        File videoFile = new File(videoDirectory.getAbsolutePath() + "/" + strFile);
                        if (!videoFile.isDirectory()) {
                            // Empty files are deleted from disk instead of being listed.
                            if (videoFile.length() <= 0) {
                                videoFile.delete();
                            } else{
                                if (videoFile.getName().startsWith("Merge_")){

                                    VideoListData videoListData = new VideoListData();
                                    videoListData.videoFile = videoFile;
                                    videoListData.isSelected = false;
                                    videoList.add(videoListData);
                                }
                            }
                        }
                    }
                }
            }
        }
        else
        {
            // A missing doctor folder is created here, and videoList stays empty, so the
            // empty-state text is shown.
            videoDirectory.mkdir();
        }

        // One of the two views is always hidden, so the list and the empty-state text never show
        // together.
        if (videoList.size() > 0){
            AppUtils.hideViews(tvNoVideos);
            AppUtils.showViews(rvMergedVideo);
            setupRecyclerView();
        }else{
            AppUtils.hideViews(rvMergedVideo);
            AppUtils.showViews(tvNoVideos);
        }
    }

    @OnClick(R.id.iv_back)
    public void onViewClicked() {
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rescanning on every resume picks up files that changed while another screen was in
        // front.
        loadVideos();
    }
}
