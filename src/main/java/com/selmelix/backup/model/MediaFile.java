/*
 * Value object describing one media file; path, title, MIME type, size, description and date are
 * all strings, set once by the six-argument constructor and read through getters.
 */
package com.selmelix.backup.model;

/**
 * 多媒体文件的实体类
 * 
 */
public class MediaFile {
    private String path;
    private String title;
    private String mimeType;
    private String size;
    private String description;
    private String date;

    public MediaFile() {
    }

    /**
     * Arguments are stored as given, so size and date keep whatever text format the caller used;
     * the no-argument constructor leaves every field null.
     */
    public MediaFile(String path, String title, String mimeType, String size, String description, String date) {
        this.path = path;
        this.title = title;
        this.mimeType = mimeType;
        this.size = size;
        this.description = description;
        this.date = date;
    }

    public String getPath() {
        return path;
    }

    public String getTitle() {
        return title;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getSize() {
        return size;
    }

    public String getDescription() {
        return description;
    }

    public String getDate() {
        return date;
    }
}
