/*
 * Pairs a menu title with a package id.
 */
package com.alvero.emoji.model;

public class MenuItem {

    public String title;

    public int packageId;

    public MenuItem(String t,int i){
        this.title=t;
        this.packageId=i;
    }
}
