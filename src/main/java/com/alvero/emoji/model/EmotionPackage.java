package com.alvero.emoji.model;

public class EmotionPackage {

    public int PackageId;

    public String PackageName;

    public Long PackageSize;

    public String Package;

    public String Icon;

    public int Price;

    public int Clicks;

    public boolean show;

    /**
     * Starts false for every new package, while the other fields keep Java defaults.
     */
    public boolean isDownloading=false;
}
