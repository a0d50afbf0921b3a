/*
 * Single-method callback through which download code reports progress sizes.
 */
package com.hi.fish.util.download;

/** 
 * 下载进度监听接口，完成下载进度监听 
 *  
 */  
public interface DownloadProgressListener {  
    /**
     * The size is an int, so it cannot exceed Integer.MAX_VALUE.
     */
    void onDownloadSize(int size);  
}
