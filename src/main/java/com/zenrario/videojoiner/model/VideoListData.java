/*
 * Pairs a video file with a selection flag and a count, and gives a comparator that sorts entries
 * by count in ascending order.
 */
package com.zenrario.videojoiner.model;

import java.io.File;
import java.util.Comparator;

public class VideoListData {
    public File videoFile;

    public boolean isSelected;

    /**
     * Starts at -1, so entries never given a count sort first: counts 3, -1, 0 sort to -1, 0, 3.
     */
    public int count = -1;

    public static Comparator<VideoListData> Count = new Comparator<VideoListData>() {
        @Override
        public int compare(VideoListData videoListData, VideoListData t1) {
            return videoListData.count - t1.count;
        }
    };

}
