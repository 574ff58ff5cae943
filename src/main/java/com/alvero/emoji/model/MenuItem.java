package com.alvero.emoji.model;

public class MenuItem {

    public String title;

    public int packageId;

    /**
     * Stores both values as given, with no checks.
     */
    public MenuItem(String t,int i){
        this.title=t;
        this.packageId=i;
    }
}
