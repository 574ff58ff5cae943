/*
 * Public-field package record. PackageSize is a boxed Long, so it starts null; isDownloading
 * starts false.
 */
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

    public boolean isDownloading=false;
}
