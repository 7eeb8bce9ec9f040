/*
 * Holds a broadcast's details in plain fields with accessors. The RTMP link is split at its last
 * slash into a server address and a stream key. Privacy, category and resolution are each stored
 * as an option list plus a selected index, which starts at 0. The lists are null until they are
 * set.
 */
package com.zenlavik.fnmulticam.livestream.model;

import java.util.List;

/**
 * A broadcast as the app knows it. The id is the service's video id, which is also the
 * broadcast id that is stored. Privacy, category and resolution are chosen from lists, by index.
 */
public class LiveVideo {
    private String id;
    private String rtmpLink;
    private String title;
    private String description;
    private boolean degrees;
    private String permalink;
    private List<OptionItem> privacyList;
    private List<OptionItem> categoryList;
    private List<OptionItem> resolutionList;
    /**
     * Each index points into the matching list and defaults to 0, the first option. The index is
     * not checked against the list size.
     */
    private int privacyIndex;
    private int categoryIndex;
    private int resolutionIndex;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRtmpLink() {
        return rtmpLink;
    }

    public void setRtmpLink(String rtmpLink) {
        this.rtmpLink = rtmpLink;
    }

    /** The RTMP link up to its last '/'; the stream key follows it. */
    public String getServerUrl() {
        return rtmpLink == null || rtmpLink.lastIndexOf('/') < 0 ? null : rtmpLink.substring(0, rtmpLink.lastIndexOf('/'));
    }

    public String getStreamKey() {
        return rtmpLink == null || rtmpLink.lastIndexOf('/') < 0 ? null : rtmpLink.substring(rtmpLink.lastIndexOf('/') + 1);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /** A 360-degree broadcast. */
    public boolean getDegrees() {
        return degrees;
    }

    public void setDegrees(boolean degrees) {
        this.degrees = degrees;
    }

    public String getPermalink() {
        return permalink;
    }

    public void setPermalink(String permalink) {
        this.permalink = permalink;
    }

    public List<OptionItem> getPrivacyList() {
        return privacyList;
    }

    public void setPrivacyList(List<OptionItem> privacyList) {
        this.privacyList = privacyList;
    }

    public List<OptionItem> getCategoryList() {
        return categoryList;
    }

    public void setCategoryList(List<OptionItem> categoryList) {
        this.categoryList = categoryList;
    }

    public List<OptionItem> getResolutionList() {
        return resolutionList;
    }

    public void setResolutionList(List<OptionItem> resolutionList) {
        this.resolutionList = resolutionList;
    }

    public int getPrivacyIndex() {
        return privacyIndex;
    }

    public void setPrivacyIndex(int privacyIndex) {
        this.privacyIndex = privacyIndex;
    }

    public int getCategoryIndex() {
        return categoryIndex;
    }

    public void setCategoryIndex(int categoryIndex) {
        this.categoryIndex = categoryIndex;
    }

    public int getResolutionIndex() {
        return resolutionIndex;
    }

    public void setResolutionIndex(int resolutionIndex) {
        this.resolutionIndex = resolutionIndex;
    }
}
