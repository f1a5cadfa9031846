/*
 * Holds the description of one upload: file name, path, size, type, play time, location, dates,
 * owner and encryption flag. It also keeps a per-object id, the shared AppLogger and the
 * UploadChannelEvent. The constructor gives every field an empty or zero default, sets the type to
 * FILE_OTHER and takes the next id from a static counter. createChannel, startStream and
 * stopStream only return 0 here. PTTClient casts objects of this type to FileUploadChannel, which
 * the language allows only because that class is a subclass, so it can override these methods.
 */
package com.lorletra.propttsdk.api;

import android.content.Context;

import com.lorletra.propttsdk.events.UploadChannelEvent;

import app.channel.AppLogger;

import java.io.File;

public class UploadChannel
{
    /**
     * Shared by all instances and pre-incremented once per construction, so the first object gets
     * id 1. Past Integer.MAX_VALUE the count wraps to negative ids.
     */
    protected static int g_nID = 0;
    protected Context context;

    protected int nID; // 고유번호

    // 파일정보
    protected int fileIndex;
    protected int fileType;
    protected int pttChannelID ;
    protected int fileID;
    protected int playTime;
    protected String fileName;
    protected long fileSize;
    protected String filePath;
    protected double latitude;
    protected double longitude;
    protected String startDate;
    protected String createDate;
    protected boolean encrypted;
    protected String ownerID;
    protected String ownerName;

    // controller
    protected AppLogger controller = null;

    // event
    protected UploadChannelEvent event;

    protected boolean foreground;

    /**
     * Protected, so objects are created only by subclasses or by code in this package.
     */
    protected UploadChannel(Context context)
    {
        pttChannelID = 0;
        fileID = 0;
        fileIndex = 0;
        playTime = 0;

        fileType = PTTConst.FILE_OTHER;
        fileName = "";
        fileSize = 0;
        filePath = "";
        latitude = 0;
        longitude = 0;
        startDate = "";
        createDate = "";
        encrypted = false;
        ownerID = "";
        ownerName = "";

        foreground = false;

        this.context = context;

        controller = AppLogger.getInstance(context);

        nID = ++g_nID;
    }

    public int createChannel(String message) {
        return 0;
    }

    public boolean getEncrypted()
    {
        return this.encrypted;
    }


    public UploadChannelEvent getEvent()
    {
        return this.event;
    }

    public int getFileIndex()
    {
        return this.fileIndex;
    }

    public String getFileName()
    {
        return this.fileName;
    }

    public String getFilePath()
    {
        return this.filePath;
    }


    public long getFileSize()
    {
        return this.fileSize;
    }

    public int getFileType()
    {
        return this.fileType;
    }

    /**
     * 고유번호 알려주기
     */
    public int getID()
    {
        return nID;
    }


    /**
     * 등록한 주인
     */
    public String getOwnerID()
    {
        return ownerID;
    }

    /**
     * 등록한 주인
     */
    public String getOwnerName()
    {
        return ownerName;
    }

    /**
     * 재생시간
     */
    public int getPlayTime()
    {
        return playTime;
    }

    public void setFileIndex(int fileIndex)
    {
        this.fileIndex = fileIndex;
    }

    /**
     * 파일명.
     */
    public void setFileName(String filename)
    {
        this.fileName = filename;
    }

    /**
     * 파일을 저장할 경로.
     */
    public void setFilePath(String path)
    {
        this.filePath = path;

        // Removes one trailing separator, so "/sdcard/rec/" becomes "/sdcard/rec" and "/" becomes
        // "". Only a single separator is dropped, and a null path throws NullPointerException at
        // this check.
        if (this.filePath.endsWith(File.separator))
        {
            this.filePath = path.substring(0, path.length() - 1);
        }
    }

    /**
     * 파일종류.
     */
    public void setFileType(int type)
    {
        this.fileType = type;
    }

    /**
     * 재생시간
     */
    public void setPlayTime(int playTime)
    {
        this.playTime = playTime;
    }

    public int startStream()
    {
        return 0;
    }

    public int stopStream()
    {
        return 0;
    }




}
