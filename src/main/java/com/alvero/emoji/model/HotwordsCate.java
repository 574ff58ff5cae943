/*
 * Named category with an ordered list of hot words; the constructor creates the empty list, so
 * addWord works at once.
 */
package com.alvero.emoji.model;

import java.util.ArrayList;
import java.util.List;

public class HotwordsCate {

    public String CateName;

    public List<String> HotWords;

    public HotwordsCate(String cateName){
        this.CateName=cateName;
        this.HotWords=new ArrayList<String>();
    }

    public void addWord(String word){
        this.HotWords.add(word);
    }
}
