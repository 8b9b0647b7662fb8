/*
 * Plain mutable record of one task's id, name, URL, sizes, speed and flags. mTaskState holds one
 * of the constants below.
 */
package com.cyvolio.apad.kankan.service;

/**
 * One download task as the engine reports it. The state numbers are those of
 * DownloadEngine.taskStateChangedNotify.
 */
public class TaskInfo {
    public static final int WAITING = 0;
    public static final int RUNNING = 1;
    public static final int PAUSED  = 2;
    public static final int SUCCESS = 3;
    public static final int FAILED  = 4;

    public int mTaskId;
    public String mFileName;
    public String mUrl;
    public long downloadedSize;
    public long fileSize;
    public int mTaskState;
    public int mDownloadSpeed;
    public boolean mIsOperating;
}
